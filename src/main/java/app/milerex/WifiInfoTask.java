/*
 * Queries the WIFI module over the controller's command channel in three dependent steps: firmware
 * version, then MAC address, then RSSI. Each step sends a command, takes the text from getResponse
 * and stores it in a reply field of the controller, starting at the expected marker. A missing
 * reply stops the chain, clears that step's reply field and sends listeners GET WLAN INFOS FAILED.
 * Only when all three succeed does it send exit, report DONE and end the status section.
 */
package app.milerex;

import java.awt.Color;
import java.util.Iterator;

/**
 * Reads firmware version, MAC address and RSSI from the WIFI module.
 */
final class WifiInfoTask implements Runnable {
	private BootloadController target;
	
	WifiInfoTask(BootloadController ctl) {
		this.target = ctl;
	}
	
	@Override
	public final void run() {
		BootloadController b = this.target;
		String pureResponse;
		App.statusLog.appendColoredLine("### Get WIFI Module Infos...", Color.yellow);

		BootloadController.exitCommandMode();
	
		// send two empty lines
		BootloadController.sendCommand("\r");
		BootloadController.sendCommand("\r");


		// request the firmware version
		BootloadController.sendCommand("ver\r\r");

		boolean ok = false;
		pureResponse = b.getResponse("WiFly", 35);
	
		// A null or empty result counts as no version.
		if ( (pureResponse != null) && (pureResponse.length() > 0) ) {
			int index;
			// parse result
			index = pureResponse.indexOf("WiFly");
			// The version goes into versionReply, the MAC into macReply and the RSSI into rssiReply.
			b.versionReply = pureResponse.substring(index);
			
			App.statusLog.appendColoredLine("GOT VER = " + b.versionReply + "  " + index, Color.YELLOW);
			try {
				Thread.sleep(10);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The MAC is requested only after a version reply arrived.
			BootloadController.sendCommand("get mac\r");
			
			pureResponse = b.getResponse("Mac Addr=", 27);

			if ( (pureResponse != null) && (pureResponse.length() > 0) ) {
				// parse result
				index = pureResponse.indexOf("Mac Addr=");
				b.macReply = pureResponse.substring(index);
				App.statusLog.appendColoredLine("GOT MAC = " + b.macReply + "  " + index, Color.YELLOW);
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				BootloadController.sendCommand("show rssi\r");
				
				pureResponse = b.getResponse("RSSI=", 15);
				if ( (pureResponse != null) && (pureResponse.length() > 0) ) {
					// parse result
					index = pureResponse.indexOf("RSSI=");
					b.rssiReply = pureResponse.substring(index);
					
					App.statusLog.appendColoredLine("GOT RSSI = " + b.rssiReply + "  " + index, Color.YELLOW);
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// ok becomes true only here, after all three replies.
					ok = true;
				} else {
					App.statusLog.appendColoredLine("### Could not get RSSI!", Color.red);
					Iterator it = b.listeners.iterator();
					while (it.hasNext()) {
						LoadListener l = (LoadListener)it.next();
						l.onResult("GET WLAN INFOS FAILED!");
					}
					// Only rssiReply is cleared; the version and MAC already stored stay in place.
					b.rssiReply = null;
				}

			} // got mac
			else {
				App.statusLog.appendColoredLine("### Could not get MAC Address!", Color.red);
				Iterator it = b.listeners.iterator();
				while (it.hasNext()) {
					LoadListener l = (LoadListener)it.next();
					l.onResult("GET WLAN INFOS FAILED!");
				}
				b.macReply = null;
			}
		} // got Ver
		else {
			App.statusLog.appendColoredLine("### Could not get Firmware Version!", Color.red);
			b.versionReply = null;
			Iterator it = b.listeners.iterator();
			while (it.hasNext()) {
				LoadListener l = (LoadListener)it.next();
				l.onResult("GET WLAN INFOS FAILED!");
			}
		}
	
		// After any failure, no exit command is sent and the status section is not ended.
		if (ok) {
			BootloadController.sendExit();
			App.statusLog.appendColoredLine("### Get WIFI Module Infos... DONE!", Color.green);
		
			Iterator it = b.listeners.iterator();
			while (it.hasNext()) {
				LoadListener l = (LoadListener)it.next();
				l.onResult("GET WLAN INFOS DONE!");
			}
			App.statusLog.endSection();
		}

	} // run

} // WifiInfoTask
