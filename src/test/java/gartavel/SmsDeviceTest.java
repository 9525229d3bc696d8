/*
 * Tests GSM_Manager, SerialTerminal2 and SerialTerminal directly, without the widget, each test
 * starting its own modem process under a port name (COM12, COM7, COM6 or COM9) and closing it at
 * the end. Results come from return values, from the text the modem process prints and from the
 * static signal bars of GSM_Manager and GSM. Tests also set static state that stays for later
 * tests: GSM_Manager.signalBar, GSM.serialTerminal and the "port" in ST.ST.
 */
package gartavel;

import static gartavel.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** GSM_Manager, SerialTerminal2 and SerialTerminal against the stand-in, each with its own link. */
class SmsDeviceTest {

    @Test
    void connect2StaysOnShowsBarsAndSendsTextMessages() throws Exception {
        // The manager is built before its modem starts; it only opens the port in connect2, inside
        // the try.
        GSM_Manager manager = new GSM_Manager(true);
        try (Modem modem = new Modem("COM12", "--csq", "20")) {
            assertTrue(manager.connect2());
            assertTrue(manager.isConnected());
            // CSQ 20 is -73 dBm: three bars on GSM_Manager's scale
            waitUntil(() -> GSM_Manager.signalBar.currentStrength == 3 && !GSM_Manager.signalBar.disconnected, 15);

            manager.stop();
            Thread.sleep(3000);
            // The text holds a line break, so waitFor matches up to the break and the part after
            // it is checked on its own.
            assertTrue(manager.sendTextMessage("01711111111", "over the\nconnection"));
            modem.waitFor("MESSAGE 01711111111: over the\n");
            assertTrue(modem.output.indexOf("connection") > 0);
        }
        // the device is gone: the monitor's reader ends at the end of the stream
        Thread.sleep(1000);
        assertFalse(manager.serialMonitor.output.contains("null"));
    }

    @Test
    void aQuestionMarkReplyIsReadOnToTheError() throws Exception {
        try (Modem modem = new Modem("COM12", "--no-sim")) {
            GSM_Manager manager = new GSM_Manager(true);
            // The block runs in another thread and fails after 40 s, so a reply that never
            // completes fails the test instead of hanging it.
            assertTimeoutPreemptively(Duration.ofSeconds(40), () -> {
                assertFalse(manager.sendSMS("01744444444", "no SIM"));
                // Both older send routines get the same two strings and must give the same text,
                // read past the "?" reply on to the error.
                String[] emptyMessage = {"msg", "msg-ended"};
                assertEquals("Ok?ERROR", manager.talkToPortO(emptyMessage));
                assertEquals("Ok?ERROR", manager.talkToPortOld(emptyMessage));
            });
        }
    }

    @Test
    void sendSmsFramesTheMessageAndReportsItTaken() throws Exception {
        try (Modem modem = new Modem("COM12")) {
            // true means the modem took the message; both lines must arrive as one message.
            assertTrue(new GSM_Manager(true).sendSMS("01722222222", "line one\nline two"));
            modem.waitFor("MESSAGE 01722222222: line one\nline two");
        }
    }

    @Test
    void connect2OpensThePortNamedInThePortFile() throws Exception {
        File portFile = new File("Data\\GSMCompPort.txt");
        // The port file is deleted in finally, so later tests do not open COM7.
        Files.writeString(portFile.toPath(), "COM7\n");
        try (Modem modem = new Modem("COM7", "--csq", "99")) {
            GSM_Manager manager = new GSM_Manager(true);
            assertTrue(manager.connect2());
            // again, as to reconnect: the earlier connection's port is closed first
            assertTrue(manager.connect2());
            manager.stop();
            Thread.sleep(3000);
            // CSQ 99: the signal is not known, so a new bar shows none
            GSM_Manager.signalBar = new Signal();
            manager.setSignalBars();
            assertEquals(0, GSM_Manager.signalBar.currentStrength);
        } finally {
            portFile.delete();
        }
    }

    /**
     * Builds a task holding the given lines; done(Vector) copies its replies into the given list
     * and then adds "done", so a list of only "done" means the task ended with no reply.
     */
    static GSM_Task task(Vector<String> replies, String... lines) {
        GSM_Task t = new GSM_Task() {
            public void done(boolean result) { }
            public void done(String result) { }
            public void done(Vector<String> result) {
                replies.addAll(result);
                replies.add("done");
            }
        };
        t.lines.addAll(List.of(lines));
        return t;
    }

    @Test
    void serialTerminal2GivesEachCommandItsOwnReply() throws Exception {
        // no such port: every task is still done, with no reply
        ST.ST.setProperty("port", "COM5");
        SerialTerminal2 none = new SerialTerminal2();
        Vector<String> first = new Vector<>(), second = new Vector<>();
        none.accept(task(first, AT.SIGNAL_STRENGTH));
        none.accept(task(second, AT.SIM_IS_READY));
        // doAct works through both queued tasks; the second one still ending with "done" shows the
        // first did not stop the queue.
        none.doAct();
        assertEquals(List.of("done"), second);

        try (Modem modem = new Modem("COM6", "--echo", "300")) {
            ST.ST.setProperty("port", "COM6");
            SerialTerminal2 terminal = new SerialTerminal2();
            // The port opens in the background, so connected is polled for before any task is
            // queued.
            waitUntil(() -> terminal.connected, 10);
            Vector<String> signal = new Vector<>(), sim = new Vector<>();
            // each reply comes 300 ms after the echo of its command
            terminal.accept(task(signal, AT.SIGNAL_STRENGTH));
            terminal.accept(task(sim, AT.SIM_IS_READY));
            // Each task must get its own reply: +CSQ in signal and +CPIN in sim. Were a reply cut
            // short at its echo, the late part would land in the next task's list.
            terminal.doAct();
            assertTrue(String.join("", signal).contains("+CSQ: 20,0"), signal.toString());
            assertTrue(String.join("", sim).contains("+CPIN: READY"), sim.toString());
        }
    }

    @Test
    void serialTerminalWaitsForWholeRepliesAndKeepsUnsentMessages() throws Exception {
        try (Modem modem = new Modem("COM9", "--csq", "99", "--echo", "300")) {
            SerialTerminal terminal = new SerialTerminal();
            GSM_Task sms = task(new Vector<>());
            sms.msg("01733333333", "kept until connected");
            terminal.accept(sms);
            // not connected yet: the write fails and the message stays queued
            terminal.doAct();
            assertTrue(terminal.hasMessagesInOutbox());

            terminal.connect("COM9");
            waitUntil(() -> terminal.connected, 10);
            // the echo comes first and the reply 300 ms later
            assertTrue(terminal.writeToGSMModem(AT.SIGNAL_STRENGTH).contains("+CSQ: 99,0"));
            // CSQ 99: the signal is not known, so no bars
            GSM.serialTerminal = terminal;
            GSM.signalBar.updateBars();
            terminal.doAct();
            modem.waitFor("MESSAGE 01733333333: kept until connected");
            assertEquals(0, GSM.signalBar.currentStrength);
        }
    }
}
