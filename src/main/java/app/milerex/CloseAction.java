/*
 * Close action for a TitleBar: its name is the look and feel's MetalTitlePane.closeTitle string in
 * the bar's locale, and firing it calls TitleBar.closeWindow.
 */
package app.milerex;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class CloseAction extends AbstractAction {
    private TitleBar _titleBar;

    public CloseAction(TitleBar titleBar) {
      super(UIManager.getString("MetalTitlePane.closeTitle",
							    titleBar.getLocale()));
      this._titleBar = titleBar;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      TitleBar.closeWindow(_titleBar);
    }
  }
