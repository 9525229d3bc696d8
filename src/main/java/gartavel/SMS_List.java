/*
 * A Swing panel that lists rows of the MSG table (ID, PH, MSG) in ID order and offers buttons to
 * delete the selected row or all rows after a confirmation. loadData refills both the table model
 * and the IDs vector, which stays index-aligned with the table rows so that a selected row maps to
 * its database ID. showDialog shows the panel inside a confirm dialog whose answer is not used.
 */
package gartavel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

public class SMS_List extends JPanel {

    /**
     * Model of jTable1; it is taken in the constructor after initComponents has built the table.
     */
    DefaultTableModel dtm = null;

    public SMS_List() {
        initComponents();
        jScrollPane1.getViewport().setBackground(Color.white);
        // Must follow initComponents, which creates jTable1 and its model; loadData then fills
        // that model.
        dtm = (DefaultTableModel) jTable1.getModel();
        loadData();
    }

    /**
     * No row sorter is set, so the selected view index equals the model index and the position of
     * the row's ID in IDs.
     */
    void delete() {
        if (jTable1.getSelectedRow() == -1) {
            JOptionPane.showMessageDialog(jTable1, "First select a message then click delete button");
            return;
        }
        if (JOptionPane.showConfirmDialog(null, "Are you sure to delete it", "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // The row's database ID is joined into the statement; after the delete, loadData
            // renumbers the S/N column from 1.
            DB.exicuteQury("DELETE FROM MSG WHERE ID=" + IDs.get(jTable1.getSelectedRow()));
            loadData();
        }
    }

    void deleteAll() {
        // Removes every row of MSG after a Yes, then reloads so the table shows empty.
        if (JOptionPane.showConfirmDialog(null, "Are you sure to delete it", "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            DB.exicuteQury("DELETE FROM MSG");
            loadData();
        }
    }
    /**
     * Database IDs in display order; index i belongs to table row i.
     */
    Vector<Integer> IDs = new Vector();

    /**
     * Clears IDs and the rows first so repeated calls don't duplicate entries. S/N is the 1-based
     * position, not the ID; for example, IDs 4 and 9 show as S/N 1 and 2. The cast to int needs
     * the first column to come back as an Integer.
     */
    void loadData() {
        IDs.setSize(0);
        dtm.setRowCount(0);
        Object[][] td = DB.getTable("SELECT ID,PH,MSG FROM  MSG  ORDER BY ID");

        for (int i = 0; i < td.length; i++) {
            IDs.add((int) td[i][0]);
            dtm.addRow(new Object[]{i + 1, td[i][1], td[i][2]});
        }
    }

    public void showDialog(Component c) {
        this.setPreferredSize(new Dimension(905, 535));
        // Only the panel is hosted; the returned option is ignored.
        JOptionPane.showConfirmDialog(c, this, "Settings", JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, null);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        // <editor-fold defaultstate="collapsed" desc="Generated Code">
        jLabel1 = new javax.swing.JLabel();
        jSeparator1 = new javax.swing.JSeparator();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable1 = new javax.swing.JTable();
        jButton1 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();

        setBackground(new java.awt.Color(255, 255, 255));
        // Absolute layout, so every component below is placed by its setBounds call.
        setLayout(null);

        jLabel1.setFont(new java.awt.Font("Courier New", 1, 16)); // NOI18N
        jLabel1.setText("To be sent");
        add(jLabel1);
        jLabel1.setBounds(20, 11, 100, 19);
        add(jSeparator1);
        jSeparator1.setBounds(10, 32, 480, 10);

        jTable1.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] {

                },
                new String [] {
                    "S/N", "Phone Number", "Message"
                }
        ) {
            // Only the S/N column is editable; the phone and message cells are read-only.
            boolean[] canEdit = new boolean [] {
                true, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTable1.setRowHeight(22);
        jScrollPane1.setViewportView(jTable1);
        // Guards the width settings in case the model has no columns; here there are three.
        if (jTable1.getColumnModel().getColumnCount() > 0) {
            jTable1.getColumnModel().getColumn(0).setPreferredWidth(50);
            jTable1.getColumnModel().getColumn(1).setPreferredWidth(120);
            jTable1.getColumnModel().getColumn(2).setPreferredWidth(500);
        }

        add(jScrollPane1);
        jScrollPane1.setBounds(10, 50, 870, 470);

        jButton1.setText("Delete All");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        add(jButton1);
        jButton1.setBounds(770, 10, 90, 23);

        jButton2.setText("Delete");
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        add(jButton2);
        jButton2.setBounds(660, 10, 90, 23);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The Delete All button, which asks for confirmation inside deleteAll.
     */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        deleteAll();
    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * The Delete button, which needs a selected row before asking for confirmation.
     */
    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed
        delete();
    }//GEN-LAST:event_jButton2ActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JTable jTable1;
    // End of variables declaration//GEN-END:variables
}
