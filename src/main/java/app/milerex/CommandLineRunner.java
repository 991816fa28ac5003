/*
 * Parses the switches, checks the hex file and the port, then drives one BootloadController
 * through connect, erase, upload and start passes in that fixed order, stopping at the first pass
 * that fails; a reset, if asked, comes last. Each pass is started on the controller and the
 * calling thread then waits on this object until the listener callbacks record a finish or an
 * error. run closes the port, prints DONE or FAILED, flushes the log and exits with the code that
 * execute returned.
 */
package app.milerex;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Console mode (-c): runs the File menu's loader passes on the serial port given by -port=NAME
 * (else the saved default port) and ends the program with exit status 0 on success.
 * Switches: -connect, -erase, -upload=FILE, -start, -reset (run in this order).
 */
final class CommandLineRunner implements LoadListener {
   /**
    * Exit codes returned by execute and passed to System.exit.
    */
   private static final int OK = 0, FAILED = 1, USAGE = 2, BAD_FILE = 3, NO_PORT = 4;

   private String[] args = new String[0];
   private String portName;
   private String uploadFile;
   private boolean connect, erase, start, reset;

   private BootloadController controller;
   /**
    * succeeded, error and finishedAt are written by the listener callbacks and read by runPass,
    * all under this object's monitor; runPass resets them before each pass.
    */
   private boolean succeeded;
   private String error;
   /**
    * Time of the "FINISHED!" result in milliseconds; 0 means no finish has been seen for the
    * current pass.
    */
   private long finishedAt;

   public final void setArgs(String[] args) {
      if (args != null) {
         this.args = args;
      }
   }

   /**
    * run never returns, because System.exit ends the JVM once the port is closed and the output
    * flushed.
    */
   public final void run() {
      int code = execute();
      if (App.serialDriver != null && App.serialDriver.isOpen()) {
         App.serialDriver.close();
      }
      System.out.println(code == OK ? "DONE" : "FAILED (exit code " + code + ")");
      App.statusLog.flush();
      System.out.flush();
      System.exit(code);
   }

   private int execute() {
      // The saved default is only a start value: each -port= switch replaces it, so with several
      // the last one wins.
      portName = App.defaultPort;
      for (String arg : args) {
         if (arg.equals("-c") || arg.equals("-command") || arg.equals("-gui") || arg.equals("-d")
               || arg.startsWith("-logdir=") || arg.startsWith("-configdir=")) {
            continue;   // read by Init
         } else if (arg.startsWith("-port=")) {
            portName = arg.substring(6);
         } else if (arg.startsWith("-upload=")) {
            uploadFile = arg.substring(8);
         } else if (arg.equals("-connect")) {
            connect = true;
         } else if (arg.equals("-erase")) {
            erase = true;
         } else if (arg.equals("-start")) {
            start = true;
         } else if (arg.equals("-reset")) {
            reset = true;
         } else {
            // Any other argument aborts with USAGE before a file is read or a port opened.
            System.out.println("ERROR: unknown switch: " + arg);
            printUsage();
            return USAGE;
         }
      }
      // Only switches that Init reads were given, so there is no pass to run.
      if (!connect && !erase && uploadFile == null && !start && !reset) {
         System.out.println("ERROR: nothing to do");
         printUsage();
         return USAGE;
      }

      HexFile image = null;
      if (uploadFile != null) {
         HexFileLoader loader = new HexFileLoader();
         try {
            loader.load(uploadFile);
            image = loader.hexFile;
         } catch (FileNotFoundException e) {
            System.out.println("ERROR: hex file not found: " + uploadFile);
            return BAD_FILE;
         } catch (Exception e) {
            // Any other load failure falls through to the "not a valid hex file" message below.
            image = null;
         }
         // An image whose end address is not above its start address is refused as well, e.g. a
         // file without data records.
         if (image == null || image.endAddress <= image.startAddress) {
            System.out.println("ERROR: not a valid hex file: " + uploadFile);
            return BAD_FILE;
         }
      }

      if (App.serialDriver == null) {
         System.out.println("ERROR: no serial driver could be loaded");
         return NO_PORT;
      }
      if (portName == null) {
         System.out.println("ERROR: no port given (use -port=NAME)");
         return NO_PORT;
      }
      App.serialDriver.open(portName, App.lowBaud);
      if (!App.serialDriver.isOpen()) {
         System.out.println("ERROR: could not open port " + portName);
         return NO_PORT;
      }
      System.out.println("Port " + portName + " open");
      controller = new BootloadController();
      // A nonzero quiet keeps the controller from showing dialogs, as BootloadTimeoutListener does
      // for timeouts.
      controller.quiet = 1;
      controller.setComPort(App.serialDriver);
      controller.addListener(this);

      // Passes run in this order whatever the order of the switches on the command line.
      if (connect && !runPass("connect", null, false)) {
         return FAILED;
      }
      if (erase && !runPass("erase", null, true)) {
         return FAILED;
      }
      if (image != null && !runPass("upload", image, true)) {
         return FAILED;
      }
      if (start && !runPass("start", null, false)) {
         return FAILED;
      }
      if (reset) {
         System.out.println("Reset target");
         controller.pulseReset();
      }
      return OK;
   }

   /**
    * Starts one pass and waits for its end: "FINISHED!" and a short grace for an error result
    * that may follow it. Upload and erase also need the success report (onTaskSuccess).
    */
   private boolean runPass(String name, HexFile image, boolean needSuccess) {
      System.out.println("Start: " + name);
      synchronized (this) {
         succeeded = false;
         error = null;
         finishedAt = 0;
      }
      if (name.equals("connect")) {
         controller.connect();
      } else if (name.equals("erase")) {
         controller.eraseFlash();
      } else if (name.equals("upload")) {
         controller.uploadProgram(image);
      } else {
         controller.startProgram();
      }
      // read at once: a pass that ends clears active a moment before it reports
      boolean started = controller.active || controller.connecting;
      synchronized (this) {
         // Waits until an error arrives, or until 500 ms have passed since FINISHED!, so an error
         // result sent just after the finish still fails the pass. Example: FINISHED! at t and an
         // error at t+200 ms gives FAILED.
         while (error == null && (finishedAt == 0 || System.currentTimeMillis() - finishedAt < 500)) {
            if (!started && finishedAt == 0) {
               // the pass did not start (the controller has reported why)
               error = "not started";
               break;
            }
            try {
               // wait releases the monitor so the synchronized callbacks can run; notifyAll in
               // onResult wakes it early, and the 50 ms limit rechecks the grace time otherwise.
               wait(50);
            } catch (InterruptedException e) {
               // An interrupt stops waiting; the result is judged from what has been recorded so
               // far.
               break;
            }
         }
         // Connect and start passes succeed on a clean finish alone; erase and upload also need
         // onTaskSuccess to have been called.
         boolean ok = error == null && (succeeded || !needSuccess);
         System.out.println(name + (ok ? ": OK" : ": FAILED" + (error != null ? " - " + error : "")));
         return ok;
      }
   }

   private static void printUsage() {
      System.out.println("Usage: -c [-port=NAME] [-connect] [-erase] [-upload=FILE.hex] [-start] [-reset]"
            + " [-configdir=DIR] [-logdir=DIR] [-d]");
   }

   // LoadListener
   @Override
   public final synchronized void onTaskSuccess() {
      succeeded = true;
   }

   @Override
   public final void onMessage(String message) {
      System.out.println(message);
   }

   @Override
   public final synchronized void onResult(String message) {
      System.out.println("Result: " + message);
      // Any result other than "FINISHED!" is taken as the error text of the pass.
      if (message.equals("FINISHED!")) {
         finishedAt = System.currentTimeMillis();
      } else {
         error = message;
      }
      // Wakes runPass waiting in wait(50).
      notifyAll();
   }
}
