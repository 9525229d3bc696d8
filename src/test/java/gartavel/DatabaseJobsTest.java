/*
 * Drives the widget's right-click menu (Send SMS, SMS List, Settings) in a program started once
 * for the whole class, then checks the result in the database over a separate JDBC connection.
 * Each step opens a dialog through Harness.menu, finds it by title and contents, changes fields on
 * the event thread and clicks a button; the click runs later, so every outcome is polled for or
 * read from a message dialog. The tables are emptied only before the program starts, so tests that
 * count rows either compare with a count taken first or clean up what they add.
 */
package gartavel;

import static gartavel.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Send SMS, SMS List and Settings from the widget's menu, against this machine's server. */
class DatabaseJobsTest {

    static GSM gsm;

    @BeforeAll
    static void start() throws Exception {
        // Emptied before the program starts, so its first reads already see no rows; the
        // single-row check below relies on text_messages starting at zero.
        sql("DELETE FROM text_messages", "DELETE FROM MSG");
        gsm = startProgram();
    }

    /**
     * Returns as soon as OK is queued, without waiting for the outcome, so callers either poll the
     * table or read the error dialog that follows.
     */
    static void sendSms(String number, String msg) throws Exception {
        menu(gsm, "Send SMS");
        JDialog d = dialog("Send SMS", TestMessageForm.class);
        TestMessageForm f = find(new Window[]{d}, TestMessageForm.class);
        onEdt(() -> {
            f.numberField.setText(number);
            f.msgField.setText(msg);
            return null;
        });
        click(d, "OK");
    }

    @Test
    void sendSmsQueuesOneValidMessage() throws Exception {
        sendSms("01711111111", "hello there");
        // A failed count counts as "not yet", so a passing database error only delays the check
        // until the 10 s run out.
        waitUntil(() -> {
            try {
                return count("text_messages") == 1;
            } catch (Exception e) {
                return false;
            }
        }, 10);
        assertEquals("hello there", query("SELECT MSG FROM text_messages WHERE PH_NUMBER='01711111111'"));
        // The new row is expected to carry RESERVATION_KEY 0.
        assertEquals(0, ((Number) query("SELECT RESERVATION_KEY FROM text_messages")).intValue());
    }

    @Test
    void sendSmsRefusesShortNumberAndEmptyMessage() throws Exception {
        int before = count("text_messages");
        // Ten digits, one fewer than the eleven-digit number accepted above; then a valid number
        // with an empty text. Both must be refused with an error dialog and leave the row count as
        // it was.
        sendSms("0171111111", "ten digits");
        assertTrue(message("Error").contains("Invalid Number"));
        sendSms("01711111111", "");
        assertTrue(message("Error").contains("invalid message"));
        assertEquals(before, count("text_messages"));
    }

    @Test
    void smsListShowsAndDeletesRows() throws Exception {
        sql("INSERT INTO MSG (PH,MSG) VALUES ('01711111111','first'),('01722222222','second'),('01733333333','third')");
        menu(gsm, "SMS List");
        // The list dialog is also titled "Settings", so it is told apart from the settings dialog
        // by the SMS_List it holds.
        JDialog d = dialog("Settings", SMS_List.class);
        JTable table = find(new Window[]{d}, JTable.class);
        assertEquals(3, table.getRowCount());
        assertEquals(2, table.getValueAt(1, 0));
        assertEquals("01722222222", table.getValueAt(1, 1));
        assertEquals("second", table.getValueAt(1, 2));

        // With no row selected, Delete only shows a message and removes nothing.
        click(d, "Delete");
        assertTrue(message("Message").contains("First select a message"));

        // Row 1 holds "second"; once it is deleted and the table reloads, "third" moves up to
        // index 1.
        onEdt(() -> {
            table.setRowSelectionInterval(1, 1);
            return null;
        });
        click(d, "Delete");
        click(dialog("Confirmation", JOptionPane.class), "Yes");
        // The confirmation click runs later on the event thread, so the smaller table is polled
        // for rather than checked at once.
        waitUntil(() -> table.getRowCount() == 2, 10);
        assertEquals(0, count("MSG WHERE MSG='second'"));
        assertEquals("third", table.getValueAt(1, 2));

        click(d, "Delete All");
        click(dialog("Confirmation", JOptionPane.class), "Yes");
        waitUntil(() -> table.getRowCount() == 0, 10);
        assertEquals(0, count("MSG"));
        click(d, "No");
    }

    @Test
    void settingsAreSavedAndLoadedAtTheNextStart() throws Exception {
        // Choosing combo entry 1 and ticking the box, saving with Yes, then clearing ST.ST and
        // loading it again shows that the choices were written out and not only held in memory.
        menu(gsm, "Settings");
        JDialog d = dialog("Settings", ST.class);
        onEdt(() -> {
            find(new Window[]{d}, JComboBox.class).setSelectedIndex(1);
            find(new Window[]{d}, JCheckBox.class).setSelected(true);
            return null;
        });
        click(d, "Yes");
        waitUntil(() -> !d.isShowing(), 10);

        // what main does first at the next start
        ST.ST.clear();
        ST.loadSettings();
        menu(gsm, "Settings");
        JDialog again = dialog("Settings", ST.class);
        // onEdt hands back the value read on the event thread; the cast to int lets it compare
        // with 1.
        assertEquals(1, (int) onEdt(() -> find(new Window[]{again}, JComboBox.class).getSelectedIndex()));
        assertTrue(onEdt(() -> find(new Window[]{again}, JCheckBox.class).isSelected()));
        click(again, "No");
    }
}
