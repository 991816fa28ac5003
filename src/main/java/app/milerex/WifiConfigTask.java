package app.milerex;

import java.awt.Color;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Iterator;

/**
 * Execute the current WIFI config command script.
 * script file path is saved in target member
 */
final class WifiConfigTask implements Runnable {
	private BootloadController target;
	
	WifiConfigTask(BootloadController ctl) {
		this.target = ctl;
	}
	
	@Override
	public final void run() {
		// The controller field configPath holds the script path.
		String filename = this.target.configPath;
		String text; // holds the text from the script file
		
		App.statusLog.appendLine("### Run WIFI configure script:" + filename);
		try {
			File cmdFile = new File(filename);
			if (cmdFile.exists()) {
				BootloadController.exitCommandMode();

				// send two empty lines
				BootloadController.sendCommand("\r");
				BootloadController.sendCommand("\r");

				try (FileReader reader = new FileReader(filename)) {
					LineNumberReader cmdFileReader = new LineNumberReader(reader);
					boolean eof = false;
					while (!eof) {
						text = cmdFileReader.readLine();
						// Lines starting with "//" are not sent, but like every other line they
						// restart the poll timer.
						if (text == null)
							eof = true;
						else {
							// Check for Comment
							if (!(text.indexOf("//") == 0)) {
								// if DELAY command in current command line
								if (text.indexOf("### DELAY") == 0) {
									App.statusLog.appendLine("Script:" +
										cmdFileReader.getLineNumber() + ":DELAY");
									App.statusLog.appendLine("Delay...");
									try {
										Thread.yield();
										// A fixed 200 ms pause for each DELAY line.
										Thread.sleep(200);
									} catch(Exception e) {
										e.printStackTrace();
									}
								}
								else if (text.indexOf("### WAIT_FOR:") == 0) {
									// "### WAIT_FOR:" is 13 characters long, so the rest of the
									// line, any leading space included, is the awaited text.
									String data = text.substring(13, text.length());
									if (target.waitForResponse(data) >= 0) {
										App.statusLog.appendColoredLine("OK!", Color.green);
									}
									else {
										App.statusLog.appendColoredLine(
											"Issue Command wait for response \"" + data + "\" FAILURE, script aborted!",
											Color.red
										);
										// On failure the script stops here without sendExit or
										// endSection, and listeners get CONFIGURE FAILED.
										target.resetResponse();
										Iterator it = target.listeners.iterator();
										while (it.hasNext()) {
											LoadListener l = (LoadListener)it.next();
											l.onResult("CONFIGURE FAILED!");
										}
										return;
									}
								}
								else {
									App.statusLog.appendLine("Script:" +
										cmdFileReader.getLineNumber() + ":CMD: " + text);
									BootloadController.sendCommand(text + "\r");
								}
							}
							// else comment due to "//" in text
							target.pollTimer.restart();
						} // else
					} // while
				} catch(IOException readError) {
					// A read error ends the script as a failed wait does, with CONFIGURE FAILED.
					readError.printStackTrace();
					for (Object l : target.listeners) ((LoadListener) l).onResult("CONFIGURE FAILED!");
					return;
				}
	
				BootloadController.sendExit();
				App.statusLog.appendLine("### WIFI configure script DONE!");
			
				Iterator it = target.listeners.iterator();
				while (it.hasNext()) {
					LoadListener l = (LoadListener)it.next();
					l.onResult("CONFIGURE DONE!");
				}
			}
			else {
				// A missing script gives listeners no result, but the section is still ended
				// below.
				App.statusLog.appendColoredLine(
					"### WIFI configure script " + filename + "  NOT FOUND!!!",
					Color.red
				);
			} // else
		}
		catch (Exception e) {
			// This path returns before endSection.
			App.statusLog.appendException(e, "### Unknown WIFI configure error!");
			return;
		} // catch
		App.statusLog.endSection();

	} // run

} // WifiConfigTask
