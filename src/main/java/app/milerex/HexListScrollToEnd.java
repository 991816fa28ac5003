/*
 * One-shot timer action that refreshes the owner's hex scroll pane and moves its view to the
 * bottom, at the scroll bar maximum minus the visible amount, then stops addHexTimer so it runs
 * only once.
 */
package app.milerex;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class HexListScrollToEnd implements ActionListener {
    private MilerexPanel owner;

    HexListScrollToEnd(MilerexPanel owner) {
        this.owner = owner;
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        owner.hexScrollPane.updateUI();
        owner.hexScrollPane.getViewport().setViewPosition(new Point(0, owner.hexScrollPane.getVerticalScrollBar().getMaximum()
                - owner.hexScrollPane.getVerticalScrollBar().getVisibleAmount()));
        owner.addHexTimer.stop();
    }
}
