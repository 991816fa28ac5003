package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 *
 * RP6 Serial Terminal Class.
 * This Class is handling the input and output of the Terminal!
 
 
 */
public final class TerminalPanel extends MilerexBasePanel
		implements ActionListener, AdjustmentListener, ComponentListener, FocusListener, KeyListener, MouseListener {

  // JPanel to wrap the serial terminal
  private JPanel outerPanel = new JPanel();

  // main content panel
  private JPanel contentPanel = new JPanel();

  // panel containing the input and prompt, container
  private JPanel inputPanel = new JPanel();

  // the RP6 Terminal input Textfield
  private JTextField inputField = new JTextField("", 2);

  // Terminal Output-FIeld
  private JTextPane outputPane = new JTextPane();

  // Scrollpane for the complete Terminal
  private JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

  // Document representing the terminal
  private DefaultStyledDocument document = (DefaultStyledDocument) outputPane.getStyledDocument();

  // set of style attributes
  private SimpleAttributeSet attributes = new SimpleAttributeSet();

  // The prompt in the terminal
  private JTextField promptField = new JTextField("# ");

  // Previous Text for redraw in Terminal
  private String linePrefix = new String();

  // rp6 Line Prefix, if at Start
  private boolean noNewlineBefore = false;

  // my termianl standard color
  private Color defaultColor = Color.LIGHT_GRAY;

  // my termianl alternative color
  private Color altColor = Color.WHITE;

  // my termianl theme
  private String themeName;

  // Filechooser for storing the terminal output!
  private JFileChooser fileChooser = new JFileChooser();

  // the custom caret
  private ColoredCaret caret = new ColoredCaret();

  // mode!
  private int mode = 0;

  // the background color
  private Color backgroundColor = new Color(225, 235, 240);

  // the main text color
  private Color foregroundColor = new Color(0, 0, 0);
  
  // the caret color
  private Color caretColor = new Color(0, 0, 0);

  // count, how many times the terminal got an error!
  private int errorCount = 0;

  // Timer which updates the terminal layout
  Timer layoutTimer = new Timer(50, new TimerStopListener(this));

  // Two Constructors; with given mode / without given mode (mode = 0)
  public TerminalPanel() {
    this(0);
  }
  
  /**
   * Mode 0 drives the serial driver and mode 1 the WiFi connection. Any other value prints no
   * banner, and the command branches keyed on mode do nothing.
   */
  public TerminalPanel(int m) {

    // set mode
    mode = m;

    // Custom color theme set!
    setTheme(App.terminalTheme);

    // Settings of the Inputfield
    inputField.setEditable(true);
    inputField.setCaret(caret);
    inputField.addKeyListener(this);
    inputField.setFont(new Font("Monospaced", Font.PLAIN, 11));
    inputField.setBorder(BorderFactory.createEmptyBorder());

    // Settings of the Outputpane
    outputPane.setFont(new Font("Monospaced", Font.PLAIN, 11));
    outputPane.setEditable(false);
    outputPane.addMouseListener(this);
    // Without text selection, this listener sends focus from the output pane back to the input
    // field, so output cannot be selected.
    if (!App.allowTextSelection) outputPane.addFocusListener(this);

    this.addFocusListener(this);

    // Layout and components of the input field
    inputPanel.setLayout(new BorderLayout());

    promptField.setBorder(new EmptyBorder(0, 3, 0, 0));
    promptField.setEditable(false);
    // The prompt is fixed at 16 pixels wide; updateLayout never resizes it.
    promptField.setPreferredSize(new Dimension(16, 10));
    promptField.setBounds(0, 0, 16, 10);
    promptField.setFont(new Font("Monospaced", Font.PLAIN, 11));
    inputPanel.add(promptField, BorderLayout.WEST);

    inputPanel.add(inputField, BorderLayout.CENTER);

    // layout and components of the content panel
    contentPanel.setLayout(null);
    // contentPanel has no layout manager, so outputPane and inputPanel are placed only by the
    // bounds that updateLayout sets.
    contentPanel.add(outputPane);
    outputPane.setAutoscrolls(true);

    contentPanel.add(inputPanel);
    contentPanel.setAutoscrolls(true);

    scrollPane.setViewportView(contentPanel);
    scrollPane.setAutoscrolls(true);

    scrollPane.setDoubleBuffered(true);

    // layout and components of the self GUI
    outerPanel.setLayout(new BorderLayout());
    outerPanel.add(scrollPane, BorderLayout.CENTER);

    this.setLayout(new GridLayout(1, 1));
    this.add(outerPanel);

    this.addComponentListener(this);
    outputPane.addComponentListener(this);

    // Update components
    scrollPane.updateUI();
    scrollPane.getViewport().updateUI();

    scrollPane.getVerticalScrollBar().setBlockIncrement(25);
    scrollPane.getVerticalScrollBar().setUnitIncrement(10);

    promptField.repaint();
    promptField.updateUI();

    // Assign EventListeners
    outerPanel.addFocusListener(this);

    promptField.addFocusListener(this);

    contentPanel.addMouseListener(this);
    outerPanel.addMouseListener(this);
    this.addMouseListener(this);

    // Clearing Text Areas
    outputPane.setText("");
    inputField.setText("");

    // print Terminal infos
    if (mode == 0) {
      // setTheme above must run first: printToConsole reads themeName, and a null themeName would
      // drop it into its catch with nothing printed.
      printToConsole("RobotLoader Serial Terminal", altColor);
    } else if (mode == 1) {
      printToConsole("RobotLoader Network / WIFI Terminal", Color.GREEN);
    }

    // printLine leaves a pending newline, so the next output starts on its own line.
    printLine(" - type \".help\" for command list!");
    // filechooser
    fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
    fileChooser.setFileFilter(new TerminalFileFilter());
  }

  // Removes the focus listener of the output pane and re-adds it unless flag is set.
  public final void setFocusEnabled(boolean flag) {
    // Removing first keeps the listener from being added twice; true leaves the output pane free
    // to hold focus for selecting text.
    outputPane.removeFocusListener(this);
    if (!flag) outputPane.addFocusListener(this);
  }

  // names used by the display parser's flush actions and the preferences
  public final void appendText(String text, Color tColor) { printToConsole(text, tColor); }
  public final void applyTheme(String name) { setTheme(name); }
  public final void setAllowTextSelection(boolean flag) { setFocusEnabled(flag); }

  // set the terminal theme
  public final void setTheme(String name) {
    // A null name selects the standard theme, so themeName is never null afterwards and
    // printToConsole can compare it.
    if (name == null) name = "Black/White (Standard)";

    themeName = name;

    // set Terminal theme
    if (name != null) {
      // Names are matched exactly; any unknown name falls through to the black theme.
      if (name.equals("Light-Blue/Black")) {

        inputField.setBackground(backgroundColor);
        inputField.setForeground(caretColor);
        inputField.setCaretColor(caretColor);

        outputPane.setBackground(backgroundColor);
        outputPane.setForeground(foregroundColor);
        outputPane.setCaretColor(foregroundColor);
        
        promptField.setForeground(caretColor);
        promptField.setBackground(backgroundColor);

        contentPanel.setBackground(backgroundColor);
        inputPanel.setBackground(backgroundColor);

        defaultColor = foregroundColor;
        altColor = caretColor;

        caret.setColor(foregroundColor);

        StyleConstants.setForeground(attributes, Color.BLACK);
        // Replacing the attributes over the whole document recolors all text printed so far in one
        // color, dropping earlier per-message colors.
        document.setCharacterAttributes(0, document.getLength(), attributes, true);

      } else if (name.equals("Blue/White")) {

        // Uses the same field colors as Light-Blue/Black; only the recolor of existing text
        // differs, white instead of black.
        inputField.setBackground(backgroundColor);
        inputField.setForeground(caretColor);
        inputField.setCaretColor(caretColor);

        outputPane.setBackground(backgroundColor);

        outputPane.setForeground(foregroundColor);

        outputPane.setCaretColor(foregroundColor);
        promptField.setForeground(caretColor);
        promptField.setBackground(backgroundColor);
        contentPanel.setBackground(backgroundColor);
        inputPanel.setBackground(backgroundColor);

        defaultColor = foregroundColor;
        altColor = caretColor;

        caret.setColor(foregroundColor);

        StyleConstants.setForeground(attributes, Color.WHITE);
        document.setCharacterAttributes(0, document.getLength(), attributes, true);

      } else {

        inputField.setBackground(Color.BLACK);
        inputField.setForeground(Color.GRAY);
        inputField.setCaretColor(Color.GRAY);

        outputPane.setBackground(Color.BLACK);
        outputPane.setForeground(Color.WHITE);
        outputPane.setCaretColor(Color.white);
        promptField.setForeground(Color.GRAY);
        promptField.setBackground(Color.BLACK);
        contentPanel.setBackground(Color.BLACK);
        inputPanel.setBackground(Color.BLACK);

        defaultColor = Color.LIGHT_GRAY;
        altColor = Color.WHITE;

        caret.setColor(Color.WHITE);

        StyleConstants.setForeground(attributes, Color.LIGHT_GRAY);
        document.setCharacterAttributes(0, document.getLength(), attributes, true);

      }
    }
  }

  // prints a text to the Terminal, also handles theme changes
  public final void printToConsole(String text, Color tColor) {
    // convert text before displaying it
    try {
      // handle theme
      if (themeName.equals("Light-Blue/Black")) {
        // Only in the Light-Blue/Black theme are the light colors meant for a dark background
        // mapped to dark ones; other colors and themes pass through unchanged.
        if (tColor.equals(Color.WHITE)) tColor = foregroundColor;
        else if (tColor.equals(Color.GRAY)) tColor = caretColor;
        else if (tColor.equals(Color.lightGray)) tColor = foregroundColor;
      }

      StyleConstants.setForeground(attributes, tColor);

      if (mode == 1) App.statusLog.log("NETWORK TERMINAL: " + text);
      else App.statusLog.log("TERMINAL: " + text);

      // Cleaner here if terminal size is too big!
      if (document.getLength() > 231072) {
        // Past 231072 characters, the oldest fifth plus room for the new text is removed. At
        // 240000 characters and 100 new ones, r is 48100, leaving 191900 before the insert. The
        // cut can fall mid-line.
        int r = (document.getLength() / 5) + text.length();	//calculate Range to clear text...
        document.remove(0, r);	//remove first characters and insert new text
        App.statusLog.freeMemory();
        document.insertString(document.getLength(), linePrefix + text, attributes);
        // noNewlineBefore is true when this text went onto the current line with no pending newline
        // before it; keyTyped then opens its echo with its own newline.
        noNewlineBefore = linePrefix.equals("");
        linePrefix = "";

        // After trimming, layout is deferred to the 50 ms timer instead of running on every call.
        if (!layoutTimer.isRunning()) layoutTimer.start();
      } else {
        document.insertString(document.getLength(), linePrefix + text, attributes);
        noNewlineBefore = linePrefix.equals("");
        linePrefix = "";

        // While the timer is pending, its update will cover this text, so no immediate layout is
        // done.
        if (!layoutTimer.isRunning()) updateLayout();

      }
    } catch (Exception e) {
      App.statusLog.reportError(e, "RP6Console->printToConsole->Exception");
      errorCount++;
    }
  }

  // prints a text, the next text starts on a new line
  private void printLine(String text, Color tColor) {
    printToConsole(text, tColor); //call other, overloaded method
    // The newline is kept pending rather than printed, so it appears at the start of the next
    // output; each printLine("") therefore adds one blank line.
    linePrefix = "\n";
  }

  // prints a text, the next text starts on a new line
  private void printLine(String text) {
    printToConsole(text, defaultColor); //call other, overloaded method
    linePrefix = "\n";
  }

  // clear Terminal, Method, also for adding new Methods
  private void clearTerminal() {
    // clear Outputfield
    outputPane.setText("");
    printLine("Terminal cleared!");
  }

  // Override ActionPerformed
  public final void actionPerformed(ActionEvent e) {
    try {
      App.statusLog.debug("RP6Terminal.actionPerformed: " + e.getActionCommand());

      // MenuEntries
      if (e.getActionCommand().equals("SAVE_TERM")) {
        // Saves the plain text only, without colors; writeFile reports its own errors, so its
        // return code is not checked here.
        if (fileChooser.showSaveDialog(App.mainFrame) == JFileChooser.APPROVE_OPTION) {
          Util.writeFile(outputPane.getText(), fileChooser.getSelectedFile());
        }
      }

      if (e.getActionCommand().equals("CLEAR_TERM")) {
        clearTerminal();
      }

    } // Catch exception error
    catch (Exception ex) {
      App.statusLog.reportError(ex, "ERROR SAVE/CLEAR TERMINAL!");
      errorCount++;
    }
  }

  // handle Keypressed events, if a key was pressed and a key released!
  public final void keyPressed(KeyEvent e) {

  } // These unused method is required for the Interface

  public final void keyReleased(KeyEvent e) {
  } // These unused method is required for the Interface

  public final void keyTyped(KeyEvent e) {

    try {
      // Only Enter acts; other typed characters are left to the input field.
      if (e.getKeyChar() == '\n') {	//If newline
        String text = new String();

        if (noNewlineBefore) text = "\n";	//allocate line
        // The echo is printed in gray with the "# " prompt before the command runs, so any command
        // output follows it.
        printLine(text + "# " + inputField.getText(), Color.gray);
        noNewlineBefore = false;
        // Matching uses the lowercased text, so ".HELP" works; the plain-text branch still sends
        // the text as typed.
        String cmd = inputField.getText().toLowerCase();	//Commands are always lowercase!

        if (cmd != null) {
          // HELP - command called!
          if (cmd.equals(".help")) {
            printLine("Terminal - HELP");
            printLine("");
            printLine("Command:");
            printLine("1.> .help  - display this message");
            printLine("2.> .clear  - clear the terminal");
            printLine("3.> .$$$  - send $$$ with 250ms pause and without CR/LF to enter WIFI Module command mode!");
            printLine("4.> .n<number>  - write number to Port.\nNumber in hexadecimal, decimal or octal format!\nThe Numbers should be in range of 0 - 255!");
            printLine("Hint: Numbers can be separated by commas and will be\ntransmitted sequencially!");
            printLine("Example: .n0x44,0x88,0xFA,0xCD,0x00,255,0,128,077");
            printLine("");
            printLine("Take care of the \".\" in front of the commands!");
            printLine("Any other string will be transmitted over the selected\ncomport when you hit return!");
            printLine(" ", Color.GRAY);
          // CLEAR - terminal command called!
          } else if (cmd.equals(".clear")) {
            clearTerminal();
          } // ENTER Command mode for WIFI network!
          else if (cmd.equals(".$$$")) {
            printLine("Enter Command Mode...", Color.CYAN);

            // if serial mode
            if (mode == 0) {
              // slow down command sending to wifi module
              if (App.serialDriver != null && App.serialDriver.reconnect()) {
                App.serialDriver.send("$$$");
                App.serialDriver.readDeviceInfo();

                try {
                  // The 250 ms pause follows the send and runs on the thread delivering the key
                  // event, so the next Enter is handled no sooner.
                  Thread.sleep(250);
                } catch (Exception ee) {}
              }
            } // if mode is network
            else if (mode == 1) {
              if (App.wifiConnection != null && App.wifiConnection.isConnected()) {
            	App.statusLog.log("NET TERMINAL ENTER CMD MODE >>: $$$ \n");

                App.wifiConnection.send("$$$");

                try {
                  Thread.sleep(250);
                } catch (Exception ee) {}
              }
            }
          } // RP6-Write Command!
          else if (cmd.trim().startsWith(".n")) {
            int[] numbers;

            if ((numbers = parseNumbers(cmd)) != null) {
              boolean tooBig = false;
              boolean tooSmall = false;
              boolean connError = false;

              // Numbers are sent only in serial mode; in network mode this branch sends and prints
              // nothing after parsing.
              if (mode == 0 && App.serialDriver != null) {
                printToConsole("TX:", Color.BLUE);
                for (int i : numbers) {
                  // Out-of-range values are still sent; they are shown in yellow and warned about
                  // after the loop.
                  if (i > 255) tooBig = true;
                  if (i < 0) tooSmall = true;

                  // send one by one, checking the port for each number
                  if (App.serialDriver.reconnect()) {
                    printToConsole(" ->" + i, (i >= 0 && i <= 255) ? Color.GREEN : Color.YELLOW);
                    App.serialDriver.connect(i);
                    App.serialDriver.readDeviceInfo();
                  } else {
                    printToConsole(" ->" + i, Color.RED);
                    connError = true;
                  }
                }
                // append line ending
                if (mode == 0) App.serialDriver.send(App.getLineEnding());
                else if (mode == 1) App.serialDriver.send(App.getNetLineEnding());

                // newLine
                printLine("");
              }

              if (tooBig) printLine("Warning: One or more numbers are greater than 255!\nCorrect Data Transmission can not be guaranteed.",
                    Color.YELLOW);
              if (tooSmall) printLine("Warning: One or more numbers are negative!\nCorrect Data Transmission can not be guaranteed.",
                    Color.YELLOW);
              if (connError) printLine("Error: Comport is not open!", Color.RED);
            }
          } // default: just transmit over serial wire or network
          else {
            if (mode == 0) {
              // Nothing is sent when the port cannot be opened; an error dialog is shown instead.
              if (App.serialDriver != null && App.serialDriver.reconnect()) {
                String eingabe = inputField.getText();
                // concat string and append newline
                if (App.serialDriver != null) {
                  App.serialDriver.send(eingabe + App.getLineEnding());
                  App.serialDriver.readDeviceInfo();
                }
              } else
                App.showError(App.messages.getString("boot.error.portNotOpen"), App.messages.getString("error.msgTitle"),
                    223);
            } else if (mode == 1) {
              if (App.wifiConnection != null && App.wifiConnection.isConnected()) {
                String eingabe = inputField.getText();
                // concat string and append newline
                
                App.statusLog.log("NET TERMINAL OUT >>: " + eingabe + "\n");
                
                App.wifiConnection.send(eingabe + App.getNetLineEnding());
              } else
                App.showError(App.messages.getString("boot.error.portNotOpen"), App.messages.getString("error.msgTitle"),
                    223);
            }
          }
        }
        // The input is cleared after every handled Enter; an exception skips this and leaves the
        // text in place.
        inputField.setText("");
      }
    } catch (Exception ex) {
      App.statusLog.reportError(ex, "ERROR WHILE TYPING TEXT TO TERMINAL!");
      errorCount++;
    }
  }

  // parse numbers form user input
  private int[] parseNumbers(String line) {
    line = line.trim();
    // Drops the leading ".n"; callers pass only lines whose trimmed text starts with it.
    line = line.substring(2);

    // split discards trailing empty pieces, so ".n1,2," gives two numbers; an empty middle piece,
    // or a bare ".n", fails in decode.
    String[] split = line.split("\\,");
    int[] numbers = new int[split.length];

    // Integer.decode accepts decimal, 0x or # hex and leading-zero octal, with an optional sign:
    // "0x44,077,255" gives 68, 63, 255. Spaces are not trimmed, so "1, 2" fails.
    try {
      for (int i = 0; i < split.length; i++)
        numbers[i] = Integer.decode(split[i]);
    } catch (NumberFormatException e) {
      App.statusLog.logError(e, "Wrong Number Format in Terminal input!");
      printLine("ERROR: WRONG NUMBER FORMAT!", Color.RED);
      return (null);
    }
    return (numbers);
  }

  // Calculate width, regarding to the lines!
  public final void updateLayout() {
    // The sizing pass runs twice so that the second pass works from the bounds the first one set,
    // such as outputPane's new width.
    try {
      if (outputPane != null && inputField != null && contentPanel != null && inputPanel != null && scrollPane.getViewport() != null &&
            outputPane.getPreferredSize() != null && outputPane.getPreferredScrollableViewportSize() != null) {
        try {
			// size of the outputpane and inputpane
			contentPanel.setPreferredSize(new Dimension(outputPane.getPreferredScrollableViewportSize().width, outputPane
			      .getPreferredScrollableViewportSize().height + 16));

			// The preferred height leaves 16 pixels below the output and the bounds leave 18, room
			// for the one-line input row.
			contentPanel.setBounds(0, 0, contentPanel.getPreferredSize().width, outputPane.getPreferredSize().height + 18);

			outputPane.setBounds(0, 0, contentPanel.getWidth(), outputPane.getPreferredSize().height);

			contentPanel.setPreferredSize(new Dimension(outputPane.getPreferredScrollableViewportSize().width, outputPane
			      .getPreferredScrollableViewportSize().height + 16));

			contentPanel.setBounds(0, 0, contentPanel.getPreferredSize().width, outputPane.getPreferredSize().height + 18);

			outputPane.setBounds(0, 0, contentPanel.getWidth(), outputPane.getPreferredSize().height);

			inputField.setPreferredSize(new Dimension(outputPane.getPreferredSize().width + 36, inputField
			      .getPreferredSize().height));

			// The input row overlaps the last 4 pixels of the output, is 18 pixels tall and stops
			// 18 pixels short of the right edge.
			inputPanel.setBounds(0, outputPane.getPreferredSize().height - 4, contentPanel.getWidth() - 18, 18);

			inputField.repaint();
			promptField.repaint();

			// Scroll-position always to bottom!
			scrollPane.getViewport().setViewPosition(new Point(0, scrollPane.getVerticalScrollBar().getMaximum()));
			// Every update scrolls to the bottom and the left edge, so a user who scrolled up is
			// moved back on the next output.
			scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
			scrollPane.getHorizontalScrollBar().setValue(0);

			scrollPane.repaint();
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Index errors are logged here without counting in errorCount; other exceptions reach
			// the outer catch and are counted.
			App.statusLog.print("ERROR WHILE UPDATING TERMINAL OUTPUT!", Color.RED);
			App.statusLog.logError(ex, "ERROR WHILE UPDATING TERMINAL OUTPUT!");
		}
      }
    } catch (Exception ex) {
      App.statusLog.print("ERROR WHILE UPDATING TERMINAL OUTPUT!", Color.RED);
      App.statusLog.logError(ex, "ERROR WHILE UPDATING TERMINAL OUTPUT!");
      errorCount++;
    }
  }

  // request focus for the input field unless text is selected in the output pane
  public final void focusGained(FocusEvent e) {
    try {
      // While the output pane holds a selection it keeps focus so the text can be copied;
      // otherwise focus moves to the input field.
      if (e.getSource().equals(outputPane)) {
        if (outputPane.getSelectedText() == null || outputPane.getSelectedText().length() == 0) inputField.requestFocus();

      } else {	//if not outputPane
        inputField.requestFocus();
      }
    } catch (Exception ex) {
      App.statusLog.reportError(ex, "ERROR WHILE REQUESTING FOCUS IN TERMINAL!");
      errorCount++;
    }
  }

  public final void focusLost(FocusEvent e) {
  } // To implement the Interface

  // Not in use, just for implementation of interface
  public final void componentHidden(ComponentEvent e) {
  }

  // Not in use, just for implementation of interface
  public final void componentMoved(ComponentEvent e) {
  }

  // If this panel is resized, update the layout!
  public final void componentResized(ComponentEvent e) {
    Object source = e.getSource();

    // Only this panel's own resizes trigger a new layout; updateLayout sets outputPane's bounds
    // itself, so reacting to those resizes would trigger it again.
    if (source == this) updateLayout();
  }

  public final void componentShown(ComponentEvent e) {
    try {
      // Focus goes to the input field unless output text is selected, the same rule as in
      // focusGained.
      if (outputPane.getSelectedText() == null || outputPane.getSelectedText().length() == 0) {
        inputField.requestFocus();
      }
      updateLayout();	//Call updateLyout
    } catch (Exception ex) {
      App.statusLog.reportError(ex, "ERROR WHILE REQUESTING FOCUS IN TERMINAL!");
      errorCount++;
    }
  }

  public final void adjustmentValueChanged(AdjustmentEvent e) {
    try {
      Object source = e.getSource();
      // Keeps the prompt and input row painted while either scrollbar moves.
      if (source == scrollPane.getHorizontalScrollBar() || source == scrollPane.getVerticalScrollBar()) {
        inputField.repaint();
        promptField.repaint();
      }
    } catch (Exception ex) {
      App.statusLog.reportError(ex, "ERROR WHILE ADJUSTMENT CHANGED IN TERMINAL!");
      errorCount++;
    }
  }

  // Handle all mouse click
  public final void mouseClicked(MouseEvent e) {
    // Any click on the panels or the output pane moves focus to the input field.
    inputField.requestFocus();
  }

  public final void mouseEntered(MouseEvent e) {
  } // Unused, implements Interface

  public final void mouseExited(MouseEvent e) {
  } // Unused, implements Interface

  // Unused, implements Interface
  public final void mousePressed(MouseEvent e) {

  }

  // Unused, implements Interface
  public final void mouseReleased(MouseEvent e) {

  }
  
  // get mode (serial / network)
  public final int getMode(){
	  // 0 for serial, 1 for network, as set at construction.
	  return this.mode;
  }

}
