/*
 * Shows an error log in a caller-supplied JTextPane and brings itself to the front when errors
 * arrive. appendError only inserts red text and sets pendingUpdate; a background thread, started
 * by the constructor, wakes every repaintDelay milliseconds and, when the flag is set, shows and
 * raises the window and appends an empty line to scroll to the end. appendLine and
 * appendColoredLine insert text directly and scroll. Both buttons and the window's close control
 * flush the ConsoleLog passed in first; close and the window control then end the process, while
 * ignore only hides the window until the next error.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class ExceptionDialog extends JFrame implements ActionListener, WindowListener, Runnable {
   private JPanel mainPanel = new JPanel();
   private JPanel buttonPanel = new JPanel();
   private JPanel messagePanel = new JPanel();
   private JLabel messageLabel1 = new JLabel("An exception has occured. You can try to ignore this, but if that does not work,");
   private JLabel messageLabel2 = new JLabel("please send the logfile to the author of this software!");
   private JLabel prefixLabel = new JLabel("You can ");
   private JButton closeButton = new JButton("close this application");
   private JLabel orLabel = new JLabel(" or ");
   private JButton ignoreButton = new JButton("try to ignore exception...");
   private JPanel textPanel = new JPanel();
   /**
    * Its document must be a DefaultStyledDocument, or the cast in the constructor throws
    * ClassCastException.
    */
   private JTextPane logPane;
   private JScrollPane logScrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
   private DefaultStyledDocument logDocument;
   private SimpleAttributeSet sas;
   /**
    * Set by appendError and cleared by run before the window is raised, so an error appended
    * meanwhile raises it again.
    */
   private volatile boolean pendingUpdate;
   private Thread repaintThread;
   /**
    * Sleep between checks in run: an error appended just after a check waits up to about 2000 ms
    * before the window appears.
    */
   private int repaintDelay = 2000;
   private ConsoleLog statusLog;

   public ExceptionDialog(ConsoleLog statusLog, JTextPane logPane) {
      super("Exception log");
      this.sas = new SimpleAttributeSet();
      this.pendingUpdate = false;
      this.statusLog = statusLog;
      this.logPane = logPane;
      this.logDocument = (DefaultStyledDocument)this.logPane.getStyledDocument();
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Centres the 550 by 450 window by offsetting half of each, 275 and 225, from the screen
      // centre.
      this.setBounds(screenSize.width / 2 - 275, screenSize.height / 2 - 225, 550, 450);
      this.mainPanel.setLayout(new BorderLayout());
      logPane.setFont(new Font("SansSerif", Font.PLAIN, 12));
      logPane.setBackground(Color.BLACK);
      logPane.setForeground(Color.lightGray);
      logPane.setEditable(false);
      logPane.setDoubleBuffered(true);
      this.textPanel.setLayout(new BorderLayout());
      this.textPanel.add(logPane, "Center");
      this.logScrollPane.setViewportView(this.textPanel);
      this.logScrollPane.setPreferredSize(new Dimension(500, 400));
      this.mainPanel.add(this.logScrollPane, "Center");
      this.buttonPanel.add(this.prefixLabel);
      this.buttonPanel.add(this.closeButton);
      this.buttonPanel.add(this.orLabel);
      this.buttonPanel.add(this.ignoreButton);
      this.mainPanel.add(this.buttonPanel, "South");
      this.messagePanel.setLayout(new FlowLayout());
      this.messagePanel.setMinimumSize(new Dimension(500, 45));
      this.messagePanel.setPreferredSize(new Dimension(500, 45));
      this.messagePanel.add(this.messageLabel1);
      this.messagePanel.add(this.messageLabel2);
      this.mainPanel.add(this.messagePanel, "North");
      this.setContentPane(this.mainPanel);
      this.closeButton.addActionListener(this);
      this.ignoreButton.addActionListener(this);
      this.addWindowListener(this);
      this.repaintThread = new Thread(this);
      // A freshly created Thread is never alive, so this always starts the polling loop.
      if(!this.repaintThread.isAlive()) {
         this.repaintThread.start();
      }

   }

   /**
    * Does no window work itself; showing the window is left to run, which sees pendingUpdate on
    * its next wake-up. The flag is set even if the insert failed.
    */
   public final synchronized void appendError(String text) {
      // sas is shared by all appends, so each one sets its colour before inserting, holding the
      // lock insertText also takes.
      StyleConstants.setForeground(this.sas, Color.RED);

      try {
         this.logDocument.insertString(this.logDocument.getLength(), text, this.sas);
      } catch (Exception e) {
         System.out.println("Exception in ExceptionDialog...");
      }

      this.pendingUpdate = true;
   }

   /**
    * After appending at the end of the document, refreshes the scroll pane and moves the view to
    * the vertical scroll bar's maximum so the newest text is shown.
    */
   private synchronized void insertText(String text, Color color) {
      StyleConstants.setForeground(this.sas, color);

      try {
         this.logDocument.insertString(this.logDocument.getLength(), text, this.sas);
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.logScrollPane.updateUI();
      this.logScrollPane.getViewport().updateUI();
      this.logScrollPane.getViewport().setViewPosition(new Point(0, this.logScrollPane.getVerticalScrollBar().getMaximum()));
   }

   public final void appendColoredLine(String text, Color color) {
      this.insertText(text + "\n", color);
   }

   public final void appendLine(String text) {
      this.insertText(text + "\n", Color.lightGray);
   }

   /**
    * Close and ignore both flush statusLog first; close then ends the JVM, ignore hides the
    * window, which run shows again after the next appendError.
    */
   public final void actionPerformed(ActionEvent event) {
      if(event.getSource().equals(this.closeButton)) {
         this.statusLog.flush();
         System.exit(0);
      }

      if(event.getSource().equals(this.ignoreButton)) {
         this.statusLog.flush();
         this.setVisible(false);
      }

   }

   public final void windowActivated(WindowEvent event) {
   }

   public final void windowClosed(WindowEvent event) {
   }

   /**
    * The window's close control exits the application like the close button, rather than merely
    * hiding the dialog.
    */
   public final void windowClosing(WindowEvent event) {
      this.statusLog.flush();
      System.exit(0);
   }

   public final void windowDeactivated(WindowEvent event) {
   }

   public final void windowDeiconified(WindowEvent event) {
   }

   public final void windowIconified(WindowEvent event) {
   }

   public final void windowOpened(WindowEvent event) {
   }

   // Periodically brings the dialog to the front once new error text has been appended.
   public final void run() {
      // The loop has no exit; an interrupted sleep only prints the stack trace and goes on to the
      // check.
      while(true) {
         try {
            Thread.sleep(this.repaintDelay);
         } catch (Exception e) {
            e.printStackTrace();
         }

         if(this.pendingUpdate) {
            this.pendingUpdate = false;
            // Switching always-on-top on and off lifts the window above others without leaving it
            // pinned there.
            this.setAlwaysOnTop(true);
            this.setAlwaysOnTop(false);
            if(!this.isVisible()) {
               this.setVisible(true);
            }

            this.toFront();
            // The empty line goes through insertText, so it waits for a running appendError and
            // leaves the view scrolled to the end.
            this.appendLine("");
            this.validate();
         }
      }
   }
}
