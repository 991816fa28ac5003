/*
 * Iconify action for a TitleBar: named from the MetalTitlePane.iconifyTitle resource in the bar's
 * locale, it hands each firing to TitleBar.iconifyWindow.
 */
package app.milerex;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class IconifyAction extends AbstractAction {
    private TitleBar _titleBar;

    public IconifyAction(TitleBar titleBar) {
      super(UIManager.getString("MetalTitlePane.iconifyTitle",
							    titleBar.getLocale()));
      this._titleBar = titleBar;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
      TitleBar.iconifyWindow(_titleBar);
    }
  }
