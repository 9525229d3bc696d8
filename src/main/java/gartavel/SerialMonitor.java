/*
 * Keeps a reader and starts an OutputReader thread that fills output.
 */
package gartavel;

import java.io.BufferedReader;

public class SerialMonitor
{
    BufferedReader in;
    public String output = "";

    SerialMonitor(final BufferedReader in)
    {
        this.in = in;
        new Thread(new OutputReader(this, in)).start();
    }


}
