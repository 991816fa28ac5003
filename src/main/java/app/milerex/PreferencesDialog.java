/*
 * Edits application settings kept in static fields of App, in a window with general, port and
 * terminal tabs. The check boxes and the timeout field are filled from App by loadSettings and
 * written back by saveSettings, while the four combo boxes only record choices in pending fields
 * via itemStateChanged, which reach App when OK or Apply runs actionPerformed. Apply keeps the
 * window open, OK hides it after saving, and Cancel reloads from App and drops the pending
 * choices. Closing the window only hides it, so one instance keeps its state between showings.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public final class PreferencesDialog extends JFrame implements ActionListener, ItemListener, WindowListener {
   private ActionButton okButton = new ActionButton(App.messages.getString("dialog.ok"));
   private ActionButton applyButton = new ActionButton(App.messages.getString("dialog.apply"));
   private ActionButton cancelButton = new ActionButton(App.messages.getString("dialog.cancel"));
   private JPanel generalPanel = new JPanel();
   private JPanel portPanel = new JPanel();
   private JPanel terminalPanel = new JPanel();
   private JPanel contentPanel = new JPanel();
   private JPanel buttonPanel = new JPanel();
   private JPanel timeoutPanel = new JPanel();
   private JPanel invertResetPanel = new JPanel();
   private JPanel forceSpeedPanel = new JPanel();
   /**
    * portSpacerPanel and themeSpacerPanel never get components; they only add an empty row at the
    * end of their tabs.
    */
   private JPanel portSpacerPanel = new JPanel();
   private JPanel lineEndPanel = new JPanel();
   private JPanel themeSpacerPanel = new JPanel();
   private JPanel remoteLineEndPanel = new JPanel();
   private JLabel langLabel;
   private JLabel themeLabel;
   private JLabel timeoutLabel;
   private JLabel msLabel;
   private JLabel sendOnEnterLabel;
   private JLabel sendOnEnterNetworkLabel;
   private JTabbedPane tabbedPane;
   private JComboBox langCombo;
   private JComboBox themeCombo;
   private JComboBox lineEndCombo;
   private JComboBox remoteLineEndCombo;
   /**
    * A null pending value means no new combo choice since the last apply. itemStateChanged sets
    * these and actionPerformed clears them after copying them into App, or on cancel.
    */
   private String pendingLanguage;
   private String pendingTheme;
   private String pendingLineEnd;
   private String pendingRemoteLineEnd;
   private OptionCheckBox forceLowSpeedBox;
   private OptionCheckBox invertResetBox;
   private OptionCheckBox allowSoftwareStartBox;
   /**
    * Free text, shown from App.timeout by loadSettings and parsed back only when OK or Apply
    * saves.
    */
   private JTextField timeoutField;

   public PreferencesDialog() {
      this.langLabel = new JLabel(App.messages.getString("prefs.lang"));
      this.themeLabel = new JLabel(App.messages.getString("prefs.terminal_theme"));
      this.timeoutLabel = new JLabel(App.messages.getString("prefs.timeout"));
      this.msLabel = new JLabel("ms");
      this.sendOnEnterLabel = new JLabel(App.messages.getString("prefs.sendOnEnter"));
      this.sendOnEnterNetworkLabel = new JLabel(App.messages.getString("prefs.sendOnEnter") + " (Network)");
      this.tabbedPane = new JTabbedPane(JTabbedPane.TOP);
      this.langCombo = new JComboBox();
      this.themeCombo = new JComboBox();
      this.lineEndCombo = new JComboBox();
      this.remoteLineEndCombo = new JComboBox();
      this.pendingLanguage = null;
      this.pendingTheme = null;
      this.pendingLineEnd = null;
      this.pendingRemoteLineEnd = null;
      // Start with the current App values; loadSettings, called later in the constructor and on
      // Cancel, sets them again from App.
      this.forceLowSpeedBox = new OptionCheckBox(App.forceLowSpeed, App.messages.getString("prefs.forceLowSpeed"), 1);
      this.invertResetBox = new OptionCheckBox(App.invertReset, App.messages.getString("prefs.invertReset"), 1);
      this.allowSoftwareStartBox = new OptionCheckBox(App.allowSoftwareStart, App.messages.getString("prefs.allowSoftwareStart"), 1);
      this.timeoutField = new JTextField("", 8);
      this.setTitle(App.messages.getString("prefs.title"));
      this.setIconImage(App.appIcon);
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Centres the fixed-size 350 by 250 window, half of each being 175 and 125.
      this.setBounds(screenSize.width / 2 - 175, screenSize.height / 2 - 125, 350, 250);
      this.addWindowListener(this);
      this.setResizable(false);
      // BoxLayout.Y_AXIS stacks the rows vertically, and FlowLayout.LEADING left-aligns each row's
      // contents.
      this.generalPanel.setLayout(new BoxLayout(this.generalPanel, BoxLayout.Y_AXIS));
      this.generalPanel.setBorder(UiBorders.panelBorder);
      JPanel row;
      (row = new JPanel()).setLayout(new FlowLayout(FlowLayout.LEADING));
      row.add(this.langLabel);
      row.add(this.langCombo);
      this.generalPanel.add(row);
      // Attached before the items, unlike the other combos: the first addItem selects its item and
      // the preselection below also fires, so with any language listed pendingLanguage is set
      // before the dialog is shown.
      this.langCombo.addItemListener(this);
      JPanel startRow;
      (startRow = new JPanel()).setLayout(new FlowLayout(FlowLayout.LEADING));
      startRow.add(this.allowSoftwareStartBox);
      this.generalPanel.add(startRow);

      // languageNames and languageCodes are paired by index: the name shown at position i stands
      // for the code at position i, and the entry whose code equals App.language is preselected.
      for(int index = 0; index < App.languageCodes.size(); ++index) {
         this.langCombo.addItem(App.languageNames.get(index));
         if(((String)App.languageCodes.get(index)).equals(App.language)) {
            this.langCombo.setSelectedIndex(index);
         }
      }

      this.portPanel.setLayout(new BoxLayout(this.portPanel, BoxLayout.Y_AXIS));
      this.portPanel.setBorder(UiBorders.panelBorder);
      this.invertResetPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      this.invertResetPanel.add(this.invertResetBox);
      this.portPanel.add(this.invertResetPanel);
      this.forceSpeedPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      this.forceSpeedPanel.add(this.forceLowSpeedBox);
      this.portPanel.add(this.forceSpeedPanel);
      this.timeoutPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      this.timeoutPanel.add(this.timeoutLabel);
      this.timeoutPanel.add(this.timeoutField);
      this.timeoutPanel.add(this.msLabel);
      this.portPanel.add(this.timeoutPanel);
      this.portSpacerPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      this.portPanel.add(this.portSpacerPanel);
      this.terminalPanel.setLayout(new BoxLayout(this.terminalPanel, BoxLayout.Y_AXIS));
      this.terminalPanel.setBorder(UiBorders.panelBorder);
      // A one-row, two-column grid gives the label and the combo equal halves of the tab width.
      this.lineEndPanel.setLayout(new GridLayout(1, 2));
      this.lineEndPanel.add(this.sendOnEnterLabel);
      this.lineEndPanel.add(this.lineEndCombo);
      this.terminalPanel.add(this.lineEndPanel);
      this.remoteLineEndPanel.setLayout(new GridLayout(1, 2));
      this.remoteLineEndPanel.add(this.sendOnEnterNetworkLabel);
      this.remoteLineEndPanel.add(this.remoteLineEndCombo);
      this.terminalPanel.add(this.remoteLineEndPanel);
      // These exact strings are what App.sendOnEnter and App.sendOnEnterNet hold, so renaming an entry
      // changes the stored value.
      this.lineEndCombo.addItem("NONE");
      this.lineEndCombo.addItem("CR");
      this.lineEndCombo.addItem("LF");
      this.lineEndCombo.addItem("CR+LF");
      // Attached after the items, so filling the combo sets no pending value; only the
      // preselection below can, when it moves off NONE.
      this.lineEndCombo.addItemListener(this);

      int index;
      // Preselects the entry equal to App.sendOnEnter. If none matches, "NONE", the first item added,
      // stays selected.
      for(index = 0; index < this.lineEndCombo.getItemCount(); ++index) {
         if(((String)this.lineEndCombo.getItemAt(index)).equals(App.sendOnEnter)) {
            this.lineEndCombo.setSelectedIndex(index);
         }
      }

      this.remoteLineEndCombo.addItem("NONE");
      this.remoteLineEndCombo.addItem("CR");
      this.remoteLineEndCombo.addItem("LF");
      this.remoteLineEndCombo.addItem("CR+LF");
      this.remoteLineEndCombo.addItemListener(this);

      // Same preselection against App.sendOnEnterNet, with NONE kept when nothing matches.
      for(index = 0; index < this.remoteLineEndCombo.getItemCount(); ++index) {
         if(((String)this.remoteLineEndCombo.getItemAt(index)).equals(App.sendOnEnterNet)) {
            this.remoteLineEndCombo.setSelectedIndex(index);
         }
      }

      (row = new JPanel()).setLayout(new GridLayout(1, 2));
      row.add(this.themeLabel);
      row.add(this.themeCombo);
      this.terminalPanel.add(row);
      // The chosen string itself becomes App.terminalTheme and is passed to applyTheme; an
      // unmatched App.terminalTheme leaves the first theme selected.
      this.themeCombo.addItem("Black/White (Standard)");
      this.themeCombo.addItem("Light-Blue/Black");
      this.themeCombo.addItemListener(this);

      for(index = 0; index < this.themeCombo.getItemCount(); ++index) {
         if(((String)this.themeCombo.getItemAt(index)).equals(App.terminalTheme)) {
            this.themeCombo.setSelectedIndex(index);
         }
      }

      this.themeSpacerPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      this.terminalPanel.add(this.themeSpacerPanel);
      this.tabbedPane.addTab(App.messages.getString("prefs.tabs.general"), this.generalPanel);
      this.tabbedPane.addTab(App.messages.getString("prefs.tabs.port"), this.portPanel);
      this.tabbedPane.addTab(App.messages.getString("prefs.tabs.terminal"), this.terminalPanel);
      this.tabbedPane.setFocusable(false);
      this.okButton.addActionListener(this);
      this.cancelButton.addActionListener(this);
      this.applyButton.addActionListener(this);
      // actionPerformed tells the buttons apart only by these command strings.
      this.okButton.setActionCommand("OK");
      this.cancelButton.setActionCommand("CANCEL");
      this.applyButton.setActionCommand("APPLY");
      this.buttonPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      this.buttonPanel.add(this.okButton);
      this.buttonPanel.add(this.cancelButton);
      this.buttonPanel.add(this.applyButton);
      // Fills the check boxes and the timeout field from App; the combos were preselected above.
      this.loadSettings();
      this.contentPanel.setLayout(new BorderLayout());
      this.contentPanel.add(this.tabbedPane, "Center");
      this.contentPanel.add(this.buttonPanel, "South");
      this.setContentPane(this.contentPanel);
   }

   /**
    * OK and APPLY copy the pending combo choices into App and save. OK also hides the window.
    * CANCEL reloads the check boxes, the timeout and the combos from App, discarding those edits,
    * then hides.
    */
   public final void actionPerformed(ActionEvent event) {
      App.statusLog.debug("Preferences.actionPerformed: " + event.getActionCommand());
      if(event.getActionCommand().equals("APPLY") || event.getActionCommand().equals("OK")) {
         // Choosing the language already in use changes nothing and leaves pendingLanguage set; a
         // different one is stored and the info.restart message is shown.
         if(this.pendingLanguage != null && !App.language.equals(this.pendingLanguage)) {
            App.language = this.pendingLanguage;
            this.setVisible(true);
            App.showInfo(App.messages.getString("info.restart"), App.messages.getString("info.msgTitle"));
            this.setVisible(true);
            this.pendingLanguage = null;
         }

         // A null App.terminalTheme counts as a change, and the new theme is applied to the serial
         // terminal at once.
         if(this.pendingTheme != null && (App.terminalTheme == null || !App.terminalTheme.equals(this.pendingTheme))) {
            App.terminalTheme = this.pendingTheme;
            this.setVisible(true);
            App.serialTerminalPanel.applyTheme(this.pendingTheme);
            this.setVisible(true);
            this.pendingTheme = null;
         }

         // Line-end choices are copied whenever pending, even if equal to the current value.
         if(this.pendingLineEnd != null) {
            App.sendOnEnter = this.pendingLineEnd;
            this.pendingLineEnd = null;
         }

         if(this.pendingRemoteLineEnd != null) {
            App.sendOnEnterNet = this.pendingRemoteLineEnd;
            this.pendingRemoteLineEnd = null;
         }

         // Runs on every OK and Apply, also when no combo changed, so check box and timeout edits
         // are saved too.
         this.saveSettings();
      }

      if(event.getActionCommand().equals("OK")) {
         this.setVisible(false);
      } else if(event.getActionCommand().equals("CANCEL")) {
         this.loadSettings();
         // Restores each combo from App; a value matching no item leaves that combo's selection
         // unchanged.
         this.themeCombo.setSelectedItem(App.terminalTheme);
         this.lineEndCombo.setSelectedItem(App.sendOnEnter);
         this.remoteLineEndCombo.setSelectedItem(App.sendOnEnterNet);
         // Skipped when App.language has no entry in languageCodes, leaving the language combo as
         // it is.
         if(App.languageCodes.contains(App.language)) {
            this.langCombo.setSelectedIndex(App.languageCodes.indexOf(App.language));
         }
         // Must follow the setSelectedItem and setSelectedIndex calls above, which fire
         // itemStateChanged when they change a selection and would otherwise leave pending values
         // behind.
         this.pendingLanguage = this.pendingTheme = this.pendingLineEnd = this.pendingRemoteLineEnd = null;
         this.setVisible(false);
      }

   }

   private void loadSettings() {
      this.forceLowSpeedBox.setSelected(App.forceLowSpeed);
      this.invertResetBox.setSelected(App.invertReset);
      this.allowSoftwareStartBox.setSelected(App.allowSoftwareStart);
      this.timeoutField.setText(App.timeout + "");
   }

   private void saveSettings() {
      App.forceLowSpeed = this.forceLowSpeedBox.isSelected();
      App.invertReset = this.invertResetBox.isSelected();
      App.allowSoftwareStart = this.allowSoftwareStartBox.isSelected();
      // App.allowTextSelection has no control in this dialog; its current value is only re-applied
      // to the terminal panel.
      App.serialTerminalPanel.setAllowTextSelection(App.allowTextSelection);
      // Kept so a rejected entry leaves the timeout as it was: "500" or "abc" both keep the old
      // value.
      int previousTimeout = App.timeout;

      try {
         // only timeouts from 1000 to 10000 ms are accepted
         int parsedTimeout;
         if((parsedTimeout = Integer.parseInt(this.timeoutField.getText())) < 1000 || parsedTimeout > 10000) {
            throw new NumberFormatException();
         }

         if(this.timeoutField.getText() != null && !this.timeoutField.getText().equals("")) {
            // For example 2500 becomes the timeout; 10000 is accepted, while 10001 or an empty
            // field goes to the catch.
            App.timeout = parsedTimeout;
         }
      } catch (NumberFormatException e) {
         App.showError(App.messages.getString("prefs.wrongNumber"), App.messages.getString("error.msgTitle"), 15);
         App.timeout = previousTimeout;
      }

      // Reached on a rejected timeout too, so the check box values are still saved with the old
      // timeout.
      App.saveConfig();
   }

   public final void windowActivated(WindowEvent event) {
   }

   public final void windowClosed(WindowEvent event) {
   }

   /**
    * Hiding rather than disposing keeps this instance and any pending combo choices for the next
    * time it is shown.
    */
   public final void windowClosing(WindowEvent event) {
      this.setVisible(false);
   }

   public final void windowDeactivated(WindowEvent event) {
   }

   public final void windowDeiconified(WindowEvent event) {
      // Refreshes the look and feel of every component in the window when it is restored or first
      // opened.
      SwingUtilities.updateComponentTreeUI(this);
   }

   public final void windowIconified(WindowEvent event) {
   }

   public final void windowOpened(WindowEvent event) {
      SwingUtilities.updateComponentTreeUI(this);
   }

   /**
    * Each selection change delivers a deselect and a select event; both handlers read the combo's
    * current selection, not the event's item, so either event stores the new choice.
    */
   public final void itemStateChanged(ItemEvent event) {
      if(event.getSource().equals(this.langCombo)) {
         if(App.languageCodes.size() > 0 && App.languageCodes.size() >= this.langCombo.getSelectedIndex()) {
            // Maps the shown name back to its code through the shared index, e.g. selected index 2
            // stores languageCodes.get(2).
            this.pendingLanguage = (String)App.languageCodes.get(this.langCombo.getSelectedIndex());
         }
      }

      if(event.getSource().equals(this.themeCombo)) {
         // Stores the visible text, which is exactly the value later written to App.
         this.pendingTheme = this.themeCombo.getSelectedItem().toString();
      }

      if(event.getSource().equals(this.lineEndCombo)) {
         this.pendingLineEnd = this.lineEndCombo.getSelectedItem().toString();
      }

      if(event.getSource().equals(this.remoteLineEndCombo)) {
         this.pendingRemoteLineEnd = this.remoteLineEndCombo.getSelectedItem().toString();
      }

   }
}
