/*
 * Runs as a background task that waits about a second, then reads lines from the given reader
 * until the stream ends or a read fails. Each line is echoed to standard output and appended, with
 * no separator, to the owner's shared output string.
 */
package gartavel;

import java.io.BufferedReader;

class OutputReader implements Runnable
{
    final BufferedReader in;
    final SerialMonitor owner;

    OutputReader(final SerialMonitor owner, final BufferedReader in)
    {
        this.owner = owner;
        this.in = in;
    }

    @Override
    public void run()
    {
        System.out.println("Monitor=true");
        try
        {
            Thread.sleep(1000);
        }
        catch (Exception e)
        {
        }
        try
        {
            // Ends when readLine throws or the stream ends.
            while (true)
            {
                System.out.println("Ready....");
                String v=in.readLine();
                if (v == null)
                {
                    return;
                }
                System.out.println("==="+v);
                // The length is checked before appending, so the text can pass 2000 characters by
                // one line. Once it does, it is emptied and refilled from the next line, e.g. at
                // 2001 characters only the new line is kept.
                if(owner.output.length()>2000)
                {
                    owner.output="";
                }
                owner.output+=v;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
