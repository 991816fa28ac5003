/*
 * Text pane that never tracks the viewport width, so long lines scroll sideways instead of
 * wrapping.
 */
package app.milerex;

import javax.swing.JTextPane;

final class NoWrapTextPane extends JTextPane {

    @Override
    public final boolean getScrollableTracksViewportWidth() {
        return false;
    }
}
