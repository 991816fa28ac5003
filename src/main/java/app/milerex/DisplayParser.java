/*
 * Collects serial characters in pendingText and, once a line end arrives, cuts out commands framed
 * as <%( ... )%> plus a newline; all other text goes to the terminal through flushText. A
 * command's payload is comma-separated. CONNECT starts an empty pending registry, CREATE adds a
 * frame to it, and START swaps it in for the live registry when the display count differs. Any
 * other first token is a display key, and the rest of the line is data for that frame. Three Swing
 * timers flush text through DisplayFlushAction and PendingFlushAction and reset error throttling
 * through ErrorResetAction, all sharing this object's package-private fields.
 */
package app.milerex;

import java.awt.Color;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.Timer;

/**
 * Class DisplayParser <br>
 * Role: Parses display commands embedded in serial input and forwards plain text to the terminal
 *
 */
public final class DisplayParser implements SerialListener {

	/**
	 * Live registry: data commands look up frames here, and START replaces its map.
	 */
	public DisplayRegistry displays = new DisplayRegistry();
	/**
	 * Counts parse errors. The first ten are logged in full; after that each error only restarts
	 * errorTimer, whose action sets the count back to zero.
	 */
	int errorCount = 0;
	/**
	 * Characters not yet sorted into commands or plain text; PendingFlushAction empties it.
	 */
	StringBuffer pendingText = new StringBuffer();
	/**
	 * Plain text waiting for the terminal; both flush actions write it out and replace it.
	 */
	StringBuffer flushText = new StringBuffer();
	/**
	 * Busy flag shared with the flush actions: they set it while swapping buffers, and appends
	 * here wait until it clears.
	 */
	boolean flushing = false;
	Timer flushTimer = new Timer(50, new DisplayFlushAction(this));
	/**
	 * Started when the buffer holds no line end at all, so text that never gets one is still shown
	 * 250 ms later.
	 */
	Timer pendingTimer = new Timer(250, new PendingFlushAction(this));
	/**
	 * Runs only once errorCount reaches 10; every later error restarts it, so the count resets 400
	 * ms after the last error.
	 */
	Timer errorTimer = new Timer(400, new ErrorResetAction(this));
	/**
	 * Built between CONNECT and START; it stays null until the first CONNECT, and CREATE and START
	 * rely on it being set.
	 */
	private DisplayRegistry pendingDisplays;

	
	public DisplayParser() {
		super();
		// Registers at construction, so characters arrive as soon as the parser exists.
		App.serialDriver.addSerialListener(this);
	}

	
	@Override
	public final void portOpened() {
	}


	@Override
	public final void portClosed() {
	}


	@Override
	public final void charReceived(char c) {
		
		// While the file list panel reports busy, the character is dropped, but the buffered text
		// below is still processed.
		try{
			// Check page busy state!
			//
			if(!App.fileListPanel.getState().busy){
				// Check if it is control character
				//
				if(c < 9){
					// char is unsigned, so this branch covers codes 0 to 8; tab, line feed and
					// carriage return pass through unchanged.
					while(flushing) try{ Thread.sleep(5); } catch(Exception cx){ }
					pendingText.append((char)9633);	    // Append placeholder for non-printable character
				}
				else{
			    	while(flushing) try{ Thread.sleep(5); } catch(Exception cx){ }
					pendingText.append(c);		// Append all else to the buffer...
				}
			}
		}
		catch(Exception ef){ App.statusLog.logError(ef, "Serial reception parser Exception!"); }
		
		try{
			// Check for line terminators
			//
			if(pendingText.indexOf("\n") < 0 && pendingText.indexOf("\r") < 0){
				// A buffer with no \n or \r waits; if no line end follows, the pending timer later
				// flushes it as plain text.
				if(!pendingTimer.isRunning()) pendingTimer.start();
				return;	// Always end with "\n" or "\r" to proceed!
			}
			
			// Normally finish with "\n" so parse here...
			//
			int p_start = pendingText.indexOf("<%(");
			// The end marker needs \n directly after it, so ")%>\r\n" does not count as an end
			// marker.
			int p_end = pendingText.indexOf(")%>\n");
			if(p_start >= 0){
				while(p_end >= 0 && p_start >= 0){
					// An end marker ahead of the start marker is removed with its newline, and the
					// text before the start is flushed. Example: "ab)%>\nxy<%(" gives p_end 2 and
					// p_start 8; deleting four characters leaves "abxy<%(", p_start becomes 4, and
					// "abxy" is flushed.
					if(p_start > p_end){
						if(errorCount < 10) App.statusLog.log("DISPLAY RECEPTION ERROR! " + pendingText, Color.red);
						else{
							if(errorTimer.isRunning()) errorTimer.restart();
							else errorTimer.start();
							App.statusLog.warn("DISP ERR 10");
						}
						pendingText.delete(p_end, p_end+4);
						p_start -= 4;	// the start marker moved up by the deleted end marker
						flushText.append(pendingText.substring(0, p_start));
						pendingText.delete(0, p_start);
						if(!flushTimer.isRunning()) flushTimer.start();
						errorCount++;
						// Leaves the loop; any further commands wait for the next received
						// character.
						break;
					}

					
					try{
						// For "hi<%(7,42)%>\n", p_start is 2 and p_end is 9, so str is "7,42". The
						// delete removes everything from the start marker through the newline,
						// leaving "hi", which is then flushed.
						String str = pendingText.substring(p_start+3, p_end);
						pendingText.delete(p_start, p_end+4);	// Leave newline!
						// Text in front of a command is flushed first, so the terminal keeps its
						// order relative to the commands.
						flushText.append(pendingText.substring(0, p_start));
						pendingText.delete(0, p_start);
						if(!flushTimer.isRunning()) flushTimer.start();
						// StringTokenizer skips empty fields, so "CREATE,3,,1,a,b" reads "1" as
						// the name and shifts every later field.
						StringTokenizer st;
						
						// Got line - parse!
						if((st=new StringTokenizer(str, ",")).hasMoreElements()){
							// Get type / ID
							String dID = st.nextToken();
							// Only starts a new pending list; the live displays stay as they are
							// until START.
							if(dID.equals("CONNECT")){
								App.statusLog.logInfo("GOT DISPLAY CONNECT SIGNAL!");
								pendingDisplays = new DisplayRegistry(); // New empty registry
							}
							// Got display CREATE key - create new display
							else if(dID.equals("CREATE")){
				        		// Needs five fields after CREATE: id, name, type, option B and
				        		// option C. For example, "CREATE,3,Speed,1,x,y" queues a
				        		// DigitalDisplayFrame with id 3. Each exception message carries
				        		// the character just received, not the missing field.
				        		int id = 0;
				        		String name = null;
				        		int type = 0;
				        		String optionB = null;
				        		String optionC = null;
				        		DisplayFrame disp = null;
				        		
				        		// Find all tokens, or throw exception
				        		if(st.hasMoreElements()){
				            		// A non-numeric id or type throws NumberFormatException, which
				            		// the same catch handles as a missing field.
				            		id = Integer.parseInt(st.nextToken());
				            		if(st.hasMoreElements()){
				    					name = st.nextToken();
				    					if(st.hasMoreElements()){
				    						type = Integer.parseInt(st.nextToken());
					    					if(st.hasMoreElements()){
					    						optionB = st.nextToken();
				    	            			if(st.hasMoreElements()){
				    	            				optionC = st.nextToken();
						    					}
						    					else throw new DataFormatException("Unknown Display Data Format: " + c);
					    					}
					    					else throw new DataFormatException("Unknown Display Data Format: " + c);
				    					}
				    					else throw new DataFormatException("Unknown Display Data Format: " + c);
				            		}
				            		else throw new DataFormatException("Unknown Display Data Format: " + c);
				            	}
				        		else throw new DataFormatException("Unknown Display Data Format: " + c);
				        		
				        		// All is well - create the display
				        		App.statusLog.logInfo("CREATE DISPLAY: " + id + ", " + name + ", " + type + ", " + optionB + ", " + optionC);
				        		// Every frame starts with data "0". A type outside 0 to 4 leaves
				        		// disp null, so the entry is skipped without an error.
				        		if(type == 0) disp = new TextDisplayFrame(id, name, "0", optionB, optionC);
				        		if(type == 1) disp = new DigitalDisplayFrame(id, name, "0", optionB, optionC);
				        		if(type == 2) disp = new PairDisplay(id, name, "0", optionB, optionC);
				        		if(type == 3) disp = new PointDisplay(id, name, "0", optionB, optionC);
				        		if(type == 4) disp = new PlotterDisplayFrame(id, name, "0", optionB, optionC);
				        		// addDisplay replaces any earlier frame with the same id.
				        		if(disp != null) pendingDisplays.addDisplay(id, disp);
				        		while(st.hasMoreElements()) st.nextToken();	// Ignore extra tokens for now
							}
							// Got START key - compare and apply the new display list
							else if(dID.equals("START")){
								App.statusLog.logInfo("GOT DISPLAY START DATA TRANSFER SIGNAL!");
			        			// Compare new Display Registry to old one -- a changed display of the same count stops here,
			        			// a changed count refreshes the Displays screen
								boolean di_same = (pendingDisplays.displays.size() == displays.displays.size()) ? true : false;
								if(di_same){
				        			Iterator disp_iterator = displays.displays.values().iterator();
				        			while(disp_iterator.hasNext()){
				        				DisplayFrame disp = (DisplayFrame)disp_iterator.next();
						
				        				// Either return leaves charReceived at once: the live
				        				// displays stay, the remaining buffered text waits for the
				        				// next character, and the pending timer is not restarted.
				        				if(pendingDisplays.getDisplay(disp.getDisplayId()) == null){
				        					return;
				        				}
				        				else if(!disp.isSameAs(pendingDisplays.getDisplay(disp.getDisplayId()))){
				        					return;
				        				}
				        			}
								}
								// A different count replaces the whole list: the old frames are
								// hidden, then the registry takes over the pending map.
								if(!di_same){
					        		App.statusLog.logInfo("New Display list - closing old displays (if any)...");
					        		// Close old displays first!
					        		Iterator disp_to_hide = displays.displays.values().iterator();
					        		while(disp_to_hide.hasNext()){
					        			DisplayFrame disp = (DisplayFrame)disp_to_hide.next();
					        			if(disp != null){
					        				App.statusLog.logInfo("Closing: " + disp.getName());
					        				disp.setVisible(false);
					        			}
					        		}
					        		// clearDisplays notifies listeners while the map is empty; the
					        		// assignment below sends no further notification.
					        		displays.clearDisplays();
						        	// The live registry now shares its map object with
						        	// pendingDisplays, so a CREATE before the next CONNECT adds
						        	// straight to the live list.
						        	displays.displays = pendingDisplays.displays;
						        	App.statusLog.logInfo("Done!");
								}
								else App.statusLog.logInfo("Display list has not changed.");
							}
							// Any other ID = Display Data Transfer!
							else{
			                	// Keys are stored as String.valueOf(id), so they must match
			                	// exactly: "7" finds display 7 but "07" does not.
			                	if(displays.displays.containsKey(dID)){
			                		if(displays.getDisplayByKey(dID) instanceof PairDisplay){
			                			// Important - get two values !
			                			if(st.hasMoreElements())((PairDisplay)displays.getDisplayByKey(dID)).
			                				   setFirstValue(Integer.parseInt(st.nextToken()));
			                			else throw new DataFormatException("Unknown Display Data Format: " + c);
			                			if(st.hasMoreElements())((PairDisplay)displays.getDisplayByKey(dID)).
			                				   setSecondValue(Integer.parseInt(st.nextToken()));
			                			else throw new DataFormatException("Unknown Display Data Format: " + c);
			                		}
			                		else if(displays.getDisplayByKey(dID) instanceof PlotterDisplayFrame){
			                			// Important - get number of coordinates followed on this line!
			                			if(st.hasMoreElements()){
			                				// The loop reads arg_num - 1 x,y pairs: a count of 3
			                				// takes two pairs, and a count of 1 or less takes
			                				// none, but refresh still runs.
			                				int arg_num = Integer.parseInt(st.nextToken());
			                				while(arg_num > 1){
					                    		if(!st.hasMoreElements())
					                    			throw new DataFormatException("Unknown Display Data Format: " + c);
					                    		// x is parsed as an integer and widened to float, so
					                    		// "2.5" throws.
					                    		float x = Integer.parseInt(st.nextToken());
					                    		if(!st.hasMoreElements())
					                    			throw new DataFormatException("Unknown Display Data Format: " + c);
					                    		int y = Integer.parseInt(st.nextToken());
					                    		((PlotterDisplayFrame)displays.getDisplayByKey(dID)).addSample(new PlotSample(x, y));
			                					arg_num--;
			                				}
			                    			((PlotterDisplayFrame)displays.getDisplayByKey(dID)).refresh();
			                			}
			                			else throw new DataFormatException("Unknown Display Data Format: " + c);
			                		}
			                		else if(displays.getDisplayByKey(dID) instanceof PointDisplay){
			                			// Important - get two coordinate values !
			                    		if(!st.hasMoreElements())
			                    			throw new DataFormatException("Unknown Display Data Format: " + c);
			                    		float x = Integer.parseInt(st.nextToken());
			                    		if(!st.hasMoreElements())
			                    			throw new DataFormatException("Unknown Display Data Format: " + c);
			                    		int y = Integer.parseInt(st.nextToken());
			                			((PointDisplay)displays.getDisplayByKey(dID)).setPoint(new PlotSample(x, y));
			                		}
			                		else{
			                			// Other frame types take the next token as a String
			                			// through setData, which notifies the frame's listeners
			                			// and repaints.
			                			if(st.hasMoreElements())displays.getDisplayByKey(dID).setData(st.nextToken());
			                			else throw new DataFormatException("Unknown Display Data Format: " + c);
			                		}
			            			while(st.hasMoreElements()) st.nextToken();	// Ignore extra tokens for now
			                	}
			                	else throw new DataFormatException("Unknown Display: " + dID);
							}
						}
					}
					catch(Exception e){
						// Any failure in one command, whether a missing field, a bad number or an
						// unknown key, hides and clears every live display before it is logged.
						try {
							App.statusLog.logInfo("Display format error, closing Displays...");
							if(displays.displays.size() > 0){
				        		Iterator disp_it = displays.displays.values().iterator();
				        		while(disp_it.hasNext()){
				        			DisplayFrame disp = (DisplayFrame)disp_it.next();
				        			if(disp != null){
				        				App.statusLog.logInfo("Closing: " + disp.getName());
				        				disp.setVisible(false);
				        			}
				        		}
				        		displays.clearDisplays();
							}
						} catch (Exception el) {
							App.statusLog.logError(el, "Display format error 11");
						}
						if(errorCount < 10){
							App.statusLog.log("DISPLAY FORMAT RECEPTION ERROR! " + pendingText, Color.red);
						    App.statusLog.logDebug(e, "DISPLAY FORMAT RECEPTION ERROR!");
						}
						else{
							if(errorTimer.isRunning()) errorTimer.restart();
							else errorTimer.start();
							App.statusLog.warn("DISPLAY FORMAT RECEPTION ERROR! " + pendingText);
						    App.statusLog.logDebug(e, "DISP FORMAT ERR 10");
						}
						errorCount++;
					}
					
					
					// Check for more terminators
					p_end = pendingText.indexOf(")%>\n");
					// Rescanned after each command because the deletes above shift every index.
					p_start = pendingText.indexOf("<%(");
				}
			}
			else{
				// No display markers - flush all plain text lines
				//
				int n_pos = pendingText.lastIndexOf("\n");
				int r_pos = pendingText.lastIndexOf("\r");
				// With no start marker, everything up to the last \n is flushed, or up to the last
				// \r when there is no \n. For example, "a\nb\nc" flushes "a\nb\n" and keeps "c".
				if(n_pos >= 0){
					flushText.append(pendingText.substring(0, n_pos+1));	// Leave newline!
					pendingText.delete(0, n_pos+1);
				}
				else if(r_pos >= 0){
					flushText.append(pendingText.substring(0, r_pos+1));	// Leave newline!
					pendingText.delete(0, r_pos+1);
				}
				if(!flushTimer.isRunning()) flushTimer.start();
			}

			// Flush text that precedes any pending display markers
			if(pendingText.indexOf("<") < pendingText.length()-3){
				p_start = pendingText.indexOf("<%(");
				if(p_start >= 0){
					flushText.append(pendingText.substring(0, p_start));
					pendingText.delete(0, p_start);
					if(!flushTimer.isRunning()) flushTimer.start();
				}
			}
			
			// Restart timer for pending flush
			if(pendingTimer.isRunning()) pendingTimer.restart();
		}
		catch(Exception ee){
			// Errors outside the per-command catch use the same ten-error throttle.
			if(errorCount < 10) App.statusLog.logError(ee, "Display parser Exception!");
			else{
				if(errorTimer.isRunning()) errorTimer.restart();
				else errorTimer.start();
				App.statusLog.logDebug(ee, "DISP PARSE ERR 10");
			}
			errorCount++;
		}

	}	

	
}
