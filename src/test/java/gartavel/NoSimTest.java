/*
 * Starts the program against a modem run with --no-sim and waits up to 40 s for the title "Insert
 * Sim".
 */
package gartavel;

import static gartavel.Harness.*;

import org.junit.jupiter.api.Test;

class NoSimTest {

    @Test
    void titleAsksForTheSimAfterSixFailedReplies() throws Exception {
        try (Modem modem = new Modem("com13", "--no-sim")) {
            startProgram();
            waitUntil(() -> "Insert Sim".equals(GSM.titleLabel.getText()), 40);
        }
    }
}
