package app.milerex;

import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;

/**
 * The Log tab's pane and document, attached by Init once the tab exists.
 */
public final class LogPanel {
	public JTextPane pane;
	public DefaultStyledDocument document;
}
