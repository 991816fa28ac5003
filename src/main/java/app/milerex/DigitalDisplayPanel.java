/*
 * Paints the owning DigitalDisplayFrame's current data as white text centred on a black fill, with
 * the font size scaled to the panel height.
 */
package app.milerex;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

final class DigitalDisplayPanel extends JPanel {
   private DigitalDisplayFrame owner;

   public DigitalDisplayPanel(DigitalDisplayFrame owner) {
      this.owner = owner;
      this.setOpaque(false);
   }

   public final void paint(Graphics graphics) {
      Graphics2D g2 = (Graphics2D)graphics;
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // font size follows the panel height, capped at 200
      double fontSize = this.getHeight() * 0.8D < 200.0D?this.getHeight() * 0.8D:200.0D;
      // A 150 px tall panel gives 0.8 × 150 = 120 points; any height of 250 px or more gives 200.
      g2.setFont(new Font("SansSerif", Font.PLAIN, (int)fontSize));
      FontMetrics metrics = this.getFontMetrics(graphics.getFont());
      String text = this.owner.getData().toString();
      int textWidth = metrics.stringWidth(text);
      g2.setColor(Color.black);
      g2.fillRect(0, 0, this.getWidth(), this.getHeight());
      g2.setColor(Color.WHITE);
      // Half the measured width left of centre centres the text horizontally; the baseline sits a
      // quarter font height below the middle.
      g2.drawString(text, this.getWidth() / 2 - textWidth / 2, this.getHeight() / 2 + metrics.getHeight() / 4);
   }
}
