/*
 * Menu bar whose only drawing is an icon: it fills its background when opaque and paints the
 * frame's icon image scaled to the TitleBar icon box.
 */
package app.milerex;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.UIManager;

final class TitleMenuBar extends JMenuBar {
    private TitleBar _titleBar;

    TitleMenuBar(TitleBar titleBar) {
      super();
      this._titleBar = titleBar;
    }

    @Override
    public final void paint(Graphics g) {
      Frame frame = _titleBar.getFrame();

      if (isOpaque()) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
      }

      Image image = null;

      if (frame != null)
        image = frame.getIconImage();

      if (image != null) {
        g.drawImage(image, 0, 0, TitleBar.iconWidth, TitleBar.iconHeight, null);
      } else {
        // With no frame or no icon image, the look and feel's internal frame icon is painted at
        // its own size; if that is absent, only the background shows.
        Icon icon = UIManager.getIcon("InternalFrame.icon");

        if (icon != null)
          icon.paintIcon(this, g, 0, 0);
      }
    }

    @Override
    public final Dimension getMinimumSize() {
      return getPreferredSize();
    }

    @Override
    public final Dimension getPreferredSize() {
      Dimension size = super.getPreferredSize();
      // Never smaller than the icon box in either dimension, and the minimum size matches.
      return new Dimension(Math.max(TitleBar.iconWidth, size.width),
                           Math.max(size.height, TitleBar.iconHeight));
    }
  }
