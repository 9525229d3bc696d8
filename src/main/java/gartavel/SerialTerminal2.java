/*
 * Another serial GSM terminal, where every line of a queued task is an AT command and replies are
 * kept as a list of received chunks. The constructor connects on a background thread using the
 * "port" and "baud" settings. Once connected, a reader thread stores each chunk read as one entry
 * in recievedPackets. writeToGSMModem writes a command, waits, and drains that list. doAct passes
 * all chunks gathered for a task to its done(Vector).
 */
package gartavel;

import com.fazecast.jSerialComm.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SerialTerminal2 {

    public boolean connected = false;
    private Vector<GSM_Task> tasks = new Vector<GSM_Task>();

    public void accept(final GSM_Task task) {
        tasks.add(task);
    }

    /**
     * The constructor returns before the port is open. Until output is set, writes throw and yield
     * empty replies.
     */
    public SerialTerminal2() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connect();
            }
        }).start();
    }

    public void doAct() {
        System.out.println("Task length=" + tasks.size());
        // Lines starting with "delay" must read "delay,N" and pause N ms. Each chunk copied adds
        // 500 ms, e.g. a reply in 3 chunks adds 1.5 s.
        while (tasks.size() > 0) {

            Vector<String> tr = new Vector<String>();

            GSM_Task t = tasks.get(0);

            tasks.remove(0);

            int s = t.lines.size();
            for (int i = 0; i < s; i++) {
                if (t.lines.get(i).startsWith("delay")) {
                    delay(Integer.parseInt(t.lines.get(i).split(",")[1]));
                } else {
                    String[] r = writeToGSMModem(t.lines.get(i));
                    for (int j = 0; j < r.length; j++) {
                        delay(500);
                        tr.add(r[j]);
                    }
                }
            }
            t.done(tr);
        }
    }

    void getPort() {
    }

    SerialPort port = null;
    InputStream input = null;
    OutputStream output = null;

    public void connect() {

        // The port object is made once and reused on later calls, and existing streams are kept.
        if (port == null) {

            port = SerialPort.getCommPort(ST.ST.getProperty("port"));
            port.setBaudRate(Integer.parseInt(ST.ST.getProperty("baud", "19200")));
        }
        if (port.openPort()) {
            connected = true;
            if (input == null) {
                input = port.getInputStream();

            }
            if (output == null) {
                output = port.getOutputStream();
            }

            readFromGSM(input);
        }
    }
    /**
     * Filled by the reader thread and emptied from the front by writeToGSMModem.
     */
    Vector<String> recievedPackets = new Vector<String>();

    void readFromGSM(final InputStream br) {
        System.out.println("RS 1");
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Never ends, even after a failure. A read error is printed and polling goes on
                // 100 ms later.
                while (true) {
                    try {

                        int s = br.available();
                        if (s > 0) {
                            byte[] b = new byte[s];
                            br.read(b);
                            System.out.println("R " + new String(b));
                            recievedPackets.add(new String(b));
                        }
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        t.setName("GSM Reading");
        t.setPriority(Thread.MIN_PRIORITY);

        t.start();
    }

    String[] writeToGSMModem(String cmd) {
        String[] tr = new String[0];
        try {
            System.out.println(cmd);
            output.write((cmd + "\n").getBytes());
            // Waits until the packets received hold OK or ERROR, at most about 2 seconds, then
            // drains every packet received so far. These can include output that arrived before
            // this command.
            delay(100);
            for (int c = 0; c < 20 && !recievedPackets.toString().contains("OK") && !recievedPackets.toString().contains("ERROR"); c++) {
                delay(100);
            }
            // Only the chunks present now are taken, so later ones stay for the next command. On
            // failure an empty array is returned.
            int s = recievedPackets.size();
            tr = new String[s];
            for (int i = 0; i < s; i++) {
                tr[i] = recievedPackets.get(0);
                recievedPackets.remove(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return tr;
    }

    void delay(final int delayMS) {
        try {
            Thread.sleep(delayMS);
        } catch (Exception e) {
        }

    }
}
