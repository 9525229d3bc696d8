/*
 * A Swing settings panel plus a shared static Properties named ST that holds two keys: "mode",
 * which is "device" or "android", and "stay on", which is "true" or "false". loadSettings fills ST
 * from data\GSMSettings.xml when that file exists. showDialog copies ST into the combo box and
 * checkbox and shows the local IP address. On Yes it writes the choices back to ST and saves them
 * to the same file, creating the data folder if needed.
 */
package gartavel;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ST extends JPanel {

    /**
     * Static, so values loaded by loadSettings are visible to every panel; inside this class the
     * name ST refers to this field rather than the type.
     */
    public static Properties ST = new Properties();

    public ST() {
        initComponents();
    }

    public void showDialog(Component c) {
        this.setPreferredSize(new Dimension(343, 339));

        try {
            // A missing key makes getProperty return null, and the call then throws. The catch
            // leaves the controls unchanged, and a missing "mode" also skips the "stay on" line.
            modeJCB.setSelectedIndex(ST.getProperty("mode").equalsIgnoreCase("device") ? 0 : 1);
            stayOn.setSelected(ST.getProperty("stay on").equalsIgnoreCase("true"));
        } catch (Exception e) {
        }
        try {
            // Shows the address the local host name resolves to; a lookup failure is printed and
            // the label keeps its previous text.
            ipValueLabel.setText(InetAddress.getLocalHost().getHostAddress());
        } catch (Exception e) {
            e.printStackTrace();
        }
        int op = JOptionPane.showConfirmDialog(c, this, "Settings", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null);

        if (op == JOptionPane.YES_OPTION) {
            // Index 0 is "SMS Device" and is saved as "device"; any other index is saved as
            // "android".
            ST.setProperty("mode", modeJCB.getSelectedIndex() == 0 ? "device" : "android");
            ST.setProperty("stay on", "" + stayOn.isSelected());
            try {
                File f = new File("data\\GSMSettings.xml");
                // The folder is created only when the file does not exist yet, so the first save
                // has somewhere to write.
                if (!f.exists())
                    new File("data").mkdir();
                // The try-with-resources closes the stream even if storeToXML fails; such a
                // failure reaches the error dialog below.
                try (FileOutputStream out = new FileOutputStream(f)) {
                    ST.storeToXML(out, "");
                }
            } catch (Exception e) {
                JOptionPane.showMessageDialog(c, "Sorry Could not save the settings \n " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Returns quietly when the file is absent or unreadable, leaving ST as it was; loadFromXML
     * closes the stream it is given.
     */
    static void loadSettings() {
        try {
            File f = new File("data\\GSMSettings.xml");
            if (!f.exists())
                return;
            ST.loadFromXML(new FileInputStream(f));
        } catch (Exception e) {
        }
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        jLabel1 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        imeiField = new javax.swing.JLabel();
        jLabel4 = new javax.swing.JLabel();
        ipValueLabel = new javax.swing.JLabel();
        modeJCB = new javax.swing.JComboBox<>();
        jLabel6 = new javax.swing.JLabel();
        stayOn = new javax.swing.JCheckBox();
        jLabel7 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();

        setBackground(new java.awt.Color(255, 255, 255));
        // Absolute layout, so every component below is placed by its setBounds call.
        setLayout(null);

        jLabel1.setFont(new java.awt.Font("Courier New", 1, 16)); // NOI18N
        jLabel1.setText("Settings");
        add(jLabel1);
        jLabel1.setBounds(26, 20, 80, 19);
        add(jSeparator1);
        jSeparator1.setBounds(30, 60, 260, 10);

        imeiField.setFont(new java.awt.Font("Courier New", 0, 16)); // NOI18N
        add(imeiField);
        imeiField.setBounds(130, 110, 180, 20);

        jLabel4.setFont(new java.awt.Font("Courier New", 0, 16)); // NOI18N
        add(jLabel4);
        jLabel4.setBounds(30, 80, 80, 0);

        ipValueLabel.setFont(new java.awt.Font("Courier New", 0, 16)); // NOI18N
        add(ipValueLabel);
        ipValueLabel.setBounds(170, 220, 150, 30);

        // The item order must match showDialog, where index 0 maps to "device" and index 1 to
        // "android".
        modeJCB.setModel(new javax.swing.DefaultComboBoxModel<>(new String[]{"SMS Device", "Android App"}));
        add(modeJCB);
        modeJCB.setBounds(130, 80, 140, 20);

        jLabel6.setFont(new java.awt.Font("Courier New", 0, 16)); // NOI18N
        jLabel6.setText("Mode");
        add(jLabel6);
        jLabel6.setBounds(30, 80, 80, 19);
        add(stayOn);
        stayOn.setBounds(140, 130, 20, 21);

        jLabel7.setFont(new java.awt.Font("Courier New", 0, 16)); // NOI18N
        jLabel7.setText("Stay on");
        add(jLabel7);
        jLabel7.setBounds(30, 130, 80, 19);

        jLabel8.setFont(new java.awt.Font("Courier New", 0, 16)); // NOI18N
        // Fixed text; no code in this panel reads or changes the port shown.
        jLabel8.setText("Android Port:    7604");
        add(jLabel8);
        jLabel8.setBounds(30, 190, 240, 19);

        jLabel9.setFont(new java.awt.Font("Courier New", 0, 16)); // NOI18N
        jLabel9.setText("IP Address  :");
        add(jLabel9);
        jLabel9.setBounds(30, 230, 130, 19);
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel imeiField;
    private javax.swing.JLabel ipValueLabel;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JComboBox modeJCB;
    private javax.swing.JCheckBox stayOn;
    // End of variables declaration//GEN-END:variables
}
