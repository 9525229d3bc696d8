/*
 * Prints a fixed line and returns two empty strings as the port list.
 */
package gartavel;

public class Device {
    
public  static String[] getPorts(){ 
    System.out.println("One two three");
       return new String[]{ "",""};
     }
 }
