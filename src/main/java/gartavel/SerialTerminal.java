/*
 * Sends work to a GSM modem over a serial port, using jSerialComm. Callers queue GSM_Task objects
 * with accept, and doAct drains them in order on the calling thread. "send msg" tasks are sent as
 * a text-mode SMS. Other tasks send each line as an AT command and collect its reply. connect
 * opens the port on its own thread and then starts a reader thread that appends incoming bytes to
 * recievedData and sets response. writeToGSMModem clears both of these, writes, and polls them, so
 * the two threads share that state. disconnected closes everything, which also stops the reader.
 */
package gartavel;

import com.fazecast.jSerialComm.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import sms_component.Nav;

public class SerialTerminal
{
    public boolean connected = false;
    /**
     * doAct takes tasks from the front and accept adds them at the back. A failed send is put back
     * at the front.
     */
    private Vector<GSM_Task> tasks = new Vector<GSM_Task>();

    public void accept(final GSM_Task task)
    {
        tasks.add(task);
    }

    public SerialTerminal()
    {
        // Connecting happens on a background thread, so connected is still false when the
        // constructor returns. It stays false if openPort fails, since nothing retries.
        connect("");
    }

    int currentPositionForMsgAnimation = 0;
    public int targetForMsgAnimation = 0;

    /**
     * Blocks the caller for every pause and reply wait. Each task is removed before it runs, then
     * done gets all its replies joined in order; "send msg" tasks get an empty string. A failed
     * send stops the loop with the rest still queued, and the animation is hidden either way.
     */
    public void doAct()
    {
        while (tasks.size() > 0)
        {
            String tr = "";
            GSM_Task t = tasks.get(0);

            tasks.remove(0);
            if (t.name.equalsIgnoreCase("send msg"))
            {
                // The title shows the recipient while sending and is restored afterwards; a failed
                // write clears it with the connection.
                String tl = GSM.titleLabel.getText();
                GSM.titleLabel.setText(t.lines.get(0));
                try
                {
                    // lines.get(0) is the recipient and lines.get(1) the body. No reply is read
                    // here, and the pauses add up to about 5.1 seconds per message.
                    output.write(0x1b);
                    delay(1000);
                    output.write("AT+CMGF=1\n".getBytes());
                    delay(1000);
                    output.write(("AT+CMGS=\"" + t.lines.get(0) + "\"\n ").getBytes());
                    delay(1000);
                    output.write((t.lines.get(1) + "\n").getBytes());
                    delay(100);
                    output.write(26);//CTRL+Z
                    delay(2000);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // The message stays first in the queue and is sent again once connected.
                    tasks.add(0, t);
                    disconnected();
                    break;
                }

                GSM.titleLabel.setText(tl);

            }
            else
            {

                int s = t.lines.size();
                for (int i = 0; i < s; i++)
                {
                    if (t.lines.get(i).startsWith("delay"))
                    {
                        // A line of the form "delay,N" pauses N ms, e.g. "delay,500" sleeps half a
                        // second. Any other line goes to the modem and its reply is appended to
                        // tr.
                        delay(Integer.parseInt(t.lines.get(i).split(",")[1]));
                    }
                    else
                    {
                        tr += writeToGSMModem(t.lines.get(i));
                    }
                }

            }
            t.done(tr);
        }
        Nav.msgAnimation.setVisible(false);
    }

    void getPort()
    {
    }

    SerialPort port = null;
    InputStream input = null;
    OutputStream output = null;

    public void connect(String portName)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The given port, else the "GSM COM port" setting (default com13), lowercased. The
                // baud rate comes from "GSM baud" (default 19200).
                port = SerialPort.getCommPort(portName.isEmpty() ? ST.ST.getProperty("GSM COM port", "com13").toLowerCase() : portName);
                System.out.println(ST.ST.getProperty("GSM COM port", "com13"));
                port.setBaudRate(Integer.parseInt(ST.ST.getProperty("GSM baud", "19200")));
                // If the port does not open, nothing happens and no reader is started.
                if (port.openPort())
                {
                    System.out.println("Connect>>>>>>");
                    connected = true;
                    input = port.getInputStream();
                    output = port.getOutputStream();
                    GSM.signalBar.setDisconnected(false);
                    // Called only after both streams are set, so the reader and the writers see an
                    // open port.
                    readFromGSM(input);
                }
            }
        }).start();
    }
    /**
     * Written by the reader thread and reset by writeToGSMModem before each command.
     */
    String recievedData = "";

    void readFromGSM(final InputStream br)
    {
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Polls every 100 ms. Each chunk is added to recievedData, and the reply counts as
                // come once it holds OK or ERROR. Any read error calls disconnected(), which clears
                // connected and ends this loop.
                while (connected)
                {
                    try
                    {

                        // Chunks build up in recievedData rather than replacing it, so an OK split
                        // across two reads is still found.
                        int s = br.available();
                        if (s > 0)
                        {
                            byte[] b = new byte[s];
                            br.read(b);
                            recievedData += new String(b);
                            response = recievedData.contains("OK") || recievedData.contains("ERROR");
                        }
                        Thread.sleep(100);
                    }
                    catch (Exception e)
                    {
                        disconnected();
                    }
                }

            }
        });
        t.setName("GSM Reading");
        t.setPriority(Thread.MIN_PRIORITY);

        t.start();
    }
    /**
     * Set true by the reader when a reply ends, or by writeToGSMModem's own timeout.
     */
    boolean response = false;

    String writeToGSMModem(String cmd)
    {
        try
        {
            // Clearing before the write keeps earlier output out of this reply. If output is null
            // (not connected), the write throws, disconnected runs and an empty string is
            // returned.
            recievedData = "";
            response = false;
            output.write((cmd + "\n").getBytes());
            int c = 0;
            // wait for the reader thread, giving up after about 2 seconds
            while (!response)
            {
                if (++c == 20)
                {
                    response = true;
                }
                delay(100);
            }
        }
        catch (Exception e)
        {
            disconnected();
        }

        // Returns whatever arrived, which after a timeout may hold no OK or ERROR.
        return recievedData;
    }

    /**
     * An interruption is swallowed, so the sleep may end early.
     */
    void delay(final int delayMS)
    {
        try
        {
            Thread.sleep(delayMS);
        }
        catch (Exception e)
        {
        }

    }

    public void disconnected()
    {
        // setStrength only applies a drop on the fourth request in a row. Five calls therefore
        // bring the bars to zero whatever count already holds.
        GSM.signalBar.setStrength(0);
        GSM.signalBar.setStrength(0);
        GSM.signalBar.setStrength(0);
        GSM.signalBar.setStrength(0);
        GSM.signalBar.setStrength(0);
        GSM.signalBar.setDisconnected(true);
        GSM.titleLabel.setText("");

        try
        {
            input.close();
        }
        catch (Exception e)
        {
        }
        // With the streams null, later writes throw and lead back here. Each close is wrapped, so
        // repeated calls are tolerated.
        input = null;
        try
        {
            output.close();
        }
        catch (Exception e)
        {
        }
        output = null;
        try
        {
            port.closePort();
        }
        catch (Exception e)
        {
        }
        port = null;
        // Also ends the reader loop after its current pass.
        connected = false;
    }

    /**
     * True when at least one "send msg" task is queued. If counting throws, the count reached so
     * far is used.
     */
    public boolean hasMessagesInOutbox()
    {
        int c = 0;
        // Holding the queue's lock keeps doAct from removing tasks while they are counted.
        try
        {
            synchronized (tasks)
            {
                int s = tasks.size();
                for (int i = 0; i < s; i++)
                {
                    if (tasks.get(i).name.equalsIgnoreCase("send msg"))
                    {
                        c++;
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        return c > 0;
    }
}
