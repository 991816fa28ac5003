/*
 * Runs a character-by-character bootloader exchange with a target reached over a WifiConnection,
 * to read its ID, erase its flash or upload a HexFile in 512-byte frames. A start method resets
 * the target, registers this object as the transport's listener and sets state 0. onData then
 * walks the received text through the numbered states, sending replies and the next frame as
 * acknowledgements arrive. The fields state, addr, dataIter, txBuf and the receive buffers are
 * shared between onData, writeBlock and the start methods, so a new task can start only while busy
 * is false. Most tasks end through abort, directly or by way of finishTask, which clears busy,
 * sets idle state 16 and leaves the LoadListener objects to be told the outcome.
 */
package app.milerex;

import java.awt.Color;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Implements NetLogListener so the transport can push received text to onData and timeout messages
 * to onStatus.
 */
public final class WifiBootloader implements NetLogListener {

   /**
    * Resets the target, sends frames and single bytes, and supplies RSSI, MAC and version text. It
    * is used without a null check, so it must be assigned before any start method runs.
    */
   public WifiConnection transport;
   /**
    * Image being written: the uploaded HexFile, or in erase mode a filled HexFile built in state
    * 11. finishTask reads its CRC, size and file name.
    */
   private HexFile image;
   /**
    * Address-to-value map of the image; being a TreeMap, its entries come out of dataIter in
    * ascending key order.
    */
   private TreeMap data;
   /**
    * Shared cursor over data. The start methods and state 11 create it and skip ahead, and each
    * writeBlock call consumes up to 512 entries from it.
    */
   private Iterator dataIter;
   /**
    * Target address of the next frame, starting at the image's start address and advancing by 512
    * for every frame written or skipped.
    */
   public int addr = 0;
   /**
    * state selects the switch case in onData, and 16 matches no case. retries counts consecutive
    * failed writes of the current frame and is compared with App.retryWrite.
    */
   int state = 0, retries = 0;
    /**
     * While false, onData ignores every character even after the banner, so abort and failed
     * resets stop parsing by clearing it.
     */
    boolean busy = false;
   /**
    * Set only by startErase; in state 11 it swaps the image for a filled one over the board's
    * memory range.
    */
   private boolean erasing = false;
   /**
    * Sent as the second byte of every frame; each start method that builds frames sets it to 128.
    */
   private int blockCode = 128;
   /**
    * True for startConnect and startFastWifi, where the exchange stops after the target ID and the
    * progress bar is not moved.
    */
   private boolean idMode = false;
   /**
    * Default memory range. State 7 replaces it with the board entry, then state 23 with the
    * reported protection address, and state 11 rejects images that end past memEnd.
    */
   private int memStart = 0, memEnd = 30656;
   /**
    * Slot in rxBuf while state 23 collects the memory info reply.
    */
   private int index = 0;
   /**
    * Holds the memory info reply read in state 23.
    */
   private char[] rxBuf = new char[9];
   /**
    * Next slot in idBuf during state 7; states 0 and 17 reset it once their check completes.
    */
   private int rxPos = 0;
   /**
    * Target ID collected in state 7, reallocated with nine slots whenever rxPos is 0.
    */
   private char[] idBuf = new char[9];
   /**
    * Next slot in ackBuf during states 0 and 17, reset to 0 after each check.
    */
   private int rxCount = 0;
   /**
    * Banner and acknowledge text collected in states 0 and 17.
    */
   private char[] ackBuf = new char[16];

   /**
    * Board entry matched by ID in state 7. writeBlock reads its memEnd, so state 7 must have run
    * before any frame is built.
    */
   private BoardInfo board;
   /**
    * LoadListener objects that are given messages, status text and completion; addListener keeps
    * out null and duplicates.
    */
   Vector listeners = new Vector();
   /**
    * Makes state 7 send 0x0F before aborting; only startFastWifi sets it to true.
    */
   private boolean fastStart = false;

   
   /**
    * Dialogs for a wrong ID appear only while it is below 3, and onStatus posts its Timeout
    * message only while it is 0.
    */
   public int failures = 0;
   /**
    * Fires WatchdogAction after App.timeout + 1000 ms. onData restarts it on every character while
    * busy, and abort and finishTask stop it.
    */
   Timer watchdog = new Timer(App.timeout + 1000, new WatchdogAction(this));
   /**
    * Fires WriteTimeoutAction after 3000 ms without a restart. It is started in state 11,
    * restarted when a frame is sent or acknowledged, and stopped in state 4.
    */
   Timer writeTimer = new Timer(3000, new WriteTimeoutAction(this));

   /**
    * Address below which upload frames are skipped; 0 or less means no skipping.
    */
   public int skipTo = 0;
   /**
    * Set together with wifiBootFlag when a chunk holds the banner, so the first loop pass jumps to
    * the banner's index; it is cleared right after.
    */
   private int skipFlag = 0;
   /**
    * Until a chunk containing [WIFIBOOT] arrives, onData drops every chunk. startErase,
    * startUpload, startConnect and refreshRssi clear it.
    */
   private int wifiBootFlag = 0;

   /**
    * Last frame built by writeBlock. It is kept so states 5 and 20 can resend the exact same
    * bytes, because addr and dataIter have already moved on.
    */
   private StringBuffer txBuf = new StringBuffer();

   public WifiBootloader() {
   }

   /**
    * Stops the watchdog only when it is running, so it can be called in any state.
    */
   public final void stopWatchdog() {
      if (this.watchdog.isRunning()) {
         this.watchdog.stop();
      }

   }

   // Parse the received data
   @Override
   public final void onData(String received) {
         // Index of the banner within this chunk, used only on the chunk where it was found. Once
         // wifiBootFlag is set, later chunks are parsed from their first character without needing
         // the banner again.
         int skipIdx = 0;
         if ((skipIdx=received.indexOf("[WIFIBOOT]"))>=0) {
             wifiBootFlag = 1;
             skipFlag = 1;
            App.statusLog.status(" GOT WIFIBOOT! ", true, false);
         } else if (wifiBootFlag!=1) return;

      for (int pos = 0; pos < received.length(); ++pos) {

         // Jumping to skipIdx drops everything before the banner, so state 0 sees [WIFIBOOT] as
         // its first characters. Example: the chunk "xx[WIFIBOOT]" is parsed from index 2.
         if (skipFlag == 1) {
            pos = skipIdx;
            skipFlag = 0;
         }

         char ch = received.charAt(pos);

            try {
           if (App.debugOutput) {
               ;
            }

            // Characters are handled only while busy. After abort() or a failed reset, busy is
            // false and state is 16, which no case matches. Every character restarts the watchdog,
            // so it fires only after App.timeout + 1000 ms of silence.
            if (this.busy) {
               this.watchdog.restart();
               if (!this.idMode) {
                  // Progress is the offset of the next frame from memStart, so during an upload it
                  // grows by 512 per frame.
                  App.netFileListPanel.setProgress(this.addr - this.memStart);
               }

               switch (this.state) {
                  case 0: // Wait for the [WIFIBOOT] banner
                     // A fresh buffer is made at the first character, sized to the chunk length
                     // plus 16, which leaves room for the 11 characters checked below.
                     if (rxCount == 0)
                        ackBuf = new char[received.length() + 16];
                     ackBuf[rxCount] = ch;

                     // The check runs on the eleventh character (rxCount 10), so the text is the
                     // banner's ten characters plus one more. rxCount is cleared so that state 17
                     // starts at slot 0.
                     if (rxCount > 9) {
                        rxCount = 0;
                        rxPos = 0;
                        StringBuffer sb = new StringBuffer();
                        sb.append(ackBuf, 0, 11);
                          App.statusLog.debug("Bootloader active \"" + sb.toString() + "\"");
                        App.statusLog.flush();
                        if (sb.toString().indexOf("[WIFIBOOT]") >= 0) {
                              App.statusLog.print("Connected to target!", Color.green);
                              // The start request goes out through transport, and the short sleep
                              // runs on the calling thread before the state switches to wait for
                              // the acknowledge.
                              transport.send("[WIFIBOOT_START]\n");
                              Thread.sleep(50);
                            this.state = 17;
                        } else {
                            App.statusLog.print("Connection error, WRONG ID RECEIVED!", Color.magenta);
                            Iterator iter = this.listeners.iterator();
                            while (iter.hasNext()) {
                                LoadListener listener = (LoadListener) iter.next();
                                listener.setMessage("Communication Error!");
                            }
                            // abort leaves busy false, so the loop ignores the rest of this chunk.
                            this.abort();
                            iter = this.listeners.iterator();
                            while (iter.hasNext()) {
                                LoadListener listener = (LoadListener) iter.next();
                                listener.setStatus("WLAN CONNECTION ERROR!");
                            }
                            // The dialog appears only while failures is below 3; listeners get the
                            // error status either way.
                            if (this.failures < 3)
                                App.showError(App.messages.getString("boot.error.wrongId"),
                                        App.messages.getString("error.msgTitle"), 2);
                        }

                        App.statusLog.flush();
                     } else ++rxCount;
                     break;

                  case 1: // Send the next data block
                     // '[' asks for data. The [P] line goes out through App.wifiConnection, and
                     // then the frame itself goes out through transport.
                     if (ch == '[') {
                        App.noOp();
                          App.wifiConnection.write("[P]\n");
                        this.writeTimer.restart();
                        // writeBlock advances addr and dataIter, so a resend after an error must
                        // reuse txBuf rather than call writeBlock again.
                        this.writeBlock();
                        this.state = 2;
                     }
                     break;
                  case 2: // wait for B,M
                     // 'B' acknowledges the block. Clearing retries here makes App.retryWrite a
                     // limit on consecutive failures. Any reply other than 'B' leads to the retry
                     // state.
                     if (ch == 'B') {
                        this.writeTimer.restart();
                        this.state = 3;
                        if (this.retries > 0) {
                           App.statusLog.print("Retry OK!", Color.GREEN);
                           this.retries = 0;
                        }
                     } else if (ch == 'M') {
                           // The two error replies differ only in the logged text; state 5 then
                           // waits for the next '[' before resending.
                           App.statusLog.print("Error 2: CRC16 check failure!", Color.RED);
                        this.state = 5;
                     } else {
                           App.statusLog.print("Error 41: CRC16 check communication problem!", Color.RED);
                        this.state = 5;
                     }
                     break;
                  case 3: // wait for block end or error
                     // ']' closes the acknowledged block. With entries left the next '[' gets
                     // another frame, otherwise the next '[' finishes the task. Other characters
                     // are ignored here.
                     if (ch == ']') {
                        if (this.dataIter.hasNext()) {
                           this.state = 1;
                        } else {
                           this.state = 4;
                        }
                     } else if (ch == 'Ø') {
                        // On 'Ø' a zero byte is sent back before aborting, the progress bar is
                        // filled to the end and the flash error dialog is shown.
                        transport.sendByte(0);
                        App.netFileListPanel.setProgress(this.image.endAddress - this.image.startAddress);
                        this.abort();
                        App.showError(App.messages.getString("boot.error.flashMem"),
                                App.messages.getString("error.msgTitle"), 3);
                     } else if (ch == 'c') {
                        App.netFileListPanel.setProgress(this.image.endAddress - this.image.startAddress);
                        this.abort();
                        App.showError(App.messages.getString("boot.error.adrOutOfRange"),
                                App.messages.getString("error.msgTitle"), 11);
                     }
                     break;
                  case 4: // FINISH
                     if (ch == '[') {
                        // [E] is sent twice, then writeTimer stops so it cannot fire after
                        // completion; finishTask stops the watchdog and aborts.
                        App.stopTimer();
                          App.wifiConnection.write("[E]\n");
                          App.wifiConnection.write("[E]\n");
                        this.writeTimer.stop();
                        App.netFileListPanel.setProgress(this.image.endAddress - this.image.startAddress);
                        this.finishTask();
                     }
                     break;
                  case 5: // Retry write data
                     if (ch == '[') {
                        // Retries count the '[' requests met in state 5. Example: with
                        // App.retryWrite at 3, the fourth consecutive retry aborts, resets retries
                        // to 0 and shows the flash error.
                        ++this.retries;
                        if (this.retries > App.retryWrite) {
                              App.statusLog.print("--> To many times... #" + this.retries, Color.RED);
                           this.retries = 0;
                           App.showError(App.messages.getString("boot.error.flashMem"),
                                   App.messages.getString("error.msgTitle"), 22);
                           this.abort();
                              Iterator iter = this.listeners.iterator();
                              while (iter.hasNext())
                              {
                                  LoadListener listener = (LoadListener) iter.next();
                                  listener.setStatus("WLAN CONNECTION ERROR!");
                              }
                              // This break leaves the switch, so nothing more is sent for this
                              // frame.
                              break;
                        }

                          App.statusLog.print("--> Retry write: Try #" + this.retries, Color.YELLOW);
                        // writeTimer restarts before the resend so its 3000 ms cover the new
                        // attempt, and state 2 again waits for the acknowledge.
                        this.writeTimer.restart();
                          App.wifiConnection.write("[P]\n");
                        this.transport.send(this.txBuf.toString()); // the same frame again
                        this.state = 2;
                     }
                     break;
                  case 6: // Wait for the erase to finish
                     // 'x' only logs progress. The erase ends on 'd', which fills the progress bar
                     // to memEnd and finishes the task.
                     if (ch == 'x') {
                            App.statusLog.print("ERASE IN PROGRESS... ", Color.yellow);
                     }
                     if (ch == 'd') {
                        App.netFileListPanel.setProgress(this.memEnd);
                        this.finishTask();
                     }

                     break;
                  case 7: // Read the target ID
                     // The buffer is replaced at the start of each ID read, so the eight-slot
                     // buffer set by startConnect or startFastWifi is never written here.
                     if (this.rxPos == 0) {
                        this.idBuf = new char[9];
                     }
                     this.idBuf[this.rxPos] = ch;
                     // Nine characters are read (rxPos 0 to 8). Characters 0 to 3 are shown as
                     // text, 4 is the board ID looked up in App.boardsById, 5 and 6 are the
                     // firmware major and minor, and 7 is the board revision.
                     if (this.rxPos > 7) {
                        App.statusLog.info("Target ID received:");
                        StringBuffer sb = new StringBuffer();
                        sb.append(this.idBuf, 0, 4);
                        sb.append(" Board ID " + Integer.toString(idBuf[4]) + ", Firmware Version ");
                        sb.append(Integer.toString(idBuf[5]) + ".");
                        sb.append(Integer.toString(idBuf[6]));
                        sb.append(", Board Rev.: " + Integer.toString(idBuf[7]));
                        App.statusLog.info(sb.toString());
                        StringBuffer boardText = new StringBuffer();
                        App.mainFrame.setLcdOptionsEnabled(false);
                        // The board ID character serves as an integer key. An unknown ID aborts
                        // and returns from onData, dropping the rest of the chunk.
                        BoardInfo boardInfo = (BoardInfo) App.boardsById.get((int) this.idBuf[4]);
                        if (boardInfo == null) {
                            Iterator iter = this.listeners.iterator();
                            while (iter.hasNext()) {
                                LoadListener listener = (LoadListener) iter.next();
                                listener.setMessage("Communication Error,\nWRONG ID RECEIVED!");
                            }
                            this.abort();
                            iter = this.listeners.iterator();
                            while (iter.hasNext()) {
                                LoadListener listener = (LoadListener) iter.next();
                                listener.setStatus("WLAN CONNECTION ERROR!");
                            }
                            if (this.failures < 3) {
                                App.showError(App.messages.getString("boot.error.wrongId"),
                                        App.messages.getString("error.msgTitle"), 4);
                            }
                            return;
                        }

                        this.board = boardInfo;
                        boardText.append(boardInfo.toString());
                        App.statusLog.print(boardText.toString(), Color.cyan);
                          App.statusLog.debug("Board Memory: " + boardInfo.memStart + " to " + boardInfo.memEnd + " ");
                        // The board's range is taken over here, and state 23 overwrites memStart
                        // and memEnd again before an upload or erase.
                        this.memStart = boardInfo.memStart;
                        this.memEnd = boardInfo.memEnd;
                        String rssiLine = "";
                        // Each line is cut at its first newline; with no newline Math.max makes
                        // the end 0, so the line is empty. Example: "RSSI=(-67) dBm\nmore" gives
                        // "RSSI=(-67) dBm".
                        if ((transport.getRssi() != null) && (transport.getRssi().length() > 0))
                            rssiLine = transport.getRssi().substring(0,Math.max(0, transport.getRssi().indexOf(10)));

                        String macLine = "";
                        if ((transport.getMac() != null) && (transport.getMac().length() > 0))
                            macLine = transport.getMac().substring(0,Math.max(0, transport.getMac().indexOf(10)));

                        App.statusLog.flush();

                        // "Mac Addr=" is 9 chars, so the MAC starts right after it and ends one
                        // character before the first newline; without them it stays empty. Colons
                        // become underscores so the MAC can be part of a file name.
                        String sMAC = "";
                        int imac1 = transport.getMac().indexOf("Mac Addr="), imac2 = transport.getMac().indexOf("\n");
                        if (imac1 >= 0 && imac2 - 1 >= imac1 + 9) sMAC = transport.getMac().substring(imac1 + 9, imac2 - 1);
                        sMAC = sMAC.replace(':', '_');

                          // logNamePart replaces separator characters, so the MAC text becomes
                          // part of a single file name inside App.logDir.
                          App.statusLog.openLogFile(App.logDir + "/test_"  + logNamePart(sMAC) + ".log");
                          App.statusLog.log("New Connection... ");

                        Iterator iter = this.listeners.iterator();
                        while (iter.hasNext()) {
                           LoadListener listener = (LoadListener) iter.next();
                           listener.setMessage(
                              "Connected to:\n\"" + boardInfo.name
                              + "\"\nFW Version: " + Integer.toString(this.idBuf[5]) 
                              + "." + Integer.toString(this.idBuf[6]) + "\n" + rssiLine + "\n" + macLine);
                        }

                          // rssiLine is a prefix of getRssi(), so indices found in rssiLine are valid in the
                          // full string. "RSSI=(-" is 7 chars and the minus sign is skipped:
                          // "RSSI=(-67) dBm" yields 67, a positive magnitude; without both markers 0.
                          String sRssi = (rssiLine.indexOf("RSSI=(-") < 0 || rssiLine.indexOf(") dBm") < 0) ? "0" : transport.getRssi().substring(rssiLine.indexOf("RSSI=(-")+ 7, rssiLine.indexOf(") dBm"));
                        // parseInt throws on text that is not a number, and the catch below turns
                        // that into an abort.
                        int iRssi = Integer.parseInt(sRssi);


                        App.statusLog.debug("RSSI = " + sRssi + " ********** " + iRssi);
                          App.netFileListPanel.setRssi(iRssi);
                          iter = this.listeners.iterator();
                        while (iter.hasNext()) {
                           LoadListener listener = (LoadListener) iter.next();
                           listener.setStatus("CONNECTION OK!");
                        }

                          App.statusLog.flush();
                        // In ID mode the task ends here right after the ID, with fast start first
                        // sending 0x0F. Otherwise byte 41 is sent and state 23 reads the reply
                        // that follows.
                        if (idMode) {
                           if (fastStart) {
                              transport.sendByte(0x0F);
                           }
                           this.abort();
                        } else {
                            App.statusLog.print("Get memory info...", Color.green);
                            this.state = 23;

                            this.transport.sendByte(41);
                            this.index = 0;
                        }
                     }
                     // rxPos keeps counting past the ninth character until states 0 or 17 reset
                     // it.
                     ++this.rxPos;
                     break;
                  case 11: // Start upload or erase
                     // On 'g' the target is sent 'K', and state 1 waits for its first '[' request.
                     if (ch == 'g') {
                           App.statusLog.print("Upload in progress...", Color.YELLOW);
                        this.writeTimer.start();
                        this.transport.sendByte('K');

                        this.state = 1;
                        if (this.erasing) {
                           // The erase writes a generated image from memStart to memEnd, so it
                           // goes through the same frame path as an upload.
                           HexFile eraseImage = new HexFile();
                           eraseImage.fill(this.memStart, this.memEnd);
                           this.image = eraseImage;
                              App.statusLog.print(
                              "Erasing Program memory; Range: " + Integer.toHexString(this.image.startAddress) + " - "
                              + Integer.toHexString(this.image.endAddress), Color.yellow);
                           App.netFileListPanel.setProgressMaximum(1 + this.image.endAddress - this.image.startAddress);
                           this.data = this.image.data;
                           this.dataIter = this.data.entrySet().iterator();
                           this.addr = this.image.startAddress;
                           // Each pass drops 512 entries, or fewer once the iterator runs out, but
                           // addr always advances by 512 because skipped counts passes, not
                           // entries. Example: start 0 and skipTo 1000 give two passes and addr
                           // 1024.
                           if (this.skipTo > 0) {
                              while (this.addr < this.skipTo) {
                                 int skipped;
                                 for (skipped = 0; skipped < 512; ++skipped) {
                                    if (this.dataIter.hasNext()) {
                                       this.dataIter.next();
                                    }
                                 }

                                 this.addr += skipped;
                              }
                           }
                        }

                        // An image that ends beyond memEnd stops here. busy goes false, so later
                        // characters, including the coming '[' request, are ignored and no frame
                        // is sent.
                        if (this.image.endAddress > this.memEnd) {
                           App.showError(App.messages.getString("boot.error.endAdr"),
                                   App.messages.getString("error.msgTitle"), 6);
                              App.stopTimer();
                           this.busy = false;
                           return;
                        }
                     }
                     break;
                  case 12:
                     if (ch == 'g') {
                        // Sends 0xC2 and then 'S', and state 6 waits for the erase replies.
                        transport.sendByte(0xC2);
                        transport.sendByte('S');
                        this.state = 6;
                     }
                     break;
                  case 17: // Check the WIFIBOOT acknowledge
                     // The check runs on the sixth character (rxCount 5). Slots 6 to 9 of the
                     // 32-slot buffer are still zero, so [ACK] must lie within the first six
                     // characters.
                     if (rxCount == 0)
                        ackBuf = new char[32];
                     ackBuf[rxCount] = ch;
                     if (rxCount > 4) {
                        rxCount = 0;
                        rxPos = 0;
                        StringBuffer sb = new StringBuffer();
                        sb.append(ackBuf, 0, 10);
                        App.statusLog.debug("Bootloader active \"" + sb.toString() + "\"");
                        App.statusLog.flush();
                        if (sb.toString().indexOf("[ACK]") >= 0) {
                           App.statusLog.print("WIFIBOOT Connection OK!", Color.green);
                              // 'H' is sent, and state 7 reads the nine ID characters that follow.
                              transport.sendByte('H');
                              Thread.sleep(10);
                            this.state = 7; // H Get ID
                        } else {
                            App.statusLog.print("Connection error, WRONG ID RECEIVED!", Color.magenta);
                            Iterator iter = this.listeners.iterator();
                            while (iter.hasNext()) {
                                LoadListener listener = (LoadListener) iter.next();
                                listener.setMessage("Communication Error!");
                            }
                            this.abort();
                            iter = this.listeners.iterator();
                            while (iter.hasNext()) {
                                LoadListener listener = (LoadListener) iter.next();
                                listener.setStatus("WLAN CONNECTION ERROR!");
                            }
                            if (this.failures < 3)
                                App.showError(App.messages.getString("boot.error.wrongId"),
                                        App.messages.getString("error.msgTitle"), 3);
                        }

                        App.statusLog.flush();
                     } else ++rxCount;
                     break;
                  case 20: // Retry write data
            // Same retry rule as state 5, except listeners get no status when the limit is passed.
            if (ch == '[') {
                        ++this.retries;
                        if (this.retries > App.retryWrite) {
                            App.statusLog.print("--> To many times... #" + this.retries, Color.RED);
                           this.retries = 0;
                           App.showError(App.messages.getString("boot.error.flashMem"),
                                   App.messages.getString("error.msgTitle"), 22);
                           this.abort();
                           break;
                        }

                        App.statusLog.print("--> Retry write: Try #" + this.retries, Color.YELLOW);
                        this.writeTimer.restart();
                          App.wifiConnection.write("[P]\n");
                        this.transport.send(this.txBuf.toString()); // the same frame again
                        this.state = 2;
                     }
                     break;

                  case 23: // Get memory info
                     // Decoding runs on the sixth character (index 5). Afterwards index ends at 1
                     // because the increment below still runs; state 7 sets it to 0 before the
                     // next read.
                     if (index == 0) rxBuf = new char[9];
                     rxBuf[index] = ch;
                     if (index > 4)
                     {
                         memStart = 0;
                         // Bytes 2 and 3 form the low 16 bits, and 3*65536 adds 0x30000: bytes
                         // 0x12 and 0x34 give 0x31234. The result is clamped to the board's
                         // memEnd, and memStart is set to 0 whatever the board entry says.
                         memEnd = (rxBuf[2] << 8) + rxBuf[3] + (3*65536);
                         if (memEnd > board.memEnd) memEnd = board.memEnd;
                         App.statusLog.info("Memory Protection Address: 0x"+Integer.toHexString(memEnd));
                         App.statusLog.info("Multipoint:"+(int) rxBuf[1]);
                         App.statusLog.info("Boot Mode:"+(int) rxBuf[0]);
                         App.statusLog.info("Start Vector: 0x" + Integer.toHexString((rxBuf[4] << 16)+(rxBuf[5] << 8) + rxBuf[6]));
                         this.state = 11;
                         // 'I' is sent, and state 11 waits for 'g'.
                         this.transport.sendByte('I');
                         index=0;
                     }
                     index++;
                     break;
               }
            }
                } catch (Exception e) {
                // Any exception while handling a character is logged, including index and parse
                // errors and an interrupted sleep, and ends the task as a connection error.
                App.statusLog.error(e, "Unknown Bootloader Error!");
                this.abort();
                Iterator iter = this.listeners.iterator();
                while (iter.hasNext())
                   ((LoadListener) iter.next()).setStatus("WLAN CONNECTION ERROR!");
            }

      }

   }

   /**
    * Starts a flash erase: clears the banner flag, marks busy, re-registers with the transport and
    * resets the target. On a failed reset the fields are set as in abort, but the transport
    * listener stays registered; otherwise the watchdog starts and onData carries on from state 0.
    */
   public final void startErase() {
        if (WifiConnection.isConnected() && !this.busy) {
         this.wifiBootFlag = 0;
            Iterator iter = this.listeners.iterator();
            while (iter.hasNext())
            {
                LoadListener listener = (LoadListener) iter.next();
                listener.setMessage("MileRex: Erasing Flash...");
            }
            App.statusLog.print("Erasing Flash...", Color.YELLOW);
            App.statusLog.flush();
         this.blockCode = 128;
         this.busy = true;

         // Removes any earlier registration before adding, so this object is not left registered
         // twice.
         this.transport.removeListener(this);
         this.transport.addListener(this);
         this.erasing = true;
         this.state = 0;
         App.startTimer();
         // A negative result from resetModule means the reset failed.
         if (transport.resetModule(App.useUsbReset) < 0)
         {
               App.statusLog.print("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
            App.stopTimer();
            this.busy = false;
            if (this.watchdog.isRunning())
               this.watchdog.stop();
            App.netFileListPanel.setActive(false);
            this.erasing = false;
            this.idMode = false;
            this.state = 16;
            
            App.statusLog.flush();
            iter = this.listeners.iterator();
            while (iter.hasNext()) {
               LoadListener listener = (LoadListener) iter.next();
               listener.setStatus("WLAN CONNECTION ERROR!");
            }

         } else this.watchdog.start();
            App.statusLog.flush();
      } else {
            App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 78);
      }
        App.statusLog.flush();
   }

   /**
    * Prepares an upload of hexFile: stores it, sets the progress maximum, positions dataIter and
    * addr with the same skip rule as state 11, then resets the target. A null file returns with no
    * change, and a missing connection or a busy task shows an error dialog.
    */
   public final void startUpload(HexFile hexFile) {
        if (WifiConnection.isConnected() && !this.busy) {
         if (hexFile == null) {
            App.statusLog.flush();
            return;
         }

         this.wifiBootFlag = 0;
            Iterator iter = this.listeners.iterator();
            while (iter.hasNext()) {
                LoadListener listener = (LoadListener) iter.next();
            listener.setMessage("MileRex: Upload in progress...");
         }
         this.blockCode = 128;


            App.statusLog.print("Uploading new program to target device; Range: " + Integer.toHexString(hexFile.startAddress) + " - "
                + Integer.toHexString(hexFile.endAddress), Color.yellow);
         this.erasing = false;
         this.busy = true;
         this.image = hexFile;
         // The maximum is the inclusive size: start 0x0000 and end 0x1FFF give 0x2000.
         App.netFileListPanel.setProgressMaximum(1 + this.image.endAddress - this.image.startAddress);


         this.transport.removeListener(this);
         this.transport.addListener(this);
         this.data = hexFile.data;
         this.dataIter = this.data.entrySet().iterator();
         this.addr = hexFile.startAddress;
         if (this.skipTo > 0) {
            while (this.addr < this.skipTo)
            {
               int skipped;
               for (skipped = 0; skipped < 512; ++skipped) {
                  if (this.dataIter.hasNext()) {
                     this.dataIter.next();
                  }
               }

               this.addr += skipped;
            }
         }

            this.state = 0;
            App.startTimer();
            if (transport.resetModule(App.useUsbReset) < 0)
         {
               App.statusLog.print("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
            App.stopTimer();
            this.busy = false;
            if (this.watchdog.isRunning())
               this.watchdog.stop();
            App.netFileListPanel.setActive(false);
            this.erasing = false;
            this.idMode = false;
            this.state = 16;
            
            App.statusLog.flush();
            iter = this.listeners.iterator();
            while (iter.hasNext()) {
               LoadListener listener = (LoadListener) iter.next();
               listener.setStatus("WLAN CONNECTION ERROR!");
            }
         } else this.watchdog.start();
            App.statusLog.flush();
      } else {
            App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"),
                71);
      }
        App.statusLog.flush();
   }

   /**
    * Reads only the target ID: idMode makes state 7 abort after logging the board, RSSI and MAC.
    */
   public final void startConnect() {
        if (WifiConnection.isConnected() && !this.busy) {
         this.wifiBootFlag = 0;
            Iterator iter = this.listeners.iterator();
            while (iter.hasNext()) {
                LoadListener listener = (LoadListener) iter.next();
                listener.setMessage("Connecting... please wait!");
         }

         // The receive buffers are reset because states 0, 17 and 7 expect to start at slot 0.
         this.rxCount = 0;
         this.ackBuf = new char[16];
         this.rxPos = 0;
         this.idBuf = new char[8];

            App.statusLog.print("Try to get ID...", Color.yellow);
         this.erasing = false;
         this.busy = true;
         this.idMode = true;
         this.fastStart = false;

         this.transport.removeListener(this);
         this.transport.addListener(this);
         this.state = 0;

            if (transport.resetModule(App.useUsbReset) < 0)
         {
               App.statusLog.print("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
            App.stopTimer();
            this.busy = false;
            if (this.watchdog.isRunning())
               this.watchdog.stop();
            App.netFileListPanel.setActive(false);
            this.erasing = false;
            this.idMode = false;
            this.state = 16;
            
            App.statusLog.flush();
            iter = this.listeners.iterator();
            while (iter.hasNext()) {
               LoadListener listener = (LoadListener) iter.next();
               listener.setStatus("WLAN CONNECTION ERROR!");
            }
         } else this.watchdog.start();

      } else App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 73);
        App.statusLog.flush();
   }

   /**
    * Reads RSSI, MAC and version text through readDeviceInfo without the bootloader exchange. busy
    * stays false, so onData ignores any characters, and a negative result only tells listeners of
    * the error.
    */
   public final void refreshRssi() {
        if (WifiConnection.isConnected() && !this.busy) {
         this.wifiBootFlag = 0;
            Iterator iter = this.listeners.iterator();
            while (iter.hasNext()) {
                LoadListener listener = (LoadListener) iter.next();
                listener.setMessage("Refresh RSSI...");
         }

            App.statusLog.print("Try to get RSSI...", Color.yellow);
         this.erasing = false;
         this.busy = false;
         this.idMode = false;

         this.transport.removeListener(this);
         this.transport.addListener(this);

            if (transport.readDeviceInfo() < 0)
         {
            iter = this.listeners.iterator();
            while (iter.hasNext())
            {
               LoadListener listener = (LoadListener) iter.next();
               listener.setStatus("WLAN CONNECTION ERROR");
            }
            return;
         }

            String sRssi = "", sVer = "", sMac = "";
            if ((transport.getRssi() != null) && (transport.getRssi().length() > 0)) {
                int iRssi = transport.getRssi().indexOf(10);
                // Unlike state 7, each line is kept only when its text contains a newline;
                // otherwise it stays empty.
                if (iRssi >= 0) sRssi = transport.getRssi().substring(0,iRssi);
         }

            if ((transport.getMac() != null) && (transport.getMac().length() > 0)) {
                int iMac = transport.getMac().indexOf(10);
                if (iMac >= 0) sMac = transport.getMac().substring(0,iMac);
            }

            if ((transport.getVersion() != null) && (transport.getVersion().length() > 0))
            {
                int iVer = transport.getVersion().indexOf(10);
                if (iVer >= 0) sVer = transport.getVersion().substring(0,iVer);
            }

            String sMAC = "";
            if (transport.getMac() != null && transport.getMac().length() > 0) {
                int imac1 = transport.getMac().indexOf("Mac Addr=");
                int imac2 = transport.getMac().indexOf("\n");
                // Same MAC rule as state 7: the 9 characters of "Mac Addr=" are skipped and the
                // character before the first newline is dropped; colons become underscores only
                // when a MAC was found.
                if (imac1 >= 0 && imac2 - 1 >= imac1 + 9)
                {
                    sMAC = transport.getMac().substring(imac1 + 9, imac2 - 1);
                    sMAC = sMAC.replace(':', '_');
                }
            }


            App.statusLog.flush();
            App.statusLog.openLogFile(App.logDir + "/test_"  + logNamePart(sMAC) + ".log");

            iter = this.listeners.iterator();
            while (iter.hasNext()) {
               LoadListener listener = (LoadListener) iter.next();
               listener.setMessage(sRssi + "\n" +sMac + "\n" +sVer);
            }

            String rssiNumber = "0";
            if (sRssi.length()>0) {
                int iRssi1 = sRssi.indexOf("RSSI=(-");
                int iRssi2 = sRssi.indexOf(") dBm");
                if (iRssi1 >=0 && iRssi2>=0)
                {
                    // Indices found in sRssi are applied to getRssi(), which works because sRssi
                    // is its prefix; the default "0" stays when either marker is missing.
                    rssiNumber = transport.getRssi().substring(iRssi1+ 7, iRssi2);
                }
            }
            // This parseInt has no catch around it, so a non-numeric value throws out of this
            // method.
            int iRssi = Integer.parseInt(rssiNumber);
            App.statusLog.debug("Ver = " + sVer);
            App.statusLog.debug("MAC = " + sMac);
            App.statusLog.debug("RSSI = " + rssiNumber + " ********** " + iRssi);
            App.netFileListPanel.setRssi(iRssi);
            iter = this.listeners.iterator();
            while (iter.hasNext()) {
               LoadListener listener = (LoadListener) iter.next();
               listener.setStatus("REFRESH RSSI OK!");
            }
            App.statusLog.flush();
         } else App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 74);
            App.statusLog.flush();
   }

   /**
    * Works like startConnect but sets fastStart, so state 7 sends 0x0F before aborting. Unlike the
    * other start methods it does not clear wifiBootFlag.
    */
   public final void startFastWifi() {
        if (WifiConnection.isConnected() && !this.busy) {

            Iterator iter = this.listeners.iterator();
            while (iter.hasNext()) {
                LoadListener listener = (LoadListener) iter.next();
                listener.setMessage("WIFI Fast Start...");
         }

         this.rxCount = 0;
         this.ackBuf = new char[16];
         this.rxPos = 0;
         this.idBuf = new char[8];

            App.statusLog.print("WIFI fast start...", Color.yellow);
         this.erasing = false;
         this.busy = true;
         this.fastStart = true;
         this.idMode = true;

         this.transport.removeListener(this);
         this.transport.addListener(this);
         this.state = 0;
            if (transport.resetModule(App.useUsbReset) < 0)
         {
               App.statusLog.print("RESET MCU FAILED! CONNECTION ERROR! ", Color.red);
            App.stopTimer();
            this.busy = false;
            if (this.watchdog.isRunning())
               this.watchdog.stop();
            App.netFileListPanel.setActive(false);
            this.erasing = false;
            this.idMode = false;
            this.state = 16;
            
            App.statusLog.flush();
            iter = this.listeners.iterator();
            while (iter.hasNext()) {
               LoadListener listener = (LoadListener) iter.next();
               listener.setStatus("WLAN CONNECTION ERROR!");
            }

         } else this.watchdog.start();

      } else App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 75);
        App.statusLog.flush();
   }

   /**
    * Returns to idle and stops listening to the transport. State 16 matches no case, so input is
    * ignored until a start method sets state 0. Listeners are not notified here.
    */
   public final void abort() {
       App.stopTimer();
      this.transport.removeListener(this);
      this.busy = false;
      if (this.watchdog.isRunning())
         this.watchdog.stop();
      App.netFileListPanel.setActive(false);
      this.erasing = false;
      this.idMode = false;
      this.state = 16;
      App.statusLog.flush();
   }

   /**
    * Ends a successful upload or erase: stops the timer and watchdog, logs the time and aborts,
    * then gives each listener the size, CRC, file name and time before calling taskCompleted.
    */
   private void finishTask() {
      String crcHex = Integer.toHexString(this.image.crc).toUpperCase();

      // Pads the CRC to four hex digits: 0x3F becomes "003F".
      while (crcHex.length() < 4) {
         crcHex = "0" + crcHex;
      }

      App.stopTimer();
      if (this.watchdog.isRunning())
         this.watchdog.stop();
        App.statusLog.print("Task completed successfully! Time needed: " + App.elapsedTime + "ms", Color.green);

      // abort runs before listeners are told, so taskCompleted already sees busy false and state
      // 16.
      this.abort();
      Iterator iter = this.listeners.iterator();

      while (iter.hasNext()) {
         LoadListener listener = (LoadListener) iter.next();
         listener.setMessage("Task completed successfully!\nSize: " + (this.image.endAddress - this.image.startAddress) + " bytes, CRC16: 0x" + crcHex + "\nFile: "
            + this.image.file.getName() + "\nTime: " + App.elapsedTime + "ms");
         listener.taskCompleted();
      }

   }

   // Sends the next block of 512 bytes framed by 0xAA, with block code, address and CRC16
   private void writeBlock() {
      // Frame layout: 0xAA, block code, address high and middle bytes, 512 data bytes, CRC low,
      // CRC high, 0xAA. The CRC starts at 0xFFFF and covers everything from the first 0xAA through
      // the last data byte.
      this.txBuf.setLength(0);
      int count = 0;
      char crcInit = 65535;
      char txByte = 170;
      this.txBuf.append(txByte);
      char crc = crc16Step(crcInit, txByte);
      // With no entry left nothing is sent, and txBuf holds only the leading 0xAA.
      if (this.dataIter.hasNext()) {
         Map.Entry entry = (Map.Entry) this.dataIter.next();
         char addrHigh;
         // The high address byte is nonzero only for boards whose memEnd exceeds 0xFFFF, and the
         // low byte is never sent. Example: addr 0x12400 on such a board gives 0x01 and 0x24.
         if (this.board.memEnd > '\uffff') {
            addrHigh = (char) (this.addr >> 16 & 255);
         } else {
            addrHigh = 0;
         }

         char addrMid = (char) (this.addr >> 8 & 255);
         this.txBuf.append((char) this.blockCode);
         this.txBuf.append(addrHigh);
         this.txBuf.append(addrMid);
         crc = crc16Step(crc, (char) this.blockCode);
         crc = crc16Step(crc, addrHigh);
         crc = crc16Step(crc, addrMid);

         // Map entries are packed in ascending key order, and their keys are never compared with
         // addr. The block address comes from addr alone, and each block advances it by exactly
         // 512. lastEntry lets the entry fetched last still be written on the next pass, even
         // though hasNext is already false; it starts set when the entry fetched above is the last.
         for (boolean lastEntry = !this.dataIter.hasNext(); count < 512; ++count) {
            // At count 511 no new entry is fetched, so the next block starts with the
            // dataIter.next() above. Once entries run out the rest is padded: three entries left
            // give three data bytes and 509 bytes of 0xFF.
            if (this.dataIter.hasNext() || lastEntry) {
               char value = (char) ((Integer) entry.getValue()).intValue();
               crc = crc16Step(crc, value);
               this.txBuf.append((char) ((Integer) entry.getValue()).intValue());
               if ((count < 511) & !lastEntry) {
                  entry = (Map.Entry) this.dataIter.next();
                  if (!this.dataIter.hasNext()) {
                     lastEntry = true;
                  } else {
                     lastEntry = false;
                  }
               } else {
                  lastEntry = false;
               }
            } else {
               // pad the rest of the block
               crc = crc16Step(crc, '\u00ff');
               this.txBuf.append('\u00ff');
            }
         }

            App.statusLog.debug(
            "Write 512b @" + this.addr + " ; CRC16: 0x" + Integer.toHexString(crc).toUpperCase());
         // count is always 512 here, so addr advances a full block even when the last block is
         // padded.
         this.addr += count;
         // The CRC goes out low byte first.
         txByte = (char) (crc & 255);
         this.txBuf.append(txByte);
         txByte = (char) (crc >> 8 & 255);
         this.txBuf.append(txByte);
         txByte = 170;
         this.txBuf.append(txByte);
         this.transport.send(this.txBuf.toString());
      }

   }

   // Keeps a device-reported name part within a single file name
   private static String logNamePart(String part) {
      // Replaces '/', '\\' and the platform separator with '_'; every other character, including
      // '.', passes through unchanged.
      return part.replace('/', '_').replace('\\', '_').replace(java.io.File.separatorChar, '_');
   }

   // Updates the CRC16 with one data byte
   private static char crc16Step(char crc, char value) {
      // Only the low 8 bits of value are used. The byte is XORed into the low CRC byte and folded
      // with its own left shift by 4, cut to 8 bits; the result is the old high byte moved down,
      // XORed with the folded value shifted left by 8, right by 4 and left by 3, all within 16
      // bits.
      char mixed = (char) (value & 255);
      char low = (char) (crc & 255);
      mixed = (char) (mixed ^ low);
      char folded = (char) (mixed ^ mixed << 4 & 255);
      mixed = (char) (crc >> 8 & 255);
      char term = (char) (folded << 8 & '\uff00');

      char result = (char) (term | mixed);
      term = (char) (folded >> 4 & 255);
      result = (char) (result ^ term);
      term = (char) (folded << 3);
      result = (char) (result ^ term);
      return result;
   }

   /**
    * Opening or closing the link triggers nothing here; only data and status messages drive this
    * class.
    */
   @Override
   public final void setNetOpen() {
   }
   
   @Override
   public final void setNetClosed() {
   }

   // Handle timeout signal
   @Override
   public final void onStatus(String message) {
      // Reacts only to the two timeout messages and only while busy. It logs and tells listeners
      // but leaves state, busy and both timers as they are.
      if (((message.equals("GET RESPONSE TIMEOUT!")) || (message.equals("WAIT RESPONSE TIMEOUT!")))
          && this.busy) {
         App.statusLog.print(
            "############# NETLOAD TIMEOUT!",
            Color.RED);
         if (this.failures == 0) {
            Iterator iter = this.listeners.iterator();
            while (iter.hasNext()) {
               LoadListener listener = (LoadListener) iter.next();
               listener.setMessage("Timeout...");
            }
         }

         Iterator iter = this.listeners.iterator();
         while (iter.hasNext()) {
            LoadListener listener = (LoadListener) iter.next();
            listener.setStatus("WLAN BOOTLOAD TIMEOUT ERROR!");
         }
      }

   }

   public final void addListener(LoadListener listener) {
      // Ignores null and listeners already present, so each listener is notified once per event.
      if ((listener != null) && (!this.listeners.contains(listener))) {
         this.listeners.add(listener);
      }

   }

}
