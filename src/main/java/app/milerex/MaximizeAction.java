/*
 * Maximize action for a TitleBar: named from the MetalTitlePane.maximizeTitle resource in the
 * bar's locale, it hands each firing to TitleBar.maximizeWindow.
 */
package app.milerex;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class MaximizeAction extends AbstractAction {
    private TitleBar _titleBar;

    public MaximizeAction(TitleBar titleBar) {
      super(UIManager.getString("MetalTitlePane.maximizeTitle",
							    titleBar.getLocale()));
      this._titleBar = titleBar;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      TitleBar.maximizeWindow(_titleBar);
    }
  }
