package app.milerex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Simple adapter class to show the popup menu for a list cell.
 */
final class CellMouseListener extends MouseAdapter {
	
	private MilerexPanel owner;
	/**
	 * Creates new CellMouseListener instance.
	 * @param owner
	 */
	CellMouseListener(MilerexPanel owner) {
		this.owner = owner;
	}
	
	/**
	 * Show menu on press.
	 */
	public final void mousePressed(MouseEvent e) {
		showPopupIfTriggered(e);
	}
	/**
	 * Show menu on release.
	 */
	public final void mouseReleased(MouseEvent e) {
		showPopupIfTriggered(e);
	}
	/**
	 * Helper method for show/hide menu.
	 * Sets selected cell and shows menu.
	 * @param e
	 */
	private void showPopupIfTriggered(MouseEvent e) {
		// Press and release are both checked because platforms differ in which of them is the
		// popup trigger.
		if (e.isPopupTrigger()) {
			//select cell on which clicked
			owner.hexList.setSelectedIndex(owner.hexList.locationToIndex(e.getPoint()));
			owner.hexPopupMenu.show(owner.hexList, e.getX(), e.getY());
		}

	}
};
