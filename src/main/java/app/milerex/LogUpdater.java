/*
 * Runnable passed to SwingUtilities.invokeLater so that ProgramTerminal.trimAndScroll runs on the
 * Swing event thread.
 */
package app.milerex;

final class LogUpdater implements Runnable {
    private ProgramTerminal panel;

    LogUpdater(ProgramTerminal panel) {
        this.panel = panel;
    }

    @Override
    public final void run() {
        panel.trimAndScroll();
    }
}
