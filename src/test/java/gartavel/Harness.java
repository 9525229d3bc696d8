/*
 * Gives the tests one way to run the whole program in this JVM and check it from outside. It
 * writes the settings file that main loads, opens its own connections to the local MySQL database
 * as root, starts the program, and drives Swing with a synthetic right-click, doClick and searches
 * of component trees that include owned windows. Clicks are queued with invokeLater so a modal
 * dialog they open does not block the test thread; the test then polls with dialog or waitUntil,
 * whose timeouts end in an AssertionError. Modem runs the python3 script as a separate process and
 * collects its output so tests can wait for what the program sent.
 */
package gartavel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * What the tests share: the settings file and database of this machine, the modem stand-in, and
 * a hand on the program's windows. Tests run in target/run, where the program keeps its files.
 */
class Harness {

    /**
     * Used both in the settings file and for the tests' own queries, so the tests read the same
     * database the program writes.
     */
    static final String DB_URL = "jdbc:mysql://localhost:3306/qism_db";

    /** Writes the settings file that GartaVel_Modem.main loads, pointing it at this machine's server. */
    static void writeSettings() throws Exception {
        // Only the "db url" key is set; storeToXML writes the standard XML properties format.
        Properties p = new Properties();
        p.setProperty("db url", DB_URL);
        try (FileOutputStream out = new FileOutputStream("data\\GSMSettings.xml")) {
            p.storeToXML(out, "");
        }
    }

    static Connection db() throws Exception {
        // Each call opens a new connection, which sql and query close after use, so the tests
        // never share the program's DB.connection.
        return DriverManager.getConnection(DB_URL, "root", "");
    }

    /**
     * Runs in the given order on one statement; the first failure throws and the statements after
     * it do not run.
     */
    static void sql(String... statements) throws Exception {
        try (Connection c = db(); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    /**
     * The argument is pasted after FROM, so a table with a WHERE clause also works, as in "MSG
     * WHERE MSG='second'".
     */
    static int count(String table) throws Exception {
        return ((Number) query("SELECT COUNT(*) FROM " + table)).intValue();
    }

    static Object query(String sql) throws Exception {
        try (Connection c = db(); Statement st = c.createStatement(); var rs = st.executeQuery(sql)) {
            // The first column of the first row or null, as DB.get gives, but here an error is
            // thrown to the test instead of printed.
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    /** Starts the program as a person does and gives back its GSM widget. */
    static GSM startProgram() throws Exception {
        writeSettings();
        // main runs in this JVM, so the program's static fields such as GSM.signalBar and ST.ST
        // are the ones the tests read and set.
        GartaVel_Modem.main(new String[0]);
        waitUntil(() -> find(Frame.getFrames(), GSM.class) != null, 10);
        return find(Frame.getFrames(), GSM.class);
    }

    /** Right-clicks the widget and picks a menu item; the item's dialog may stay open. */
    static void menu(GSM gsm, String item) throws Exception {
        onEdt(() -> {
            // A single click at (60, 20) with button 3, marked as a popup trigger, dispatched on
            // the event thread as a real right-click would be.
            gsm.dispatchEvent(new MouseEvent(gsm, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(),
                    0, 60, 20, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        // Searched over every window, since the popup menu may sit in a window of its own.
        JMenuItem m = onEdt(() -> find(Window.getWindows(), JMenuItem.class, item));
        // invokeLater rather than invokeAndWait: the item may open a modal dialog, and a doClick
        // run that way would not return until the dialog closed, stalling the test.
        SwingUtilities.invokeLater(m::doClick);
    }

    /** Waits for a showing dialog with this title that holds a component of the given type. */
    static JDialog dialog(String title, Class<? extends Component> holding) throws Exception {
        // A one-element array lets the lambda hand the match back out.
        JDialog[] found = new JDialog[1];
        waitUntil(() -> {
            for (Window w : Window.getWindows()) {
                // Both title and contents are matched, since two dialogs share the title
                // "Settings".
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())
                        && find(new Window[]{w}, holding) != null) {
                    found[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        }, 10);
        return found[0];
    }

    /** The text of a message dialog, which is then closed with OK. */
    static String message(String title) throws Exception {
        JDialog d = dialog(title, JOptionPane.class);
        // getMessage gives any Object; String.valueOf turns it into text, "null" when there is
        // none.
        String text = String.valueOf(find(new Window[]{d}, JOptionPane.class).getMessage());
        click(d, "OK");
        return text;
    }

    static void click(Container in, String button) throws Exception {
        AbstractButton b = onEdt(() -> find(new Container[]{in}, AbstractButton.class, button));
        SwingUtilities.invokeLater(b::doClick);
    }

    /**
     * Runs the job on the event thread and waits for it; a checked exception is wrapped so it can
     * leave the Runnable, and invokeAndWait then throws it as an InvocationTargetException.
     * Calling this from the event thread itself makes invokeAndWait throw an Error.
     */
    static <T> T onEdt(Callable<T> job) throws Exception {
        Object[] result = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                result[0] = job.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static <T extends Component> T find(Container[] roots, Class<T> type) {
        return find(roots, type, null);
    }

    /** The first component of the type below the roots, with this text if one is given. */
    static <T extends Component> T find(Container[] roots, Class<T> type, String text) {
        for (Container root : roots) {
            // A text is compared through getText of AbstractButton, so a text is only passed with
            // button types such as JMenuItem or AbstractButton.
            if (type.isInstance(root) && (text == null || text.equals(((AbstractButton) root).getText()))) {
                return type.cast(root);
            }
            // Depth first: each root is checked before its children, and all of one root's
            // children and owned windows are searched before the next root.
            List<Container> next = new ArrayList<>();
            for (Component c : root.getComponents()) {
                if (c instanceof Container) {
                    next.add((Container) c);
                }
            }
            // Owned windows are followed as well, so a dialog or popup owned by a frame is found
            // by starting from that frame.
            if (root instanceof Window) {
                for (Window w : ((Window) root).getOwnedWindows()) {
                    next.add(w);
                }
            }
            T t = find(next.toArray(new Container[0]), type, text);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    static void waitUntil(BooleanSupplier condition, int seconds) throws Exception {
        // Deadline in milliseconds; multiplying by 1000L keeps the sum in long arithmetic. The
        // condition is checked at least once, then every 100 ms, and the error comes only on the
        // first failed check after the deadline.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + seconds + " s");
            }
            Thread.sleep(100);
        }
    }

    /** The modem stand-in of stubs/, linked in the working folder under the given names. */
    static class Modem implements AutoCloseable {
        /**
         * Started as python3 with stubs/modem.py under the basedir folder, followed by the given
         * arguments, the first of them the port name. stderr is merged into stdout, and a reader
         * thread appends each line to output; a StringBuffer is used because the test thread
         * searches it while that thread writes. The constructor returns only once the process has
         * printed READY, or fails after 40 s.
         */
        final Process process;
        final StringBuffer output = new StringBuffer();

        Modem(String... args) throws Exception {
            List<String> cmd = new ArrayList<>(List.of("python3",
                    new File(System.getProperty("basedir"), "stubs/modem.py").getPath()));
            cmd.addAll(List.of(args));
            process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Thread reader = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    for (String line; (line = r.readLine()) != null; ) {
                        output.append(line).append('\n');
                    }
                } catch (Exception e) {
                }
            });
            // A daemon thread, so a reader still blocked on the process does not keep the JVM
            // alive.
            reader.setDaemon(true);
            reader.start();
            waitFor("READY");
        }

        void waitFor(String text) throws Exception {
            // Searches everything printed so far, so text that came before the call matches at
            // once.
            waitUntil(() -> output.indexOf(text) >= 0, 40);
        }

        @Override
        public void close() throws Exception {
            // Waiting after destroy means the process has ended before close returns, so a later
            // test can link the same port name.
            process.destroy();
            process.waitFor();
        }
    }
}
