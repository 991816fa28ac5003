/*
 * Shows the frame's data as one block of text that each refresh replaces, in a colour picked by
 * colorIndex and a size from fontSize. Both start from the construction options, parsed by option,
 * and the setters only change fields, so they take effect at the next refresh.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public final class TextDisplayFrame extends DisplayFrame {
   private JTextPane textPane = new JTextPane();
   private JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
   private DefaultStyledDocument document;
   /**
    * Shared by every refresh, which overwrites its colour and size before inserting.
    */
   private SimpleAttributeSet attributes;
   /**
    * Applied to the inserted text unchanged. Third option, or 16, until setFontSize is called.
    */
   private int fontSize;
   /**
    * Values 0 to 7 pick a colour in refresh; anything else falls back to white, like 0.
    */
   private int colorIndex;

   public TextDisplayFrame(int id, String name, Object firstArg, Object secondArg, Object thirdArg) {
      super(id, name, firstArg, secondArg, thirdArg);
      this.document = (DefaultStyledDocument)this.textPane.getStyledDocument();
      this.attributes = new SimpleAttributeSet();
      // thirdArg gives the font size and secondArg the colour index; firstArg only goes to
      // DisplayFrame.
      this.fontSize = option(thirdArg, 16);
      this.colorIndex = option(secondArg, 0);
      this.defaultTitle = "Text Display";
      this.setBounds(30, 30, 250, 200);
      // The pane's 16 point font is only the base; refresh gives inserted text its own size
      // attribute.
      this.textPane.setFont(new Font("Monospaced", Font.BOLD, 16));
      this.textPane.setBackground(Color.BLACK);
      this.textPane.setForeground(Color.WHITE);
      this.textPane.setEditable(false);
      this.textPane.setCaretColor(Color.white);
      this.textPane.setAutoscrolls(true);
      this.textPane.setText("");
      this.scrollPane.setViewportView(this.textPane);
      this.scrollPane.setAutoscrolls(true);
      this.scrollPane.updateUI();
      this.scrollPane.getViewport().updateUI();
      this.scrollPane.getVerticalScrollBar().setBlockIncrement(25);
      this.scrollPane.getVerticalScrollBar().setUnitIncrement(10);
      this.getContentPane().setLayout(new BorderLayout());
      this.getContentPane().add(this.scrollPane);
   }

   // an option as a positive number, else the default
   private static int option(Object o, int def) {
      // Any failure, including a null option's toString, yields def: 12 gives 12, while 0, -3 or
      // abc give def.
      try { int v = Integer.parseInt(o.toString()); return v > 0 ? v : def; } catch (Exception e) { return def; }
   }

   public final void setColorIndex(int colorIndex) {
      this.colorIndex = colorIndex;
   }

   public final void setFontSize(int fontSize) {
      this.fontSize = fontSize;
   }

   public final void refresh() {
      // refresh expects the data to hold a String.
      String text = (String)this.data;
      switch(this.colorIndex) {
      case 0:
      default:
         StyleConstants.setForeground(this.attributes, Color.WHITE);
         break;
      case 1:
         StyleConstants.setForeground(this.attributes, Color.LIGHT_GRAY);
         break;
      case 2:
         StyleConstants.setForeground(this.attributes, Color.GRAY);
         break;
      case 3:
         StyleConstants.setForeground(this.attributes, Color.RED);
         break;
      case 4:
         StyleConstants.setForeground(this.attributes, Color.GREEN);
         break;
      case 5:
         StyleConstants.setForeground(this.attributes, Color.BLUE);
         break;
      case 6:
         StyleConstants.setForeground(this.attributes, Color.YELLOW);
         break;
      case 7:
         StyleConstants.setForeground(this.attributes, Color.CYAN);
      }

      // Set on every refresh, so a new fontSize applies to the whole text shown next.
      StyleConstants.setFontSize(this.attributes, this.fontSize);

      try {
         App.statusLog.trace("TEXT DISPLAY: " + text);
         // Clearing first and inserting at offset 0 leaves only the latest data on screen, not a
         // growing log.
         this.textPane.setText("");
         this.document.insertString(0, text, this.attributes);
         if(this.textPane != null && this.scrollPane != null && this.scrollPane.getViewport() != null) {
            try {
               this.scrollPane.updateUI();
               this.scrollPane.getViewport().updateUI();
               // Moves the view to the scroll bar's maximum so the end of long text is visible.
               this.scrollPane.getViewport().setViewPosition(new Point(0, this.scrollPane.getVerticalScrollBar().getMaximum()));
            } catch (Exception e) {
               // A failure while scrolling is logged separately and ends refresh; failures of the
               // insert itself reach the outer catch.
               App.statusLog.printColored("ERROR WHILE UPDATING TEXT DISPLAY OUTPUT!", Color.RED);
               App.statusLog.logError(e, "ERROR WHILE UPDATING TEXT DISPLAY OUTPUT!");
               return;
            }

         }
      } catch (Exception e) {
         App.statusLog.logException(e, "RP6Console->printToConsole->Exception");
      }
   }
}
