/*
 * Stand-in for the javax.comm port identifier, which no registry serves. It holds only what
 * GartaVel_Modem.listPort calls and hands the port list on to jSerialComm.
 */
package javax.comm;

import com.fazecast.jSerialComm.SerialPort;

import java.util.Enumeration;
import java.util.Vector;

public class CommPortIdentifier {

    public static final int PORT_SERIAL = 1;

    private final SerialPort port;

    private CommPortIdentifier(SerialPort port) {
        this.port = port;
    }

    public static Enumeration getPortIdentifiers() {
        Vector<CommPortIdentifier> ids = new Vector<>();
        for (SerialPort p : SerialPort.getCommPorts()) {
            ids.add(new CommPortIdentifier(p));
        }
        return ids.elements();
    }

    /**
     * jSerialComm lists serial ports only.
     */
    public int getPortType() {
        return PORT_SERIAL;
    }

    public String getName() {
        return port.getSystemPortName();
    }

    /**
     * jSerialComm does not tell which program holds a port, so no owner is known: null.
     */
    public String getCurrentOwner() {
        return null;
    }
}
