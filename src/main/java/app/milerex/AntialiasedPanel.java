/*
 * A BarMeter built with fixed values plus the caller's texts and colours; paint turns on
 * antialiasing and then leaves all drawing to BarMeter.
 */
package app.milerex;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

final class AntialiasedPanel extends BarMeter {
   AntialiasedPanel(String prefix, String suffix, Color background, Color border, Color bar, Color barTop, Color text, Color ok) {
      super(190, 40, 255, true, prefix, suffix, background, border, bar, barTop, text, 0, 0, ok);
   }

   public final void paint(Graphics graphics) {
      Graphics2D g2 = (Graphics2D)graphics;
      // Set before super.paint so the inherited drawing is smoothed.
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      super.paint(graphics);
   }
}
