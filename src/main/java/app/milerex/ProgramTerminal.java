/*
 * Read-only, black, terminal-style text pane for the status log's terminal output; its pane is
 * exposed through getPane. The constructor adds the panel to the TerminalLog's listeners. Each
 * refresh() queues a LogUpdater on the Swing event thread, which calls trimAndScroll to shorten
 * the document once it grows large and jump to the bottom. actionPerformed handles SAVE_LOG, which
 * writes the pane's text to a chosen file, and CLEAR_LOG.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.DefaultStyledDocument;

public final class ProgramTerminal extends MilerexBasePanel implements Refreshable, ActionListener {
    private JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    private JTextPane textPane = new JTextPane();
    private JFileChooser fileChooser = new JFileChooser();
    private DefaultStyledDocument document = new DefaultStyledDocument();

    public ProgramTerminal() {
        textPane.setStyledDocument(document);
        setLayout(new BorderLayout());
        textPane.setFont(new Font("Monospaced", Font.PLAIN, 11));
        textPane.setBackground(Color.BLACK);
        textPane.setForeground(Color.lightGray);
        textPane.setEditable(false);
        scrollPane.setViewportView(textPane);
        scrollPane.setAutoscrolls(true);
        add(scrollPane, BorderLayout.CENTER);
        fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
        TerminalLog log = App.statusLog.getTerminalLog();
        // The contains check keeps this panel from appearing twice in the log's listener list.
        if (!log.listeners.contains(this)) {
            log.listeners.add(this);
        }
    }

    @Override
    public final void refresh() {
        SwingUtilities.invokeLater(new LogUpdater(this));
    }

    public final void trimAndScroll() {
        try {
            // Past 150000 characters, the oldest tenth is removed. For example, 150500 characters
            // lose the first 15050, leaving 135450.
            if (document.getLength() > 150000) {
                int trim = document.getLength() / 10;
                document.remove(0, trim);
            }
            if (scrollPane != null && scrollPane.getViewport() != null && scrollPane.getVerticalScrollBar() != null) {
                try {
                    // Moving the scroll bar to its maximum shows the newest text. An index error
                    // here is logged and not rethrown.
                    scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
                } catch (ArrayIndexOutOfBoundsException e2) {
                    App.statusLog.error("ERROR WHILE UPDATING LOG!");
                    App.statusLog.logSevere(e2, "ERROR WHILE UPDATING TERMINAL OUTPUT!");
                }
            }
        } catch (Exception e) {
            App.statusLog.error("ERROR WHILE UPDATING LOG!");
            App.statusLog.logSevere(e, "ERROR WHILE UPDATING TERMINAL OUTPUT!");
        }
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        App.statusLog.trace("RP6LoaderLog.actionPerformed: " + e.getActionCommand());
        // The file is written only if the save dialog is confirmed. Cancelling leaves nothing
        // written.
        if (e.getActionCommand().equals("SAVE_LOG") && fileChooser.showSaveDialog(App.mainFrame) == JFileChooser.APPROVE_OPTION) {
            Util.writeFile(textPane.getText(), fileChooser.getSelectedFile());
        } if (e.getActionCommand().equals("CLEAR_LOG")) {
            textPane.setText("");
        }
    }

    public static void stopAll() {
    }

    public final JTextPane getPane() {
        return textPane;
    }
}
