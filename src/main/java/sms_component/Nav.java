package sms_component;

import javax.swing.JLabel;

/**
 * Navigation part of the SMS program. msgAnimation is shown while a message goes out and hidden
 * when the modem's queue is drained.
 */
public class Nav {

    public static JLabel msgAnimation = new JLabel("Sending message...");
}
