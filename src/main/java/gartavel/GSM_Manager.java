/*
 * Drives a serial device, opened through jSerialComm, that answers text commands one line at a
 * time. connect2 opens the port named in a settings file and checks that the device answers a "?"
 * probe with "gsm1". On success, stayOn starts a thread that calls setSignalBars every 2 s and
 * pushes the bar count into the shared static Signal. The open port's writer and reader are
 * static, so connect2 and connectToDevice share and replace them, and talkToPort(String) writes
 * through them. The talkToPort(String[]) family instead opens, uses and closes its own handle on
 * comPortName for each call, and messageUnderProcess makes setSignalBars skip its poll while
 * sendTextMessage runs.
 */
package gartavel;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Files;

public class GSM_Manager {

    /**
     * Shared by every instance; setSignalBars sets its strength and stayOn clears its disconnected
     * flag.
     */
    public static Signal signalBar = new Signal();
    private boolean connected = false;
    /**
     * Static, so connect2 and connectToDevice close and replace the same handle, and isConnected
     * reads it.
     */
    private static SerialPort port = null;
    /**
     * Starts as COM12; getSelectedComPort replaces it from the settings file, and the
     * talkToPort(String[]) family opens whatever name it holds at call time.
     */
    private String comPortName = "COM12";

    public GSM_Manager(boolean startServing) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                System.out.println("Going in");
            }
        }).start();
    }
    int count = 0;

    /**
     * Builds a framed record of "msg", the number, each message line and then "msg-ended", and
     * sends it in one talkToPort(String[]) call; success means the joined replies contain "Ok1Ok".
     * Example: "hi\nthere" gives 5 slots: msg, number, hi, there, msg-ended.
     */
    public boolean sendSMS(String number, String msg) {
        String[] msgLines = msg.split("\\n");
        System.out.println("=lines====" + msgLines.length);
        for (int i = 0; i < msgLines.length; i++) {
            System.out.println(i + ")======" + msgLines[i]);
        }
        System.out.println("");

        // Three extra slots hold the two leading tags and the end tag; with a single line the else
        // branch puts the whole msg into slot 2, the same slot the loop would use.
        String data[] = new String[msgLines.length + 3];
        data[0] = "msg";
        data[1] = number;

        if (msgLines.length > 1) {
            for (int i = 0; i < msgLines.length; i++) {
                data[i + 2] = msgLines[i];
            }
        } else {
            data[2] = msg;
        }
        data[data.length - 1] = "msg-ended";

        for (int i = 0; i < data.length; i++) {
            System.out.println(i + ")====== " + data[i]);
        }
        // The array argument selects the talkToPort(String[]) overload, which opens its own handle
        // and returns the concatenated reply lines.
        String tr = talkToPort(data);
        System.out.println("tr=" + tr);
        return tr.contains("Ok1Ok");
    }

    boolean keepGoing = false;

    /**
     * Sends an SMS over the shared writer as a sequence of commands: "msg-end-char", text mode
     * (AT+CMGF=1), AT+CMGS with the quoted number, each message line, and "msg-end-char" again. It
     * then polls serialMonitor.output for the reply, and holds messageUnderProcess true throughout
     * so the signal poller does not interleave its own commands.
     */
    boolean sendTextMessage(String number, String msg) {
        System.out.println(">>>>-------------------------1");
        messageUnderProcess = true;
        boolean tr = false;
        // Cleared first so the "CMGS:" check below only sees replies that arrive for this message.
        serialMonitor.output = "";
        String data[] = msg.split("\\n");
        System.out.println(data.length + ">>>>-------------------------" + 2);
        talkToPort("msg-end-char");
        System.out.println(">>>>-------------------------" + 3);

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        talkToPort("AT+CMGF=1");
        System.out.println(">>>>-------------------------" + 4);

        talkToPort("AT+CMGS=\"" + number + "\"");
        for (int i = 0; i < data.length; i++) {
            talkToPort(data[i]);
            System.out.println(">>>>---" + i + "----------------------" + 5);
        }

        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }

        talkToPort("msg-end-char");
        System.out.println(">>>>-------------------------" + 6);

        boolean finished = false;
        int count = 0;

        do {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            // Only the text after the first "CMGS:" is checked for "OK"; tr stays false if that
            // marker never appears, so a timeout returns false.
            String s4[] = serialMonitor.output.split("CMGS:");
            if (s4.length > 1) {
                tr = s4[1].contains("OK");
                if (tr) {
                    finished = tr;
                } else {
                    finished = s4[1].contains("OK");
                }
            }

            if (!finished) {
                // count reaches 10 on the 11th pass, so the wait is at most 11 × 500 ms = 5.5 s
                // after the commands are sent.
                finished = count == 10;
            }
            count++;
        } while (!finished);

        messageUnderProcess = false;
        return tr;

    }

    /**
     * Set by sendTextMessage; while it is true, setSignalBars returns at once.
     */
    boolean messageUnderProcess = false;
    /**
     * True when the last signal poll collected no text.
     */
    boolean noResponse = false;

    /**
     * Sends "signal", waits 1 s and parses what the SerialMonitor collected. The text after the
     * first "<>" must contain "READY", and the number between the first ':' and the next ',' is
     * read as the CSQ value. The result goes to signalBar and signalOk.
     */
    void setSignalBars() {
        if (messageUnderProcess)
            return;
        serialMonitor.output = "";
        // talkToPort(String) returns an empty string, so the real reply is taken from
        // serialMonitor.output after the wait below.
        String v = talkToPort("signal").trim();
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        v = serialMonitor.output;
        serialMonitor.output = "";
        talkToPort("msg-end-char");
        noResponse = v.isEmpty();
        // An empty reply keeps the current bars while signalOk holds, for up to 3 empty replies in
        // a row. Otherwise it falls through with ready false and reports 0 bars.
        if (v.isEmpty()) {
            if (signalOk && attemptCount < 3) {
                attemptCount++;
                return;
            }
        }
        attemptCount = 0;

        boolean ready = false;
        int bars = 0;

        try {
            // If the reply has no "<>", indexing [1] throws; the catch leaves ready false, so 0
            // bars are reported.
            ready = v.split("<>")[1].contains("READY");
        } catch (Exception e) {
        }

        System.out.println("Step 2");
        if (ready) {
            int csq = 0;

            if (v.contains(":"))
                try {
                    // Example: "...: 18,0" yields "18". A parse failure leaves csq at 0, which
                    // converts to -113 dBm and 0 bars.
                    v = v.split(":")[1].split(",")[0].trim();
                    csq = Integer.parseInt(v);
                } catch (Exception e) {
                }

            // convert the CSQ value to dBm; 99 means not known or not detectable, so -113 and 0 bars
            csq = csq == 99 ? -113 : (-113) + (csq * 2);

            System.out.println("Step 3");
            // Example: csq 20 gives -113 + 40 = -73 dBm, which falls in the -85..-70 band and
            // shows 3 bars; csq 25 gives -63 dBm and 4 bars.
            if (csq >= -70) {
                bars = 4;
            }

            if (csq < -70 && csq >= -85) {
                bars = 3;
            }
            if (csq < -85 && csq >= -100) {
                bars = 2;
            }
            if (csq < -100 && csq >= -110) {
                bars = 1;
            }
            if (csq < -110) {
                bars = 0;
            }
        }

        // A zero-bar result clears signalOk, so the next empty reply is not absorbed by the retry
        // allowance above.
        signalOk = bars > 0;
        signalBar.setStrength(bars);
    }

    boolean signalOk = false;
    /**
     * Counts consecutive empty replies tolerated while signalOk holds; it is reset whenever a poll
     * goes on to parse.
     */
    private int attemptCount = 0;

    /**
     * Clearing keepGoing ends the stayOn polling loop and the monitor loop after their current
     * pass.
     */
    void stop() {
        keepGoing = false;
    }
    boolean monitorIsOn = false;

    /**
     * Starts a thread that, while keepGoing holds, reads single characters from rf until it reads
     * code 1, then sleeps 1 s and repeats. monitorIsOn is set by that thread once it runs, and
     * later calls return early.
     */
    void serialMonitor() {
        if (monitorIsOn) {
            return;
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                monitorIsOn = true;
                while (keepGoing) {
                    System.out.println("Monitor is ready");
                    int c = 0;
                    try {
                        while (c != 1) {
                            c = rf.read();
                            System.out.println("Read" + c);
                        }
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
        System.out.println("Goodluck");

    }
    /**
     * Static writer on the currently open port, replaced by connect2 and connectToDevice;
     * talkToPort(String), talkToPort2 and sendSMS2 write through it, so they need a prior
     * successful open.
     */
    private static PrintWriter output = null;

    /**
     * Static reader paired with output; ArduinoReader and the SerialMonitor built in stayOn both
     * read from it.
     */
    static BufferedReader rf = null;
    SerialMonitor serialMonitor;

    /**
     * Refreshes connected from the port's open state; while port is still null, the exception is
     * swallowed and the last stored value is returned.
     */
    public boolean isConnected() {
        try {
            this.connected = port.isOpen();
        } catch (Exception e) {
        }
        return connected;
    }

    /**
     * Reads the trimmed port name from Data\GSMCompPort.txt. A missing file keeps the current
     * name, and an empty file falls back to COM12.
     */
    String getSelectedComPort() {
        File f = new File("Data\\GSMCompPort.txt");
        if (f.exists()) {
            try {
                comPortName = new String(Files.readAllBytes(f.toPath())).trim();
            } catch (Exception e) {
            }
        }
        if (comPortName.isEmpty()) {
            comPortName = "COM12";
        }
        return comPortName;
    }

    /**
     * Writes the line, waits 800 ms and then flushes; it reads nothing and returns "", so callers
     * take replies from serialMonitor.output.
     */
    public String talkToPort(String arg) {
        output.write(arg + "\n");
        try {
            Thread.sleep(800);
        } catch (Exception e) {
        }
        output.flush();
        return "";
    }

    /**
     * Writes and flushes at once, then blocks on one reply line from the shared reader and only
     * prints it; both paths return "".
     */
    public String talkToPort2(String arg) {
        System.out.println(">>>==========================2");
        output.write(arg + "\n");
        output.flush();
        System.out.println(">>>==========================" + arg);
        try {
            System.out.println(rf.readLine());

            System.out.println(">>>==========================" + 4);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Uses its own handle on comPortName, apart from the static port, and runs the same per-value
     * exchange as talkToPort(String[]). It waits 2 s instead of 1 s between the write and the
     * flush, so each value costs about 3 s before its reply is read.
     */
    public String talkToPortForSMS(String[] values) {
        String tr = "";

        SerialPort port = SerialPort.getCommPort(comPortName);
        port.setComPortTimeouts(4096, 0, 0);

        if (port.openPort()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }
            PrintWriter output = new PrintWriter(port.getOutputStream());
            BufferedReader rf = new BufferedReader(new InputStreamReader(port.getInputStream()));

            for (int i = 0; i < values.length; i++) {
                System.out.println(">>>==========================" + 1);
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                output.write(values[i] + "\n");
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                output.flush();
                try {
                    String v = rf.readLine();

                    // A "?" reply starts a multi-line answer; the following lines are appended
                    // with no separator until one equals "OK" or contains "ERROR".
                    if (v.trim().equalsIgnoreCase("?")) {
                        String v2 = "";
                        boolean finish = false;

                        do {
                            v2 = rf.readLine();
                            v = v + v2;
                            System.out.println("--" + v2);
                            if (v2.equalsIgnoreCase("OK") || v2.toUpperCase().contains("ERROR"))
                                finish = true;
                        } while (!finish);
                    }
                    tr += v;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // Runs even when openPort failed; any exception from closing is swallowed.
            port.closePort();
        } catch (Exception e) {
        }

        return tr;
    }

    /**
     * Writes each value with a 1 s wait before and after, flushes, and appends one reply line to
     * tr with no separator; a "?" reply reads on until a line equal to "OK" or containing "ERROR".
     * The port is closed on return.
     */
    public String talkToPort(String[] values) {
        String tr = "";
        SerialPort port = SerialPort.getCommPort(comPortName);
        port.setComPortTimeouts(4096, 0, 0);

        if (port.openPort()) {
            System.out.println("ok");
            PrintWriter output = new PrintWriter(port.getOutputStream());
            BufferedReader rf = new BufferedReader(new InputStreamReader(port.getInputStream()));

            // With an empty array nothing is sent, and "" is returned after the open and close.
            for (int i = 0; i < values.length; i++) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                System.out.println(">>>==========================2");
                output.write(values[i] + "\n");
                System.out.println(">>>==========================d");

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                output.flush();
                try {
                    String v = rf.readLine();
                    if (v.trim().equalsIgnoreCase("?")) {
                        String v2 = "";
                        boolean finish = false;
                        do {
                            v2 = rf.readLine();
                            v = v + v2;
                            System.out.println("--" + v2);
                            if (v2.equalsIgnoreCase("OK") || v2.toUpperCase().contains("ERROR"))
                                finish = true;
                        } while (!finish);
                    }

                    tr += v;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            port.closePort();
        } catch (Exception e) {
        }
        return tr;
    }

    /**
     * Same exchange as talkToPort(String[]): 1 s before each write, 1 s before the flush, and one
     * reply line appended per value, or a multi-line answer after "?".
     */
    public String talkToPortO(String[] values) {
        String tr = "";
        SerialPort port = SerialPort.getCommPort(comPortName);
        port.setComPortTimeouts(4096, 0, 0);

        if (port.openPort()) {
            System.out.println("ok");
            PrintWriter output = new PrintWriter(port.getOutputStream());
            BufferedReader rf = new BufferedReader(new InputStreamReader(port.getInputStream()));

            for (int i = 0; i < values.length; i++) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                System.out.println(">>>==========================2");
                output.write(values[i] + "\n");
                System.out.println(">>>==========================d");

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                output.flush();
                try {
                    String v = rf.readLine();
                    if (v.trim().equalsIgnoreCase("?")) {
                        String v2 = "";
                        boolean finish = false;
                        do {
                            v2 = rf.readLine();
                            v = v + v2;
                            System.out.println("--" + v2);
                            if (v2.equalsIgnoreCase("OK") || v2.toUpperCase().contains("ERROR"))
                                finish = true;
                        } while (!finish);
                    }

                    tr += v;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            port.closePort();
        } catch (Exception e) {
        }
        return tr;
    }

    /**
     * Same exchange as talkToPortO, except that it does not print the lines of a multi-line
     * answer.
     */
    public String talkToPortOld(String[] values) {
        String tr = "";

        SerialPort port = SerialPort.getCommPort(comPortName);
        port.setComPortTimeouts(4096, 0, 0);

        if (port.openPort()) {
            PrintWriter output = new PrintWriter(port.getOutputStream());
            BufferedReader rf = new BufferedReader(new InputStreamReader(port.getInputStream()));

            for (int i = 0; i < values.length; i++) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                System.out.println(">>>==========================2");
                output.write(values[i] + "\n");
                System.out.println(">>>==========================d");

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                }
                output.flush();
                try {
                    String v = rf.readLine();
                    if (v.trim().equalsIgnoreCase("?")) {
                        String v2 = "";
                        boolean finish = false;
                        do {
                            v2 = rf.readLine();
                            v = v + v2;
                            if (v2.equalsIgnoreCase("OK") || v2.toUpperCase().contains("ERROR"))
                                finish = true;
                        } while (!finish);
                    }

                    tr += v;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            port.closePort();
        } catch (Exception e) {
        }
        return tr;
    }

    /**
     * Returns false without opening anything; the opening sequence is in connect2.
     */
    public boolean connect() {
        return false;
    }

    /**
     * Opens the port named by getSelectedComPort and replaces the static writer and reader. It
     * then sends "?" and accepts the device only if the first reply line equals "gsm1", ignoring
     * case. Success marks the manager connected and starts stayOn; about 3 s of fixed waits come
     * before the probe.
     */
    public boolean connect2() {
        boolean tr = false;

        // An earlier connection's port is closed first, so the same port can be opened again.
        if (port != null) {
            port.closePort();
        }
        port = SerialPort.getCommPort(getSelectedComPort());
        port.setComPortTimeouts(4096, 0, 0);

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }

        System.out.println(" openning port");
        if (port.openPort()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {

            }
            // The previous streams are closed before new ones are made on the new port; failures
            // here are ignored.
            try {
                if (output != null) {
                    output.close();
                }
                if (rf != null) {
                    rf.close();
                }
            } catch (Exception e) {
            }

            output = new PrintWriter(port.getOutputStream());
            rf = new BufferedReader(new InputStreamReader(port.getInputStream()));

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            output.write("?\n");
            output.flush();
            try {

                String v = rf.readLine();
                // A null line throws here, and the catch leaves tr false.
                tr = v.equalsIgnoreCase("gsm1");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // connected is only set on success, so a failed attempt leaves the earlier value in place.
        if (tr) {
            connected = true;
            stayOn();
        }
        return tr;
    }
    /**
     * Written by ArduinoReader with the latest non-empty line.
     */
    String fromArduino = "";

    /**
     * keepGoing is set before the thread starts so that its loop runs. Each pass polls the signal
     * and sleeps 2 s; setSignalBars itself waits about 2.6 s, so the bars refresh roughly every
     * 4.6 s unless a message is in progress.
     */
    private void stayOn() {
        keepGoing = true;
        // Wraps the same static reader, so sendTextMessage and setSignalBars can read its output.
        serialMonitor = new SerialMonitor(rf);
        signalBar.setDisconnected(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (keepGoing) {
                    setSignalBars();
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                    }
                }
            }
        }).start();
    }
    String response = "";

    /**
     * Writes only the number followed by "<n>", with no newline, and returns 1 whether or not the
     * write throws.
     */
    int sendSMS2(String number, String sms) {
        try {
            output.write("" + number + "<n>");
            output.flush();

        } catch (Exception e) {
        }
        return 1;
    }
    public static boolean deviceConnected = false;

    /**
     * Like connect2, but opens the port named by GSM1.getArduinoPort() and reads and discards one
     * reply line to "?". It returns deviceConnected, which this method does not change.
     */
    public static boolean connectToDevice() {
        if (port != null) {
            port.closePort();
        }
        port = SerialPort.getCommPort(GSM1.getArduinoPort());
        port.setComPortTimeouts(4096, 0, 0);

        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        System.out.println(" openning port");
        if (port.openPort()) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            try {
                if (output != null) {
                    output.close();
                }
                if (rf != null) {
                    rf.close();
                }
            } catch (Exception e) {
            }

            output = new PrintWriter(port.getOutputStream());
            rf = new BufferedReader(new InputStreamReader(port.getInputStream()));

            try {
                Thread.sleep(1000);
            } catch (Exception e) {
            }

            output.write("?\n");
            output.flush();

            try {
                rf.readLine();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return deviceConnected;
    }
}
