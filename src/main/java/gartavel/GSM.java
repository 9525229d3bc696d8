/*
 * Shows a modem status widget, made of a signal bar and a title holding the network name or
 * "Insert Sim", and drives a serial GSM modem from a database message queue. The constructor
 * starts a background loop that runs every 2 seconds. When a SerialTerminal is connected, the loop
 * queues SIM, signal, network-name and SMS work; when it is not, the loop rescans USB serial ports
 * and tries the next one. Modem commands are queued as GSM_Task objects through
 * serialTerminal.accept, and replies come back through each task's done callbacks. The static
 * fields are shared by every GSM instance and reassigned by each constructor, so any running loop
 * uses the latest terminal and signal bar.
 */
package gartavel;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.PreparedStatement;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import sms_component.Nav;

public class GSM extends JLabel{
   public static int MESSAGE_TOP_PRIORITY = 5;
   public static Signal signalBar= new Signal();
     public static SerialTerminal serialTerminal = null;
    public static Vector<String> portNames = new Vector<>();
    public static JLabel titleLabel = new JLabel();
    /**
     * Per-instance reservation key, written into text_messages.RESERVATION_KEY to claim rows; it
     * stays 0 if the constructor's parse fails.
     */
    public int key = 0;
    /**
     * Loop condition for start(); the constructor sets it true, and setting it false ends the loop
     * after the current sleep and pass.
     */
    public static boolean STAY_ON =false;
    public GSM() {
           // Takes the millisecond clock from its ninth digit on: a 13-digit value ending ...90123
           // gives key 90123, and leading zeros drop ("00042" gives 42). A key of 0 coincides with
           // the unreserved marker that fetchMessages claims from.
           String v = System.currentTimeMillis()+"";
          try{
           key =   Integer.parseInt( v.substring(8));}catch(Exception e){}
       // Stores COM6 as the port setting, but the loop in start connects to names from
       // findGSMModemPort instead.
       ST.ST.setProperty("port","COM6");
       STAY_ON =true; 
        signalBar = new Signal();
        
        signalBar.setEmptyColor(new Color(100,100,100));
        signalBar.setFillColor(new Color(0,255,0));
        setSize(new Dimension(150,40));
        // A null layout lets the setBounds calls below fix the child positions.
        setLayout(null);
        
        addMouseListener(ml);
        add(titleLabel).setBounds(40,5,110,25);
        titleLabel.setFont(new Font("Vrinda",Font.ITALIC,16));
        titleLabel.setVerticalAlignment(SwingConstants.CENTER);
        add(signalBar);
        // Each instance creates a new terminal and replaces the static one before start() begins
        // polling it.
        serialTerminal = new SerialTerminal();
       signalBar.addMouseListener(ml);
        
        start();
        titleLabel.setForeground(  new Color(180,180,180));
        
        // Beeps twice on a separate thread five seconds after construction, so the constructor
        // does not wait.
        new Thread(new Runnable(){public void run(){try{Thread.sleep(5000);
            Toolkit.getDefaultToolkit().beep();
            Toolkit.getDefaultToolkit().beep();
            
       
        }catch(Exception e){}}}).start();
       
    }
    
    /**
     * volatile, so the polling thread's next check sees the flag that the worker thread clears.
     */
    volatile boolean busy = false;
    void fetchMessages(){
        // Skips this pass while a previous worker is still running; the worker clears the flag as
        // its last step.
        if(busy) return;
        busy = true;
        new Thread(new Runnable(){public void run(){
            // Runs on a new thread on a connected poll cycle; busy skips the cycles that come
            // while a pass is still running.
            boolean has = false; try{ has = Integer.parseInt(DB.get("SELECT COALESCE(COUNT(ID),0) FROM text_messages WHERE RESERVATION_KEY=0 || RESERVATION_KEY <> " + key ).toString())>0; }catch(Exception e){e.printStackTrace();}
            if( has){
                // Up to 5 unreserved rows are claimed by writing this instance's key, and only rows
                // with this key are read, sent and deleted.
                DB.exicuteQury("UPDATE text_messages SET RESERVATION_KEY="+key+" WHERE RESERVATION_KEY=0  ORDER BY ID,PRIORITY LIMIT 5");
                // Reads up to 5 of this key's rows by ascending PRIORITY, which can include rows
                // claimed in an earlier pass and not yet deleted.
                Object[][] td = DB.getTable("SELECT ID,PH_NUMBER,MSG FROM text_messages WHERE RESERVATION_KEY="+key+" ORDER BY PRIORITY LIMIT 5");
                if( td.length>0 ){
                    // Builds the comma list for the IN clause; IDs 4, 7 and 9 give "4,7,9".
                    String ids = "";for(int i=0;i<td.length;i++){
                        ids+=td[i][0]+(i<(td.length-1)?",":"" );
                    }
                    // Rows are deleted before sending; a message whose write to the modem fails is
                    // kept and retried in SerialTerminal's queue, not in the table.
                    DB.exicuteQury("DELETE FROM  text_messages WHERE ID IN (" +ids+")" );
                    // Each row is queued separately. An exception from the Integer cast or from
                    // sendSMS is swallowed, and the loop goes on to the next row, even though the
                    // table row is already gone.
                    for(int i=0;i<td.length;i++){ try{sendSMS((Integer)td[i][0],td[i][1].toString(),td[i][2].toString());}catch(Exception e){}}
                }
            }
            if(!serialTerminal.hasMessagesInOutbox()){}
            // Cleared only after the work above, so the next poll cycle can start a new pass.
            busy = false;
        }}).start();
    }
    void start()
    {
         
        Thread t = new  Thread (new Runnable()
        {
            // Round-robin index into portNames, kept across cycles; with ports [COM3, COM7],
            // successive disconnected cycles try COM3, then COM7, then COM3 again.
            int nextPort = 0;
            public void run()
            {
                while(STAY_ON)
                {
                    // Each cycle starts with a 2-second pause, which sets the poll rate for SIM
                    // status, signal, network name and the message queue.
                    try{Thread.sleep(2000);}catch(Exception e){}
                    if( serialTerminal.connected){ 
                        signalBar.setDisconnected(false);
                        updateSimStatus();
                        // simIsReady reflects the last SIM reply processed, not necessarily the
                        // query queued on the line above, since replies arrive through callbacks.
                        if( simIsReady) {
                            signalBar.updateBars();
                            updateNetworkName();
                        }
                        // Rechecked so that no message rows are claimed and deleted if the
                        // connection has dropped since the check above.
                        if( serialTerminal.connected) fetchMessages();
                        serialTerminal.doAct();
                    }  
                    else{
                        // Rescans on every disconnected cycle, rebuilding portNames, and tries one
                        // port per cycle.
                        findGSMModemPort();
                        if( portNames.size()>0){
                        signalBar.setDisconnected(true);
                        serialTerminal.connect(portNames.get(nextPort));
                         nextPort+=1;
                         if( nextPort>=portNames.size()) nextPort=0;
                    }}
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.setName("GSM Start ");
        t.start();
    }
    
    boolean simIsReady = false;
    /**
     * Counts consecutive replies without a ready SIM; a ready reply resets it to 0.
     */
    int insertsimCount = 0;
    void updateSimStatus(){
        GSM_Task t = new GSM_Task(){
            public void done(boolean successsful) {   }
            public void done(String val) { 
                // A null reply throws inside the try and leaves msg empty, which is handled as not
                // ready.
                String msg = ""; try{msg = (val.contains("ERROR")? "Insert Sim":"Ready") ;}catch(Exception e){}
                if( msg.equalsIgnoreCase("Ready"))
                { 
                    simIsReady = true;
                    insertsimCount = 0;
                }
                else
    {                    insertsimCount +=1;
                    signalBar.setStrength(0); 
    simIsReady = false; 
    // The title shows "Insert Sim" only from the sixth failure in a row, so a few failing replies
    // don't replace the network name.
    if(insertsimCount>5)
        titleLabel.setText(msg);
                }
            }
            public void done(Vector<String> val ){   }
        };
        t.lines.add(AT.SIM_IS_READY);
        t.name = "get sim_status";
        serialTerminal.accept(t);
    }
    
    void updateNetworkName(){
        GSM_Task t = new GSM_Task(){
            public void done(boolean successsful) {   }
            public void done(String val) { 
                // The operator is the text between the first two double quotes, so +COPS:
                // 0,0,"NetA" gives NetA. A reply with no quote throws inside the try, msg stays
                // empty, and the title keeps its old text.
                String msg = ""; try{msg = (val.split("\"")[1].replaceAll("\"",""));}catch(Exception e){}
                if( !msg.isEmpty()){
                    titleLabel.setText(msg);
                }
            }
            public void done(Vector<String> val ){   }
        };
        t.lines.add(AT.NETWORK_NAME);
        t.name = "get network name";
        serialTerminal.accept(t);
    }
    
/**
 * Shared by this label and the signal bar; only a right-button click opens the menu, and it opens
 * at the click position.
 */
MouseListener ml = new MouseListener() {
            public void mouseClicked(MouseEvent e) {
                // Index 0 ("Send SMS") is shown bold.
                if( e.getButton()==MouseEvent.BUTTON3){  
                   rightClickMenu(null, new String[]{"Send SMS","Settings","SMS List", "Restart Device"},e.getX(),e.getY(),0);
                }
            }

            public void mousePressed(MouseEvent e) {                
            }

            public void mouseReleased(MouseEvent e) {  
            }

            public void mouseEntered(MouseEvent e) {  
            }

            public void mouseExited(MouseEvent e) {  
            }
        };
    
    // Replaces this label's content with the GSM_Manager signal bar
    void startInDeviceMode(){  this.removeAll();
          new GSM_Manager(true);
          // Removing the listener first keeps repeated calls from attaching it twice to the shared
          // GSM_Manager bar.
          GSM_Manager.signalBar.removeMouseListener(ml);
          GSM_Manager.signalBar.addMouseListener(ml);
          this.add(GSM_Manager.signalBar).setBounds(0,0,40,25);
          updateUI();
    }
    
  /**
   * Shows Nav.msgAnimation and queues one SMS task built by msg(number, msg); the done callbacks
   * are empty, so no result reaches the caller.
   */
  public void sendSMS(int id,String number,String msg){
      Nav.msgAnimation.setVisible(true);
       GSM_Task t = new GSM_Task(){
            public void done(boolean successsful) {    }
            public void done(String val) {  }
            public void done(Vector<String> val ){   }
        };
        t.msg(number,msg);
        serialTerminal.accept(t);
  }
    
    void settings(){
       ST st = new ST();st.showDialog(signalBar);
    }
    
    void sendTestMessage(){
        TestMessageForm f = new TestMessageForm();
        if(  JOptionPane.showConfirmDialog(null, f,"Send SMS", JOptionPane.OK_CANCEL_OPTION,JOptionPane.PLAIN_MESSAGE,null) == JOptionPane.OK_OPTION ){
            
            String number = f.numberField.getText();
            // Checks the number by length alone, accepting 11 to 15 characters; a 10-character
            // number is rejected, and the typed input is not kept.
            if( (number.length()<11|| number.length()>15 )){
                JOptionPane.showMessageDialog(null, "Sorry Could not send \n Due to Invalid Number","Error",JOptionPane.ERROR_MESSAGE); return;
            }
            String msg = f.msgField.getText();
            // The message must have 1 to 500 characters.
            if( msg.isEmpty()|| msg.length()>500){
                JOptionPane.showMessageDialog(null, "Sorry Could not send \n Due to invalid message","Error",JOptionPane.ERROR_MESSAGE); return;
            }
            
            // Only inserts the row; the send happens later, when a fetchMessages pass claims it.
            // Other columns take their table defaults.
            try (PreparedStatement ps = DB.connection.prepareStatement("INSERT INTO text_messages (PH_NUMBER,MSG) VALUES (?,?)")) {
                ps.setString(1, number);
                ps.setString(2, msg);
                ps.executeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
                JOptionPane.showMessageDialog(null, "Sorry Could not send \n " + e.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    /**
     * Enabled state for each menu position, read by index in rightClickMenu, so a menu can have at
     * most nine items.
     */
    private boolean[] enableMenueItems = new boolean[]{true,true,true,true,true,true,true,true,true};
    
 
    private JPopupMenu popup = new JPopupMenu();
    
     /**
      * The comp argument is replaced by this label, so the menu always opens relative to it, with
      * x and y taken as coordinates within the label.
      */
     void rightClickMenu(Component comp, String[] items,int x,int y,int boldIndex){
         comp = this;
        popup.removeAll();    
        ActionListener al = new  ActionListener(){
            public void actionPerformed(ActionEvent ae2) { 
                String act = ae2.getActionCommand();
                switch(act){
                    
                case "right_menu_0" : sendTestMessage();
                    break;
                    
                case "right_menu_1" : new ST().showDialog(signalBar);
                        break;
                    case "right_menu_2" : new SMS_List().showDialog(null);
                        break;
                        
                        case "right_menu_3" : restartDevice();
                        break; }
            }
        };            
        
        for(int i = 0; i < items.length; i++) {
            JMenuItem m = new JMenuItem(items[i]);
            // The icon file is looked up by item text, for example images\icons\Settings.png,
            // relative to the working directory.
            m.setIcon(new ImageIcon("images\\icons\\" + items[i] + ".png"));
            m.setPreferredSize(new Dimension(150, 28));
            // The action command carries the item's position, so the order of the items array must
            // match the switch cases: 0 is the test message, 1 settings, 2 the SMS list and 3
            // restart.
            m.setActionCommand("right_menu_"+i);
            m.addActionListener(al);
            m.setFont(new Font("Arial",Font.PLAIN,15));
            m.setEnabled(enableMenueItems[i]);
            popup.add(m);
        }
        // -1 leaves every item in the plain font.
        if( boldIndex!=-1)
        popup.getComponent(boldIndex).setFont(new Font("",Font.BOLD,16));
        popup.show(comp, x, y);
    }
      /**
       * Rebuilds portNames from ports whose descriptive name contains "USB" (case-sensitive),
       * skipping names already added regardless of case. The return value is always an empty
       * string, so callers read portNames instead.
       */
      public static String findGSMModemPort() {
         SerialPort[] sr = SerialPort.getCommPorts(); 
          
         portNames.removeAllElements();
         for(int i = 0; i < sr.length;i++){
             String n = sr[i].getDescriptivePortName();
             if( n.contains("USB")){
                 String name =  sr[i].getSystemPortName();
                 boolean found = false;
                 int s = portNames.size();
                 for(int j = 0; j < s;j++){
                     if( portNames.get(j).equalsIgnoreCase(name) ){found = true;
                     }
                 }
                 if( !found)
                 portNames.add(name);
                 
             }
         }
         return "";
     }

    /**
     * Queues the RESTART command; the task reuses the name "get network name" and ignores every
     * reply.
     */
    public void restartDevice() {
        GSM_Task t = new GSM_Task(){
            public void done(boolean successsful) {   }
            public void done(String val) {  }
            public void done(Vector<String> val ){   }
        };
        t.lines.add(AT.RESTART);
        t.name = "get network name";
        serialTerminal.accept(t);
    }
}
