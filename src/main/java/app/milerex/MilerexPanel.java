/*
 * Manages a list of network hosts and categorized lists of hex files, and drives bootloader tasks
 * (upload, erase, start, reset, signal strength) over App.wifiConnection. A click reaches
 * actionPerformed, which edits the lists directly or, for network work, stores a numeric code in
 * command and starts a CommandRunner thread. runNetState switches on that code, and for most codes
 * it builds a fresh WifiBootloader with this panel as its listener. The callbacks onTaskSuccess,
 * onResult and onData then return command to idle (255), queue a retry or chain the start step.
 * Category data lives in four vectors indexed alike by category.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The panel handles its own buttons, combo and list events. The constructor registers it with
 * App.wifiConnection, and runNetState registers it with each WifiBootloader it creates, so
 * bootloader and connection callbacks arrive in the same object that issued the command.
 */
public final class MilerexPanel extends MilerexBasePanel implements LoadListener, NetLogListener, ActionListener, ItemListener, ListSelectionListener {
   private JPanel connectionButtonPanel = new JPanel();
   private JPanel uploadPanel = new JPanel();
   private JPanel hexSelectPanel = new JPanel();
   private JPanel netStatePanel = new JPanel();
   private JPanel openStatePanel = new JPanel();
   private JPanel activeStatePanel = new JPanel();
   private JPanel uploadControlsPanel = new JPanel();
   private JPanel hexButtonPanel = new JPanel();
   private JPanel hexListPanel = new JPanel();
   private JPanel categoryPanel = new JPanel();
   private JPanel categoryButtonPanel = new JPanel();
   private JPanel connectionControlPanel;
   private JPanel connectionPanel;
   private JPanel uploadButtonPanel;
   private JPanel progressPanel;
   private JPanel erasePanel;
   private JPanel targetControlPanel;
   private JPanel uploadStatusPanel;
   private JPanel usbResetPanel;
   private JPanel rssiPanel;
   private ActionButton addHexButton;
   private ActionButton removeHexButton;
   private ActionButton showHexButton;
   private ActionButton uploadButton;
   private ActionButton uploadStartButton;
   private ActionButton eraseButton;
   private ActionButton resetButton;
   private ActionButton startButton;
   private ActionButton closeButton;
   private ActionButton connectButton;
   /**
    * Shows connectionNames, and its selected text is the host that connectSelectedHost dials and
    * that the reconnect check in actionPerformed compares against the live address.
    */
   private JList connectionList;
   /**
    * Shows only the names of the current category. Its row index is used directly as the index
    * into both that category's name vector and its file vector.
    */
   JList hexList;
   private Border connectionBorder;
   private Border uploadBorder;
   private Border hexSelectBorder;
   private Border targetControlBorder;
   private OptionCheckBox openCheckBox;
   OptionCheckBox activeCheckBox;
   private OptionCheckBox rssiRefreshCheckBox;
   private OptionCheckBox usbResetCheckBox;
   private JTextArea statusTextArea;
   private JFileChooser fileChooser;
   private HexFileFilter hexFileFilter;
   /**
    * Host strings in list order. addConnectionEntry appends without checking for duplicates.
    */
   private Vector connectionNames;
   /**
    * One display name per category, in combo order. Index i here, in hexNameLists, hexFileLists
    * and categoryIndices, and in the combo must all refer to the same category, so every add or
    * remove touches all of them at the same position.
    */
   private Vector categoryNames;
   /**
    * Holds one Integer per category: the hexList row last selected there. valueChanged and
    * loadHexFile write it, and itemStateChanged restores it when the category is switched back.
    */
   private Vector categoryIndices;
   /**
    * A Vector of Vectors. Each inner vector holds the file names displayed for one category and is
    * passed straight to hexList.setListData.
    */
   private Vector hexNameLists;
   /**
    * A Vector of Vectors of File, parallel to hexNameLists. Entry j of category i is the file
    * behind display name j of category i.
    */
   private Vector hexFileLists;
   /**
    * Index of the category whose lists hexList shows. It is set from the combo's selected index in
    * itemStateChanged.
    */
   private int currentCategory;
   JScrollPane hexScrollPane;
   private BarMeter progressMeter;
   private BarMeter rssiMeter;
   /**
    * While its active flag is true, actionPerformed ignores every command except the USB reset
    * checkbox.
    */
   private BootloadController bootloadController;
   /**
    * Holds the parsed file that upload commands send. loadHexFile sets its hexFile to null when
    * reading fails, which runNetState checks before any upload.
    */
   private HexFileLoader hexLoader;
   /**
    * Set by onTaskSuccess after an Upload+Start, and cleared by onData when a [READY] line
    * arrives. Case 4 of runNetState polls it to decide when to send the start command.
    */
   private boolean uploadPending;
   /**
    * Marks that the running upload came from Upload+Start, so onTaskSuccess follows it with the
    * start step.
    */
   private boolean startAfterUpload;
   private JComboBox categoryCombo;
   private IconButton addConnectionButton;
   private IconButton removeConnectionButton;
   private IconButton renameConnectionButton;
   private IconButton addCategoryButton;
   private IconButton removeCategoryButton;
   private IconButton renameCategoryButton;
   private IconButton itemUpButton;
   private IconButton itemDownButton;
   JPopupMenu hexPopupMenu;
   private JMenuItem editItem;
   private JMenuItem deleteItem;
   private JMenuItem showItem;
   Timer addHexTimer;
   /**
    * The most recent task object. It is replaced for each command, and onResult reads its addr and
    * failures after a timeout.
    */
   private WifiBootloader bootloader;
   /**
    * Counts timeout retries for the current upload or erase. onResult retries while it is below 2,
    * and every click that issues a network command resets it to 0.
    */
   private int retryCount;
   /**
    * Start address handed to the next task as skipTo when greater than 0. runNetState clears it
    * once a task has been started, so only the retry that follows a timeout resumes mid-file.
    */
   private int retryAddress;
   // pending command for the worker thread, 255 means idle
   int command;
   private Timer blinkTimer;

   public MilerexPanel() {
      new JPanel();
      this.connectionControlPanel = new JPanel();
      this.connectionPanel = new JPanel();
      this.uploadButtonPanel = new JPanel();
      this.progressPanel = new JPanel();
      this.erasePanel = new JPanel();
      this.targetControlPanel = new JPanel();
      new JPanel();
      this.uploadStatusPanel = new JPanel();
      new JPanel();
      this.usbResetPanel = new JPanel();
      this.rssiPanel = new JPanel();
      // Button captions and tooltips come from the App.messages bundle, so their text depends on
      // the active locale.
      this.addHexButton = new ActionButton(App.messages.getString("mod.loader.addHex"));
      this.removeHexButton = new ActionButton(App.messages.getString("mod.loader.removeHex"));
      this.showHexButton = new ActionButton(App.messages.getString("mod.loader.showHexData"));
      this.uploadButton = new ActionButton(App.messages.getString("mod.loader.load"));
      this.uploadStartButton = new ActionButton("Up+Start");
      this.eraseButton = new ActionButton(App.messages.getString("mod.loader.erase"));
      this.resetButton = new ActionButton(App.messages.getString("mod.loader.reset"));
      this.startButton = new ActionButton(App.messages.getString("mod.loader.start"));
      this.closeButton = new ActionButton(App.messages.getString("mod.loader.close"));
      this.connectButton = new ActionButton(App.messages.getString("mod.loader.connect"));
      new DefaultListModel<>();
      this.connectionList = new JList<>();
      this.hexList = new JList<>();
      BorderFactory.createEtchedBorder();
      this.connectionBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            App.messages.getString("mod.loader.selPort"));
      this.uploadBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            App.messages.getString("mod.loader.upload"));
      this.hexSelectBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            App.messages.getString("mod.loader.addSelectHex"));
      this.targetControlBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            App.messages.getString("mod.loader.targetControl"));
      this.openCheckBox = new OptionCheckBox(false, App.messages.getString("mod.loader.isOpen_net"), 0);
      this.activeCheckBox = new OptionCheckBox(false, App.messages.getString("mod.loader.active_net"), 0);
      new ButtonGroup();
      new ButtonGroup();
      this.rssiRefreshCheckBox = new OptionCheckBox(false, "", 0);
      this.usbResetCheckBox = new OptionCheckBox(false, "Use USB RESET", 1);
      this.statusTextArea = new JTextArea("");
      this.fileChooser = new JFileChooser();
      this.hexFileFilter = new HexFileFilter();
      this.connectionNames = new Vector<>();
      this.categoryNames = new Vector<>();
      this.categoryIndices = new Vector<>();
      this.hexNameLists = new Vector<>();
      this.hexFileLists = new Vector<>();
      this.currentCategory = 0;
      this.progressMeter = new BarMeter(190, 18, 1023, true, "0x", "", new Color(10, 20, 70), Color.BLACK,
            new Color(100, 150, 200), new Color(180, 220, 250), Color.WHITE, 0, 1, Color.BLACK);
      this.rssiMeter = new BarMeter(185, 18, 80, false, "", "", new Color(10, 20, 70), Color.BLACK,
            new Color(200, 0, 0), Color.BLACK, Color.WHITE, 2, 0, new Color(0, 200, 0));
      this.bootloadController = new BootloadController();
      this.hexLoader = new HexFileLoader();
      this.uploadPending = false;
      this.startAfterUpload = false;
      this.categoryCombo = new JComboBox<>();
      this.hexPopupMenu = new JPopupMenu();
      this.editItem = new JMenuItem(App.messages.getString("mod.loader.edit_item"));
      this.deleteItem = new JMenuItem(App.messages.getString("mod.loader.delete_item"));
      this.showItem = new JMenuItem(App.messages.getString("mod.loader.show_item"));
      // Fires every 150 ms with a HexListScrollToEnd bound to this panel. It is started only by
      // ADD_HEX, after the new row has been selected.
      this.addHexTimer = new Timer(150, new HexListScrollToEnd(this));
      this.retryCount = 0;
      this.retryAddress = 0;
      // Until the constructor's last step sets command to 255, the value 0 makes the busy check in
      // actionPerformed reject every network command.
      this.command = 0;
      this.blinkTimer = new Timer(350, new ActiveBlinkAction(this));
      // The chooser opens in the folder used last across panels. With the accept-all filter off,
      // only files passed by HexFileFilter are listed.
      this.fileChooser.setCurrentDirectory(new File(App.lastDirectory));
      this.fileChooser.setSize(new Dimension(600, 580));
      this.fileChooser.setSize(600, 580);
      this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      this.fileChooser.addChoosableFileFilter(this.hexFileFilter);
      this.fileChooser.setAcceptAllFileFilterUsed(false);
      this.fileChooser.setFileFilter(this.hexFileFilter);

      try {
         // Each IconButton takes three images from the classpath. A missing resource or an
         // unreadable image throws here, which the catch below turns into an early return.
         this.addCategoryButton = new IconButton(
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_low.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_high.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_down.png")));
         this.renameCategoryButton = new IconButton(
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_low.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_high.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_down.png")));
         this.removeCategoryButton = new IconButton(
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_low.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_high.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_down.png")));
         this.addConnectionButton = new IconButton(
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_low.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_high.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_plus_down.png")));
         this.renameConnectionButton = new IconButton(
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_low.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_high.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_chg_down.png")));
         this.removeConnectionButton = new IconButton(
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_low.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_high.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_x_down.png")));
         this.itemUpButton = new IconButton(
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_low.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_high.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_up_down.png")));
         this.itemDownButton = new IconButton(
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_low.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_high.png")),
               ImageIO.read(ClassLoader
                     .getSystemResource("themes/metal/buttons/icon_buttons/giconbutton_down_down.png")));
      } catch (Exception e) {
         App.statusLog.error(e, "Loading Button Images failed!");
         // If any icon fails to load, construction stops here. No listeners are attached, command
         // stays 0 and the blink timer is never started.
         return;
      }

      // All buttons report to actionPerformed, which tells them apart only by the action command
      // strings set next. Two strings are shared by different controls: the popup items reuse
      // SHOW_HEX and REM_HEX.
      this.addHexButton.addActionListener(this);
      this.showHexButton.addActionListener(this);
      this.removeHexButton.addActionListener(this);
      this.uploadButton.addActionListener(this);
      this.uploadStartButton.addActionListener(this);
      this.eraseButton.addActionListener(this);
      this.usbResetCheckBox.addActionListener(this);
      this.resetButton.addActionListener(this);
      this.startButton.addActionListener(this);
      this.addCategoryButton.addActionListener(this);
      this.renameCategoryButton.addActionListener(this);
      this.removeCategoryButton.addActionListener(this);
      this.itemUpButton.addActionListener(this);
      this.itemDownButton.addActionListener(this);
      this.connectButton.addActionListener(this);
      this.addConnectionButton.addActionListener(this);
      this.renameConnectionButton.addActionListener(this);
      this.removeConnectionButton.addActionListener(this);
      this.closeButton.addActionListener(this);
      this.addHexButton.setActionCommand("ADD_HEX");
      this.showHexButton.setActionCommand("SHOW_HEX");
      this.removeHexButton.setActionCommand("REM_HEX");
      this.uploadButton.setActionCommand("UPLOAD");
      this.uploadStartButton.setActionCommand("UPLOAD_START");
      this.eraseButton.setActionCommand("ERASE");
      // The unlabelled checkbox beside the signal meter acts as a refresh button. Each click sends
      // REFRESH_RSSI, which becomes command 7.
      this.rssiRefreshCheckBox.addActionListener(this);
      this.rssiRefreshCheckBox.setActionCommand("REFRESH_RSSI");
      this.rssiRefreshCheckBox.setVisible(true);
      this.rssiRefreshCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      this.rssiRefreshCheckBox.setFocusable(true);
      this.rssiRefreshCheckBox.refresh();
      this.usbResetCheckBox.setActionCommand("USBRESET");
      this.resetButton.setActionCommand("RESET");
      this.startButton.setActionCommand("START");
      this.addCategoryButton.setActionCommand("ADD_CAT");
      this.renameCategoryButton.setActionCommand("RENAME_CAT");
      this.removeCategoryButton.setActionCommand("REM_CAT");
      this.itemUpButton.setActionCommand("ITEM_UP");
      this.itemDownButton.setActionCommand("ITEM_DOWN");
      this.connectButton.setActionCommand("CONNECT");
      this.addConnectionButton.setActionCommand("ADD_CONNECTION");
      this.renameConnectionButton.setActionCommand("RENAME_CONNECTION");
      this.removeConnectionButton.setActionCommand("REMOVE_CONNECTION");
      this.closeButton.setActionCommand("CLOSE");
      this.addHexButton.setToolTipText(App.messages.getString("mod.loader.tooltips.addHex"));
      this.removeHexButton.setToolTipText(App.messages.getString("mod.loader.tooltips.removeHex"));
      this.showHexButton.setToolTipText(App.messages.getString("mod.loader.tooltips.showHexData"));
      this.uploadButton.setToolTipText(App.messages.getString("mod.loader.tooltips.load"));
      this.uploadStartButton.setToolTipText(App.messages.getString("mod.loader.tooltips.load_start"));
      this.eraseButton.setToolTipText(App.messages.getString("mod.loader.tooltips.erase"));
      this.resetButton.setToolTipText(App.messages.getString("mod.loader.tooltips.reset"));
      this.startButton.setToolTipText(App.messages.getString("mod.loader.tooltips.start"));
      this.addCategoryButton.setToolTipText(App.messages.getString("mod.loader.tooltips.addCat"));
      this.renameCategoryButton.setToolTipText(App.messages.getString("mod.loader.tooltips.renameCat"));
      this.itemUpButton.setToolTipText(App.messages.getString("mod.loader.tooltips.itemUp"));
      this.itemDownButton.setToolTipText(App.messages.getString("mod.loader.tooltips.itemDown"));
      this.removeCategoryButton.setToolTipText(App.messages.getString("mod.loader.tooltips.remCat"));
      JScrollPane connectionScrollPane;
      (connectionScrollPane = new JScrollPane(this.connectionList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED)).setPreferredSize(new Dimension(345, 70));
      connectionScrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
      this.hexScrollPane = new JScrollPane(this.hexList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      // SINGLE_SELECTION keeps getSelectedIndex unambiguous for the edit, remove, move and upload
      // handlers. The listener lets valueChanged record each new row in categoryIndices.
      this.hexList.addListSelectionListener(this);
      this.hexList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      this.editItem.addActionListener(this);
      this.editItem.setActionCommand("EDIT_ITEM");
      this.hexPopupMenu.add(this.editItem);
      this.showItem.addActionListener(this);
      this.showItem.setActionCommand("SHOW_HEX");
      this.hexPopupMenu.add(this.showItem);
      this.hexPopupMenu.addSeparator();
      this.deleteItem.addActionListener(this);
      this.deleteItem.setActionCommand("REM_HEX");
      this.hexPopupMenu.add(this.deleteItem);
      // The mouse listener receives the panel itself and can reach hexPopupMenu, whose three items
      // use the same actions as the buttons below the list.
      CellMouseListener mouseListener = new CellMouseListener(this);
      this.hexList.addMouseListener(mouseListener);
      this.hexScrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
      this.hexScrollPane.setAutoscrolls(true);
      this.hexScrollPane.getViewport().setAutoscrolls(true);
      this.openCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      this.activeCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      this.netStatePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      this.netStatePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      this.openStatePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      this.openStatePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      this.activeStatePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      this.activeStatePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      this.openStatePanel.setPreferredSize(new Dimension(125, 18));
      this.openStatePanel.add(this.openCheckBox);
      this.activeStatePanel.setPreferredSize(new Dimension(125, 18));
      this.activeStatePanel.add(this.activeCheckBox);
      this.openCheckBox.setFocusable(false);
      this.openCheckBox.refresh();
      this.activeCheckBox.setFocusable(false);
      this.activeCheckBox.refresh();
      // The vertical BoxLayout replaces the FlowLayout set on netStatePanel earlier, so the open
      // and active indicators stack one above the other.
      this.netStatePanel.setLayout(new BoxLayout(this.netStatePanel, BoxLayout.Y_AXIS));
      this.netStatePanel.add(this.openStatePanel);
      this.netStatePanel.add(this.activeStatePanel);
      this.connectionControlPanel.setLayout(new BoxLayout(this.connectionControlPanel, BoxLayout.X_AXIS));
      this.connectionControlPanel.add(this.netStatePanel);
      this.connectionButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
      this.connectionButtonPanel.add(this.addConnectionButton);
      this.connectionButtonPanel.add(this.renameConnectionButton);
      this.connectionButtonPanel.add(this.removeConnectionButton);
      this.connectionButtonPanel.add(this.connectButton);
      this.connectionButtonPanel.add(this.closeButton);
      this.connectionControlPanel.add(this.connectionButtonPanel);
      this.connectionPanel.setBorder(this.connectionBorder);
      this.connectionPanel.setLayout(new BoxLayout(this.connectionPanel, BoxLayout.Y_AXIS));
      this.connectionPanel.add(connectionScrollPane);
      this.connectionPanel.add(this.connectionControlPanel);
      this.connectionPanel.setPreferredSize(new Dimension(345, 40));
      // The progress bar starts at 0. setProgress and setProgressMaximum later change its value
      // and scale.
      this.progressMeter.segmentWidth = 1;
      this.progressMeter.segmentGap = 4;
      this.progressMeter.setValue(0);
      this.progressMeter.update();
      // This caption shows only until the first setRssi call replaces it with the measured value.
      this.rssiMeter.label = "WLAN RSSI";
      this.rssiMeter.segmentWidth = 1;
      this.rssiMeter.segmentGap = 4;
      this.rssiMeter.setValue(0);
      this.rssiMeter.update();
      this.progressPanel.setPreferredSize(new Dimension(200, 30));
      this.progressPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      this.progressPanel.add(this.progressMeter);
      this.uploadControlsPanel.add(this.progressPanel);
      this.uploadControlsPanel.setLayout(new BoxLayout(this.uploadControlsPanel, BoxLayout.Y_AXIS));
      this.uploadButtonPanel.setPreferredSize(new Dimension(200, 38));
      this.uploadButtonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      this.uploadButtonPanel.add(this.uploadButton);
      this.uploadButtonPanel.add(this.uploadStartButton);
      this.uploadControlsPanel.add(this.uploadButtonPanel);
      this.erasePanel.setPreferredSize(new Dimension(200, 38));
      this.erasePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      this.erasePanel.add(this.eraseButton);
      this.uploadControlsPanel.add(this.erasePanel);
      this.targetControlPanel.setPreferredSize(new Dimension(200, 100));
      this.targetControlPanel.setBorder(this.targetControlBorder);
      this.targetControlPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      this.usbResetPanel.setPreferredSize(new Dimension(190, 30));
      this.usbResetPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
      this.usbResetCheckBox.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      this.usbResetPanel.add(this.usbResetCheckBox);
      this.targetControlPanel.add(this.usbResetPanel);
      this.targetControlPanel.add(this.resetButton);
      this.targetControlPanel.add(this.startButton);
      this.uploadControlsPanel.add(this.targetControlPanel);
      this.uploadStatusPanel.setPreferredSize(new Dimension(200, 110));
      this.uploadStatusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      this.uploadStatusPanel.add(new JLabel(App.messages.getString("mod.loader.uploadStatus")));
      this.uploadStatusPanel.add(this.statusTextArea);
      this.statusTextArea.setPreferredSize(new Dimension(200, 90));
      this.statusTextArea.setEditable(false);
      this.statusTextArea.setBorder(UiBorders.statusBorder);
      this.statusTextArea.setBackground(Color.BLACK);
      this.statusTextArea.setForeground(Color.WHITE);
      this.uploadControlsPanel.add(this.uploadStatusPanel);
      this.rssiPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      this.rssiPanel.add(this.rssiMeter);
      this.rssiPanel.add(this.rssiRefreshCheckBox);
      this.uploadControlsPanel.add(this.rssiPanel);
      this.uploadPanel.setLayout(new BorderLayout());
      this.uploadPanel.add(this.uploadControlsPanel, "Center");
      this.hexButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
      this.hexButtonPanel.add(this.addHexButton);
      this.hexButtonPanel.add(this.removeHexButton);
      this.hexButtonPanel.add(this.showHexButton);
      this.hexButtonPanel.add(this.itemUpButton);
      this.hexButtonPanel.add(this.itemDownButton);
      this.hexListPanel.setLayout(new BorderLayout());
      this.hexListPanel.setPreferredSize(new Dimension(345, 120));
      this.categoryCombo.addItemListener(this);
      this.categoryCombo.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      this.addCategoryButton.setPreferredSize(new Dimension(24, 26));
      this.renameCategoryButton.setPreferredSize(new Dimension(24, 26));
      this.removeCategoryButton.setPreferredSize(new Dimension(24, 26));
      this.categoryButtonPanel.setLayout(new FlowLayout());
      this.categoryButtonPanel.add(this.addCategoryButton);
      this.categoryButtonPanel.add(this.renameCategoryButton);
      this.categoryButtonPanel.add(this.removeCategoryButton);
      this.categoryPanel.setLayout(new BorderLayout());
      this.categoryPanel.add(this.categoryButtonPanel, "East");
      this.categoryPanel.add(this.categoryCombo, "Center");
      this.hexListPanel.add(this.categoryPanel, "North");
      this.hexListPanel.add(this.hexScrollPane, "Center");
      this.hexListPanel.add(this.hexButtonPanel, "South");
      // A single cell with fill BOTH and nonzero weights lets the list panel grow with its titled
      // container.
      GridBagLayout hexSelectLayout = new GridBagLayout();
      GridBagConstraints hexSelectConstraints = new GridBagConstraints();
      this.hexSelectPanel.setLayout(hexSelectLayout);
      hexSelectConstraints.fill = GridBagConstraints.BOTH;
      hexSelectConstraints.weightx = 2.0D;
      hexSelectConstraints.weighty = 2.0D;
      hexSelectConstraints.gridwidth = 1;
      hexSelectConstraints.gridheight = 1;
      hexSelectLayout.setConstraints(this.hexListPanel, hexSelectConstraints);
      this.hexSelectPanel.add(this.hexListPanel);
      this.uploadPanel.setBorder(this.uploadBorder);
      this.hexSelectPanel.setBorder(this.hexSelectBorder);
      // The connection panel takes the first cell. The upload panel has REMAINDER width and
      // height, so it fills the rest of the first row and every row below it. The hex panel is
      // then placed explicitly at column 0, row 1, under the connection panel.
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      this.setLayout(layout);
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0D;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.weightx = 1.0D;
      constraints.weighty = 1.0D;
      layout.setConstraints(this.connectionPanel, constraints);
      this.add(this.connectionPanel);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.gridheight = GridBagConstraints.REMAINDER;
      layout.setConstraints(this.uploadPanel, constraints);
      this.add(this.uploadPanel);
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.gridheight = GridBagConstraints.REMAINDER;
      constraints.gridwidth = 1;
      layout.setConstraints(this.hexSelectPanel, constraints);
      this.add(this.hexSelectPanel);
      this.activeCheckBox.setSelected(false);
      this.activeCheckBox.updateUI();
      // From here on the connection reports to this panel, which is why setNetOpen, setNetClosed,
      // onData and onStatus can update the indicators and status box.
      App.wifiConnection.addListener(this);
      // The checkbox mirrors the global flag, and its USBRESET action writes the flag back. Both
      // case 8 and case 9 of runNetState read the setting.
      this.usbResetCheckBox.setSelected(App.useUsbReset);
      // Idle is set only once the panel is fully built, right before the blink timer starts.
      this.command = 255;
      this.blinkTimer.start();
   }

   /**
    * This sets the progress meter (range 1023 from the constructor). The RSSI bar is changed only
    * by setRssi.
    */
   public final void setProgress(int value) {
      this.progressMeter.setValue(value);
   }

   /**
    * Sets the bar's scale field directly. setProgress values are then shown against that scale.
    */
   public final void setProgressMaximum(int scale) {
      this.progressMeter.scale = scale;
   }

   /**
    * Maps a signal reading in positive dB to a label, a bar length of 0 to 80, and colors. For
    * example, 50 gives the label "-50dBm", green 205, red 50+50*25=1300 capped to 250, and a bar
    * of (int)(100-62.5+10)=47. The label uses the value as passed, before it is clamped to 0 to
    * 90.
    */
   public final void setRssi(int rssi) {
      this.rssiMeter.label = "-" + rssi + "dBm";
      if (rssi > 90) {
         rssi = 90;
      }

      if (rssi < 0) {
         rssi = 0;
      }

      int green;
      if ((green = 255 - rssi) > 255) {
         green = 255;
      }

      if (green < 0) {
         green = 0;
      }

      int red;
      // rssi / 2 is integer division, so 5 gives 50+5*2=60 and 21 gives 50+21*10=260, which is
      // capped to 250.
      if ((red = 50 + rssi * (rssi / 2)) > 250) {
         red = 250;
      }

      if (red < 0) {
         red = 0;
      }

      this.rssiMeter.okColor = new Color(0, green, 0);
      this.rssiMeter.dangerColor = new Color(red, 0, 0);
      // The condition holds for any reading below 20, which is treated as 0 and yields the full
      // bar of 80. At 90 the bar is (int)(100-112.5+10)=-2, clamped to 0.
      if (90 - rssi + 10 > 80) {
         rssi = 0;
      }

      int barValue;
      if ((barValue = (int) (100.0D - rssi * 1.25D + 10.0D)) > 80) {
         barValue = 80;
      }

      if (barValue < 0) {
         barValue = 0;
      }

      this.rssiMeter.setValue(barValue);
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      App.statusLog.debug("RP6Main.actionPerformed: " + event.getActionCommand());
      if (event.getActionCommand().equals("USBRESET")) {
         App.useUsbReset = this.usbResetCheckBox.isSelected();
         return;
      }

      // A busy controller silently swallows every other command. The USB reset toggle above is
      // handled first and so always works.
      if (!this.bootloadController.active) {
         // The prompt returns null on cancel, and then nothing is added.
         if (event.getActionCommand().equals("ADD_CONNECTION")) {
            String host;
            if ((host = App.promptInputWithDefault("Enter Hostname:Port e.g. 192.168.10.171:2000", "Enter Host",
                  "192.168.10.171:2000")) != null) {
               this.addConnectionEntry(host);
            }
         } else if (event.getActionCommand().equals("RENAME_CONNECTION")) {
            String host;
            if (this.connectionList.getSelectedValue() != null
                  && (host = App.promptInputWithDefault("Enter Hostname:Port e.g. 192.168.10.171:2000",
                        "Enter Host", this.connectionList.getSelectedValue().toString())) != null) {
               // Overwriting the vector slot and resetting the list data keeps connectionNames and
               // the displayed rows in step at the same index.
               int selectedIndex = this.connectionList.getSelectedIndex();
               App.statusLog.info("Edit Connection Entry: " + host);
               this.connectionNames.setElementAt(host, selectedIndex);
               this.connectionList.setListData(this.connectionNames);
            }
         } else if (event.getActionCommand().equals("REMOVE_CONNECTION")) {
            if (this.connectionList.getSelectedValue() != null) {
               String host = this.connectionList.getSelectedValue().toString();
               App.statusLog.info("Remove Connection Entry: " + host);
               // Vector.remove(Object) deletes the first entry equal to the selected text. With
               // duplicate hosts that is the earliest copy, which holds the same string.
               this.connectionNames.remove(host);
               this.connectionList.setListData(this.connectionNames);
            }
         } else if (event.getActionCommand().equals("EDIT_ITEM")) {
            // EDIT_ITEM points the chooser at the old file's location when that file still exists,
            // so a replacement can be picked nearby. The previous directory is restored afterwards
            // either way.
            File currentDirectory = this.fileChooser.getCurrentDirectory();
            File file;
            if (!(file = (File) ((Vector) this.hexFileLists.get(this.currentCategory))
                  .get(this.hexList.getSelectedIndex())).exists()) {
               App.showError(
                     App.messages.getString("error.fileNotFound") + file.getName() + ")",
                     App.messages.getString("error.msgTitle"), 23);
            } else {
               this.fileChooser.setCurrentDirectory(file);
            }

            File chosen;
            if ((chosen = this.chooseHexFile()) != null) {
               File hexFile = new File(chosen.getAbsolutePath());
               int selectedIndex = this.hexList.getSelectedIndex();
               ((Vector) this.hexNameLists.get(this.currentCategory)).set(selectedIndex, hexFile.getName());
               ((Vector) this.hexFileLists.get(this.currentCategory)).set(selectedIndex, hexFile);
               this.hexList.setListData((Vector) this.hexNameLists.get(this.currentCategory));
               this.hexList.setSelectedIndex(selectedIndex);
            }

            this.fileChooser.setCurrentDirectory(currentDirectory);
         } else if (event.getActionCommand().equals("ADD_CAT")) {
            String name;
            if ((name = App.promptInput(App.messages.getString("mod.loader.dialog.addCat"),
                  App.messages.getString("mod.loader.dialog.addCatTitle"))) != null) {
               // An item in the combo with no matching category name would shift every combo index
               // by one against the vectors, so it is dropped before the first real category is
               // added.
               if (this.categoryNames.size() == 0 && this.categoryCombo.getItemCount() > 0) {
                  this.categoryCombo.removeItemAt(0);
               }

               this.categoryNames.add(name);
               this.categoryCombo.addItem(name);
               // A new category starts with empty name and file lists and a remembered row of 0.
               this.hexNameLists.add(new Vector());
               this.hexFileLists.add(new Vector());
               this.categoryIndices.add(Integer.valueOf(0));
            }
         } else if (event.getActionCommand().equals("RENAME_CAT")) {
            String name;
            if (this.categoryNames.size() > 0 && this.categoryCombo.getItemCount() > 0
                  && (name = App.promptInputWithDefault(
                        App.messages.getString("mod.loader.dialog.renameCat"),
                        App.messages.getString("mod.loader.dialog.renameCatTitle"),
                        (String) this.categoryNames.get(this.currentCategory))) != null) {
               this.categoryNames.set(this.currentCategory, name);
               // Without detaching the listener, removeAllItems and each addItem would fire
               // itemStateChanged and change currentCategory midway. Reselecting currentCategory
               // restores the view before the listener returns.
               this.categoryCombo.removeItemListener(this);
               this.categoryCombo.removeAllItems();
               for (String categoryName : (Vector<String>) this.categoryNames) {
                  this.categoryCombo.addItem(categoryName);
               }

               this.categoryCombo.setSelectedIndex(this.currentCategory);
               this.categoryCombo.addItemListener(this);
            }
         } else if (event.getActionCommand().equals("REM_CAT")) {
            if (this.categoryNames.size() > 0 && this.categoryCombo.getItemCount() > 0
                  && App.confirmDialog(
                        App.messages.getString("mod.loader.dialog.removeCat1")
                              + this.categoryNames.get(this.currentCategory)
                              + App.messages.getString("mod.loader.dialog.removeCat2"),
                        App.messages.getString("mod.loader.dialog.removeCatTitle"))) {
               // App.netCurrentCategory falls back to 0 when the category it pointed at is
               // removed.
               if (App.netCurrentCategory == this.currentCategory) {
                  App.netCurrentCategory = 0;
               }

               // The same index is removed from every parallel list. Removing the combo item last
               // fires its item event while the combo still holds that item (removing the first
               // selects index 1), so the event is run once more to pick the new currentCategory.
               this.categoryIndices.remove(this.currentCategory);
               this.hexNameLists.remove(this.currentCategory);
               this.hexFileLists.remove(this.currentCategory);
               this.categoryNames.remove(this.currentCategory);
               this.categoryCombo.removeItemAt(this.currentCategory);
               this.itemStateChanged(new ItemEvent(this.categoryCombo, ItemEvent.ITEM_STATE_CHANGED,
                     this.categoryCombo.getSelectedItem(), ItemEvent.SELECTED));
            }
         } else if (event.getActionCommand().equals("ADD_HEX")) {
            File chosen;
            if ((chosen = this.chooseHexFile()) != null) {
               File hexFile = new File(chosen.getAbsolutePath());
               // A file can be chosen before any category exists, but it is only stored once a
               // category has been created to hold it.
               if (this.hexFileLists.size() == 0) {
                  App.showError(App.messages.getString("mod.loader.dialog.addCatFirst"),
                        App.messages.getString("error.msgTitle"), 23);
               } else {
                  ((Vector) this.hexNameLists.get(this.currentCategory)).add(hexFile.getName());
                  ((Vector) this.hexFileLists.get(this.currentCategory)).add(hexFile);
                  this.hexList.setListData((Vector) this.hexNameLists.get(this.currentCategory));
                  // The new file goes last, so its row is size minus 1. For example, the third
                  // file added to a category selects row 2.
                  this.hexList.setSelectedIndex(((Vector) this.hexFileLists.get(this.currentCategory)).size() - 1);
                  this.addHexTimer.start();
               }
            }
         } else if (event.getActionCommand().equals("REM_HEX")) {
            if (!this.hexList.isSelectionEmpty()) {
               ((Vector) this.hexNameLists.get(this.currentCategory)).remove(this.hexList.getSelectedIndex());
               ((Vector) this.hexFileLists.get(this.currentCategory)).remove(this.hexList.getSelectedIndex());
               this.hexList.setListData((Vector) this.hexNameLists.get(this.currentCategory));
            }
         } else if (event.getActionCommand().equals("SHOW_HEX")) {
            if (!this.hexList.isSelectionEmpty()) {
               // loadHexFile parses the selected file into hexLoader before the hex view panel is
               // shown. A failed parse has already reported its error dialog by then.
               this.loadHexFile((File) ((Vector) this.hexFileLists.get(this.currentCategory))
                     .elementAt(this.hexList.getSelectedIndex()));
               App.mainFrame.showPanel(App.hexViewPanel);
            } else {
               App.showError(App.messages.getString("mod.loader.dialog.errSelectHexFile"),
                     App.messages.getString("error.msgTitle"), 11);
            }
         } else if (event.getActionCommand().equals("ITEM_UP")) {
            if (this.hexList.isSelectionEmpty()) {
               App.showError(App.messages.getString("mod.loader.dialog.errSelectHexFile"),
                     App.messages.getString("error.msgTitle"), 11);
            } else {
               Vector names = (Vector) this.hexNameLists.get(this.currentCategory);
               Vector files = (Vector) this.hexFileLists.get(this.currentCategory);
               int selectedIndex;
               // Swaps row i with row i-1 in both vectors. For example, moving row 3 up swaps rows
               // 2 and 3 and selects row 2. The first row cannot move up, so index 0 is left
               // unchanged.
               if ((selectedIndex = this.hexList.getSelectedIndex()) > 0) {
                  File file = (File) files.get(selectedIndex - 1);
                  String name = (String) names.get(selectedIndex - 1);
                  files.set(selectedIndex - 1, files.get(selectedIndex));
                  names.set(selectedIndex - 1, names.get(selectedIndex));
                  files.set(selectedIndex, file);
                  names.set(selectedIndex, name);
                  this.hexList.setListData((Vector) this.hexNameLists.get(this.currentCategory));
                  this.hexList.setSelectedIndex(selectedIndex - 1);
                  Rectangle cellBounds;
                  // If the moved row's top edge is now above the scroll position, the viewport
                  // jumps so that row is at the top.
                  if ((cellBounds = this.hexList.getCellBounds(selectedIndex - 1, selectedIndex - 1)).y
                        < this.hexScrollPane.getVerticalScrollBar().getValue()) {
                     this.hexScrollPane.getViewport().setViewPosition(new Point(0, cellBounds.y));
                  }
               }
            }
         } else if (event.getActionCommand().equals("ITEM_DOWN")) {
            if (this.hexList.isSelectionEmpty()) {
               App.showError(App.messages.getString("mod.loader.dialog.errSelectHexFile"),
                     App.messages.getString("error.msgTitle"), 11);
            } else {
               Vector names = (Vector) this.hexNameLists.get(this.currentCategory);
               Vector files = (Vector) this.hexFileLists.get(this.currentCategory);
               int selectedIndex;
               // The last row cannot move down. Any other row swaps with the one below it in both
               // vectors, and the selection follows the moved file.
               if ((selectedIndex = this.hexList.getSelectedIndex()) < names.size() - 1) {
                  File file = (File) files.get(selectedIndex + 1);
                  String name = (String) names.get(selectedIndex + 1);
                  files.set(selectedIndex + 1, files.get(selectedIndex));
                  names.set(selectedIndex + 1, names.get(selectedIndex));
                  files.set(selectedIndex, file);
                  names.set(selectedIndex, name);
                  this.hexList.setListData((Vector) this.hexNameLists.get(this.currentCategory));
                  this.hexList.setSelectedIndex(selectedIndex + 1);
                  Rectangle cellBounds;
                  // Scrolls only when the row's bottom edge falls below the visible area, and then
                  // leaves 4 px below it. For example, a row at y=100 with height 20, scroll value
                  // 0 and visible height 110 gives 120 > 110, so the view moves to
                  // y=100+20+4-110=14.
                  if ((cellBounds = this.hexList.getCellBounds(selectedIndex + 1, selectedIndex + 1)).y
                        + cellBounds.height > this.hexScrollPane.getVerticalScrollBar().getValue()
                              + this.hexScrollPane.getVisibleRect().height) {
                     this.hexScrollPane.getViewport()
                           .setViewPosition(new Point(0,
                                 cellBounds.y + cellBounds.height + 4 - this.hexScrollPane.getVisibleRect().height));
                  }
               }
            }
         } else {
            // CLOSE skips both the connect attempt and the busy check below, so it can always be
            // queued, even while another command is pending.
            if (event.getActionCommand().equals("CLOSE")) {
               this.retryCount = 0;
               this.command = 6;
               this.startCommandThread();
               return;
            }

            // the remaining commands need a network connection to the selected host
            if (!App.wifiConnection.isConnected()) {
               this.connectSelectedHost();
               int attempts = 0;

               while (!App.wifiConnection.isConnected()) {
                  try {
                     Thread.sleep(10L);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  if (++attempts > 100) {
                     break;
                  }
               }
            }

            if (App.wifiConnection.isConnected()) {
               try {
                  // If the WiFi connection is connected to a different host than the selected entry, it
                  // reconnects to the selected one. The click is dropped if that reconnect has not
                  // succeeded after about 200 ms.
                  if (App.wifiConnection.getAddress() != null
                        && !App.wifiConnection.getAddress().equals(this.connectionList.getSelectedValue())) {
                     App.wifiConnection.disconnect();

                     try {
                        Thread.sleep(100L);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     this.connectSelectedHost();

                     try {
                        Thread.sleep(100L);
                     } catch (Exception e) {
                        e.printStackTrace();
                     }

                     if (!App.wifiConnection.isConnected()) {
                        return;
                     }
                  }
               } catch (Exception e) {
                  App.statusLog.error(e, "Network ERROR");
               }

               // Only idle (255), fast start (8) and waiting for [READY] (4) let a new network
               // command through. An upload, erase or other task in progress keeps any other code
               // in command and causes a refusal here.
               if (this.command != 255 && this.command != 8 && this.command != 4) {
                  App.statusLog.logColored(
                        "A command is currently performed, please wait and try again... (or click on close!)",
                        Color.red);
                  return;
               }

               App.wifiConnection.silent = 0;
               if (event.getActionCommand().equals("UPLOAD")) {
                  if (!this.hexList.isSelectionEmpty()) {
                     // The file is parsed into hexLoader on this thread, before the worker starts.
                     // runNetState only checks hexFile to know whether parsing succeeded.
                     this.loadHexFile((File) ((Vector) this.hexFileLists.get(this.currentCategory))
                           .elementAt(this.hexList.getSelectedIndex()));
                     this.retryCount = 0;
                     this.command = 1;
                     this.startCommandThread();
                  } else {
                     App.showError(App.messages.getString("mod.loader.dialog.errSelectHexFile"),
                           App.messages.getString("error.msgTitle"), 12);
                  }
               }

               if (event.getActionCommand().equals("UPLOAD_START")) {
                  if (!this.hexList.isSelectionEmpty()) {
                     this.loadHexFile((File) ((Vector) this.hexFileLists.get(this.currentCategory))
                           .elementAt(this.hexList.getSelectedIndex()));
                     this.retryCount = 0;
                     this.command = 2;
                     this.startCommandThread();
                  } else {
                     App.showError(App.messages.getString("mod.loader.dialog.errSelectHexFile"),
                           App.messages.getString("error.msgTitle"), 12);
                  }
               } else if (event.getActionCommand().equals("ERASE")) {
                  // Codes written here: 1 upload, 2 upload and start, 3 erase, 9 reset, 8 fast
                  // start, 5 connect, 7 refresh signal. CLOSE above uses 6. Each also resets
                  // retryCount.
                  this.retryCount = 0;
                  this.command = 3;
                  this.startCommandThread();
               } else if (event.getActionCommand().equals("RESET")) {
                  this.retryCount = 0;
                  this.command = 9;
                  this.startCommandThread();
               } else if (event.getActionCommand().equals("START")) {
                  this.retryCount = 0;
                  this.command = 8;
                  this.startCommandThread();
               } else if (event.getActionCommand().equals("CONNECT")) {
                  this.retryCount = 0;
                  this.command = 5;
                  this.startCommandThread();
               } else if (event.getActionCommand().equals("REFRESH_RSSI")) {
                  this.retryCount = 0;
                  this.command = 7;
                  this.startCommandThread();
               } else {
                  event.getActionCommand();
               }
            }
         }
      }
   }

   public final void setActive(boolean active) { setNetActive(active); }

   /**
    * updateUI after the change redraws the checkbox with its new state.
    */
   public final void setNetActive(boolean active) {
      this.activeCheckBox.setSelected(active);
      this.activeCheckBox.updateUI();
   }

   /**
    * Saves the selected row and, when the combo has a selection, records this category as
    * App.netCurrentCategory before loading.
    */
   private void loadHexFile(File file) {
      // The selected row and the category are recorded even when the load below fails.
      if (this.hexList.getSelectedIndex() != -1) {
         this.categoryIndices.set(this.currentCategory, this.hexList.getSelectedIndex());
      }

      if (this.categoryCombo.getSelectedIndex() != -1) {
         App.netCurrentCategory = this.currentCategory;
      }

      // Any load failure nulls hexFile, so a stale file from an earlier load is never uploaded by
      // the next command.
      try {
         this.hexLoader.load(file.getAbsolutePath());
         App.lastHexLoader = 1;
      } catch (FileNotFoundException e) {
         this.hexLoader.hexFile = null;
         App.showError(
               App.messages.getString("error.fileNotFound") + file.getName() + ")",
               App.messages.getString("error.msgTitle"), 13);
      } catch (Exception e) {
         this.hexLoader.hexFile = null;
         App.statusLog.warn(e, "WRONG HEX FORMAT ERROR");
         App.showError(
               App.messages.getString("mod.loader.dialog.errWrongHexFormat")
                     + file.getName() + ")",
               App.messages.getString("error.msgTitle"), 14);
      }
   }

   /**
    * Does nothing if a connection is already up or no host is selected. Otherwise it points
    * App.wifiConnection at the selected text, reconnects, records App.lastIp, and polls
    * isConnected up to 31 times at 10 ms intervals.
    */
   private void connectSelectedHost() {
      if (!App.wifiConnection.isConnected()) {
         if (this.connectionList.getSelectedIndex() < 0) {
            return;
         }

         App.statusLog.clear();
         App.wifiConnection.setAddress(this.connectionList.getSelectedValue().toString());
         App.wifiConnection.reconnect();
         App.lastIp = this.connectionList.getSelectedValue().toString();
         int attempts = 0;

         do {
            if (App.wifiConnection.isConnected()) {
               return;
            }

            try {
               Thread.sleep(10L);
            } catch (Exception e) {
               e.printStackTrace();
            }
         } while (++attempts <= 30);
      }
   }

   /**
    * Also used from outside to restore saved hosts. Duplicate strings are appended as separate
    * rows.
    */
   public final void addConnectionEntry(String host) {
      App.statusLog.info("Add Connection Entry: " + host);
      this.connectionNames.add(host);
      this.connectionList.setListData(this.connectionNames);
   }

   public final void selectConnection(String host) {
      this.connectionList.setSelectedValue(host, true);
   }

   /**
    * The getters return the panel's own vectors, so callers that modify them change the panel's
    * lists and must keep the parallel vectors aligned.
    */
   public final Vector getConnectionNames() {
      return this.connectionNames;
   }

   public final JList getHexList() {
      return this.hexList;
   }

   public final JComboBox getCategoryCombo() {
      return this.categoryCombo;
   }

   public final Vector getHexNameLists() {
      return this.hexNameLists;
   }

   /**
    * Replaces the name lists wholesale. The replacement needs one inner vector per category,
    * matching hexFileLists, categoryNames and categoryIndices by index.
    */
   public final void setHexNameLists(Vector lists) {
      this.hexNameLists = lists;
   }

   public final Vector getHexFileLists() {
      return this.hexFileLists;
   }

   @Override
   public final void itemStateChanged(ItemEvent event) {
      // Reacts only to the combo, and only after at least one category exists. The inner bound
      // check skips a selected index that has no list, as well as the -1 of an empty combo. It
      // then shows that category and restores its remembered row.
      if (event.getSource().equals(this.categoryCombo)
            && this.hexNameLists.size() > 0
            && this.hexNameLists.size() >= this.categoryCombo.getSelectedIndex()) {
         this.currentCategory = this.categoryCombo.getSelectedIndex();
         if (this.currentCategory < this.hexNameLists.size()) {
            this.hexList.setListData((Vector) this.hexNameLists.get(this.currentCategory));
            this.hexList.setSelectedIndex((Integer) this.categoryIndices.get(this.currentCategory));
         }
      }

   }

   public final Vector getCategoryNames() {
      return this.categoryNames;
   }

   public final Vector getCategoryIndices() {
      return this.categoryIndices;
   }

   public final void setCategoryIndices(Vector indices) {
      this.categoryIndices = indices;
   }

   @Override
   public final void valueChanged(ListSelectionEvent event) {
      // Ignores the -1 that setListData produces when it clears the selection, so a category's
      // remembered row survives a list refresh.
      if (this.hexList.getSelectedIndex() != -1) {
         this.categoryIndices.set(this.currentCategory, this.hexList.getSelectedIndex());
      }

   }

   @Override
   public final void onTaskSuccess() {
      // A finished task returns the panel to idle and zeroes the task's failure count. After
      // Upload+Start it instead arms uploadPending and queues command 4 on a new thread.
      this.command = 255;
      if (this.bootloader != null) {
         this.bootloader.failures = 0;
      }
      if (this.startAfterUpload) {
         this.startAfterUpload = false;
         this.uploadPending = true;
         this.command = 4;
         this.startCommandThread();
         App.statusLog.debug("Milerex start program (fast) after upload....");
      }
   }

   /**
    * Messages from the task replace the status box contents rather than appending to them.
    */
   public final void onMessage(String t) { setStatusText(t); }
   public final void setStatusText(String text) {
      this.statusTextArea.setText(text);
      this.statusTextArea.repaint();
   }

   @Override
   public final void onResult(String message) {
      // Only timeouts during upload or erase (codes 1, 2, 3) are retried. A first timeout retries
      // at retryCount 0, a second at 1, and a third aborts, returns to idle and shows the error
      // dialog.
      if (message.equals("WLAN BOOTLOAD TIMEOUT ERROR!")) {
         if (this.command == 1 || this.command == 2 || this.command == 3) {
            if (this.retryCount < 2) {
               App.statusLog.logColored(
                     "########## Upload / Erase Selftest Program failed... Retry # "
                           + this.retryCount + "...",
                     Color.red);

               // Five rounds of yield plus 10 ms sleep give roughly 50 ms before the retry thread
               // starts.
               for (int i = 0; i < 5; ++i) {
                  try {
                     Thread.yield();
                     Thread.sleep(10L);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
               }

               App.statusLog.newLine();
               // The failure count is zeroed on the second retry only, so the first retry
               // continues with the failed task's count.
               if (this.retryCount > 0) {
                  this.bootloader.failures = 0;
               }

               // resume the retry one block before the failed address
               if (this.bootloader.addr > 1024) {
                  // For example, a timeout at addr 5000 resumes at 3976, while a timeout at 1024
                  // or below restarts from 0.
                  this.retryAddress = this.bootloader.addr - 1024;
                  App.statusLog.logColored("RETRY ADR: " + this.retryAddress, Color.pink);
               } else {
                  this.retryAddress = 0;
               }

               // command still holds 1, 2 or 3, so the new thread repeats the same task, now
               // starting at retryAddress.
               this.startCommandThread();
            } else {
               this.bootloader.failures = 0;
               App.statusLog.logColored(
                     "########### Upload / Erase SELFTEST Program failed! Abort. Please retry manually. If this fails, check settings!",
                     Color.red);
               this.command = 255;
               this.retryCount = 0;
               App.statusLog.newLine();
               this.retryAddress = 0;
               App.showError(
                     "WIFI Module Software upload has failed!\nFirst thing to do: RETRY to upload it!\nCheck Network Settings, check WLAN Router, check Antennas!\nAlso check for disturbing signal sources!\nIf it still fails after two retrys, check Power Supply and Hardware!\n",
                     "WLAN UPLOAD ERROR", 678);
               App.statusLog.newLine();
            }

            ++this.retryCount;
         }
      } else if (message.equals("WLAN CONNECTION ERROR!") && (this.command == 7 || this.command == 5
            || this.command == 1 || this.command == 2 || this.command == 3)) {
         this.bootloader.failures = 0;
         App.statusLog.logColored(
               "########### Action failed! Abort. Please retry manually. If this fails, check settings!",
               Color.red);
         this.command = 255;
         this.retryCount = 0;
         App.statusLog.newLine();
      }

   }

   private File chooseHexFile() {
      // Reapplying the current look and feel before each dialog keeps the chooser matching the
      // rest of the application.
      SwingUtilities.updateComponentTreeUI(this.fileChooser);
      // 1 is JFileChooser.CANCEL_OPTION. On any other result the folder of the selection becomes
      // App.lastDirectory, which the next panel starts from.
      if (this.fileChooser.showOpenDialog(this) == JFileChooser.CANCEL_OPTION) {
         return null;
      } else {
         App.lastDirectory = this.fileChooser.getSelectedFile().getParent();
         return this.fileChooser.getSelectedFile();
      }
   }

   public final JFileChooser getFileChooser() {
      return this.fileChooser;
   }

   /**
    * Returns the loader holding the file last loaded by SHOW_HEX, UPLOAD or UPLOAD_START.
    */
   public final HexFileLoader getSelectedEntry() {
      return this.hexLoader;
   }

   @Override
   public final void onData(String message) {
      // Matches [READY] anywhere in the line, but only while an Upload+Start is waiting. Clearing
      // uploadPending ends the polling loop in case 4 early.
      if (this.uploadPending && message.indexOf("[READY]") >= 0) {
         this.uploadPending = false;
         App.statusLog.logLine("Got READY Message!");
         this.setStatusText("Start!");
      }

   }

   @Override
   public final void setNetOpen() {
      this.openCheckBox.setSelected(true);
      this.openCheckBox.updateUI();
   }

   @Override
   public final void setNetClosed() {
      this.openCheckBox.setSelected(false);
      this.openCheckBox.updateUI();
   }

   @Override
   public final void onStatus(String message) {
      // The four response timeout messages append a line to the status box instead of replacing
      // it. Any other status message is ignored.
      if (message.equals("GET RESPONSE TIMEOUT!")) {
         this.statusTextArea.setText(this.statusTextArea.getText() + "\nTIMEOUT!");
      } else if (message.equals("WAIT RESPONSE TIMEOUT!")) {
         this.statusTextArea.setText(this.statusTextArea.getText() + "\nTIMEOUT!");
      } else if (message.equals("GET RESPONSE TIMEOUT - RETRY!")) {
         this.statusTextArea.setText(this.statusTextArea.getText() + "\nTimeout Retry...");
      } else if (message.equals("WAIT RESPONSE TIMEOUT - RETRY!")) {
         this.statusTextArea.setText(this.statusTextArea.getText() + "\nTimeout Retry...");
      }

   }

   /**
    * synchronized keeps two command threads from running dispatches at the same time. For example,
    * a retry thread waits here until the previous dispatch has returned.
    */
   public final synchronized void runNetState() {
      // A task still running (e.g. the one a retry replaces) stops listening before a new one starts.
      if (this.bootloader != null && this.bootloader.busy) this.bootloader.abort();
      switch (this.command) {
         case 1:
            // loadHexFile leaves hexFile null when loading fails, so no upload is started then and the
            // panel goes back to idle.
            if (this.hexLoader.hexFile != null) {
               this.bootloader = new WifiBootloader();
               this.bootloader.failures = 1;
               this.bootloader.addListener(this);
               this.bootloader.transport = App.wifiConnection;
               this.setNetActive(true);
               if (this.retryAddress > 0) {
                  App.statusLog.logColored("** RETRY ADR: " + this.retryAddress, Color.pink);
                  this.bootloader.skipTo = this.retryAddress;
               }

               // Upload, upload+start and erase return without going idle. command stays busy
               // until onTaskSuccess or onResult sets it back to 255.
               this.bootloader.startUpload(this.hexLoader.hexFile);
               // The plain upload clears the start flag, so a success that follows does not
               // trigger the start step.
               this.startAfterUpload = false;
               this.retryAddress = 0;
               return;
            }
            this.command = 255;
            break;
         case 2:
            if (this.hexLoader.hexFile != null) {
               this.setStatusText("Upload...");
               this.bootloader = new WifiBootloader();
               this.bootloader.failures = 1;
               this.bootloader.addListener(this);
               this.bootloader.transport = App.wifiConnection;
               this.setNetActive(true);
               if (this.retryAddress > 0) {
                  App.statusLog.logColored("** RETRY ADR: " + this.retryAddress, Color.pink);
                  this.bootloader.skipTo = this.retryAddress;
               }

               this.bootloader.startUpload(this.hexLoader.hexFile);
               // Set after the upload has been started. onTaskSuccess reads it to queue command 4.
               this.startAfterUpload = true;
               this.retryAddress = 0;
               return;
            }
            this.command = 255;
            break;
         case 3:
            // Erase does not need a loaded file, so it never falls back to idle for lack of one.
            this.setStatusText("Erase...");
            this.bootloader = new WifiBootloader();
            this.bootloader.failures = 1;
            this.bootloader.addListener(this);
            this.bootloader.transport = App.wifiConnection;
            this.setNetActive(true);
            if (this.retryAddress > 0) {
               App.statusLog.logColored("** RETRY ADR: " + this.retryAddress, Color.pink);
               this.bootloader.skipTo = this.retryAddress;
            }

            this.bootloader.startErase();
            this.retryAddress = 0;
            return;
         // Queued by onTaskSuccess after Upload+Start. It waits for onData to clear
         // uploadPending on a [READY] line.
         case 4:
            App.statusLog.logLine("Wait for Ready... ");
            this.setStatusText("Wait for Ready...");
            this.retryCount = 0;

            try {
               Thread.sleep(50L);
            } catch (InterruptedException ignored) {
            }

            // Waits 50 ms, then up to 46 sleeps of 100 ms, about 4.65 s in total, for onData to
            // clear uploadPending.
            int waits = 0;

            try {
               while (this.uploadPending) {
                  Thread.sleep(100L);
                  if (++waits > 45) {
                     break;
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            App.statusLog.info("Autostart after upload...");
            // The start command is sent whether or not [READY] arrived within the wait.
            App.wifiConnection.send("start_program\n");
            // A command clicked during the wait (the busy check accepts 4) is kept for its thread.
            if (this.command == 4) this.command = 255;
            return;
         // Connect and signal refresh (case 7) go idle as soon as their task is started. Unlike
         // upload and erase, they do not wait for onTaskSuccess.
         case 5:
            App.statusLog.debug("Milerex Connect and receive ID....");
            this.bootloader = new WifiBootloader();
            App.statusLog.newLine();
            this.bootloader.addListener(this);
            this.bootloader.transport = App.wifiConnection;
            this.setNetActive(true);
            this.bootloader.startConnect();
            this.command = 255;
            this.retryAddress = 0;
            return;
         case 6:
            // Closing disables the main frame's LCD options, disconnects, and clears both logs'
            // state, then resets all retry bookkeeping.
            App.mainFrame.setLcdOptionsEnabled(false);
            App.wifiConnection.disconnect();
            this.setStatusText("Network connection closed.");
            App.statusLog.clear();
            this.command = 255;
            this.retryCount = 0;
            this.retryAddress = 0;
            return;
         case 7:
            App.statusLog.debug("Milerex refreh RSSI....");
            this.bootloader = new WifiBootloader();
            App.statusLog.newLine();
            this.bootloader.addListener(this);
            this.bootloader.transport = App.wifiConnection;
            this.setNetActive(true);
            this.bootloader.refreshRssi();
            this.command = 255;
            return;
         case 8:
            App.statusLog.debug("Milerex start program (fast)....");
            this.setStatusText("Starting Application...");
            this.bootloader = new WifiBootloader();
            App.statusLog.newLine();
            // With USB reset selected, the reset pin is held for 100 ms and then released. If the
            // serial port is closed, App.fileListPanel.refresh() is called first, and the pulse
            // happens only if the port is open afterwards.
            if (this.usbResetCheckBox.isSelected()) {
               if (!App.serialDriver.isOpen()) {
                  App.fileListPanel.refresh();
               }

               if (App.serialDriver.isOpen()) {
                  App.serialDriver.setResetPin(true);

                  try {
                     Thread.sleep(100L);
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  App.serialDriver.setResetPin(false);
               }
            }

            this.bootloader.addListener(this);
            this.bootloader.transport = App.wifiConnection;
            this.setNetActive(true);
            // Case 8 has no return or break, so execution continues into default and sets command
            // to 255 once the fast start has been started.
            this.bootloader.startFastWifi();
         default:
            this.command = 255;
            break;
         case 9:
            this.setStatusText("Reset Microcontroller...");
            // Success is reported only when resetModule returns a value above 0. The result is
            // appended below "Reset Microcontroller...".
            if (App.wifiConnection.resetModule(App.useUsbReset) > 0) {
               this.statusTextArea.setText(this.statusTextArea.getText() + "\nOK!");
            }

            this.command = 255;
            return;
         // Idle: the dispatch does nothing and command stays 255.
         case 255:
      }

   }

   /**
    * Each call starts a new thread with a CommandRunner bound to this panel. Overlapping threads
    * are kept apart only by the synchronized runNetState.
    */
   private void startCommandThread() {
      (new Thread(new CommandRunner(this))).start();
   }
}
