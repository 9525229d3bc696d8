/*
 * Builds the white "Send SMS" form with a fixed pixel layout: a bold title over a separator, a
 * "Number" label beside a one-line field, and a "Message" label beside a wrapping text area in a
 * scroll pane. The constructor builds the children first and then gives the panel its size, and
 * GSM and the tests reach the two inputs through the package-private numberField and msgField.
 */
package gartavel;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * The "Send SMS" panel that GSM.sendTestMessage shows; it reads numberField and msgField.
 */
public class TestMessageForm extends JPanel {

    public TestMessageForm() {
        initComponents();
        // With no layout manager the panel cannot work out its own size, so this 360 by 220 is
        // what a dialog holding it uses; the lowest child ends at y 85 + 120 = 205 and the widest
        // at x 110 + 220 = 330, both inside it.
        this.setPreferredSize(new Dimension(360, 220));
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        jLabel1 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        jLabel2 = new javax.swing.JLabel();
        numberField = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        msgField = new javax.swing.JTextArea();

        setBackground(new java.awt.Color(255, 255, 255));
        // With a null layout a child is not given a size, so each add below is followed by
        // setBounds; without it the child would stay zero-sized and unseen.
        setLayout(null);

        jLabel1.setFont(new java.awt.Font("Courier New", 1, 16)); // NOI18N
        jLabel1.setText("Send SMS");
        add(jLabel1);
        jLabel1.setBounds(20, 11, 100, 19);
        add(jSeparator1);
        jSeparator1.setBounds(10, 32, 330, 10);

        jLabel2.setFont(new java.awt.Font("Courier New", 0, 16)); // NOI18N
        jLabel2.setText("Number");
        add(jLabel2);
        jLabel2.setBounds(20, 50, 80, 19);
        add(numberField);
        numberField.setBounds(110, 48, 220, 24);

        jLabel3.setFont(new java.awt.Font("Courier New", 0, 16)); // NOI18N
        jLabel3.setText("Message");
        add(jLabel3);
        jLabel3.setBounds(20, 85, 80, 19);

        // Wrapping keeps long texts inside the 220-pixel width, so only vertical scrolling is
        // needed.
        msgField.setLineWrap(true);
        jScrollPane1.setViewportView(msgField);

        add(jScrollPane1);
        jScrollPane1.setBounds(110, 85, 220, 120);
    }// </editor-fold>//GEN-END:initComponents

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    /**
     * Package-private rather than private, so code in gartavel (GSM, and the tests through
     * Harness.find) can read and set the text.
     */
    javax.swing.JTextArea msgField;
    javax.swing.JTextField numberField;
    // End of variables declaration//GEN-END:variables
}
