/*
 * Diagnostics tab with two buttons above a table titled "Displays". The table's model is
 * parser.displays, taken from a DisplayParser created here. The load button (UPLOAD_DIAGNOSTICS)
 * reloads the table, and the start button (START_DIAGNOSTICS) sets the same parser model on it
 * again. actionPerformed tells the buttons apart only by their action command strings.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

public final class ToolsPanel extends MilerexBasePanel implements ActionListener {

    private JPanel mainPanel = new JPanel();
    private JPanel displayPanel;
    private JPanel controlPanel;

    private DisplayParser parser;
    private VariableTablePanel displayTable;
    private ActionButton uploadButton;
    private ActionButton startButton;

    private Border displayBorder;

    public ToolsPanel() {
        displayPanel = new JPanel();
        controlPanel = new JPanel();

        parser = new DisplayParser();
        displayTable = new VariableTablePanel();
        uploadButton = new ActionButton(App.messages.getString("mod.loader.load"));
        startButton = new ActionButton(App.messages.getString("mod.loader.start"));

        displayBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Displays");

        uploadButton.addActionListener(this);
        startButton.addActionListener(this);

        // These strings must match the ones compared in actionPerformed, or the button clicks fall
        // through with no effect.
        uploadButton.setActionCommand("UPLOAD_DIAGNOSTICS");
        startButton.setActionCommand("START_DIAGNOSTICS");
        controlPanel.add(uploadButton);
        controlPanel.add(startButton);

        displayPanel.setLayout(new BorderLayout());
        displayPanel.add(displayTable);
        displayPanel.setBorder(displayBorder);

        mainPanel.setLayout(new BorderLayout());
        mainPanel.add(controlPanel, BorderLayout.NORTH);
        mainPanel.add(displayPanel, BorderLayout.CENTER);

        setLayout(new BorderLayout());
        add(mainPanel, BorderLayout.CENTER);

        // The model is attached after the layout is built, so the table shows the parser's
        // displays from the start.
        displayTable.setModel(parser.displays);
    }

    @Override
    public final void actionPerformed(ActionEvent e) {
        App.statusLog.trace("RP6Main.actionPerformed: " + e.getActionCommand());

        if (e.getActionCommand().equals("UPLOAD_DIAGNOSTICS")) {
            displayTable.reloadTable();
        } else if (e.getActionCommand().equals("START_DIAGNOSTICS")) {
            // Sets the same parser.displays model again, so the table reflects its current
            // contents.
            displayTable.setModel(parser.displays);
        }
    }
}
