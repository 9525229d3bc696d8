/*
 * Talks to a serial modem on the port whose descriptive name starts with "Arduino", sending AT
 * commands as text lines and reading replies into one shared static buffer. connectToDevice runs a
 * background loop that opens the port, starts a reader thread that appends incoming bytes to the
 * buffer, and sets deviceConnected once the device answers "gsm1". sendMSG, get, getSignal and
 * getIMEI write to the shared output stream and poll the buffer every 50 ms, up to 100 times
 * (about 5 s), for "OK", ">" or "ERROR". getReg and set instead open their own port and temporary
 * reader, which the stopped flag ends, while discconnectPorts closes the shared streams and marks
 * the device disconnected.
 */
package gartavel;

import com.fazecast.jSerialComm.SerialPort;

import java.io.InputStream;
import java.io.OutputStream;

public class GSM1 {
	public static String VIRSION = "1.0";

	/**
	 * Reply text from the device, appended by whichever reader thread is running and cleared by
	 * the main reader after an empty tick and by some command methods before they send.
	 */
	private static String recivedValue = "";

	/**
	 * Read only by the temporary readers in getReg and set, which exit on their next pass once it
	 * is true.
	 */
	private static boolean stopped = false;
	/**
	 * Shared connection opened by connectToDevice and used by the command methods;
	 * discconnectPorts sets each to null.
	 */
	static SerialPort port = null;
	static InputStream in = null;
	static OutputStream out = null;
	/**
	 * Set true only after the "gsm1" handshake; cleared by discconnectPorts and when the main
	 * reader exits.
	 */
	static boolean deviceConnected = false;
	/**
	 * Keeps reconnectToDevice to one watcher thread at a time.
	 */
	static boolean alreadyConnecting = false;
	public static void reconnectToDevice() {
		if (alreadyConnecting)return;
		if (deviceConnected)return;
		alreadyConnecting=true;
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				 try {
					// Once the device shows as plugged in, this closes the old ports once and ends, so
					// connectToDevice can open them again; else it ends once deviceConnected is set.
					while (!deviceConnected) {
						 if (isDevicePluggedIn()) {
							 discconnectPorts();
							 break;
						 }
						 Thread.sleep(5000);
					}
				} catch (Exception e) {
				}
				 // Reached after a normal exit or a swallowed exception alike, so a later call can
				 // start a new watcher.
				 alreadyConnecting=false;
			}
		}).start();
		
		
	}
	
	/**
	 * getArduinoPort returns "" when no port matches, which gives false here.
	 */
	public static boolean isDevicePluggedIn(){
		String comport = getArduinoPort();
		return comport.toUpperCase().contains("COM");
	}
	
	/**
	 * Returns at once unless GSM.STAY_ON is set; the loop then retries every pass while it stays
	 * set. Each attempt opens the port, starts a reader and waits up to 100 × 50 ms = 5 s for the
	 * handshake reply.
	 */
	public static void connectToDevice() {
		if (!GSM.STAY_ON) return;
		new Thread(new Runnable() {

			@Override
			public void run() {
				// True means the device was not found, so this pass only sleeps.
				boolean cntinue=false;
				
				while (GSM.STAY_ON) {
					System.out.print("......");
					cntinue = false;
					if (!isDevicePluggedIn()) {
						cntinue = true;
					}

					try {
						// This sleep runs on every pass, plugged in or not, so it paces both
						// retries and the check while connected.
						Thread.sleep(5000);
					} catch (Exception x) {
					}
					

					if (!cntinue) {

						if (!deviceConnected) {
							System.out.println("Attempting.....");
							System.out.println("Device found");
							port = SerialPort.getCommPort(getArduinoPort());
							port.openPort();
							in = port.getInputStream();
							out = port.getOutputStream();

							new Thread(new Runnable() {
								@Override
								public void run() {
									stopped = false;
									// Counts empty 100 ms ticks in a row. The check runs before
									// the increment, so the 11th empty tick is the first to send
									// "?\n", and every empty tick after it sends again until data
									// arrives.
									int portEmptyCount = 0;
									while (GSM.STAY_ON) {
											try {
												Thread.sleep(100);
												// Chunks that come in a row are joined; the shared
												// buffer is cleared after a quiet 100 ms. Waiters poll
												// at 50 ms so they see a reply before it is wiped.
												byte[] b = new byte[in.available()];
												if (b.length > 0) {
													in.read(b);
													portEmptyCount = 0;
													recivedValue += new String(b);
												} else {
													recivedValue = "";
													// poll the device after a quiet period
													if (portEmptyCount >= 10) {
														out.write("?\n".getBytes());
													}
													portEmptyCount++;
												}

											} catch (Exception x) {
												// Read errors before the handshake are ignored
												// while the ports are open. Otherwise they close
												// the ports and end this reader.
												if (!deviceConnected && in != null)
													continue;
												discconnectPorts();
												break;
											}
									}
									// Reached when GSM.STAY_ON goes false or after a read error
									// has closed the ports.
									System.out.println("Disconnected");
									deviceConnected = false;
								}
							}).start();

							

							for (int i = 0; i < 100; i++) {
								try {

									// The whole trimmed buffer must equal "gsm1", ignoring case,
									// so any other text received in the same window blocks a match
									// until the reader clears it.
									if (recivedValue.trim().equalsIgnoreCase("gsm1")) {
										recivedValue = "";
										deviceConnected = true;
										GSM_Manager.signalBar.setDisconnected(false);
										System.out.println("Connected ");
										break;
									}
									Thread.sleep(50);
								} catch (Exception x) {
								}

							}
							if (deviceConnected) {
								System.out.println("Device connected");
							} else {
								// closes this try's ports, which also ends its reader
								discconnectPorts();
							}
						}
					}
				}
			}
		}).start();
		
		
	}

	/**
	 * Marks the device disconnected before closing, and closes each stream in its own try so one
	 * failure or null field does not skip the rest. A second call only swallows the resulting
	 * exceptions, then still sleeps 1 s.
	 */
	static void discconnectPorts() {
		deviceConnected = false;
		GSM_Manager.signalBar.setDisconnected(true);
		try {
			in.close();
			in = null;
		} catch (Exception x) {
		}
		try {
			out.close();
			out = null;
		} catch (Exception x) {
		}
		try {
			port.closePort();
			port = null;
		} catch (Exception x) {
		}
		try {
			Thread.sleep(1000);
		} catch (Exception x) {
		}
		
		System.out.println("disconnected");
	}

	/**
	 * Text-mode SMS exchange: AT+CMGF=1 and wait for OK, AT+CMGS with the number and wait for the
	 * ">" prompt, write each line with 100 ms gaps, then byte 26 and wait for OK or ERROR. Returns
	 * true only on the final OK; a missing first OK skips straight to the end with false.
	 */
	static boolean sendMSG(String number, String[] msgLines) {
		// Sleeps 500 ms and calls itself, so every retry adds a stack frame until the flag clears.
		if (modemIsBusy) {
			try {
				Thread.sleep(500);
				return sendMSG(number, msgLines);
			} catch (Exception x) {
			}
		}

		modemIsBusy = true;

		// Cleared so an OK left from an earlier reply cannot end the first wait.
		recivedValue = "";

		try {
			out.write("AT+CMGF=1\n".getBytes());
		} catch (Exception x) {
		}

		boolean successful = false;
		for (int i = 0; i < 100; i++) {
			try {
				if(recivedValue.contains("OK")) {
					recivedValue = "";
					successful = true;
					break;
				} 
				
				Thread.sleep(50);
			} catch (Exception x) {
			}
			
		}
		if (successful) {
			try {
				out.write(("AT+CMGS=\"" + number + "\"\n").getBytes());
			} catch (Exception x) {
			}
			successful = false;
			for (int i = 0; i < 100; i++) {
				try {
					if (recivedValue.contains(">")) {
						successful = true;
						break;
					} 
					
					Thread.sleep(50);
				} catch (Exception x) {
				}
				
			}
			if (!successful) {
				modemIsBusy = false;
				return false;
			}
			for(int i=0;i<msgLines.length;i++) {
				try {
					out.write((msgLines[i]+"\n").getBytes());
					Thread.sleep(100);
				} catch (Exception x) {
				}
			}
			try {
				Thread.sleep(500);
			} catch (Exception x) {
			}
			
			// Ctrl+Z terminates the message body
			try {
				out.write(new byte[] {26,'\n'});
			} catch (Exception x) {
			}
			successful = false;
			for (int i = 0; i < 100; i++) {
				try {
					// OK is checked first; ERROR is matched in any case here.
					if (recivedValue.contains("OK")) {
						successful = true;
						break;
					} else if (recivedValue.toUpperCase().contains("ERROR")) {
						break;
					}
					Thread.sleep(50);
				} catch (Exception x) {
				}

			}
			
		}
		modemIsBusy = false;
		return successful;
		
	}

	/**
	 * Uses its own port instance. Its reader polls up to 200 × 100 ms (about 20 s) unless stopped,
	 * and AT+CREG? is sent whether or not the handshake was seen. Returns "" when no port matches,
	 * no OK arrives or the reply has no comma.
	 */
	public static String getReg() {
		String tr = "";
		String comport = getArduinoPort();
		if (!comport.toUpperCase().contains("COM"))
			return "";
		stopped = false;
		SerialPort port = SerialPort.getCommPort(comport);
		port.openPort();
		InputStream in = port.getInputStream();
		OutputStream out = port.getOutputStream();

		recivedValue = "";

		new Thread(new Runnable() {
			@Override
			public void run() {

				for (int i = 0; i < 200; i++) {
					if (stopped)
						break;
					try {

						byte[] b = new byte[in.available()];
						if (b.length > 0) {
							in.read(b);
							recivedValue += new String(b);
						}

						Thread.sleep(100);
					} catch (Exception x) {
						x.printStackTrace();
					}
				}

			}
		}).start();

		boolean connected = false;
		for (int i = 0; i < 100; i++) {
			try {

				if (recivedValue.trim().equalsIgnoreCase("gsm1")) {
					recivedValue = "";
					connected = true;
					break;
				}
				Thread.sleep(50);
			} catch (Exception x) {
			}

		}

		try {
			Thread.sleep(100);
			out.write("AT+CREG?\n".getBytes());
			Thread.sleep(100);
		} catch (Exception x) {
		}

		boolean successful = false;
		String reg = "";

		for (int i = 0; i < 100; i++) {
			try {
				if (recivedValue.contains("OK")) {
					successful = true;
					reg = recivedValue;
					stopped = true;
					break;
				}
				Thread.sleep(50);
			} catch (Exception x) {
			}

		}
		if (successful) {
			// "\r\n+CREG: 0,1\r\n\r\nOK\r\n" becomes "", "+CREG: 0,1", "", "OK"; the last "+CREG:"
			// line wins, and the field after its first comma, "1", is returned.
			String[] v = reg.replaceAll("\n", "").split("\r");

			for (int i = 0; i < v.length; i++) {
				if (v[i].startsWith("+CREG:")) {
					reg = v[i];
				}
			}
			try {
				// With no "+CREG:" line, reg is still the whole reply, so this takes whatever
				// follows its first comma.
				tr = reg.split(",")[1];
			} catch (Exception x) {
			}

		}

		stopped = true;

		try {
			in.close();
		} catch (Exception x) {
			x.printStackTrace();
		}
		try {
			out.close();
		} catch (Exception x) {
			x.printStackTrace();
		}
		try {
			port.closePort();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return tr;
	}

	/**
	 * get returns the text after the colon, so "+CSQ: 10,0" gives "10,0" and CSQ 10. That maps to
	 * -93 dBm, which falls in the -100 to -86 range for 2 bars.
	 */
	public static int getSignal() {
		if (modemIsBusy) {
			try {
				Thread.sleep(1000);
				return getSignal();
			} catch (Exception x) { }
		}
		
		modemIsBusy = true;
		int csq=0, bars = 0;
		try {
			csq = Integer.parseInt(get("AT+CSQ").split(",")[0]);
		} catch (Exception x) {
		}
		// convert CSQ value to dBm
		csq = csq == 99 ? -113 : -113 + csq * 2;
		// CSQ maps to dBm as -113 + 2 × CSQ. For example, CSQ 20 gives -73 dBm, which is 3 bars.
		// If parsing fails, csq stays 0, giving -113 dBm and 0 bars, as does 99 (not detectable).
		if (csq >= -70) {
			bars = 4;
		}
		if (csq < -70 && csq >= -85) {
			bars = 3;
		}
		if (csq < -85 && csq >= -100) {
			bars = 2;
		}
		if (csq < -100 && csq >= -110) {
			bars = 1;
		}
		if (csq < -110) {
			bars = 0;
		}
		modemIsBusy = false;
		return bars;
	}

	/**
	 * Returns "" when not connected or when ERROR or no OK arrives in about 5 s. On OK, it takes
	 * the last line containing a colon and returns the trimmed text between its first and second
	 * colon, so "+CSQ: 20,0" gives "20,0". With no such line the whole reply is trimmed and
	 * returned. It leaves modemIsBusy to its callers.
	 */
	public static String get(String cmd) {
		String tr = "";
		if (!deviceConnected)
			return "";

		try {
			Thread.sleep(100);
			out.write((cmd + "\n").getBytes());
			Thread.sleep(100);
		} catch (Exception x) {
		}

		boolean successful = false;
		String reg = "";

		for (int i = 0; i < 100; i++) {
			try {
				if (recivedValue.contains("OK")) {
					successful = true;
					reg = recivedValue;
					stopped = true;
					break;
				} else if (recivedValue.contains("ERROR")) {
					break;
				}
				Thread.sleep(50);
			} catch (Exception x) {
			}

		}
		if (successful) {
			String[] v = reg.replaceAll("\n", "").split("\r");
			for (int i = 0; i < v.length; i++) {
				if (v[i].contains(":")) {
					reg = v[i].split(":")[1];
				}
			}

			tr = reg.trim();
		}

		return tr;
	}

	/**
	 * Same own-port scheme as getReg. True only when OK arrives before ERROR within about 5 s; the
	 * reader is stopped and the port closed on every path after opening.
	 */
	public static boolean set(String cmd) {
		String comport = getArduinoPort();
		if (!comport.toUpperCase().contains("COM"))
			return false;
		stopped = false;
		SerialPort port = SerialPort.getCommPort(comport);
		port.openPort();
		InputStream in = port.getInputStream();
		OutputStream out = port.getOutputStream();

		recivedValue = "";

		new Thread(new Runnable() {
			@Override
			public void run() {

				for (int i = 0; i < 200; i++) {
					if (stopped)
						break;
					try {

						byte[] b = new byte[in.available()];
						if (b.length > 0) {
							in.read(b);
							recivedValue += new String(b);
						}

						Thread.sleep(100);
					} catch (Exception x) {
						x.printStackTrace();
					}
				}

			}
		}).start();

		boolean connected = false;
		for (int i = 0; i < 100; i++) {
			try {

				if (recivedValue.trim().equalsIgnoreCase("gsm1")) {
					recivedValue = "";
					connected = true;
					break;
				}
				Thread.sleep(50);
			} catch (Exception x) {
			}

		}

		try {
			Thread.sleep(100);
			out.write((cmd + "\n").getBytes());
			Thread.sleep(100);
		} catch (Exception x) {
		}

		boolean successful = false;
		String reg = "";

		for (int i = 0; i < 100; i++) {
			try {
				if (recivedValue.contains("OK")) {
					successful = true;
					reg = recivedValue;
					stopped = true;
					break;
				} else if (recivedValue.contains("ERROR")) {
					break;
				}
				Thread.sleep(50);
			} catch (Exception x) {
			}

		}

		stopped = true;

		try {
			in.close();
		} catch (Exception x) {
			x.printStackTrace();
		}
		try {
			out.close();
		} catch (Exception x) {
			x.printStackTrace();
		}
		try {
			port.closePort();
		} catch (Exception x) {
			x.printStackTrace();
		}
		return successful;
	}
	/**
	 * Held by sendMSG, getSignal and getIMEI for each exchange and cleared before they return; a
	 * caller that finds it set sleeps and retries through recursion.
	 */
	static boolean modemIsBusy = false;
	/**
	 * Sends AT+CGSN and returns the last 15-character line of the reply. Returns "" when not
	 * connected, with no OK in about 5 s, or with no such line.
	 */
	public static String getIMEI() {
		if (modemIsBusy) {
			try {
				Thread.sleep(1000);
				return getIMEI();
			} catch (Exception x) { }
		}
		
		modemIsBusy = true;
		
		String tr = "";
		// The flag is released here too, because this early return skips the release at the end.
		if (!deviceConnected) {
			modemIsBusy = false;
			return "";
		}

		try {
			Thread.sleep(100);
			out.write("AT+CGSN\n".getBytes());
			Thread.sleep(100);
		} catch (Exception x) {
		}

		boolean successful = false;
		String imei = "";

		for (int i = 0; i < 100; i++) {
			try {
				if (recivedValue.contains("OK")) {
					successful = true;
					imei = recivedValue;
					stopped = true;
					break;
				}
				Thread.sleep(50);
			} catch (Exception x) {
			}

		}
		if (successful) {
			String[] v = imei.replaceAll("\n", "").split("\r");

			for (int i = 0; i < v.length; i++) {
				if (v[i].length() == 15) {
					tr = v[i];
				}
			}

		}
		modemIsBusy = false;
		return tr;
	}

	/**
	 * Scans every port. If several match, the last one listed wins; it returns "" when none match.
	 */
	public static String getArduinoPort() {
		String tr = "";
		SerialPort[] ports = SerialPort.getCommPorts();
		for (int i = 0; i < ports.length; i++) {
			if (ports[i].getDescriptivePortName().startsWith("Arduino")) {
				tr = ports[i].getSystemPortName();
			}
		}
		return tr;
	}
}
