/*
 * Shows the owner's popup menu over its file list whenever a mouse press or release is the
 * platform's popup trigger. Checking both events covers platforms that trigger on either. It first
 * selects the list row nearest the pointer, so the menu acts on that entry.
 */
package app.milerex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class PopupMouseAdapter extends MouseAdapter {
    private FileListPanel owner;

    PopupMouseAdapter(FileListPanel owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    @Override
    public final void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    private void showPopup(MouseEvent e) {
        if (e.isPopupTrigger()) {
            int row = owner.fileList.locationToIndex(e.getPoint());
            owner.fileList.setSelectedIndex(row);
            owner.popupMenu.show(owner.fileList, e.getX(), e.getY());
        }
    }
}
