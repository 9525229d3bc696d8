package gartavel;

import static gartavel.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** GSM_Manager, SerialTerminal2 and SerialTerminal against the stand-in, each with its own link. */
class SmsDeviceTest {

    @Test
    void connect2StaysOnShowsBarsAndSendsTextMessages() throws Exception {
        try (Modem modem = new Modem("COM12", "--csq", "20")) {
            GSM_Manager manager = new GSM_Manager(true);
            assertTrue(manager.connect2());
            assertTrue(manager.isConnected());
            // CSQ 20 is -73 dBm: three bars on GSM_Manager's scale
            waitUntil(() -> GSM_Manager.signalBar.currentStrength == 3 && !GSM_Manager.signalBar.disconnected, 15);

            manager.stop();
            Thread.sleep(3000);
            assertTrue(manager.sendTextMessage("01711111111", "over the\nconnection"));
            modem.waitFor("MESSAGE 01711111111: over the\n");
            assertTrue(modem.output.indexOf("connection") > 0);
        }
    }

    @Test
    void sendSmsFramesTheMessageAndReportsItTaken() throws Exception {
        try (Modem modem = new Modem("COM12")) {
            assertTrue(new GSM_Manager(true).sendSMS("01722222222", "line one\nline two"));
            modem.waitFor("MESSAGE 01722222222: line one\nline two");
        }
    }

    @Test
    void connect2OpensThePortNamedInThePortFile() throws Exception {
        File portFile = new File("Data\\GSMCompPort.txt");
        Files.writeString(portFile.toPath(), "COM7\n");
        try (Modem modem = new Modem("COM7")) {
            GSM_Manager manager = new GSM_Manager(true);
            assertTrue(manager.connect2());
            manager.stop();
        } finally {
            portFile.delete();
        }
    }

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
    void serialTerminal2GivesTheRepliesToDone() throws Exception {
        try (Modem modem = new Modem("COM6")) {
            ST.ST.setProperty("port", "COM6");
            SerialTerminal2 terminal = new SerialTerminal2();
            waitUntil(() -> terminal.connected, 10);
            Vector<String> replies = new Vector<>();
            GSM_Task t = new GSM_Task() {
                public void done(boolean result) { }
                public void done(String result) { }
                public void done(Vector<String> result) { replies.addAll(result); }
            };
            // a reply that is slower than 100 ms comes with the next command's
            t.lines.addAll(java.util.List.of(AT.SIGNAL_STRENGTH, "delay,500", AT.SIM_IS_READY));
            terminal.accept(t);
            terminal.doAct();
            assertTrue(String.join("", replies).contains("+CSQ: 20,0"));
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
