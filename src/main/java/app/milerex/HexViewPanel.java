/*
 * Shows a hex file as a table of 16 bytes per row: an address column, eight columns of two bytes
 * each as four hex digits, and a printable-ASCII column, with a status line below giving size,
 * CRC16 and file name. The panel listens to a tabbed pane. When it becomes the selected tab, it
 * takes the file selected in the net file list (if App.lastHexLoader is 1) or in the local file
 * list. It redraws only if that file differs from hexData. showHexData rebuilds the table model on
 * every call and records the shown file in hexData, which the CRC and size text then read.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class HexViewPanel extends MilerexBasePanel implements ChangeListener {
    private JTable hexTable;
    private HexCellRenderer cellRenderer = new HexCellRenderer();
    /**
     * Replaced by a new model in the constructor and on every showHexData call; no instance is
     * kept for long.
     */
    private HexTableModel tableModel = new HexTableModel(9, 0);
    private JScrollPane scrollPane = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    /**
     * The file currently shown; compared against the selection so that selecting the tab again
     * does not redraw the same file.
     */
    private HexFile hexData;
    private JTextField statusLabel = new JTextField(" Hexfile: none");

    public HexViewPanel() {
        hexTable = new JTable(tableModel);
        hexTable.setEnabled(true);
        hexTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        hexTable.setBackground(new Color(25, 50, 100));
        hexTable.setForeground(Color.white);
        hexTable.setFont(new Font("Courier", Font.PLAIN, 12));
        hexTable.setDefaultRenderer(Object.class, cellRenderer);
        hexTable.setFocusable(false);
        hexTable.setColumnSelectionAllowed(false);
        hexTable.setRowSelectionAllowed(false);
        hexTable.setCellSelectionEnabled(false);
        hexTable.setRequestFocusEnabled(false);
        hexTable.getTableHeader().setReorderingAllowed(false);
        hexTable.getTableHeader().setResizingAllowed(false);
        hexTable.setRowHeight(20);
        hexTable.clearSelection();

        scrollPane.setPreferredSize(new Dimension(270, 350));
        scrollPane.setViewportView(hexTable);

        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
        statusLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        add(statusLabel, BorderLayout.SOUTH);
        statusLabel.setBackground(Color.black);
        statusLabel.setForeground(Color.WHITE);
        statusLabel.setEditable(false);
        statusLabel.setFont(new Font("Courier", Font.PLAIN, 12));

        // Draws a small file built by fill(0, 8) through the normal rendering path, then swaps the
        // model twice.
        HexFile file = new HexFile();
        file.fill(0, 8);
        showHexData(file);

        tableModel = new HexTableModel(10, 1);
        hexTable.setModel(tableModel);
        hexTable.changeSelection(hexTable.getColumnCount(), hexTable.getRowCount(), false, false);
        hexTable.updateUI();
        // The constructor ends with an empty 0x0 model, so the table shows nothing until a file is
        // selected.
        tableModel = new HexTableModel(0, 0);
        hexTable.setModel(tableModel);
        hexTable.updateUI();
    }

    private void showHexData(HexFile data) {
        // Row count is (end + 16 - start) / 16, which rounds up to whole 16-byte rows. For
        // example, start 0 and end 0x21 give 49 / 16 = 3 rows, covering 0x00 to 0x2F.
        tableModel = new HexTableModel(10, (data.endAddress + 16 - data.startAddress) / 16 );
        hexTable.setModel(tableModel);
        hexData = data;
        for (int i = 0; i < hexTable.getRowCount(); i++) {//row
            // (i << 3) << 1 is i * 16, so this is the row's first address, padded with zeros to
            // four hex digits. For example, start 0x100 at row 2 gives 0x120, "120", then "0120".
            // Addresses above 0xFFFF keep all their digits.
            StringBuffer hexVal = new StringBuffer(Integer.toHexString(((i << 3) << 1) + data.startAddress).toUpperCase());
            while (hexVal.length() < 4) {
                hexVal.insert(0, 0);
            }
            hexTable.setValueAt(hexVal, i, 0);
            StringBuffer asciiVal = new StringBuffer();

            // Only row 0 passes this test, so the start marker \S: always lands on the first row.
            if (data.startAddress == ((i << 3) << 1) + data.startAddress
                    || data.startAddress == 1 + ((i << 3) << 1) + data.startAddress) {
                hexVal.insert(0, "\\S:");
                hexTable.setValueAt(hexVal, i, 0);
            } else if (data.endAddress > ((i << 3) << 1) + data.startAddress
                    && data.endAddress <= (((i + 1) << 3) << 1) + data.startAddress) {
                hexVal.insert(0, "\\E:");
                hexTable.setValueAt(hexVal, i, 0);
            }
            for (int j = 0; j < 8; j++) {
                try {
                    // Cell j of row i holds bytes at start + i*16 + 2j and the next address. For
                    // example, with start 0, row 1 cell 3 covers 0x16 and 0x17.
                    int val1 = data.getByte(((j) << 1) + ((i << 3) << 1) + data.startAddress);
                    // A second byte past the end shows as FF; a cell wholly past it is FFFF below.
                    int pos2 = ((j << 1) + 1) + ((i << 3) << 1) + data.startAddress;
                    int val2 = data.getData().containsKey(pos2) ? data.getByte(pos2) : 0xFF;

                    // The second byte is padded to two digits first, then the first byte is put in
                    // front, then one zero is added if the result is still short. For example, 0x5
                    // and 0xA give "0A", then "50A", then "050A".
                    StringBuffer hexFull = new StringBuffer(Integer.toHexString(val2).toUpperCase());
                    if (hexFull.length() < 2)
                        hexFull.insert(0, 0);

                    hexFull.insert(0, Integer.toHexString(val1).toUpperCase());

                    if (hexFull.length() < 4)
                        hexFull.insert(0, 0);

                    hexTable.setValueAt(hexFull, i, j + 1);

                    // Bytes outside 33..126 show as '.', so space and control bytes also appear as
                    // dots; each cell adds exactly two characters.
                    asciiVal.append((char)(((val1 > 126) | (val1 < 33))?'.':val1 ));
                    asciiVal.append((char)(((val2 > 126) | (val2 < 33))?'.':val2));

                } catch (Exception e) {
                    // A cell whose first byte cannot be read shows FFFF and two dots, so the row
                    // keeps its shape.
                    hexTable.setValueAt("FFFF", i, j + 1);
                    asciiVal.append('.');
                    asciiVal.append('.');
                }
            }
            // Column 9 gets the 16-character ASCII view assembled from the eight cells.
            hexTable.setValueAt(asciiVal, i, 9);
        }
    }

    /**
     * Local-list counterpart of the net branch in stateChanged: it redraws only when the selected
     * entry has a hex file backed by a file and that file is not the one already shown.
     */
    private void refreshFromSelection() {
        try {
            if (App.fileListPanel.getSelectedEntry() != null && App.fileListPanel.getSelectedEntry().hexFile != null && App.fileListPanel.getSelectedEntry().hexFile.file != null && !App.fileListPanel.getSelectedEntry().hexFile.equals(hexData)) {

                showHexData(App.fileListPanel.getSelectedEntry().hexFile);

                // update the CRC display
                String hexCRC = Integer.toHexString(hexData.crc).toUpperCase();
                while (hexCRC.length() < 4) hexCRC = "0" + hexCRC;

                statusLabel.setText("Size: " +
                        (hexData.endAddress - hexData.startAddress)
                        + " bytes, CRC16: 0x"  + hexCRC + ", Hexfile: " + App.fileListPanel.getSelectedEntry().hexFile.file.getName());
            }
        } catch (Exception e) {
            // If the selected entry has a file, the failure is reported as a wrong hex format with
            // the file name and a closing ")" appended to the message text. Otherwise the
            // exception is only logged.
            if (App.fileListPanel.getSelectedEntry().hexFile != null && App.fileListPanel.getSelectedEntry().hexFile.file != null) {
                String error = App.messages.getString("mod.loader.dialog.errWrongHexFormat");
                error += App.fileListPanel.getSelectedEntry().hexFile.file.getName() + ")";
                App.showError(error, App.messages.getString("error.msgTitle"), 14);
            } else {
                App.statusLog.logSevere(e, "RP6HexView->StateChanged");
            }
        }
    }

    @Override
    public final void stateChanged(ChangeEvent e) {
        try {
            // The event source must be a JTabbedPane. The panel does work only when it is the tab
            // just selected, so switching to other tabs costs nothing.
            if (((JTabbedPane)e.getSource()).getSelectedComponent().equals(this)) {// only call if this is selected
                // A value of 1 means the last load came from the net file list, so that list's
                // selection is shown instead of the local one.
                if (App.lastHexLoader == 1) {
                    // same as above but for net:
                    try {
                        if (App.netFileListPanel.getSelectedEntry() != null && App.netFileListPanel.getSelectedEntry().hexFile != null && App.netFileListPanel.getSelectedEntry().hexFile.file != null && !App.netFileListPanel.getSelectedEntry().hexFile.equals(hexData)) {

                            showHexData(App.netFileListPanel.getSelectedEntry().hexFile);

                            // update the CRC display
                            String hexCRC = Integer.toHexString(hexData.crc).toUpperCase();
                            while (hexCRC.length() < 4) hexCRC = "0" + hexCRC;

                            statusLabel.setText("Size: " +
                                    (hexData.endAddress - hexData.startAddress)
                                    + " bytes, CRC16: 0x"  + hexCRC + ", Hexfile: " + App.netFileListPanel.getSelectedEntry().hexFile.file.getName());
                        }
                    } catch (Exception e2) {
                        if (App.netFileListPanel.getSelectedEntry().hexFile != null && App.netFileListPanel.getSelectedEntry().hexFile.file != null) {
                            String error = App.messages.getString("mod.loader.dialog.errWrongHexFormat");
                            error += App.netFileListPanel.getSelectedEntry().hexFile.file.getName() + ")";
                            App.showError(error, App.messages.getString("error.msgTitle"), 14);
                        } else {
                            App.statusLog.logSevere(e2, "RP6HexView->StateChanged");
                        }
                    }
                } else {
                    refreshFromSelection();
                }
            }
        } catch (Exception e2) {
            // Errors escaping the outer try are reported against the local file list's selection,
            // whichever list was used.
            if (App.fileListPanel.getSelectedEntry().hexFile != null && App.fileListPanel.getSelectedEntry().hexFile.file != null) {
                String error = App.messages.getString("mod.loader.dialog.errWrongHexFormat");
                error += App.fileListPanel.getSelectedEntry().hexFile.file.getName() + ")";
                App.showError(error, App.messages.getString("error.msgTitle"), 14);
            } else {
                App.statusLog.logSevere(e2, "RP6HexView->StateChanged");
            }
        }
    }

}
