/*
 * Keeps the AT command strings the program sends to the modem, plus a lookup that turns a numeric
 * modem error code into readable text. A GSM_Task carries these commands as plain strings in its
 * lines list. GSM sends SIM_IS_READY, NETWORK_NAME and RESTART this way, each as a task passed to
 * SerialTerminal.accept. The trailing comments on most constants describe the reply shape that a
 * caller parses. getError does not depend on the constants and keeps no state.
 */
package gartavel;

public class AT {
     /**
      * The escaped quotes make the text sent AT+CMGL="ALL", with the quote characters included in
      * the command.
      */
     public static String READ_ALL_MESSAGES = "AT+CMGL=\"ALL\"";
     /**
      * Builds the read command by appending the position as decimal text with no range check, so 3
      * gives "AT+CMGR=3" and -1 gives "AT+CMGR=-1".
      */
     public static String  READ_SINGLE_MESSAGE(int msgPosition){ return "AT+CMGR="+msgPosition;}
     public static String     SIGNAL_STRENGTH = "AT+CSQ";//, "+CSQ: , , ", Retrieve GSM signal strength
     public static String     MANUFACTURER = "AT+CGMI";//,"(CR)(LF)<manufacturer>(CR)(LF)" ,Identify module manufacturer 
     public static String     MODEL_NO = "AT+CGMM";// "(CR)(LF)<model>(CR)(LF)" , Identify module model
     public static String     REVISION = "AT+CGMR";// (CR)(LF)<revision>(CR)(LF)" , Identify module version/revision,
     public static String     DEVICE_SUPORT = "AT+GCAP";//(CR)(LF)<name>s(CR)(LF)" , Identify device's capabilities
     public static String     ACTIVE_PROFILE = "AT&V";//(CR)(LF)<profile>(CR)(LF)" , Display current configuration profile
     public static String     DEVICE_IS_POWERED_BY_BATTERY = "AT+CBC";//<bcs>,<bcl> Check Battery Status
     public static String     DEVICE_HAS_FULL_FUNCTIONALITY = "AT+CFUN?";//<fun>  Check if phone has full functionality
     public static String     DEVICE_IS_READY = "AT+CPAS";//<pas>: 0 ready to receive of make a call , Check if phone is ready for call
     public static String     CURRENT_TIME_IS = "AT+CCLK?";//+CCLK: <time>" current clock time, Check current clock time
     public static String     IMEI = "AT+CGSN";//<imei>" IMEI, Request IMEI number 
     public static String     MUTE_OF  = "AT+CMUT?";//+CMUT: <n> where <n> is 0 or 1, Enquire status of mute
     public static String     INDICATOR_VALUES_ARE = "AT+CIND=?";//+CIND: (list of supported  (0),(,),(), Enquire list of indicator values
     /**
      * GSM.updateNetworkName shows, in the title label, the text between the first pair of double
      * quotes in the reply to this command.
      */
     public static String     NETWORK_NAME = "AT+COPS?"; //+COPS: <mode>,<format>,< operator> ,Enquire current network 
     public static String     STATION_LIST = "AT+COPS=?";//+COPS: (<status>,long alphanumeric <oper>,  , Get list of receivable stations.
     public static String     OPERATOR_LIST = "AT+CPOL?";// Operator list in SIM
     /**
      * GSM.updateSimStatus does not read the <code> value; any reply containing "ERROR" counts as
      * no SIM, and anything else counts as ready.
      */
     public static String     SIM_IS_READY = "AT+CPIN?";//+CPIN: <code> ,READY: SIM card inserted Check SIM card is inserted 
     public static String     REGISTERATION = "AT+CGREG?";// Check GPRS network registration status
     /**
      * Sent by GSM.restartDevice from the right-click menu; that task ignores every reply.
      */
     public static String     RESTART  = "AT+CFUN=1,1";//+CFUN: <fun> Reset phone to Full Functionality

   /**
    * Maps an error number to text with one switch. Unlisted numbers fall to the default and return
    * an empty string, so an empty result means no text is known, not success; these include gaps
    * such as 8, 9, 19 or 101 and any negative value. Most texts keep leading spaces (getError(21)
    * returns "   invalid index"), so callers that compare or lay out the result need to trim it.
    */
   public static String getError(int errorNo){
        switch (errorNo) {
            case 0:
                return "phone failure";
            case 1:
                return"     no connection to phone";
            case 2:
                return"     phone?adaptor link reserved";
            case 3:
                return"     operation not allowed";
            case 4:
                 return"     operation not supported";
            case 5:
                 return"     PH?SIM PIN required";
            case 6:
                 return"     PH-FSIM PIN required";
            case 7:
                 return"     PH-FSIM PUK required";
            // Codes jump from 7 to 10 here and move by tens in later groups; each skipped number
            // returns "" from the default.
            case 10:
                 return"   SIM not inserted (See NOTE 1)";
            case 11:
                return"   SIM PIN required";
            case 12:
                return"   SIM PUK required";
            case 13:
                return"   SIM failure (See NOTE 1)";
            case 14:
                 return"   SIM busy (See NOTE 1)";
            case 15:
                 return"   SIM wrong (See NOTE 1)";
            case 16:
                return"   incorrect password";
            case 17:
                return"   SIM PIN2 required";
            case 18:
                return"   SIM PUK2 required";
            case 20:
                return"   memory full";
            case 21:
                return"   invalid index";
            case 22:
                return"   not found";
            case 23:
                return"   memory failure";
            case 24:
                return"   text string too long";
            case 25:
                return"   invalid characters in text string";
            case 26:
                return"   dial string too long";
            case 27:
                 return"   invalid characters in dial string";
            case 30:
                 return"   no network service";
            case 31:
                 return"   network timeout";
            case 32:
                 return"   network not allowed \u2013 emergency calls only";
            case 40:
                 return"   network personalization PIN required";
            case 41:
                 return"   network personalization PUK required";
            case 42:
                 return"   network subset personalization PIN required";
            case 43:
                 return"   network subset personalization PUK required";
            case 44:
                 return"   service provider personalization PIN required";
            case 45:
                 return"   service provider personalization PUK required";
            case 46:
                 return"   corporate personalization PIN required";
            case 47:
                 return"  corporate personalization PUK required";
            case 48:
                return"  hidden key required (See NOTE 2)";
            case 49:
                 return"  EAP method not supported";
            case 50:
                 return"  Incorrect parameters";
            // 100 returns "unknown" with no leading space, unlike most codes above it.
            case 100:
                return"unknown";
            // For the cases from 103 to 134, the number in parentheses is the code minus 100; for
            // example, 113 ends in (#13).
            case 103:
                 return"Illegal MS (#3)";
            case 106:
                return" Illegal ME (#6)";
            case 107:
                 return" GPRS services not allowed (#7)";
            case 111:
                return" PLMN not allowed (#11)";
            case 112:
                return" Location area not allowed (#12)";
            case 113:
                return" Roaming not allowed in this location area (#13)";
            case 132:
                 return" service option not supported (#32)";
            case 133:
                 return" requested service option not subscribed (#33)";
            case 134:
                 return" service option temporarily out of order (#34)";
            case 149:
                 return" PDP authentication failure";
            case 151:
                 return" VBS/VGCS not supported by the network";
            case 152:
                 return" No service subscription on SIM";
            case 153:
                 return" No subscription for group ID";
            case 154:
                 return" Group Id not activated on SIM";
            case 155:
                 return" No matching notification";
            case 156:
                 return" VBS/VGCS call already present";
            case 157:
                 return" Congestion";
            case 158:
                 return" Network failure";
            case 159:
                 return" Uplink busy";
            case 160:
                 return" No access rights for SIM file";
            case 161:
                 return" No subscription for priority";
            case 162:
                 return" operation not applicable or not possible";
            case 163:
                return" Group Id prefixes not supported";
            case 164:
                return" Group Id prefixes not usable for VBS";
            case 165:
                 return" Group Id prefix value invalid";
            default:return "";  
        }}
}
