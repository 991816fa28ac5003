/*
 * Handles four property names: resizable and state refresh from the frame's extended state, title
 * repaints, and componentOrientation revalidates so the layout is recomputed; all others are
 * ignored.
 */
package app.milerex;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

// Updates the title bar when properties of the decorated frame change.
final class TitlePropertyListener implements PropertyChangeListener {
    private TitleBar _titleBar;

    TitlePropertyListener(TitleBar titleBar) {
      this._titleBar = titleBar;
    }

    @Override
    public final void propertyChange(PropertyChangeEvent e) {
      String propName = e.getPropertyName();

      if (("resizable".equals(propName)) || ("state".equals(propName))) {
        Frame frame;
        // Without a frame there is no extended state to read, so only the resizable repaint
        // remains.
        if ((frame = _titleBar.getFrame()) != null) {
          TitleBar.updateWindowState(_titleBar, frame.getExtendedState());
        }

        if ("resizable".equals(propName)) {
          _titleBar.getRootPane().repaint();
        }
      } else if ("title".equals(propName)) {
        _titleBar.repaint();
      } else if ("componentOrientation".equals(propName)) {
        _titleBar.revalidate();
        _titleBar.repaint();
      }
    }
  }
