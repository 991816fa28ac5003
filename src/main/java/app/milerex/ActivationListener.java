/*
 * Keeps the title bar's active look in step with its window: activation calls setActive(true),
 * deactivation setActive(false), and other window events do nothing.
 */
package app.milerex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ActivationListener extends WindowAdapter {
    private TitleBar _titleBar;

    ActivationListener(TitleBar titleBar) {
      this._titleBar = titleBar;
    }

    @Override
    public final void windowActivated(WindowEvent e) {
      _titleBar.setActive(true);
    }

    @Override
    public final void windowDeactivated(WindowEvent e) {
      _titleBar.setActive(false);
    }
  }
