/*
 * Runs ordered tests against one modem process linked as com13 and one running program, both kept
 * for the whole class. The order matters: the signal and title are read first, messages are queued
 * next, then Restart Device, and the last test stops the modem, so no test may come after it. The
 * modem reports CSQ 20 and the operator "Test Net", which the widget is expected to show as four
 * bars and as its title.
 */
package gartavel;

import static gartavel.Harness.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The widget polling the modem stand-in, linked as com13, the port it opens by default. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModemJobsTest {

    static Modem modem;
    static GSM gsm;

    @BeforeAll
    static void start() throws Exception {
        sql("DELETE FROM text_messages");
        modem = new Modem("com13", "--csq", "20", "--operator", "Test Net");
        gsm = startProgram();
    }

    @AfterAll
    static void stop() throws Exception {
        modem.close();
    }

    @Test
    @Order(1)
    void showsSignalBarsAndOperator() throws Exception {
        // CSQ 20 is -113 + 2 × 20 = -73 dBm, which Signal maps to 4 bars; the 30 s allow for
        // several polls before the bars and title settle.
        waitUntil(() -> GSM.signalBar.currentStrength == 4 && "Test Net".equals(GSM.titleLabel.getText()), 30);
        assertEquals(false, GSM.signalBar.disconnected);
    }

    @Test
    @Order(2)
    void sendsQueuedMessagesAndRemovesThem() throws Exception {
        // the first row is claimed by another instance, under another key
        sql("INSERT INTO text_messages (PH_NUMBER,MSG,RESERVATION_KEY) VALUES ('01733333333','not ours'," + (gsm.key + 1) + ")",
                "INSERT INTO text_messages (PH_NUMBER,MSG) VALUES ('01711111111','first message'),('01722222222','second message')");
        // The two unclaimed rows must reach the modem in the order they were inserted, and the row
        // under gsm.key + 1 must stay: it is the only row left and its text never reached the
        // modem.
        modem.waitFor("MESSAGE 01711111111: first message");
        modem.waitFor("MESSAGE 01722222222: second message");
        assertEquals("not ours", query("SELECT MSG FROM text_messages"));
        assertEquals(1, count("text_messages"));
        assertEquals(-1, modem.output.indexOf("not ours"));
    }

    @Test
    @Order(3)
    void restartDeviceReachesTheModem() throws Exception {
        menu(gsm, "Restart Device");
        // The modem process prints RESTART when it receives the restart request.
        modem.waitFor("RESTART");
    }

    @Test
    @Order(4)
    void showsDisconnectedWhenTheModemStops() throws Exception {
        // Once the process has ended, the widget must show itself as disconnected with zero bars
        // within 20 s.
        modem.close();
        waitUntil(() -> GSM.signalBar.disconnected && GSM.signalBar.currentStrength == 0, 20);
    }
}
