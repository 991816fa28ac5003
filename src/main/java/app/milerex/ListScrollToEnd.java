/*
 * One-shot timer action that refreshes the owner's file-list scroll pane, moves its view to the
 * vertical scroll bar's maximum so the last entries show, then stops scrollTimer.
 */
package app.milerex;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ListScrollToEnd implements ActionListener {
    private FileListPanel owner;

    ListScrollToEnd(FileListPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        owner.scrollPane.updateUI();
        owner.scrollPane.getViewport().setViewPosition(new Point(0, owner.scrollPane.getVerticalScrollBar().getMaximum()));
        owner.scrollTimer.stop();
    }
}
