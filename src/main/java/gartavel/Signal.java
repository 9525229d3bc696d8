/*
 * Draws a Swing label as a four-bar signal meter with states for disconnected and no signal.
 * updateBars queues a "get signal" task on GSM.serialTerminal, whose reply is turned from a CSQ
 * value into dBm and then into a bar count. setStrength holds back drops until they repeat, and
 * paintComponent draws from currentStrength and disconnected.
 */
package gartavel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.Vector;

import javax.swing.JLabel;

public class Signal extends JLabel
{

    Signal()
    {
        setBorder(null);
        setSize(40, 25);
        setDisconnected(true);
    }

    /**
     * Maps dBm to bars: up to -111 gives 0, -110 to -99 gives 1, -98 to -86 gives 2, -85 to -74
     * gives 3, and -73 and above gives 4. For example, -90 dBm gives 2 bars. The result goes
     * through setStrength, so a lower reading may not show at once.
     */
    public void setCondition(int strength)
    {
        if (strength <= -111)
        {
            setStrength(0);
            return;
        }
        if (strength <= -99 && strength >= -110)
        {
            setStrength(1);
            return;
        }
        if (strength <= -86 && strength >= -98)
        {
            setStrength(2);
            return;
        }
        if (strength <= -74 && strength >= -85)
        {
            setStrength(3);
            return;
        }
        if (strength >= -74)
        {
            setStrength(4);
            return;
        }

    }

    /**
     * The task has a done overload for a single reply string and one for a list of chunks. Each
     * parses what it is given, and a reply that cannot be parsed leaves the bars unchanged.
     */
    void updateBars()
    {
        GSM_Task t = new GSM_Task()
        {
            @Override
            public void done(boolean successsful)
            {

            }

            @Override
            public void done(String val)
            {
                try
                {
                    // Uses the text after the first colon and the number before the next comma,
                    // e.g. " 20,0" gives 20.
                    String v = val.split(":")[1].trim();
                    int iv = Integer.parseInt(v.split(",")[0].trim());
                    // CSQ value to dBm in 2 dB steps. Example: "+CSQ: 20,0" gives -113 + 40 = -73
                    // dBm, which is 4 bars. 99 means not known or not detectable: -113, no bars.
                    int db = iv == 99 ? -113 : -113 + 2 * iv;
                    setCondition(db);
                }
                catch (Exception e)
                {

                }

            }

            @Override
            public void done(Vector<String> val)
            {
                // Only chunks that contain "+CSQ:" are parsed, each with the same mapping as
                // above.
                int s = val.size();
                if (val.size() > 0)
                {
                    for (int i = 0; i < s; i++)
                    {
                        if (val.get(i).contains("+CSQ:"))
                        {
                            try
                            {
                                String v = val.get(i).split(":")[1];
                                int iv = Integer.parseInt(v.split(",")[0].trim());
                                int db = iv == 99 ? -113 : -113 + 2 * iv;
                                setCondition(db);
                            }
                            catch (Exception e)
                            {

                            }

                        }
                    }

                }
            }
        };
        t.lines.add(AT.SIGNAL_STRENGTH);
        t.name = "get signal";
        GSM.serialTerminal.accept(t);
    }
    Color filledColor = Color.DARK_GRAY;
    Color emptyColor = new Color(220, 220, 220);

    public void setFillColor(final Color color)
    {
        filledColor = color;
        repaint();
    }

    public void setEmptyColor(final Color color)
    {
        emptyColor = color;
        repaint();
    }

    /**
     * The setStrength(0) here follows the drop rule, so the bars may only reach zero after later
     * calls.
     */
    public void setDisconnected(boolean disconnected)
    {
        this.disconnected = disconnected;
        if (disconnected)
        {
            setStrength(0);
        }
        repaint();
        updateUI();

    }
    int currentStrength = 0;
    /**
     * Starts true, so the meter shows as disconnected until told otherwise.
     */
    boolean disconnected = true;

    @Override
    protected void paintComponent(final Graphics g)
    {
        Graphics2D g2 = (Graphics2D) g;
        if (disconnected)
        {
            // Thinner bars when disconnected, wider when connected.
            g2.setStroke(new BasicStroke(3));
        }
        else
        {
            g2.setStroke(new BasicStroke(5));
        }
        switch (currentStrength)
        {
            case 0:
                setToolTipText("No Signal");
                break;
            case 1:
                setToolTipText("Weak Signal");
                break;
            case 2:
                setToolTipText("Ok Signal");
                break;
            case 3:
                setToolTipText("Good Signal");
                break;
            case 4:
                setToolTipText("Full Signal");
                break;
        }
        // The colour is never set back, so once the bar for the current strength switches to
        // filled, every shorter bar after it is filled too. For example, strength 2 leaves the
        // bars at x 24 and 16 empty and fills those at 8 and 0.
        g.setColor(emptyColor);
        if (currentStrength == 4)
        {
            g.setColor(filledColor);
        }
        g.drawLine(24, 0, 24, 25);
        if (currentStrength == 3)
        {
            g.setColor(filledColor);
        }
        g.drawLine(16, 7, 16, 25);
        if (currentStrength == 2)
        {
            g.setColor(filledColor);
        }
        g.drawLine(8, 14, 8, 25);
        if (currentStrength == 1)
        {
            g.setColor(filledColor);
        }
        g.drawLine(0, 20, 0, 25);
        // Connected with no bars shows a red line across the bottom.
        if (currentStrength == 0 && !disconnected)
        {
            g2.setStroke(new BasicStroke(2));
            g.setColor(Color.red);
            g.drawLine(0, 20, 24, 20);
        }
        if (disconnected)
        {
            // Disconnected shows a red circle with a slash over the bars.
            g.setColor(Color.red);
            g.drawOval(2, 2, 20, 20);
            g.drawLine(19, 19, 5, 5);
        }
    }
    int count = 0;

    /**
     * A reading equal to or above the current one applies at once and resets count. For example,
     * from 3 bars, four requests for 1 are needed: the first three only raise count to 3, and the
     * fourth sets 1.
     */
    public void setStrength(final int barCount)
    {
        // a drop in strength only takes effect after three further requests
        if (barCount < currentStrength)
        {
            if (count < 3)
            {
                count++;
                return;
            }
        }
        count = 0;
        currentStrength = barCount;
        repaint();
        updateUI();
    }
}
