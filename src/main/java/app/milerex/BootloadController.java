package app.milerex;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Timer;

// Controller for the main bootload state machine.
public final class BootloadController implements SerialListener {

   //**************************************************************************************************************************************
   //                                              Fields
   //**************************************************************************************************************************************

   private SerialDriver port; 
   /**
    * State of the receive machine; 16 has no case and is the idle value set by finish.
    */
   private int state = 0;
                           
   private HexFile image;
   /**
    * Maps address to an Integer byte value. writePage sends the values in key order.
    */
   private TreeMap blocks;
   /**
    * Shared across writePage calls, so each frame continues where the previous one stopped; a CRC
    * retry sets it back to the failed frame.
    */
   private Iterator blockIterator;
   /**
    * Start address of the next frame; moves by 256 per frame.
    */
   private int address = 0;
   private int retries = 0;
   /**
    * Key of the first byte of the frame last sent, so a CRC retry can send that frame again.
    */
   private Object frameKey;
   /**
    * Start pass: 0x0F goes to the target after its ID, as the network fast start does.
    */
   private boolean startApp = false;

   public boolean active = false;
   private boolean erasing = false;
   
   private boolean configureWifi = false; 
   private boolean updateWifiFirmware = false;
   private boolean resetWifi = false;
   private boolean wifiPassthrough = false;
   private boolean resetWifiPassthrough = false;
   private boolean wifiPassthrough9600 = false;
   private boolean getWifiInfos = false;
   private boolean bootSettings = false;
   private boolean wifiBaud = false;

   public boolean protectionOff = false;
   private int baudCode = 0x01;

   /**
    * Sent as the frame's size byte; the start methods set it to 0x80.
    */
   private int pageSize = 128; 
   private boolean probing = false;
   boolean connecting = false;

   private int memStart = 0x0000;  
   /**
    * Default range; state 7 replaces it from board info and state 23 may narrow it.
    */
   private int memEnd = 0x77C0;  

   private int byteIndex = 0;
   private int settingIndex = 0;
   /**
    * The start methods renew this as 12 chars, while state 7 renews it as 10; state 10 compares
    * over its full length.
    */
   private char idBytes[] = new char[12];
   private char linkIdBytes[] = new char[12];
   private char settingsBytes[] = new char[9];
   private int headerPos = 0;
   private char headerBuf[] = new char[16];
   private char voltageBuf[];

   private BoardInfo board;

   Vector listeners = new Vector();  

   private boolean continueAnyway = false;
   /**
    * 0 shows error dialogs; any other value hides them.
    */
   public int quiet = 0;
   /**
    * 0 untouched, 1 disable, 2 enable.
    */
   private int led = 0;
   private int autostart = 0;
   /**
    * Boot settings table of 30 bytes; null writes the default table.
    */
   public char settings[];
   /**
    * Integer indices into settings merged in state 25.
    */
   public Vector changedIndices;
   public boolean reconfigure = false;

   /**
    * Scratch text of the WiFi info and firmware tasks (version, RSSI and MAC replies).
    */
   public String rssiReply, versionReply, macReply;
   public String resultText;
   public String infoText;
   public String statusText;

   //**************************************************************************************************************************************
   //                                              timer
   //**************************************************************************************************************************************

   // Watchdog timer, receives a timeout when no byte was received during App.timeout [ms]
   // prevents "endless-loop" when no or something unexpected was received
   Timer pollTimer = new Timer(App.timeout, new BootloadTimeoutListener(this));  

   /**
    * Checking isRunning first makes a second stop harmless.
    */
   public final void stopTimer() {
      if (pollTimer.isRunning()) {
         pollTimer.stop();
      }
   }

   //**************************************************************************************************************************************
   //                  Bringing it all together - Main communication with bootloader on target
   //**************************************************************************************************************************************

   // main event dispatcher for events arriving at com port
   @Override
   public final void charReceived(char data) {
      try {
         
         if(App.debugOutput) {
            App.statusLog.print(" <<" + data + ":" + (int)data + "| ", false, false);
         }

         // This runs before the active check, so a blocked waitFor/getResponse call gets its bytes
         // even while the state machine is idle (configureWifiPassthrough never sets active).
         // Every byte is appended, including bytes that turn out not to belong to the answer.
         if(waiting>0) {
            response.append(data);
            //first, we remember what we received, even if it was not the answer
            if(expected==null) {
               //we wait for any response
               if(response.length()>=expectedLength) {
                  S_log("Response was:" + response);
                  responseKind = 0;
                  expected = response.toString(); 
                  if(responseRetries-- <= 0) {
                     waiting = 0;
                  }
               }
            }
            else {
               //we expect a given response
               if(response.length() > expected.length()) {
                  //now we have enough read to realy expect something
                  int resp = response.indexOf(expected);
                  if(resp>=0) {
                     //we found the expected string
                     if(response.substring(resp).length()>expectedLength) {
                        //the response has now the optimal length we expect
                        S_log("Got expected Response:" + response);
                        responseKind = 0;
                        // expected now holds the whole buffer, and this is what getResponse
                        // returns, not the pattern it was given.
                        expected = response.toString();
                        waiting = 0;
                     }
                  }
                  else {
                     //we did not find the expected response, let's check for what was expected alternatively
                     if(alternative != null) {
                        // The alternative is only checked while the expected text is not found
                        // anywhere in the buffer.
                        resp = response.indexOf(alternative);
                        if(resp>=0) {
                           if(response.substring(resp).length()>expectedLength) {
                              //the response has now the optimal length we expect
                              S_log("Got expected alternative Response:" + response);
                              responseKind = 1;
                              // responseKind 1 is what makes waitForAlternative return 2;
                              // alternative then holds the full text.
                              alternative = response.toString();
                              waiting = 0;
                           }
                        } 
                     }
                  }
               }
            }
         }
         
         // This event reschedules the watchdog timer and resets the inactive time
         if (isActive()|| connecting) {
            pollTimer.restart();
            
            // update progress bar
            if (!connecting && !App.consoleMode) {
               // address counts whole pages sent, so the bar advances in 256-byte steps.
               App.fileListPanel.setProgress(address - memStart);  // show progress in main GUI window
            }
         }
         else {
            //this is important: ignore all other data when not active
            port.flush();
            return;
         }
         
         // States: 0 header hunt, 1–5 page upload, 6 wait for erase done, 7 ID, 8–10 high-speed
         // switch and link test, 11 go, 12 erase command, 15 battery voltage, 22/28 header tail,
         // 23 boot settings, 24 protection, 25 settings rewrite. 16 has no case, so bytes are
         // ignored there.
         switch (state) {
            case 0: {

               // While no '[' has been seen, the buffer is renewed for every byte, and anything
               // before '[' is dropped.
               if (headerPos == 0) {
                  headerBuf = new char[17];             
               }

                  // try to find "[" start char
                  if(headerPos== 0 && data == '[') {
                     //we start a new header
                     headerBuf[headerPos] = data;
                     S_log("Data start...");
                     headerPos=1;
   
                  } else {
                   
                     //we only try to get the content if a start was detected before
                     if(headerPos>0 && headerPos<headerBuf.length) {
                        headerBuf[headerPos] = data;
                        headerPos++;
                     }
                  }
               
               
               // answer is expected to have length 9
               if (headerPos > 8) {
                  headerPos = 0;    
                  byteIndex = 0; //make sure to fetch from beginning
                  
                  StringBuffer header = new StringBuffer();
                  header.append(headerBuf, 0, 9);
                  S_log("Bootloader active \"" + header.toString()+"\"");
                  if (header.toString().equals("[RP6BOOT]")) { //first id token received in "normal" bootloader mode

                     //---------------------------------------------
                     App.statusLog.log("Connected to target!", Color.green);
                     state = 28;                     //jump into state 28 to overread next char, which is always a newline!
                  } else if (header.toString().equals("[WIFIBOOT")) {
                     App.statusLog.log("Connected to [WIFI] target!", Color.green);
                     state = 22;                     //jump into state 22 to overread next char, which is always a ]!
                  } else {
                     // Any other nine-character text ends the session.
                     App.statusLog.log("Connection error, wrong ID received!", Color.magenta);
                     
                     Iterator iterator = listeners.iterator(); //finish gui etc.
                     while(iterator.hasNext()){
                        ((LoadListener)iterator.next()).showStatus("Communication Error!");
                     }

                        finish();      //terminate operation, also terminates connection
                        iterator = listeners.iterator();
                        while(iterator.hasNext()){
                           ((LoadListener)iterator.next()).onFinished("BOOTLOAD ERROR, WRONG ID!");
                        }
                        
                        // A non-zero quiet value only hides the dialog; listeners are still told.
                        if(quiet==0) {
                           App.showError(App.messages.getString("boot.error.wrongId"), App.messages.getString("error.msgTitle"), 2);
                        }
                  }
               }
            }
            break;
            case 1: {  //starts the upload of a page
               // The target sends '[' when it is ready for the next frame.
               if (data == '[') {
                  
                  // we send a block, if there is one remaining
                  writePage();
                  state = 2;
                  
               }
            }
            break;
            case 2: {                                          
               
               //we expect the answer to the CRC-16 in the frame
               if (data == 'B') { 
                  
                  state = 3;
                  if(retries>0) {
                     App.statusLog.log("Retry OK!", Color.GREEN);
                     retries=0;
                  }

               } else if (data == 'M') {  
                  
                  App.statusLog.log("Error 2: CRC16 check failure!", Color.RED);  //#communication error
                  state = 5;           //resend page #same page
                  
               }
            }
            break;

            //waiting for page ACK
            case 3: {
               // The hasNext check decides whether another frame follows. After the last one,
               // state 4 waits for the target's final '['.
               if (data == ']') {
            
                  if (!blockIterator.hasNext()) {  //last page reached, we are finished

                     //#The final ACK was also received, let's enter final loop (4)
                     state = 4;
                  } else {
                     state = 1; //more pages to send
                  }
               }
               else if(data == 0xD8) {  

               // something went wrong verifying the flash
                  port.write(0);      //Reset Target
                  port.flush();
            
               if(!App.consoleMode) {
                  App.fileListPanel.setProgress(image.getEnd() - image.getStart());  // show progress 100% in main GUI window
               }
               
               finish();      //terminate operation, also terminates connection
               App.showError(App.messages.getString("boot.error.flashMem"), App.messages.getString("error.msgTitle"), 3);
               Iterator iterator = listeners.iterator();
               while(iterator.hasNext()){
                  ((LoadListener)iterator.next()).onFinished("BOOTLOAD ERROR, VERIFY ERROR!");
               }
               
              } else if(data == 'c') {
                  
               if(!App.consoleMode) {
                  App.fileListPanel.setProgress(image.getEnd() - image.getStart()); // show progress 100% in main GUI window
               }
               
               //error no page in range
               finish();      //terminate operation, also terminates connection
               App.showError(App.messages.getString("boot.error.adrOutOfRange"), App.messages.getString("error.msgTitle"), 4);
               Iterator iterator = listeners.iterator();
               while(iterator.hasNext()){
                  ((LoadListener)iterator.next()).onFinished("BOOTLOAD ERROR, OUT OF RANGE!");
               }
              }
            }
               break;
            case 4: {
               //loop until last char is received, sent by target when it waits for execution
               if (data == '[') {
                  
                  App.stopTimer();
               
                  if(!App.consoleMode) {
                     App.fileListPanel.setProgress(image.getEnd() - image.getStart());  //show progress 100% in main GUI window
                  }
                  
                  //back to normal com port speed
                  try {
                     Thread.sleep(50);     //sleep
                     
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }
                  port.setBaudRate(App.lowBaud);
                  port.write(0);      //Reset Target   
                  port.flush();

                  reportTaskDone();        
               }
            }
            break;
            case 5: {// retry write page
               if (data == '[') {
                  retries++;  
                  // The limit is crossed at retryWrite + 1; with retryWrite 3, the fourth
                  // consecutive CRC failure aborts. The break leaves the switch without sending
                  // again.
                  if(retries>App.retryWrite) {   //big problem on target, stop here
                     App.statusLog.log("--> To many times... #" + retries, Color.RED);
                     retries=0;
                     App.showError(App.messages.getString("boot.error.flashMem"), App.messages.getString("error.msgTitle"), 22);
                     finish();//terminate operation, also terminates connection
                     Iterator iterator = listeners.iterator();
                     while(iterator.hasNext()){
                        ((LoadListener)iterator.next()).onFinished("BOOTLOAD ERROR, FLASH MEM!");
                     }
                     break;
                  }
                  App.statusLog.log("--> Retry write: Try #" + retries, Color.YELLOW);
                  address -= 256;
                  blockIterator = blocks.tailMap(frameKey).entrySet().iterator();
                  writePage();                                        
                  state = 2;
               }
            }
            break;
            case 6: {
               // 'x' may arrive several times and is only logged; 'd' ends the erase through
               // reportTaskDone.
               if(data =='x') {
                  App.statusLog.log("ERASE IN PROGRESS... ",  Color.yellow);
               }
   
               if(data =='d') {
                  
                  if(!App.consoleMode) {
                     App.fileListPanel.setProgress(memEnd);  // show progress 100% in main GUI window
                  }      
                  reportTaskDone();
               }
            }
            break;
            case 7: {

               // A byteIndex of 0 means a fresh ID. The buffer holds 10 chars, of which 9 are
               // filled. Layout as logged: 0–3 text, 4 board id (key into App.boardsById), 5 and 6
               // firmware version, 7 board revision, 8 read but unused.
               if (byteIndex == 0) { 
                  idBytes = new char[10];
               }
               if (byteIndex < 9) {
                  idBytes[byteIndex++] = data;
               }

               // answer is expected to have this length
               if (byteIndex > 8) {
                  App.statusLog.info("Target ID received:");
                  boolean robotArmV3 = false;
                  
                  // If these bytes match the compared text, that is only logged; the lookup below
                  // still runs on the same bytes.
                  if(idBytes[4]=='E' && idBytes[5]=='A' && idBytes[6]=='D' && idBytes[7]=='Y') {
                     App.statusLog.log("Error: Got unexpected [RP6BOOT] Message!", Color.red);
                  }
                  
                  StringBuffer buf = new StringBuffer();
                  buf.append(idBytes, 0, 4);
                  buf.append(" Board ID " + Integer.toString(idBytes[4]) + ", Firmware Version ");
                  buf.append(Integer.toString(idBytes[5]) + ".");
                  buf.append(Integer.toString(idBytes[6]));
                  buf.append(", Board Rev.: " + Integer.toString(idBytes[7]));

                  App.statusLog.info(buf.toString());

                  buf = new StringBuffer();

                  if(!App.consoleMode) {
                     App.mainFrame.setLcdOptionsEnabled(false);    //disable some items; will be enabled again if board supports it e.g. lcd and control
                     App.mainFrame.setArmOptionsEnabled(false);
                  }
                  
                  // An unknown board id is fatal, just like a bad header, and returns before any
                  // state change.
                  Integer bid = Integer.valueOf(idBytes[4]);
                  BoardInfo info = (BoardInfo)App.boardsById.get(bid);

                  if (info == null) {        //unknown ID
                     Iterator iterator = listeners.iterator();
                     while(iterator.hasNext()){
                        ((LoadListener)iterator.next()).showStatus("Communication Error, wrong ID!");
                     }
                     
                     finish();      //terminate operation, also terminates connection
                     iterator = listeners.iterator();
                     while(iterator.hasNext()){
                        ((LoadListener)iterator.next()).onFinished("BOOTLOAD ERROR, WRONG ID!");
                     }
                     
                     if(quiet==0) {
                        App.showError(App.messages.getString("boot.error.wrongId"), App.messages.getString("error.msgTitle"), 2);
                     }
                     return;
                  } else {
                     //we know the ID
                     board = info;
                     buf.append(info.toString());
                     App.statusLog.log(buf.toString(), Color.cyan);
                     S_log("Board Memory: " + info.getMemStart() +  " to " + info.getMemEnd() + " ");
                     // This is the board's full range; state 23 may narrow memEnd later.
                     memStart = info.getMemStart();
                     memEnd = info.getMemEnd();

                     if(startApp) {   // start pass: run the program in flash
                        App.statusLog.log("Start program!", Color.green);
                        port.write(0x0F);
                        port.flush();
                        finish();
                        return;
                     }

                     if(connecting) {
                        Iterator iterator = listeners.iterator(); //finish gui etc.
                        while(iterator.hasNext()){
                           ((LoadListener)iterator.next()).showStatus("Connected to:\n" + '"' + info.getName() + '"' + "\n" + "FW Version: " + Integer.toString(idBytes[5]) + "." + Integer.toString(idBytes[6]));  
                        }
                     }
                     // The board name picks the next state: 15 for the voltage read, 9 for high
                     // speed, 23 for boot settings. Names not listed keep state 7 and fall through
                     // to the speed choice at the end.
                     if (info.getName().equals("RP6 Robot Base")) {
                        if(!App.consoleMode) {
                           App.mainFrame.setLcdOptionsEnabled(true);     //enable LCD settings
                        }
                        state = 15;               //jump to state 15 to read out Battery Level
                     } else if (info.getName().equals("Caterpillar Robot")) {
                        if(!App.consoleMode) {
                           App.mainFrame.setLcdOptionsEnabled(false);
                        }
                        state = 15;
                     } else if (info.getName().equals("Robot Arm") || info.getName().equals("Robot Arm v3")) {
                        if(!App.consoleMode) {
                           App.mainFrame.setLcdOptionsEnabled(false);
                           }
                     state = 15;
                     // idBytes[6] is the second firmware byte. Here it is only logged; state 15
                     // also uses it to pick a voltage formula.
                     if(idBytes[6]>=7) {
                        App.statusLog.info("Robot Arm FW 1.5+");
                        
                       }
                     if(info.getName().equals("Robot Arm v3")) {
                        App.statusLog.info("Robot Arm v3");
                        robotArmV3 = true;
                        if(!App.consoleMode) {
                           App.mainFrame.setArmOptionsEnabled(true);
                        }
                     }
                     } else if (info.getName().equals("Wild Thumper MAIN")) {
                        if(!App.consoleMode) {
                           App.mainFrame.setLcdOptionsEnabled(false);
                           }
                        state = 15;
                     } else if (info.getName().equals("RP6 Control")) {
                        if(!App.consoleMode) {
                           App.mainFrame.setLcdOptionsEnabled(true);
                           
                           }
                        // On this board a plain connect ends right after the ID, with no voltage
                        // read.
                        if(connecting && led==0 && autostart==0) {
                           finish();
                           return;
                        }
                        if(!connecting) {
                        App.statusLog.log("Setup High Speed...", Color.green);
                        state = 9;
                        // 53 is the same value as the 0x35 high-baud request used in the other
                        // branches.
                        port.write(53);
                        }
                     } else if (info.getName().equals("RP6 M256 WIFI")) {
                        // probing is set only by connect(), so WIFI boards stop there after the
                        // ID.
                        if(probing) {
                           S_log("M256 WIFI detected." );
                              state = 16;         
                              finish();         //will set connecting=false!
                              return;
                              
                        } else {
                           state = 23;   //get boot settings next
                           if(!App.consoleMode) {
                              App.mainFrame.setLcdOptionsEnabled(true);
                              }
                        }
                     } else if (info.getName().equals("RP6 M256 WIFI MULTI")) {
                        if(probing) {
                           S_log("M256 WIFI detected." );
                           state = 16;            
                           finish();         //will set connecting=false!
                           return;
                        } else {
                           state = 23;   //get boot settings next
                           if(!App.consoleMode) {
                              App.mainFrame.setLcdOptionsEnabled(true);
                              }
                        }
                     } else {
                     if(!App.consoleMode) {
                           App.mainFrame.setLcdOptionsEnabled(false);
                        }
                     }
                     
                     // continueAnyway is true only on the pass after the low-battery dialog, so
                     // the voltage is not read twice.
                     if (state == 15 && !continueAnyway) {
                        App.statusLog.log("Board with Battery Sensor --> Reading Battery voltage...", Color.cyan);
                        // -1 makes state 15 restart its buffer at index 0. The 9 left over from
                        // the ID would otherwise write the first voltage byte to voltageBuf[9].
                        byteIndex = -1;

                        // send command to read battery voltage
                        if (robotArmV3) {
                           port.write(150);  // read battery voltage (Robot Arm v3)
                        } else {
                           port.write(149);  // read battery voltage
                           
                        }
                     } else if(connecting) {     //we wanted to connect only
                              
                           // autostart 2 (enable) sends 174 and 1 sends 173; led 2 sends 147 and 1
                           // sends 145. 0 leaves the setting untouched.
                           if(autostart!=0) {
                              
                              if(autostart==2) {
                                 port.write(174);
                              } else {
                                 port.write(173);
                              }
                              port.flush();  // send
                              
                           }
                           
                           if(led!=0) {
                              if(led==2) {
                                 port.write(147);
                              } else {
                                 port.write(145);
                              }
                              port.flush();  // send
                              
                              // Only this WIFI board name gets the store command, and it comes
                              // before the reset pulse.
                              if (info.getName().equals("RP6 M256 WIFI")) {
                                 App.statusLog.log("M256 -> Store new settings!", Color.yellow);
                                 try {
                                    Thread.sleep(50);
                                 } catch (Exception e) {
                                    e.printStackTrace();
                                 }
                                 port.write((char)0x20);  // store new settings
                                 port.flush();  // send
                                 
                                 try {
                                    Thread.sleep(100);
                                 } catch (Exception e) {
                                    e.printStackTrace();
                                 }
                                 
                              }
                              
                              // The reset line is held for 150 ms after a 450 ms pause; the other
                              // reset paths use the same timing.
                              try {
                                 Thread.sleep(450);
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                              port.setReset(true);  // send RESET
                              try {
                                 Thread.sleep(150);
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                              port.setReset(false);  // End RESET
                           }
                           
                           if (wifiPassthrough) {
                              App.statusLog.log("Activate WIFI passthrough mode!", Color.yellow);
                              port.write(0x12);
                              port.flush();  // send
                           }
                           if (resetWifi) {
                              App.statusLog.log("Reset WIFI!", Color.yellow);
                              port.write(0x13);    // send reset cmd
                              port.flush();  // send
                              
                              try {
                                 Thread.sleep(100);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                           }
                           if (resetWifiPassthrough) {
                              App.statusLog.log("Reset WIFI and activate passthrough mode!", Color.yellow);
                              port.write(0x14);    // send reset cmd + passthrough mode
                              port.flush();  // send
                           }
                           
                           if (getWifiInfos) {
                              App.statusLog.log("Reset WIFI, activate passthrough mode and get Infos!", Color.yellow);
                              port.write(0x14);    // send reset cmd + passthrough mode
                              port.flush();  // send
                              
                              try {
                                 Thread.sleep(200);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                              // The info thread starts only after the 200 ms pause that follows
                              // the reset command.
                              startWifiInfo();
                           }
                           
                           if (wifiPassthrough9600) {
                              App.statusLog.log("Reset WIFI and activate passthrough mode with 9600 Baud!", Color.yellow);
                              port.write(0x15);    // send cmd for passthrough with 9600
                              port.flush();  // send
   
                              try {
                                 Thread.sleep(10);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                                 
                              //sending one kill byte is necessary since we can have junk data in the pipe, which would confuse our setup code
                              port.write((char)0x00);  // send a byte so we kill any junk data left in the bootloader
                              port.flush();  // send
        
                              // now set baud
                              port.write(103);
                              port.flush();  // send
                              
                              try {
                                 Thread.sleep(10);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                              
                              // this enables the passthrough mode
                              port.write(0x12);
                              port.flush();  // send
                              
                              try {
                                 Thread.sleep(200);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
            
                              startWifiConfig();   // spawn the configuration thread
                           }
                           if (wifiBaud) {
                              App.statusLog.log("Configre WIFI serial port baudrate.", Color.yellow);
                              
                              port.write(0x15);    // send cmd for passthrough with 9600 which will disable passthough mode, but set baud rate to 9600
                              port.flush();  // send
   
                              try {
                                 Thread.sleep(10);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                                 
                              //sending one kill byte is necessary since we can have junk data in the pipe, which would confuse our setup code
                              port.write((char)0x00);  // send a byte so we kill any junk data left in the bootloader
                              port.flush();  // send
        
                              // now set the baud code that we want
                              port.write(baudCode);
                              port.flush();  // send
                              
                              
                              try {
                                 Thread.sleep(10);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }

                              port.write((char)0x20);  // store new settings
                              port.flush();  // send
                                 
                              try {
                                 Thread.sleep(100);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                           }
                           if (configureWifi) {
                              App.statusLog.log("Configure WIFI passthrough mode!", Color.yellow);
                              port.write(0x12);  // device is assumed to be already in passthrough mode
                              port.flush();  // send
                              
                              try {
                                 Thread.sleep(100);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                              
                              // Commands queued by configureWifiCommands take the place of the
                              // default configuration. They are cleared after hand-off so the next
                              // configureWifi runs the default.
                              if(queuedWifiCommands!=null) {
                                 runWifiCommands(queuedWifiCommands);
                                 queuedWifiCommands = null;
                              } else {
                                 startWifiConfig();
                              }
                           }
                           if (updateWifiFirmware) {
                              App.statusLog.log("Initiating WIFI Firmware update...", Color.yellow);
                              port.write(0x12);  // device is assumed to be already in passthrough mode
                              port.flush();  // send
                              
                              try {
                                 Thread.sleep(100);     //sleep for a while until target resets
                              } catch (Exception e) {
                                 e.printStackTrace();
                              }
                              
                              startWifiUpdateThread();
                           }
                           
                           if(bootSettings) {
                              // With reconfigure set, the current settings are read back in state
                              // 25 and only changed indices are merged; otherwise a full table is
                              // written without reading first.
                              if(reconfigure) {
                                 App.statusLog.log("Modify Boot settings!", Color.yellow);
                                 
                                 state = 25;
                                 settingIndex = 0;
                                 port.write(24);
                                 port.flush();  // send
                              } else {
                                 App.statusLog.log("Get current Boot settings!", Color.yellow);
                                 port.write(24);
                                 port.flush();  // send
                              
                                 try {
                                    Thread.sleep(100);     //sleep for a while until target resets
                                 } catch (Exception e) {
                                    e.printStackTrace();
                                 }
                                 App.statusLog.log("Configure Boot settings!", Color.yellow);
                                 
                                 port.write('_');  // store mode
                                 port.flush();  // send
                                    
                                 try {
                                    Thread.sleep(100);     //sleep for a while until target resets
                                 } catch (Exception e) {
                                    e.printStackTrace();
                                 }
                              
                                 // The default table is 30 bytes, the same count the custom path
                                 // sends and state 25 writes back; keep these lengths equal.
                                 if(settings==null) {// write default settings
                                    App.statusLog.log("Reset to defaults!", Color.yellow);
                                    
                                    port.write((char)0x2a);
                                    port.write((char)0xff);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x01);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x0f);
                                    port.write((char)0xff);
                                    port.write((char)0xff);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0xff);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    port.write((char)0x00);
                                    
                                    port.flush();  // send
                                 }
                                 else { // write new settings
                                    
                                    // The custom table goes out only when not reconfiguring, and
                                    // always as indices 0–29.
                                    if(!reconfigure && settings.length>=29) {
                                          for(int i = 0;i<30;i++) {
                                             if(App.debugOutput) {
                                                
                                             }
                                             port.write(settings[i]);
                                          }
                                          port.flush();  // send
                                          
                                    }
                                 }
                                 
                                 try {
                                    Thread.sleep(100);     //sleep for a while until target resets
                                 } catch (Exception e) {
                                    e.printStackTrace();
                                 }
                                 
                                 // The store command is sent twice, the same as in state 25.
                                 App.statusLog.log("Store new settings!", Color.yellow);
                                 port.write((char)0x20);  // store new settings
                                 port.flush();  // send
                                 
                                 port.write((char)0x20);  // store new settings
                                 port.flush();  // send
                                 
                                 try {
                                    Thread.sleep(450);     
                                 } catch (Exception e) {
                                    e.printStackTrace();
                                 }
    
                                 port.setReset(true);  // send RESET
                                 try {
                                    Thread.sleep(150);
                                 } catch (Exception e) {
                                    e.printStackTrace();
                                 }
                                 port.setReset(false);  // End RESET
                                 
                                 // end connection
                                 finish();
                                 // Listeners get "CONFIGURE DONE!" after the "FINISHED!" that
                                 // finish already sent.
                                 Iterator iterator = listeners.iterator(); //finish gui etc.
                                 while(iterator.hasNext()){
                                    ((LoadListener)iterator.next()).onFinished("CONFIGURE DONE!");
                                 }
                              }
                           }
                           // A pass that started a WIFI task ends here without "FINISHED!", as the
                           // task reports the result; the other passes of a WIFI board end now.
                           if(getWifiInfos || wifiPassthrough9600 || configureWifi || updateWifiFirmware) {
                              active = connecting = getWifiInfos = wifiPassthrough9600 = configureWifi = updateWifiFirmware = false;
                              stopTimer();
                              state = 16;
                           } else if(state == 23) {
                              finish();
                           }
                           // an LED/autostart pass of a board without voltage read ends here too
                           if(led!=0 || autostart!=0) {
                              finish();
                           }
                     }
                     else if(state==23) {
                        // This is reached from the WIFI board branches when not probing; the reply
                        // is parsed in state 23.
                        App.statusLog.log("Board with second stage Bootloader support, check used memory size!", Color.yellow);
                        port.write(0x29);       //get boot settings
                        settingIndex = 0;
                     }
                     else { //we have our id and memory range, now let's gooo :)
                        // Reached for boards with no name branch, or for state 15 on the
                        // continue-anyway pass.
                        if(App.forceLowSpeed) {
                           App.statusLog.log("Force Low Upload Speed is enabled!", Color.yellow);
                           state = 11;
                           port.write((char)0x49);      //not supported --> use default baud rate
                        } else if (info.getName().equals("Wild Thumper MAIN")) {
                           App.statusLog.log("Highspeed Upload is disabled for this Board!", Color.yellow);
                           state = 11;
                           port.write((char)0x49);      //not supported --> use default baud rate
                        } else if (info.getName().equals("Wild Thumper MOTOR")) {
                           App.statusLog.log("Highspeed Upload is disabled for this Board!", Color.yellow);
                           state = 11;
                           port.write((char)0x49);      //not supported --> use default baud rate
                        } else {
                           if(protectionOff && board.getName().equals("RP6 M256 WIFI")) {
                              App.statusLog.log("Disable Protection...", Color.yellow);
                              state = 24;
                              port.write((char)0x28);      // command
                              
                           } else {
                              if(!connecting && !board.getName().equals("RP6 Control")) {
                                 App.statusLog.log("Setup High Speed...", Color.green);
                                 state = 9;
                                 port.write((char)0x35);      // request for high baud
                              }
                           }
                        }
                     }
                     
                     // Cleared so that a later session starts with the voltage check again.
                     continueAnyway=false;
                  }
               }
            }
            break;
            // let's test the Fast Connection
            case 8 : {
               // Echoed 0xAA preamble bytes are skipped; 'V' confirms the target runs at the new
               // rate.
               if (data == 0xaa) {
                  S_log("Got Preamble...");
                  break;
               }
               if (data == 'V') {  
                  S_log("Got Speed change OK!");
                  byteIndex = 0;
                  state = 10;
                  
                  //now let's get the ID to see if we really have the good connection
                  port.write(0x48);     //ask again for ID
                  byteIndex = 0;
                  break;
               } 

            }
            break;
            // let's test the Fast Connection
            case 9 : {
               // The host changes to high baud only after 'F' has arrived at low rate. The 0xAA
               // bytes let the target find the new rate, and 0x99 ends the preamble. An
               // interrupted sleep here is caught by the outer catch.
               if (data == 'F') {  
                  App.statusLog.info("Speed ACK!");
                  port.setReset(false);// disable reset
                  port.setBaudRate(App.highBaud);
                  port.setReset(false);
                  Thread.sleep(1);
                  port.write(0xAA);     //send the preamble, which makes the target recognize our new baud
                  Thread.sleep(1);
                  port.write(0xAA);
                  port.write(0xAA);
                  port.write(0xAA);
                  Thread.sleep(1);
                  port.write(0xAA);     //another preamble to be 100% sure
                  port.write(0x99);
                  state = 8;
               }
            }
            break;
   
            //this is the loop where we test the new fast baud rate
            case 10:
            {
               
               // The second ID, read at high baud, must equal the first; any difference ends the
               // session.
               if (byteIndex == 0) { 
                  linkIdBytes = new char[12];
               }
               linkIdBytes[byteIndex] = data;
               if (byteIndex >= 8) {  // answer is expected to have length 9 (0-8)
                  S_log("Link test - Target ID received again:");
   
                  StringBuffer buf = new StringBuffer();
                  buf.append(linkIdBytes, 0, 4);
                  buf.append(" Board ID " + Integer.toString(linkIdBytes[4]) + ", Firmware Version ");
                  buf.append(Integer.toString(linkIdBytes[5]) + ".");
                  buf.append(Integer.toString(linkIdBytes[6]));
                  buf.append(", Board Rev.: " + Integer.toString(linkIdBytes[7]));
   
                  S_log(buf.toString());
   
                  boolean matching = true;
                  
                  //compare both IDs and check if they are same
                  for(int x=0;x<idBytes.length;x++) {
                     if(idBytes[x]!=linkIdBytes[x]) {
                        matching = false;
                     }
                  }
                 
                  if(!matching) {      //data get destroyed on the way
                     
                     //destroyed data
                     finish();
                     
                     Iterator iterator = listeners.iterator(); //finish gui etc.
                     while(iterator.hasNext()){
                        ((LoadListener)iterator.next()).onFinished("BOOTLOAD ERROR, WRONG ID!");
                     }
                     
                        App.showError(App.messages.getString("boot.error.wrongId"), App.messages.getString("error.msgTitle"), 2);
                     
                  } else {       //data match
                     App.statusLog.log("Setup OK!", Color.green);
                     // After a good link test, the same 0x49 as the low-speed path leads into
                     // state 11.
                     port.write((char)0x49);
                     state = 11;
                  }
               }
               byteIndex++;
            }
            break;
   
            case 11 : {
               // 'g' is the go signal. The frame loop starts in state 1 only when the target sends
               // '['.
               if(data == 'g') {
                  //go signal, let's write...
                  App.statusLog.log("Upload in progress...", Color.YELLOW);
   
                  port.write((char)0x4b);   // goto cmd
                  state = 1;
                  
                  // Erase right here in the upload thread, 
                  // schedule erase time even if connection does not terminate normally
                  
   
                  if(isErasing()) {
                     // This local shadows the field inside the block, so this.image is used; the
                     // range check below, being outside the block, reads the field.
                     HexFile image = new HexFile();  // image covering the whole memory range
                     image.fill(memStart,memEnd);
                     this.image = image;
                     App.statusLog.log("Erasing Program memory; Range: " + 
                                    Integer.toHexString(this.image.getStart()) + " - " +
                                    Integer.toHexString(this.image.getEnd()), Color.yellow);
                     if(!App.consoleMode) {
                        App.fileListPanel.setProgressMaximum(1+this.image.getEnd() - this.image.getStart());    // show progress from 0 to size  
                     }   
                     
                     blocks = image.getData();
                     blockIterator = blocks.entrySet().iterator();
                     address = this.image.getStart();
                  }
                  
                  // An image ending past memEnd is refused before the first frame. This path stops
                  // the timer and clears active but does not call finish.
                  if(image.getEnd() > memEnd) {      //present image does not fit into memory
                     App.showError(App.messages.getString("boot.error.endAdr"), App.messages.getString("error.msgTitle"), 6);
                     App.stopTimer();
                     clearActive();   
                     Iterator iterator = listeners.iterator();
                     while(iterator.hasNext()){
                        ((LoadListener)iterator.next()).onFinished("BOOTLOAD ERROR, OUT OF RANGE!");
                     }
                     return;
                  }
               }
            }
            break;
   
            case 12 : {                                           
               if (data == 'g') {
                  port.write(194);
                  port.write(83);
   
                  state = 6;
               }
            }
            break;    
            
            //we finished booting into bootloader and will get the voltage if configured
            case 15:
            {
               
               // A byteIndex of -1 or 0 starts a fresh two-byte reading: low byte first, then
               // high.
               if(byteIndex <=0 ) {
                  byteIndex = 0;
                  // voltage contains both H and L value bytes of value
                  voltageBuf = new char[10];
               }
               
               voltageBuf[byteIndex] = data;
               if(byteIndex>0) { //we are only interested into the fully converted low+high value
                  try {
                     
                     //this feature is not available on all robots
                     byteIndex = 0;
                     float vcc;
                     // Example: bytes 0x00, 0x02 give 512. The last formula gives 512 * 10 / 1024
                     // + 0.1 = 5.1 V. Type 10 with newer firmware gives (512 << 1) * 12.56 / 1024
                     // + 0.2 = 12.76 V.
                     char voltageDigital = (char)((voltageBuf[1]<<8)+voltageBuf[0]);
                     
                     if(board.getBatteryType()==10) {        //Boards with Robot Battery v2 (high Voltage)
                        
                        // The second firmware byte picks the formula: any non-zero value here, 7
                        // or above for type 4.
                        if(idBytes[6]>0) {          //newer firmware has improved voltage readout
                           vcc = ((voltageDigital<<1) * 12.56f/ 1024.0f) + 0.2f; //raw --> Volts 
                        }
                        else {
                           vcc = (voltageDigital * 5.0f/ 1024.0f) + 0.1f; //raw --> Volts 
                        }
                        
                     }
                     else if(board.getBatteryType()==4) {        //Boards with Wild Thumper Battery
                        if(idBytes[6]<7) {
                           vcc = (voltageDigital * 5.0f/ 1024.0f) + 0.1f; //raw --> Volts with 0.1V threshold. 
                           
                        }
                        else {
                           vcc = (voltageDigital * 10.0f/ 1024.0f) + 0.1f; //raw --> Volts with 0.1V threshold high Voltage. 
                           
                        }
                     }
                     else if(board.getBatteryType()==5) {
                           vcc = (voltageDigital * 5.0f/ 1024.0f) + 0.1f; //raw --> Volts with 0.1V threshold. 

                     }
                     else if(board.getBatteryType()==6) {
                        vcc = (voltageDigital * 12.56f/ 1024.0f) + 0.0f; //raw --> Volts for Robot Arms.
                     }
                     else {   //Boards with RP6 Classic Battery
                        vcc = (voltageDigital * 10.0f/ 1024.0f) + 0.1f; //raw --> Volts with 0.1V threshold. 
                     }

                     if (board != null) {
                        
                        String vstr = Float.toString(vcc);
                        // The text is cut, not rounded: "12.76" becomes "12.7".
                        if (vstr.length() > 4) {
                           vstr = vstr.substring(0, 4);       // trim string for output
                        }

                        Iterator iterator = listeners.iterator(); //finish gui etc.
                        while(iterator.hasNext()){
                           ((LoadListener)iterator.next()).showStatus("Connected to:\n" + '"' + board.getName() + '"' + "\n" + "FW Version: " + Integer.toString(idBytes[5]) + "." + Integer.toString(idBytes[6]) + "\nBattery Voltage: " + vstr + "V");  
                        }
                        
                        App.statusLog.info("Voltage read: " + vstr + "V");
                        // A minimum of 0 turns the check off; a reading equal to the minimum
                        // counts as low.
                        if (board.getMinVoltage() > 0) {
                           if (vcc <= board.getMinVoltage()) {
                              vstr = Float.toString(vcc).substring(0, vstr.length());

                              // For upload or erase, the target is held in reset while the modal
                              // dialog blocks. Both timers are stopped so the watchdog does not
                              // fire meanwhile.
                              if(!connecting) {
                                 port.setReset(true);   // send RESET
                                 App.stopTimer();
                                 state = 16;          
                                 stopTimer();
                                 continueAnyway = App.confirmDialog((App.messages.getString("boot.error.batLow1") + vstr + App.messages.getString("boot.error.batLow2") + board.getMinVoltage() + App.messages.getString("boot.error.batLow3") + App.messages.getString("boot.error.batLow4")), App.messages.getString("warning.msgTitle"));
                                 App.statusLog.log("Battery Voltage is low!", Color.yellow);
                                 if (continueAnyway) {
                                    App.statusLog.log("Continue anyway... ", Color.red);
                                    App.startTimer();            
                                    pollTimer.start();
                                    // Continuing restarts from the header with a reset pulse;
                                    // continueAnyway makes state 7 skip the voltage read on that
                                    // pass.
                                    state = 0;
                                    headerPos = 0;
                                    pulseReset();
                                    // break leaves the switch, skipping the decision below and the
                                    // byteIndex increment.
                                    break;
                                 } else {
                                    App.statusLog.log("Aborted!", Color.red);
                                    // finish runs before reset is released, so whatever the target
                                    // sends after it restarts is discarded by receive.
                                    finish(); 
                                    port.setReset(false);  // End RESET 
                                    break;
                                 }

                              }
                              else {
                                 finish(); 
                                 App.showWarning((App.messages.getString("boot.error.batLow1") + vstr + App.messages.getString("boot.error.batLow2") + board.getMinVoltage() + App.messages.getString("boot.error.batLow3")),  App.messages.getString("warning.msgTitle"));
                                 break;
                              }
                           }
                           else {
                              App.statusLog.log("Battery Voltage is in acceptable range.", Color.green);
                           }
                        }
                     }
                  }
                  catch (Exception e) {
                     // A failure here is only logged; the connect or upload decision below still
                     // runs.
                     App.statusLog.error(e, "There was an error reading the Battery Voltage!");
                  }
                  // Connect-only sessions end here; uploads and erases go on to choose a baud
                  // rate.
                  if(connecting) {     //we only wanted to read voltage and/or connect
                     
                     if(autostart!=0) {
                        if(autostart==2) {
                           port.write(174);
                        } else {
                           port.write(173);
                        }
                        port.flush();  // send
                        
                     }
                     
                     if(led!=0) {
                        if(led==2) {
                           port.write(147);
                        } else {
                           port.write(145);
                        }
                        port.flush();  // send
                        
                        try {
                           Thread.sleep(450);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                        port.setReset(true);  // send RESET
                        try {
                           Thread.sleep(150);
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                        port.setReset(false);  // End RESET
                     }
                     
                     // end connection
                     finish();
                  }
                  else {         //standard upload (normal or info mode)
                     if(App.forceLowSpeed) {
                        App.statusLog.log("Force Low Upload Speed is enabled!", Color.yellow);
                        state = 11;
                        port.write((char)0x49);      //not supported --> use default baud rate
                     } else {
                        if (board.supportsHighSpeed()) {
                           if(protectionOff && board.getName().equals("RP6 M256 WIFI")) {
                              App.statusLog.log("Disable Protection...", Color.yellow);
                              state = 24;
                              port.write((char)0x28);      // command
                              
                           } else {
                              
                              App.statusLog.log("Setup High Speed...", Color.green);
                              state = 9;
                              port.write((char)0x35);      // request for high baud
                           }
                        } else {
                           App.statusLog.log("Highspeed Upload is disabled for this Board!", Color.yellow);
                           state = 11;
                           port.write((char)0x49);      //not supported --> use default baud rate
                        }
                     }
                  }
               }
               byteIndex++;
               
            }
            break;
            
            case 22:
            {
               if (data == ']') {
                  state = 28;
                  break;
               }
            }
            break;

            case 23:
            {
               if (settingIndex == 0) { 
                  // Only indices 0–6 are used: 0 boot mode, 1 multipoint, 2–3 protection offset
                  // (high byte first), 4–6 start vector (high byte first).
                  settingsBytes = new char[9];        //prepare space for the settings, will remain in ram!
               }
               
               settingsBytes[settingIndex] = data;
               
               if(settingIndex>5){      //we got enough bytes
                  if(!connecting) {
            
                     memStart = 0x0000;  
                     // The protection end is 0x30000 plus the offset; offset bytes 0xF0, 0x00 give
                     // 0x3F000. It is capped at the board end, and protectionOff forces the board
                     // end.
                     int target = 0x30000;
                     int offset = (settingsBytes[2]<<8) + settingsBytes[3];
                     
                     target += offset;
                     
                     memEnd = target;
                     if(memEnd>board.getMemEnd() || protectionOff) {
                        memEnd = board.getMemEnd();
                     }
   
                     App.statusLog.info("Memory Protection Address: 0x" + Integer.toHexString(memEnd));
                                    
                     App.statusLog.info("Multipoint:" + (int)settingsBytes[1]);
                     App.statusLog.info("Boot Mode:" + (int)settingsBytes[0]);
                     App.statusLog.info("Start Vector: 0x" + Integer.toHexString(((settingsBytes[4]<<16) + (settingsBytes[5]<<8) + settingsBytes[6])));
                  }
                  // A connect-only session cannot go on to upload, so it ends after the settings
                  // read.
                  if(connecting) {     //if we wanted to connect, we can't upload and abort here
                     state = 16;
                     finish();   
                  }
                  else {
                     if(App.forceLowSpeed) {
                        App.statusLog.log("Force Low Upload Speed is enabled!", Color.yellow);
                        state = 11;
                        port.write((char)0x49);      //not supported --> use default baud rate
                     } else {
                        if(protectionOff && board.getName().equals("RP6 M256 WIFI")) {
                           App.statusLog.log("Disable Protection...", Color.yellow);
                           state = 24;
                           port.write((char)0x28);      // command
                           
                        } else {
                           App.statusLog.log("Setup High Speed...", Color.green);
                           state = 9;
                           port.write((char)0x35);      // request for high baud
                        }
                     }
                  }
                  
                  continueAnyway=false;
                  settingIndex = 0;                  //if this field was used for anything, let's keep it 0
                  
                  
               }
               
               settingIndex++;
               
            }
            break;
            
            //wait for the confirmation of the disabling protection request
            case 24:
            {
               // After 'V', the disable command 0x28 is sent twice, each with a short pause.
               if (data == 'V') {  // got confirmation
                  S_log("Disable Protection!");
                  Thread.sleep(1);
                  port.write(0x28);      //disable protection
                  Thread.sleep(1);
                  port.write(0x28);      //disable protection
                  Thread.sleep(1);
                  
                  if(App.forceLowSpeed) {
                     App.statusLog.log("Force Low Upload Speed is enabled!", Color.yellow);
                     state = 11;
                     port.write((char)0x49);      //not supported --> use default baud rate
                  } else {
                     if (board.supportsHighSpeed()) {
                        App.statusLog.log("Setup High Speed...", Color.green);                        
                        state = 9;
                        port.write((char)0x35);      // request for high baud
                     } else {
                        App.statusLog.log("Highspeed Upload is disabled for this Board!", Color.yellow);
                        state = 11;
                        port.write((char)0x49);      //not supported --> use default baud rate
                     }
                  }
                  
               } 
            }
            break;
            
            // read and rewrite the MCU boot settings
            case 25:
            {
               
               if (settingIndex == 0) { 
                  // The block fires on byte index 30, the 31st byte, and indices 0–29 are written
                  // back. The start vector here is read low byte first (3, 4, 5), the opposite
                  // order to state 23.
                  settingsBytes = new char[32];        
               }
               
               settingsBytes[settingIndex] = data;
               
               if(settingIndex>29) {      //we got enough settings already
                  App.statusLog.info("GOT ALL SETTINGS");
                  state = 16;
                  
                  App.statusLog.info("Check:" + (int)settingsBytes[0]);     
                  App.statusLog.info("LCD:" + (int)settingsBytes[1]);
                  App.statusLog.info("Multipoint:" + (int)settingsBytes[2]);
                  App.statusLog.info("Boot Mode:" + (int)settingsBytes[6]);
                  App.statusLog.info("Timeout:" + (int)settingsBytes[10]);
                  App.statusLog.info("Start Vector: 0x" + Integer.toHexString(((settingsBytes[5]<<16) + (settingsBytes[4]<<8) + settingsBytes[3])));
                  
                  if(reconfigure) {
                     App.statusLog.log("Reconfigure Boot settings!", Color.yellow);
              
                     port.write('_');  // store mode
                     port.flush();  // send
                        
                     try {
                        Thread.sleep(100);     //sleep for a while until target resets
                     } catch (Exception e) {
                        e.printStackTrace();
                     }
                  
                     //do a merge
                     Iterator i = changedIndices.iterator();
                     while(i.hasNext()) {
                        int index = ((Integer)i.next()).intValue();
                        settingsBytes[index] = settings[index]; 
                     }
                     
                     
                     
                     //write new settings
                     for(int j = 0;j<30;j++) {
                        port.write(settingsBytes[j]);
                     }
                     
                     
                     reconfigure = false;
                  }
                  port.flush();  // send
                     
                  try {
                     Thread.sleep(100);     //sleep for a while until target resets
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  
                  App.statusLog.log("Store new settings!", Color.yellow);
                  // 0x20 command to store current settings
                  port.write((char)0x20);  // store new settings
                  port.flush();  // send
                  
                  port.write((char)0x20);  // store new settings
                  port.flush();  // send
                  
                  try {
                     Thread.sleep(450);     //sleep for a while until target resets
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  App.statusLog.log("OK!", Color.yellow);
                  
                  
                  
                     
                  port.setReset(true);  // send RESET
                  try {
                     Thread.sleep(150);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  port.setReset(false);  // End RESET
                  continueAnyway=false;
                  settingIndex = 0;                  //if this field was used for anything, let's keep it 0
                  finish();
                  Iterator iterator = listeners.iterator(); //finish gui etc.
                  while(iterator.hasNext()){
                     ((LoadListener)iterator.next()).onFinished("CONFIGURE DONE!");
                  }
                  
               }
               
               settingIndex++;
            }
            break;
            //overread the very last character of the header which is for safety '\n' (will not brake other boards and is better than nothing)
            case 28:
            {
               // '\n' ends the header; the 25 ms pause comes before asking for the ID.
               if (data == '\n') {  
                  S_log("Connected to target 2!");
                  
                  try {
                     
                     Thread.sleep(25);        
                  }catch(Exception e) {
                     e.printStackTrace();
                  }
                  
                  port.write(0x48);      //ask for ID
                  port.flush();  // send
                  
                  state = 7;
               }  
            }
            break;
         }
         port.flush();// our port does not block by default
      } catch (Exception e) {
         App.statusLog.error(e,"Unknown Bootloader Error!");
      }
   }

   // debug output to the status log
   private static void S_log(String text) {
      App.statusLog.debug(text);
   }

   //**************************************************************************************************************************************
   //                                             Helper functions
   //**************************************************************************************************************************************


   public final void eraseFlash() {
      // Erase goes through the full handshake: header, ID, voltage, speed, then state 11 builds
      // the fill image. Unlike upload, it does not re-register the listener or reset the baud
      // rate.
      if (port.isOpen()) {
         Iterator iterator;

            // start erasing
         iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Erasing Flash...");
         }
         
            App.statusLog.log("Start erasing Flash...", Color.YELLOW);
            pageSize = 0x80;
            probing = false;
            continueAnyway = false;
            
            active = true;
            erasing = true;
            state = 0;
            
            App.startTimer();                              
            pollTimer.start();
            
            pulseReset();                 //"press" the reset button on the target

            //At this point we are waiting for the data to arrive and the process is running in background
            
         
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   // Given a hexfile, this expects the bootloader to be ready and runs the upload process
   public final void uploadProgram(HexFile hf) {
      // A null file does nothing and shows no error. Example: a range of 0x0000–0x1FFF sets the
      // bar maximum to 8192.
      if (port.isOpen()) {
         if (hf != null) {

            continueAnyway = false;
            Iterator iterator = listeners.iterator();
            while(iterator.hasNext()){
               ((LoadListener)iterator.next()).showStatus("Upload in progress...");
            }
            pageSize = 0x80;

            // If the driver kept duplicate registrations, receive would run twice per byte;
            // removing first avoids that.
            this.port.removeListener(this);
            this.port.addListener(this);
            this.port.setBaudRate(App.lowBaud);


               // upload program, read image
               App.statusLog.log("Uploading new program to target device; Range: " + 
                              Integer.toHexString(hf.startAddress) + " - " +
                              Integer.toHexString(hf.endAddress), Color.yellow);
   
                  erasing = false;
                  active = true;
                  image = hf;
                  if(!App.consoleMode) {
                     App.fileListPanel.setProgressMaximum(1+image.endAddress - image.startAddress);    // show progress from 0 to size  
                  }   
                  probing = false;
                  blocks = hf.data;
                  blockIterator = blocks.entrySet().iterator();
                  address = image.startAddress;
                  
                  state = 0;
      
                  App.startTimer();
                  pollTimer.start();
                  
                  pulseReset();        
            
         }
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   public final void connect() {
      if (port.isOpen()) {
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Connecting...");
         }
         continueAnyway = false;
         headerPos = 0;
         headerBuf = new char[17];     
         byteIndex = 0;
         idBytes = new char[12];
         linkIdBytes = new char[12];
         
         S_logYellow("Try to get ID...");
            erasing = false;
            active = true;

            connecting = true;
            // probing makes WIFI boards end right after the ID, without reading boot settings.
            probing = true;
            state = 0;
            pollTimer.start();
            pulseReset();
            
            //At this point we are waiting for the data to arrive and the process is running in background            
            
         
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }

   // Serial START: a connect pass that sends 0x0F after the target's ID
   public final void startProgram() {
      if (port.isOpen()) {
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Starting program...");
         }
         continueAnyway = false;
         headerPos = 0;
         headerBuf = new char[17];
         byteIndex = 0;
         idBytes = new char[12];
         linkIdBytes = new char[12];
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);
         erasing = false;
         active = true;
         connecting = true;
         probing = false;
         startApp = true;
         state = 0;
         pollTimer.start();
         pulseReset();
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }

   // yellow status message
   private static void S_logYellow(String text) {
      App.statusLog.log(text, Color.yellow);
   }
   
   public final void setLeds(boolean on) {
      if (port.isOpen()) {

         continueAnyway = false;
         Iterator iterator = listeners.iterator();
        
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Enable/Disable LEDs...");
         }
         headerPos = 0;
         headerBuf = new char[17];     
         byteIndex = 0;
         idBytes = new char[12];
         linkIdBytes = new char[12];
         
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);
   
            
         if(on) {
            App.statusLog.log("Enabling LEDs / LCD during boot on RP6RobotBase / RP6Control", Color.yellow);
         } else {
            App.statusLog.log("Disabling LEDs / LCD during boot on RP6RobotBase / RP6Control", Color.yellow);
         }
            erasing = false;
            active = true;
   
               //led: 2 = enable, 1 = disable
            this.led = on?2:1;
            connecting = true;
            probing = false;
            state = 0;
            pollTimer.start();
            
            pulseReset();
            
            //At this point we are waiting for the data to arrive and the process is running in background
            
         
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   public final void setAutostart(boolean on) {
      if (port.isOpen()) {

         continueAnyway = false;
         Iterator iterator = listeners.iterator();
        
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Enable/Disable Autostart...");
         }
         headerPos = 0;
         headerBuf = new char[17];     
         byteIndex = 0;
         idBytes = new char[12];
         linkIdBytes = new char[12];
         
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);
   
            
         if(on) {
            App.statusLog.log("Enabling Autostart...", Color.yellow);
         } else {
            App.statusLog.log("Disabling Autostart...", Color.yellow);
         }
            erasing = false;
            active = true;
   
               // autostart 2 enables and 1 disables, sent the same way as led.
               this.autostart = on?2:1;
            connecting = true;
            probing = false;
            state = 0;
            pollTimer.start();
            
            pulseReset();
            
            //At this point we are waiting for the data to arrive and the process is running in background
            
         
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 77);
      }
      App.statusLog.flush();
   }

   // gui finisher
   public final void finish() {

      // Clearing active and connecting makes receive discard further bytes. State 16 has no case.
      // Listeners get "FINISHED!" here; callers that add an error text afterwards cause a second
      // onFinished.
      active = false;
      connecting = false;
      probing = false;
      S_log(new StringBuilder().append("\nFinished ").append(App.elapsedTime).append("ms").toString());      
      stopTimer();
      App.stopTimer();
      
      if(!App.consoleMode) {
         App.fileListPanel.setBusy(false);
      }
      
      erasing = false;
      continueAnyway = false;
      erasing = false;
      resetWifiPassthrough = false;
      wifiPassthrough = false;
      wifiPassthrough9600 = false;
      wifiBaud = false;
      bootSettings = false;
      configureWifi = false;
      resetWifi = false;
      led = autostart = 0; getWifiInfos = updateWifiFirmware = false;
      startApp = false;
      state = 16;
      App.statusLog.flush();
      Iterator iterator = listeners.iterator(); //finish gui etc.
      while(iterator.hasNext()){
         ((LoadListener)iterator.next()).onFinished("FINISHED!");
      }
   }   

   private void reportTaskDone() {

      active = false;
      connecting = false;
      probing = false;
      stopTimer();

      // The CRC is padded to four hex digits; 0x3F shows as "003F".
      String crc = Integer.toHexString(image.crc).toUpperCase();
      while(crc.length()<4) {
         crc = "0"+crc;
      }
      
      // Listeners get showStatus and onSuccess first, then finish sends onFinished.
      Iterator iterator = listeners.iterator();
      while(iterator.hasNext()) {
         LoadListener cr = (LoadListener) iterator.next();
         cr.showStatus("Task completed successfully!" + 
                        "\nSize: " + (image.endAddress - image.startAddress) + " bytes, " +
                        "CRC16: 0x" + crc + 
                        "\nFile: " + image.file.getName() +
                        "\nTime: " + App.elapsedTime + "ms");
         cr.onSuccess();
      }   
      
      App.stopTimer();
      
      App.statusLog.log("Task completed successfully! Time needed: " + App.elapsedTime + "ms", Color.green);
      
      finish();
   }
   
   // reset wifi and activate passthrough mode
   public final void activateWifiPassthroughReset() {
      if (port.isOpen()) {
         continueAnyway = false;
         App.statusLog.info("Activate WIFI Passthrough + Reset WIFI Module...");
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Activate WIFI Passthrough + Reset WIFI Module...");
         }
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);

         erasing = false;
         active = true;
         // The reset plus passthrough command is sent in the connect-only pass after the ID.
         resetWifiPassthrough = true;
         connecting = true;
         probing = false;
         state = 0;
         pollTimer.start();
         pulseReset();
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   // reset wifi and activate passthrough mode and get info
   public final void activateWifiPassthroughResetInfo() {
      if (port.isOpen()) {
         continueAnyway = false;
         App.statusLog.info("Activate WIFI Passthrough + Reset WIFI Module + Get Infos...");
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Activate WIFI Passthrough + Reset WIFI Module + Get Infos...");
         }
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);

         erasing = false;
         active = true;
         getWifiInfos = true;
         connecting = true;
         probing = false;
         state = 0;
         pollTimer.start();
         pulseReset();
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   //activate wifi passhtrough mode
   public final void activateWifiPassthrough() {
      if (port.isOpen()) {
         continueAnyway = false;
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Activate WIFI Passthrough...");
         }
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);

         erasing = false;
         active = true;
         wifiPassthrough = true;
         wifiPassthrough9600 = false;
         wifiBaud = false;
         connecting = true;
         probing = false;
         state = 0;
         pollTimer.start();
         pulseReset();
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   //configure the baud rate of the wifi module uart
   public final void setWifiBaudrate(int code) {
      if (port.isOpen()) {
         App.statusLog.info("Config Baudrate for WIFI Module UART: " + code + ":" + 0);
            continueAnyway = false;
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Activate WIFI Passthrough...");
         }
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);

         erasing = false;
         active = true;
         probing = false;
         // The code is sent unchanged after the kill byte in the wifiBaud branch of state 7.
         baudCode = code;
         wifiPassthrough = false;
         wifiPassthrough9600 = false;
         wifiBaud = true;
         
         connecting = true;
         state = 0;
         pollTimer.start();
         pulseReset();
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }

   //activate wifi passhtrough mode with 9600 baud (handles configuration of settings baud and passthrough mode
   public final void setWifi9600() {
      if (port.isOpen()) {
         continueAnyway = false;
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Configure WIFI in Passthrough mode with 9600 Baud...");
         }
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);

         erasing = false;
         active = true;
         probing = false;
         baudCode = 103;
         configPath = App.baudrateInitConfigPath;   // a reused controller may hold another script
         wifiPassthrough = false;
         wifiBaud = false;
         wifiPassthrough9600 = true;
         
         connecting = true;
         state = 0;
         pollTimer.start();
         pulseReset();
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   //this does not use the state machine, the MCU is assumed to be in passthrough mode
   public final void configureWifiPassthrough(String configPath) {
      if (port.isOpen()) {
         continueAnyway = false;
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Configure WIFI, MCU is assumed to be in passthrough mode!");
         }
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);
   
         erasing = false;
         probing = false;
         
         state = 16;
         
         queuedWifiCommands = null;
         this.configPath = configPath;
         new Thread(new WifiConfigTask(this)).start();
         
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   public final void configureBootSettings() {
      if (port.isOpen()) {
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Connecting...");
         }
         continueAnyway = false;
         headerPos = 0;
         headerBuf = new char[17];     
         byteIndex = 0;
         idBytes = new char[12];
         linkIdBytes = new char[12];
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);

         App.statusLog.log("Configure Bootloader Settings...", Color.yellow);
         
         erasing = false;
         probing = false;
         // active is false but connecting is true; receive runs the state machine when either is
         // set.
         active = false;
         bootSettings = true;
         connecting = true;
         state = 0;
         pollTimer.start();
         pulseReset();
         
         //At this point we are waiting for the data to arrive and the process is running in background
         
      
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   public final void configureWifi(String configPath) {
      if (port.isOpen()) {
         this.configPath = configPath;
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Connecting...");
         }
         continueAnyway = false;
         headerPos = 0;
         headerBuf = new char[17];     
         byteIndex = 0;
         idBytes = new char[12];
         linkIdBytes = new char[12];
         
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);

         App.statusLog.log("Configure WIFI...", Color.yellow);
         
         erasing = false;
         probing = false;
         active = false;
         connecting = true;
         configureWifi = true;
         
         state = 0;
         pollTimer.start();
         pulseReset();
         
         //At this point we are waiting for the data to arrive and the process is running in background
         
      
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   public final void startWifiUpdate() {
      if (port.isOpen()) {
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Connecting...");
         }
         continueAnyway = false;
         headerPos = 0;
         headerBuf = new char[17];     
         byteIndex = 0;
         idBytes = new char[12];
         linkIdBytes = new char[12];
         
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);

         App.statusLog.log("UPDATE WIFI FIRMWARE...", Color.yellow);
         
         erasing = false;
         probing = false;
         active = false;
         connecting = true;
         updateWifiFirmware = true;
         
         state = 0;
         pollTimer.start();
         pulseReset();
         
         //At this point we are waiting for the data to arrive and the process is running in background
         
      
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   public final void configureWifiCommands(Vector commands) {
      if (port.isOpen()) {
         // Consumed and cleared in state 7 when configureWifi is handled.
         queuedWifiCommands = commands;
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Connecting...");
         }
         continueAnyway = false;
         headerPos = 0;
         headerBuf = new char[17];     
         byteIndex = 0;
         idBytes = new char[12];
         linkIdBytes = new char[12];
         
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);

         App.statusLog.log("Configure WIFI...", Color.yellow);
         
         erasing = false;
         probing = false;
         active = false;
         connecting = true;
         configureWifi = true;
         
         state = 0;
         pollTimer.start();
         pulseReset();
         
         //At this point we are waiting for the data to arrive and the process is running in background
         
      
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   public final void resetWifiModule() {
      if (port.isOpen()) {
         Iterator iterator = listeners.iterator();
         while(iterator.hasNext()){
            ((LoadListener)iterator.next()).showStatus("Reset WIFI...");
         }
         continueAnyway = false;
         headerPos = 0;
         headerBuf = new char[17];     
         byteIndex = 0;
         idBytes = new char[12];
         linkIdBytes = new char[12];
         
         this.port.removeListener(this);
         this.port.addListener(this);
         this.port.setBaudRate(App.lowBaud);
         
         probing = false;
         
         App.statusLog.log("Reset WIFI Module...", Color.yellow);
         
         erasing = false;
         active = true;
         connecting = true;
         resetWifi = true;
         
         state = 0;
         pollTimer.start();
         pulseReset();
         
         //At this point we are waiting for the data to arrive and the process is running in background
         
      
      } else {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
      }
      App.statusLog.flush();
   }
   
   // Write Page
   private void writePage() {
      // Sends one page frame: 0xAA, the page size byte, the top and mid address bytes, 256 data
      // bytes, CRC low, CRC high, then 0xAA. The CRC covers everything from the first 0xAA through
      // the last data byte; the trailing 0xAA is not included. The low address byte is never sent,
      // so pages are addressed in 256-byte steps. If the iterator is already exhausted, only the
      // leading 0xAA goes out.
      char data, topAdr, midAdr;
      int p, crc; 
      boolean finished;   
      Map.Entry entry = null;     

               p = 0;
               finished = false;
              
               //send Preamble to targets list
               port.write(0xAA);           //preamble                     
               crc = 0xFFFF;
               
               crc = crc16Step((char)crc,(char)0xAA);
   
               if ( blockIterator.hasNext() ) {
                  entry = (Map.Entry)blockIterator.next();
                  frameKey = entry.getKey();
                  finished = !blockIterator.hasNext();
                  
                  // The third address byte is sent only for boards with more than 0xFFFF bytes;
                  // smaller boards always get 0. Example: address 0x1A300 gives top 0x01 and mid
                  // 0xA3.
                  if(board.getMemEnd()>0xFFFF) {
                     topAdr = (char) ((address >> 16) & 0xFF);     //top adr byte  
                  }
                  else {
                     topAdr = 0;
                  }
                  midAdr = (char) ((address >> 8) & 0xFF);        //mid adr byte       
                  
                  port.write((char) pageSize);  // send page size
                 
                  crc = crc16Step((char)crc, (char) pageSize);
                  port.write(topAdr);
                  crc = crc16Step((char)crc, topAdr);
                  port.write(midAdr);
                  crc = crc16Step((char)crc, midAdr);
                  
                  // Exactly 256 data bytes go into every frame. Map values are sent in key order,
                  // but the keys are not looked at, so the bytes go out back to back. When the map
                  // runs out, the rest of the frame is filled with 0xFF, and that filler also
                  // enters the CRC.
                  while (p < 256) {
                     if (!blockIterator.hasNext() && finished == false) {
                        data = 0xFF;
                        crc = crc16Step((char)crc,data);
                        port.write(data);        //fill rest with 0xFF
                        p++;
                     }
                     else {
                        crc = crc16Step((char)crc,(char)(((Integer)entry.getValue()).intValue()));
                        
                        port.write((char) ((Integer)entry.getValue()).intValue());
                        
                        p++;
                        if (p < 256 && !finished) {
                           entry = (Map.Entry)blockIterator.next();
                           
                           if( !blockIterator.hasNext() ) {
                              finished = true;
                           }
                        } else {
                           finished = false;
                        }
                     }
                  }

                  if(!App.consoleMode) {
                     S_log("Write 256b @"  + address + " ; " + "CRC16: 0x" + Integer.toHexString(crc).toUpperCase());
                  }else {
                     App.statusLog.info(       "Write 256b @" + address + " ; " + "CRC16: 0x" + Integer.toHexString(crc).toUpperCase());
                  }
                  
                  // The address moves by a whole page no matter how many real bytes the frame
                  // held. The progress bar and the next frame's address bytes both follow it.
                  address+=256;        //loaded 1 page, increase address
                  
                  //send CRC and stuff
                  port.write((char)((crc&0xFF)));    // send CRC16 as two bytes.
                  port.write((char)(((crc>>8)&0xFF)));
                  port.write(0xAA);     //second preamble
      
                  port.flush();           // this activates the event, the bootloader will be ready to read from the uart before
               }
   }
   
   /*******************************************************************************
   * CRC16 Algorithm
   * Bytewise: Ex. in PIC-Assembler or c-Code:
   *
   * Returns new crc16 code
   * crc16 can be 0
   * byte is in range 0x0000 - 0x00FF
   ********************************************************************************/
  public static char crc16Step (
     char crc16,
     char newByte)
  {
     // One byte step of a 16-bit CRC, computed without a table. Only the low eight bits of newByte
     // are used. Each page starts the register at 0xFFFF, as writePage does. Worked example:
     // crc16Step(0xFFFF, 0xAA) gives 0x05D7, which is the value after the leading preamble of
     // every frame.
     crc16 ^= (newByte & 0xFF);
     // Only the low byte of flashdata is used below, because the masks drop the bits shifted past
     // bit 7.
     char flashdata = (char)(crc16 ^ (crc16 << 4));
     // The old high byte moves down to the low byte, and the mixed byte becomes the new high byte.
     crc16 = (char)(((flashdata & 0xFF) << 8) | ((crc16 >> 8 & 0xFF)));
     crc16 ^= (char) (((flashdata & 0xFF) >> 4));
     crc16 ^= (char) ((flashdata & 0xFF) << 3);
     return crc16;
}
   
   
   //---------------------------------------------------------------------------------------------------------------------------------------
   //---------------------------------------------------------------------------------------------------------------------------------------
   //---------------------------------------------------------------------------------------------------------------------------------------
   //---------------------------------------------------------------------------------------------------------------------------------------
   //---------------------------------------------------------------------------------------------------------------------------------------

   public final synchronized void pulseReset() {
      // Holds reset for 100 ms; the target then restarts and sends its header to state 0.
      port.setReset(true);
      try {
         Thread.sleep(100);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
      port.setReset(false);
   }





   public final void setComPort(SerialDriver drv) {
      App.statusLog.info("Set Comport...");
      // The old driver is detached first so it stops calling receive.
      if (port != null) {
         port.removeListener(this);   
      }
      port = drv;
      port.setBaudRate(App.lowBaud);
      port.addListener(this);   
      App.statusLog.info("OK!");
   }

   private boolean isActive() {
      return active;
   }

   private void clearActive() {
      active = false;
   }
   
   @Override
   public final void portOpened() {
   }

   @Override
   public final void portClosed() {
   }
   
   private boolean isErasing() {
      return erasing;
   }

   //adds an event listener, this is essential when working with this API
   public final void addListener(LoadListener listener) {
      // Null and duplicate listeners are ignored.
      if (listener != null && !listeners.contains(listener)) {
         listeners.add(listener);
      }
   }





   //internal flags and data fields for waiting
   private StringBuffer response = new StringBuffer();
   /**
    * Extra captures when waiting with no expected text.
    */
   private int responseRetries = 0;
   private Vector queuedWifiCommands = null;
   /**
    * 0 when the expected text matched, 1 when the alternative matched.
    */
   private int responseKind = 0;
   private String expected = "";
   private String alternative;
   private int waitCount = 0;
   /**
    * 0 idle, 1 set by waitFor methods, 2 set by getResponse; receive clears it on a match.
    */
   private int waiting = 0;
   /**
    * The tail from the match must be longer than this; -1 accepts the match alone.
    */
   private int expectedLength = 0;
   private int retryTries = 0;

   //################# WAIT stuff!

   //if we lose connection unexpectedly, the button waiting will remain in "disabled" state which stinks!
   public final void resetResponse() {
      // 1000 exceeds the 220, 70 and default 60 poll limits, so a blocked wait gives up on its
      // next poll.
      waitCount = 1000;
      waiting=0;
      expectedLength = 0;
      response = new StringBuffer();
   }
   
   /**
    * Returns 1 for the expected text, 2 for the alternative, and -1 after more than 220 polls of
    * 100 ms, about 22 s.
    */
   public final int waitForAlternative (String expect, String alter) {
      waitCount = 0;
      response = new StringBuffer();
      
      expected = expect;
      alternative = alter;
      responseKind = 0;
      responseRetries = 0; //retry response match just once
      waiting = 1;
      // The tail from the match must be longer than one char.
      expectedLength = 1;
      S_log("W{" + expect + " : " + alter);
      //we may return only when the waiting flag is 0, this is checked in receive
      do {
         if(waiting>0) {
            try {
               Thread.yield();
               Thread.sleep(100);  
            } catch (Exception ex) {
               ex.printStackTrace();
            }            
            waitCount++;
            if(waitCount>220) {
               App.statusLog.info("WAIT RESPONSE_TIMEOUT!!!! ");
               waitCount = 0;
               return -1;     //we failed, time out, 
            }
         }
         else {         //waiting flag is 0, return
            //at this point, it stopped waiting and received something
            S_log("}W");
            //last resort, return which response do we have
            if(responseKind==1) {
               return 2;   //we got the alternative response
            }
            return 1;      //we got the requested response
         }
      } while (true);
   }
   
   /**
    * Returns 1 on a match, or -1 after more than maxWait polls of 50 ms. With a null expect,
    * extraCaptures sets how many extra captures receive makes.
    */
   public final int waitForReply(String expect,int maxWait,int extraCaptures) {  
      waitCount = 0;
      response = new StringBuffer();
      
      expected = expect;
      responseRetries = extraCaptures;
      waiting=1;
      expectedLength=-1;//we don't need to have a minimum length

      S_log("W{" + expect);
      //we may return only when the waiting flag is 0, this is checked in receive
      do {
         if(waiting>0) {
            try {
               Thread.yield();
               Thread.sleep(50);  
            } catch (Exception ex) {
               ex.printStackTrace();
            }            
            waitCount++;
            if(waitCount>maxWait) {
               App.statusLog.info("WAIT RESPONSE_TIMEOUT!!!! ");
               waitCount = 0;
               return -1;     //we failed, time out, 
            }
         }
         else {         //waiting flag is 0, return
            //at this point, it stopped waiting and received something
            
            S_log("}W");
            return 1;
         }
      } while (true);
   }
   
   
   public final int waitForResponse(String expect) {
      // 60 polls of 50 ms, about 3 s, with no extra captures.
      return waitForReply(expect,60,0);
   }
   
   /**
    * Returns the whole received text or "" after four tries. Each try is up to 70 polls of 50 ms,
    * with a 100 ms pause between tries.
    */
   public final String getResponse(String expect,int minLength) {
      waitCount = 0;
      response = new StringBuffer();
      expected = expect;
      waiting=2;
      retryTries = 0;
      expectedLength=minLength;

      S_log("G{" + expect);
      //we may return only when the waiting flag is 0, this is checked in receive
      do {
         if(waiting>0) {
            try {
               Thread.yield();
               Thread.sleep(50);  
            } catch (Exception ex) {
               ex.printStackTrace();
            }            
            waitCount++;
            if(waitCount>70) {
               if(retryTries<3) {
                  App.statusLog.info("GET RESPONSE_TIMEOUT!!!! Try again #" + retryTries);
                  waitCount = 0;
                  
                  try {
                     Thread.yield();
                     Thread.sleep(50*2);  
                  } catch (Exception ex) {
                     ex.printStackTrace();
                  }            
                  
                  //try again
                  expected = expect;
                  waiting=2;
                  expectedLength=minLength;
                  
                  retryTries++;
               }
               else {
                  App.statusLog.info("GET RESPONSE_TIMEOUT!!!! RETRY FAILURE!  Please run again manually! ");
                  retryTries = 0;
                  waitCount = 0;
                  return "";     //we failed, time out, //just return an empty string
               }
            }
         }
         else {         //waiting flag is 0, return
            //at this point, it stopped waiting and received something
            S_log("}G");
            return expected;
         }
      } while (true);
   }
   
   
   
   /**
    * This goes through App.serialDriver, not port. Order and pauses: CR, 50 ms, CR, 50 ms,
    * "exit\r", 300 ms, "$$$", 300 ms.
    */
   public static void exitCommandMode () {
   //======================================
   
      if (App.serialDriver.isOpen()) {
   
            App.serialDriver.writeString("\r");
            try
               {
               Thread.yield();
               Thread.sleep(25 * 2);
               } 
            catch (Exception e)
               {
               e.printStackTrace();
               }
   
            App.serialDriver.writeString("\r");
            App.serialDriver.flush();
            
            try {
               Thread.sleep(50);
            } catch (Exception e) {
               e.printStackTrace();
            }   
            
            App.serialDriver.writeString("exit\r");
            App.serialDriver.flush();
            
            try
               {
               Thread.yield();
               Thread.sleep(75 * 2); 
               Thread.yield();
               Thread.sleep(75 * 2); 
               } 
            catch (Exception e)
               {
               e.printStackTrace();
               }
            
            App.serialDriver.writeString("$$$");
            App.serialDriver.flush();
            
            try
               {
               Thread.yield();
               Thread.sleep(75 * 2); 
               Thread.yield();
               Thread.sleep(75 * 2); 
               } 
            catch (Exception e)
               {
               e.printStackTrace();
               }
      }
   }   
   
   /**
    * Always returns null. The 50 ms pause comes before each write.
    */
   public static String sendCommand (String command) {
   //=======================================================
      
         try
            {
            Thread.sleep(25 * 2); 
            } 
         catch (Exception e)
            {
            e.printStackTrace();
            }
         App.serialDriver.writeString(command);
         App.serialDriver.flush();
         return null;
   }   
   
   /**
    * Sends CR and "exit\r" after 10 ms, then waits 250 ms.
    */
   public static void sendExit () {
      //============================
         
            try
               {
               Thread.sleep(10); 
               } 
            catch (Exception e)
               {
               e.printStackTrace();
               }
            
   
            App.serialDriver.writeString("\r");
            App.serialDriver.flush();
            App.serialDriver.writeString("exit\r");
            App.serialDriver.flush();
            try
               {
               Thread.sleep(250); 
               } 
            catch (Exception e)
               {
               e.printStackTrace();
               }
   
      }

   Vector pendingCommands;
   
   
   //default threads for easy use
   private void runWifiCommands(Vector commands) {
   //==========================================
      pendingCommands = commands;
      // A new thread is used because this is called from within receive; any waitFor call made by
      // the task blocks only that thread while receive keeps feeding it.
      new Thread (new WifiCommandTask (this)).start ();
      
   }
      
   /**
    * This default is replaced by configureWifi and configureWifiPassthrough.
    */
   String configPath = App.baudrateInitConfigPath;

   /**
    * queuedWifiCommands is cleared so the default configuration is not mixed with queued commands.
    */
   private void startWifiConfig() {
   //===============================
      queuedWifiCommands = null;
      new Thread (new WifiConfigTask (this)).start ();   
   }
   
   private void startWifiInfo() {
   //===============================

      new Thread (new WifiInfoTask (this)).start ();   
   }
   
   private void startWifiUpdateThread() {
      //=====================================
            new Thread (new FirmwareUpdater (this)).start ();   
   }
}
