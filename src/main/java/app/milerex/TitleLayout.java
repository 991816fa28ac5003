/*
 * Lays out the title bar by hand. The preferred and minimum size is a square derived from the
 * title font's line height. In FRAME style the close button goes at the leading edge, and the icon
 * label, maximize and iconify buttons are placed from the trailing edge inward. Positions come
 * from TitleBar fields, so added or removed components are not tracked.
 */
package app.milerex;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.font.LineMetrics;

import javax.swing.JRootPane;

final class TitleLayout implements LayoutManager {
    private TitleBar _titleBar;

    TitleLayout(TitleBar titleBar) {
      this._titleBar = titleBar;
    }

    @Override
    public final void addLayoutComponent(String name, Component c) {}

    @Override
    public final void removeLayoutComponent(Component c) {}

    @Override
    public final Dimension preferredLayoutSize(Container c) {
      String title = _titleBar.getTitle();

      // A null title is measured as a sample string, so the height still follows the font.
      if (title == null) {
        title = "ABC";
      }

      LineMetrics metrics = _titleBar.getFont().getLineMetrics(title,
								_titleBar.getFontMetrics(_titleBar.getFont()).getFontRenderContext());

      int height = (int)metrics.getHeight();
      // Ten pixels of padding: a line height of 17 gives 27, which FRAME style then raises to
      // iconHeight if that is larger.
      height += 10;
	
      int style = TitleBar.getDecorationStyle(_titleBar);
      // In the FRAME style the height is never below iconHeight. The size is square, so the width does not
      // depend on the title.
      height = Math.max(height, style == JRootPane.FRAME ? TitleBar.iconHeight : 0);
      return new Dimension(height, height);
    }

    @Override
    public final Dimension minimumLayoutSize(Container c) {
      return preferredLayoutSize(c);
    }

    @Override
    public final void layoutContainer(Container c) {

      int style = TitleBar.getDecorationStyle(_titleBar);

      if (style == JRootPane.FRAME) {
        boolean leftToRight = _titleBar.owner == null ? _titleBar.getRootPane().getComponentOrientation().isLeftToRight() : _titleBar.owner.getComponentOrientation().isLeftToRight();

        int w = _titleBar.getWidth();

        int buttonWidth = _titleBar.iconLabel == null || _titleBar.iconLabel.getIcon() == null ? TitleBar.iconWidth : _titleBar.iconLabel.getIcon().getIconWidth();
        int buttonHeight = _titleBar.iconLabel == null || _titleBar.iconLabel.getIcon() == null ? TitleBar.iconHeight : _titleBar.iconLabel.getIcon().getIconHeight();

        // With w = 400 and 16-pixel icons, close sits at x 5 left-to-right, or at 379
        // right-to-left.
        int xOffset = leftToRight ? 5 : w - buttonWidth - 5;
        int yOffset = 3;
        _titleBar.closeButton.setBounds(xOffset, yOffset, buttonWidth, buttonHeight);

        // The icon label takes the trailing slot (380 or 4 in that example); the offset moves even
        // when the label is null, so that slot stays empty.
        xOffset = leftToRight ? w : 0;
        xOffset += leftToRight ? -4 - buttonWidth : 4;

        if (_titleBar.iconLabel != null) {
          _titleBar.iconLabel.setBounds(xOffset, 3, buttonWidth, buttonHeight);

        }

        // Right-to-left, step past the slot so the next button goes to its right.
        if (!leftToRight) xOffset += buttonWidth;

        // Maximize is placed only when the toolkit supports MAXIMIZED_BOTH and the button is
        // attached.
        if (Toolkit.getDefaultToolkit().isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
          if (_titleBar.maximizeButton.getParent() != null) {
            // Maximize steps in by 10 plus one button width: 354 left-to-right, or 30 and then 46
            // right-to-left.
            xOffset += leftToRight ? -10 - buttonWidth : 10;
            _titleBar.maximizeButton.setBounds(xOffset, yOffset, buttonWidth, buttonHeight);

            if (!leftToRight) xOffset += buttonWidth;
          }

        }

        if ((_titleBar.iconifyButton != null) && (_titleBar.iconifyButton.getParent() != null)) {
          // Iconify sits 2 pixels further in: 336 left-to-right, 48 right-to-left.
          _titleBar.iconifyButton.setBounds(xOffset + (leftToRight ? -2 - buttonWidth : 2), yOffset, buttonWidth, buttonHeight);
        }

        // updateLayout runs for every style; only FRAME style places buttons here.
        TitleBar.updateLayout();
      } else {
        TitleBar.updateLayout();
      }
    }
  }
