/*
 * Title pane state for a decorated window, with static helpers that act on a given TitleBar's
 * owner. The window helpers read the owner through getFrame, so they need an owner that is a
 * Frame. Minimize ORs ICONIFIED into the current state, so a maximized window keeps its maximized
 * bits. Maximize and restore replace the whole state. Close does not dispose the window itself; it
 * dispatches a WINDOW_CLOSING event, so the window's own close operation and listeners decide what
 * happens.
 */
package app.milerex;

import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Title pane of a decorated frame: title, window icon and the close, maximize and iconify buttons.
 * Layout, menu, property and activation handling live in the Title* helper classes.
 */
final class TitleBar extends JComponent {
	static int iconWidth = 16;
	static int iconHeight = 16;

	Window owner;
	JButton closeButton;
	JButton maximizeButton;
	JButton iconifyButton;
	JLabel iconLabel;
	private boolean active;

	String getTitle() {
		return owner instanceof Frame ? ((Frame) owner).getTitle() : null;
	}

	Frame getFrame() {
		return owner instanceof Frame ? (Frame) owner : null;
	}

	/**
	 * Repaints so the pane is drawn again after the active flag changes.
	 */
	void setActive(boolean active) {
		this.active = active;
		repaint();
	}

	static int getDecorationStyle(TitleBar titleBar) {
		return titleBar.getRootPane().getWindowDecorationStyle();
	}

	static void updateWindowState(TitleBar titleBar, int extendedState) {
		// The Restore action is set only when both maximized bits are present. For example, a
		// state of MAXIMIZED_HORIZ alone still gets the Maximize action.
		if (titleBar.maximizeButton != null)
			titleBar.maximizeButton.setAction((extendedState & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
					? new RestoreAction(titleBar) : new MaximizeAction(titleBar));
	}

	static void updateLayout() {
	}

	static void iconifyWindow(TitleBar titleBar) {
		titleBar.getFrame().setExtendedState(titleBar.getFrame().getExtendedState() | Frame.ICONIFIED);
	}

	static void maximizeWindow(TitleBar titleBar) {
		titleBar.getFrame().setExtendedState(Frame.MAXIMIZED_BOTH);
	}

	static void restoreWindow(TitleBar titleBar) {
		titleBar.getFrame().setExtendedState(Frame.NORMAL);
	}

	static void closeWindow(TitleBar titleBar) {
		titleBar.owner.dispatchEvent(new WindowEvent(titleBar.owner, WindowEvent.WINDOW_CLOSING));
	}
}
