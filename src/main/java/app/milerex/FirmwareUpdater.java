/*
 * Drives a BootloadController through static sendCommand calls and instance reads of its replies,
 * storing the version, MAC and RSSI text in the controller's reply fields. Each step waits for a
 * reply or a fixed pause before the next command goes out. The order is version, MAC, RSSI, host
 * address, FTP settings, update, reboot, then version again. The host address comes from passing
 * the first three octets of the WiFi panel's IP field to App.findLocalAddress. Results reach the
 * caller only through device.listeners.
 */
package app.milerex;

import java.awt.Color;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Runs the firmware update on its own thread. It reads the version, MAC and RSSI, has the device
 * fetch an image from this host, waits for the result, then reboots and reads the version again.
 * Each path that returns normally sends listeners one result: "UPDATE FAILED!" or "FIRMWARE
 * UPDATE DONE!".
 */
final class FirmwareUpdater implements Runnable {

	private BootloadController device;


	FirmwareUpdater(BootloadController device) {
		this.device = device;
	}
	
	
	public final void run() {
		// UPDATE FIRMWARE SECTION
		//
		App.statusLog.log("### FIRMWARE UPDATE RUNNING...", Color.yellow);
		BootloadController.exitCommandMode();
		BootloadController.sendCommand("\r");
		BootloadController.sendCommand("\r");
		BootloadController.sendCommand("ver\r\r");
		
    	// A null or empty reply aborts the whole update, with versionReply set to null.
    	String r = device.getResponse("WiFly", 35);
    	if(r != null && r.length() > 0){
    		int pos = r.indexOf("WiFly");
    		// Keeps the reply from the marker onward, dropping whatever text comes before it.
    		device.versionReply = r.substring(pos);
    		App.statusLog.log("GOT VER = " + device.versionReply + "  " + pos, Color.yellow);
    		try {
				Thread.sleep(10);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
    	else{
    		App.statusLog.log("### Could not get Firmware Version!", Color.red);
    		device.versionReply = null;
    		// Listeners get the failure before the return; macReply and rssiReply keep whatever
    		// values they held before this run.
    		for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("UPDATE FAILED!");
    		return;
    	}

    	// Same pattern as the version query: macReply receives the MAC reply and rssiReply the RSSI
    	// reply, and each is nulled on failure.
    	BootloadController.sendCommand("get mac\r");
    	r = device.getResponse("Mac Addr=", 27);
    	if(r != null && r.length() > 0){
    		int pos = r.indexOf("Mac Addr=");
    		device.macReply = r.substring(pos);
    		App.statusLog.log("GOT MAC = " + device.macReply + "  " + pos, Color.yellow);
    		try {
				Thread.sleep(10);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
    	else{
    		App.statusLog.log("### Could not get MAC Address!", Color.red);
    		for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("UPDATE FAILED!");
    		device.macReply = null;
    		return;
    	}

    	BootloadController.sendCommand("show rssi\r");
    	r = device.getResponse("RSSI=", 15);
    	if(r != null && r.length() > 0){
    		int pos = r.indexOf("RSSI=");
    		device.rssiReply = r.substring(pos);
    		App.statusLog.log("GOT RSSI = " + device.rssiReply + "  " + pos, Color.yellow);
    		try {
				Thread.sleep(10);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
    	else{
    		App.statusLog.log("### Could not get RSSI!", Color.red);
    		for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("UPDATE FAILED!");
    		device.rssiReply = null;
    		return;
    	}

    	
    	//--------=== GET IP ===--------//
    	BootloadController.sendCommand("ls\r");
    	try {
			Thread.sleep(250);
		} catch (Exception e1) {
			e1.printStackTrace();
		}

    	InetAddress inet = null;
    	try {
    		String ad = App.wifiPanel.ipField.getText();
			int first = Integer.parseInt(ad.substring(0, ad.indexOf(".")));
			String ad2 = ad.substring(ad.indexOf(".") + 1, ad.length());
			int second = Integer.parseInt(ad2.substring(0, ad2.indexOf(".")));
			String ad3 = ad2.substring(ad2.indexOf(".") + 1, ad2.length());
			int third = Integer.parseInt(ad3.substring(0, ad3.indexOf(".")));
			App.statusLog.logInfo(" *** " + first + "." + second + "." + third);
			inet = App.findLocalAddress(first, second, third, third);
			// If no matching local address is found, the update ends before any FTP setting is
			// sent.
			if(inet == null){
	        	for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("UPDATE FAILED!");
				App.statusLog.logInfo("FIRMWARE UPDATE FAIL! COULD NOT GET IP!");
				return;
			}
			inet.getAddress();
			inet.getHostName();
		} catch (UnknownHostException e) {
	    	for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("UPDATE FAILED!");
			App.statusLog.logError(e, "FIRMWARE UPDATE FAIL! UNKNOWN HOST!");
			return;
		} catch (SocketException e) {
	    	for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("UPDATE FAILED!");
			App.statusLog.logError(e, "FIRMWARE UPDATE FAIL! SOCKET EXCEPTION!");
			return;
		}

    	if(inet != null){
        	// Points the device's FTP settings at this host's address and port 2221, waiting for
        	// AOK after each, then requests the image file.
        	BootloadController.sendCommand("set ftp addr " + inet.getHostAddress() + "\r");
        	device.waitForResponse("AOK");
        	BootloadController.sendCommand("set ftp remote 2221\r");
        	device.waitForResponse("AOK");
        	BootloadController.sendCommand("ftp update wifly7-236.img\r");
        	
        	// 1 is handled as the "UPDATE OK" success, 2 as a server timeout, and any other value
        	// as a general timeout.
        	int updateResult = device.waitForAlternative("UPDATE OK", "FTP timeout");
        	if(updateResult == 1){
    			device.resetResponse();
    			App.statusLog.logInfo("FW UPDATE OK!");
    	    	try {
    				Thread.sleep(250);
    			} catch (Exception e1) {
    				e1.printStackTrace();
    			}

    	    	BootloadController.sendCommand("reboot\r");
    	    	// Waits for "WiFly" in the reply after the reboot, then pauses 500 ms before
    	    	// repeating the version query.
    	    	device.waitForResponse("WiFly");
    	    	try {
    				Thread.sleep(500);
    			} catch (Exception e1) {
    				e1.printStackTrace();
    			}
        		// After the reboot the version is read again, so versionReply holds the reply from the
        		// restarted device.
        		BootloadController.exitCommandMode();
        		BootloadController.sendCommand("\r");
        		BootloadController.sendCommand("\r");
        		BootloadController.sendCommand("ver\r\r");
        		
            	String s = device.getResponse("WiFly", 35);
            	// A failed read here still reports UPDATE FAILED, even though the image was
            	// accepted.
            	if(s != null && s.length() > 0){
            		int pos = s.indexOf("WiFly");
            		device.versionReply = s.substring(pos);
            		App.statusLog.log("GOT VER = " + device.versionReply + "  " + pos, Color.yellow);
            		try {
        				Thread.sleep(10);
        			} catch (Exception e1) {
        				e1.printStackTrace();
        			}
        		}
            	else{
            		App.statusLog.log("### Could not get Firmware Version!", Color.red);
            		device.versionReply = null;
            		for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("UPDATE FAILED!");
            		return;
            	}

        		
    	    	BootloadController.sendCommand("ls\r");
    	    	try {
    				Thread.sleep(250);
    			} catch (Exception e1) {
    				e1.printStackTrace();
    			}
    	    	// sendExit runs only on the success path; every failure path returns without it.
    	    	BootloadController.sendExit();
    	    	
        		App.statusLog.log("### FIRMWARE UPDATE... DONE!", Color.green);
            	for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("FIRMWARE UPDATE DONE!");
            	// The status log is cleared only on this success path, after the listeners are
            	// told.
            	App.statusLog.clear();
        	}
        	else if(updateResult == 2){
      	    	App.statusLog.logInfo("UP FAIL, SERVER TIMEOUT!");
      	    	for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("UPDATE FAILED!");
    	    	return;
        	}
        	else{
        		App.statusLog.logInfo("UP FAIL, TIMEOUT!");
        		for(LoadListener listener : (Vector<LoadListener>) device.listeners) listener.onResult("UPDATE FAILED!");
        		return;
        	}
    	}

	}

}
