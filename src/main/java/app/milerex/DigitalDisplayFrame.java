/*
 * Builds a 300 by 100 window centred on the screen, with a DigitalDisplayPanel filling the centre
 * that paints this frame's data as large text.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;

/**
 * Display window whose DigitalDisplayPanel shows the frame's data as one large centred line.
 */
public final class DigitalDisplayFrame extends DisplayFrame {
   public DigitalDisplayFrame(int id, String name, Object firstArg, Object secondArg, Object thirdArg) {
      super(id, name, firstArg, secondArg, thirdArg);
      this.defaultTitle = "Digital Display";
      this.setTitle(this.defaultTitle + " - " + this.getName());
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      this.setSize(300, 100);
      // The size is set first so centring uses the new width and height: on a 1920x1080 screen the
      // origin is (810, 490).
      this.setLocation(screenSize.width / 2 - this.getWidth() / 2, screenSize.height / 2 - this.getHeight() / 2);
      this.getContentPane().setLayout(new BorderLayout());
      DigitalDisplayPanel panel = new DigitalDisplayPanel(this);
      this.getContentPane().add(panel, BorderLayout.CENTER);
   }
}
