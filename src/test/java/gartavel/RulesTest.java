/*
 * Checks two rules without a modem or database: how Signal maps dBm to bars and holds a higher
 * reading against drops, and the lines GartaVel_Modem.listPort prints for the serial ports
 * jSerialComm finds.
 */
package gartavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void signalMapsDbmToBarsAndLowersOnlyOnTheFourthDrop() {
        Signal s = new Signal();
        // Each pair sits at an edge of a band, so -73 gives 4 and -74 gives 3. Each value is set
        // four times, since a lower strength takes effect only on its fourth reading.
        int[][] dbmToBars = {{-73, 4}, {-74, 3}, {-85, 3}, {-86, 2}, {-98, 2}, {-99, 1}, {-110, 1}, {-111, 0}};
        for (int[] c : dbmToBars) {
            for (int i = 0; i < 4; i++) {
                s.setCondition(c[0]);
            }
            assertEquals(c[1], s.currentStrength, c[0] + " dBm");
        }
        s.setStrength(4);
        // Three drops to 1 leave 4 in place; the fourth drop below applies it.
        for (int i = 0; i < 3; i++) {
            s.setStrength(1);
            assertEquals(4, s.currentStrength);
        }
        s.setStrength(1);
        assertEquals(1, s.currentStrength);
    }

    @Test
    void listPortPrintsEachSerialPortWithItsOwner() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            GartaVel_Modem.listPort();
        } finally {
            System.setOut(out);
        }
        String text = printed.toString();
        for (SerialPort p : SerialPort.getCommPorts()) {
            // The owner printed is null because CommPortIdentifier.getCurrentOwner gives no owner.
            assertTrue(text.contains("\n" + p.getSystemPortName() + ", null"), text);
        }
        // One line comes before the first port and then one line per port; split drops a trailing
        // empty string, so the count is ports + 1.
        assertEquals(SerialPort.getCommPorts().length + 1, text.split("\n").length, text);
    }
}
