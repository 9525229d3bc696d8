/*
 * msg() names the task "send msg" and appends the number, then the text, to lines; subclasses
 * receive results through the three done overloads.
 */
package gartavel;

import java.util.Vector;

public abstract class GSM_Task {

    String name = "";
    int id = 0;
    Vector<String> lines = new Vector();

    public void msg(String number, String msg) {
        name = "send msg";
        lines.add(number);
        lines.add(msg);
    }

    public abstract void done(boolean result);

    public abstract void done(String result);

    public abstract void done(Vector<String> result);
}
