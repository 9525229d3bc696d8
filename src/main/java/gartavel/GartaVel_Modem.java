/*
 * Starts the program: main loads the settings, opens the JDBC connection that DB uses, then builds
 * a frame holding one GSM widget, which starts the modem polling. makeFrame overwrites the device,
 * port, baud and imei settings before GSM is created. listPort and readStream are separate helpers
 * that print serial port names and raw stream bytes to standard output.
 */
package gartavel;

import java.io.InputStream;
import java.sql.DriverManager;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.swing.JFrame;

public class GartaVel_Modem {
    
  
     static void makeFrame(){
        JFrame f = new JFrame();
        f.setSize(500,400);
        f.setVisible(true);
        f.setLayout(null);
        
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); 
        
         ST.ST.setProperty("device","Integrated SIM800C");
        ST.ST.setProperty("port","COM6"); 
        ST.ST.setProperty("baud","19200"); 
          ST.ST.setProperty("imei",""); 
       GSM.STAY_ON = true;
         f.add(new GSM()).setLocation(100,100);
    }
     public static void listPort() {
    CommPortIdentifier cpid = null;  
    Enumeration en = CommPortIdentifier.getPortIdentifiers();  
    System.out.println("now to list all Port of this PC：" + en);  
  
    while(en.hasMoreElements()) {
        cpid = (CommPortIdentifier) en.nextElement();  
        if(cpid.getPortType() == CommPortIdentifier.PORT_SERIAL){  
            System.out.println(cpid.getName() + ", " + cpid.getCurrentOwner()); 
        }  
    } 

  }
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
         ST.loadSettings();
         try{
        // The URL comes from the "db url" setting, with a built-in MySQL fallback. A failed
        // connection is only printed, and the frame still opens.
        DB.connection = DriverManager.getConnection(ST.ST.getProperty("db url","jdbc:mysql://192.168.18.100:3306/qism_db"),"root",""); 
    } catch(Exception e){e.printStackTrace();}
           makeFrame();
    }
    
/**
 * Polls the stream without pausing until a read fails.
 */
static void readStream( InputStream br){
        new Thread(new Runnable() {
            public void run() { 
                while(true){
                    try{
                        int s = br.available();
                        // Reads exactly the byte count reported as available and prints it decoded
                        // with the platform charset.
                        if( s>0){ byte b[] = new byte[s]; 
                                br.read(b); System.out.println(new String(b)); }
                    }catch(Exception e){e.printStackTrace(); return;} }
            }
        }).start();
    }
}
