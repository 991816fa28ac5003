package app.milerex;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * Own window for a detached terminal panel. Closing it reattaches the panel as a tab.
 */
public final class TerminalWindow extends JFrame {

	private TerminalPanel panel;

	public TerminalWindow() {
		super();
		setIconImage(App.appIcon);
		setSize(700, 500);
		getContentPane().setLayout(new BorderLayout());
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (panel == null) setVisible(false);
				else if (panel.getMode() == 0) App.mainFrame.reattachTerminal();
				else App.mainFrame.reattachNetTerminal();
			}
		});
	}

	// takes the panel into this window
	public final void attach(TerminalPanel p) {
		panel = p;
		getContentPane().add(p, BorderLayout.CENTER);
		validate();
	}

	// gives the panel back, so it can be inserted as a tab again
	public final void release() {
		if (panel != null) getContentPane().remove(panel);
		panel = null;
		validate();
	}
}
