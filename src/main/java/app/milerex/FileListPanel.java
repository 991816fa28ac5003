/*
 * Builds the serial loader tab and handles its buttons and popup items in one actionPerformed
 * keyed by action command. List commands edit per-category Vectors (names shown in the JList, File
 * objects, and a remembered selected index), with currentCategory choosing which category the list
 * shows. Port jobs go through runJob, which loads the selected hex file if needed, opens the port
 * and starts one pass on the shared BootloadController. The controller reports back through the
 * LoadListener methods, which update the status area and busy flag on the event thread and chain
 * the start pass after Upload+Start. App reads and replaces the category Vectors through the
 * getters and setters.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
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
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Serial loader tab: the port, the hex files grouped in categories, and the loader jobs of the
 * File menu and of this tab, each run by one BootloadController on App.serialDriver.
 */
public final class FileListPanel extends MilerexBasePanel implements LoadListener, ActionListener, ItemListener, ListSelectionListener {

   /**
    * What the terminal side reads: busy while a loader job owns the port.
    */
   public static final class LoaderState {
      /**
       * Set true by setBusy when a job starts and false again when the controller reports a
       * result.
       */
      public boolean busy = false;
   }

   private LoaderState state = new LoaderState();
   private JComboBox portCombo = new JComboBox();
   private ActionButton refreshButton = new ActionButton(App.messages.getString("main.m1_refresh"));
   private ActionButton connectButton = new ActionButton(App.messages.getString("mod.loader.connect"));
   private ActionButton closeButton = new ActionButton(App.messages.getString("mod.loader.close"));
   private ActionButton addHexButton = new ActionButton(App.messages.getString("mod.loader.addHex"));
   private ActionButton removeHexButton = new ActionButton(App.messages.getString("mod.loader.removeHex"));
   private ActionButton showHexButton = new ActionButton(App.messages.getString("mod.loader.showHexData"));
   private ActionButton uploadButton = new ActionButton(App.messages.getString("mod.loader.load"));
   private ActionButton uploadStartButton = new ActionButton("Up+Start");
   private ActionButton eraseButton = new ActionButton(App.messages.getString("mod.loader.erase"));
   private ActionButton resetButton = new ActionButton(App.messages.getString("mod.loader.reset"));
   private ActionButton startButton = new ActionButton(App.messages.getString("mod.loader.start"));
   private OptionCheckBox openCheckBox = new OptionCheckBox(false, App.messages.getString("mod.loader.isOpen"), 0);
   private OptionCheckBox activeCheckBox = new OptionCheckBox(false, App.messages.getString("mod.loader.active"), 0);
   private IconButton addCategoryButton;
   private IconButton renameCategoryButton;
   private IconButton removeCategoryButton;
   private IconButton itemUpButton;
   private IconButton itemDownButton;
   private JTextArea statusTextArea = new JTextArea("");
   /**
    * Scaled to 1023 and showing the value in hex with a "0x" prefix; mode 0 draws the bar with its
    * lighter top band.
    */
   private BarMeter progressMeter = new BarMeter(190, 18, 1023, true, "0x", "", new Color(10, 20, 70), Color.BLACK,
         new Color(100, 150, 200), new Color(180, 220, 250), Color.WHITE, 0, 1, Color.BLACK);
   private JFileChooser fileChooser = new JFileChooser();
   private HexFileFilter hexFileFilter = new HexFileFilter();
   /**
    * categoryNames, categoryIndices, hexNameLists and hexFileLists are parallel: index i of each
    * belongs to category i, and every add or remove of a category touches all four so they stay
    * aligned.
    */
   private Vector categoryNames = new Vector();
   private Vector categoryIndices = new Vector();
   /**
    * One inner Vector per category; the name and File Vectors of a category match entry for entry,
    * in the order the list shows.
    */
   private Vector hexNameLists = new Vector();
   private Vector hexFileLists = new Vector();
   /**
    * Index into the category Vectors of the category the list shows; itemStateChanged moves it.
    */
   private int currentCategory = 0;
   private JComboBox categoryCombo = new JComboBox();
   JList fileList = new JList();
   JScrollPane scrollPane;
   /**
    * Started after an entry is added so the list scrolls to the new last entry.
    */
   Timer scrollTimer = new Timer(150, new ListScrollToEnd(this));
   JPopupMenu popupMenu = new JPopupMenu();
   private BootloadController bootController = new BootloadController();
   private HexFileLoader hexLoader = new HexFileLoader();
   /**
    * startAfterUpload marks an upload of Upload+Start; startPending marks that its success report
    * arrived, so its FINISHED! result then starts the start pass.
    */
   private boolean startAfterUpload = false;
   private boolean startPending = false;

   public FileListPanel() {
      fileChooser.setCurrentDirectory(new File(App.lastDirectory));
      fileChooser.setSize(600, 580);
      fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fileChooser.addChoosableFileFilter(hexFileFilter);
      fileChooser.setAcceptAllFileFilterUsed(false);
      fileChooser.setFileFilter(hexFileFilter);
      // This panel receives every message and result of the controller.
      bootController.addListener(this);
      if (App.serialDriver != null) {
         bootController.setComPort(App.serialDriver);
      }
      try {
         addCategoryButton = iconButton("plus");
         renameCategoryButton = iconButton("chg");
         removeCategoryButton = iconButton("x");
         itemUpButton = iconButton("up");
         itemDownButton = iconButton("down");
      } catch (Exception e) {
         App.statusLog.error(e, "Loading Button Images failed!");
         // If any icon fails to load, the constructor stops here and no listener or layout is set
         // up.
         return;
      }
      listen(refreshButton, "REFRESH");
      listen(connectButton, "CONNECT");
      listen(closeButton, "CLOSE");
      listen(addHexButton, "ADD_HEX");
      listen(removeHexButton, "REM_HEX");
      listen(showHexButton, "SHOW_HEX");
      listen(uploadButton, "UPLOAD");
      listen(uploadStartButton, "UPLOAD_START");
      listen(eraseButton, "ERASE");
      listen(resetButton, "RESET");
      listen(startButton, "START");
      listen(addCategoryButton, "ADD_CAT");
      listen(renameCategoryButton, "RENAME_CAT");
      listen(removeCategoryButton, "REM_CAT");
      listen(itemUpButton, "ITEM_UP");
      listen(itemDownButton, "ITEM_DOWN");
      addHexButton.setToolTipText(App.messages.getString("mod.loader.tooltips.addHex"));
      removeHexButton.setToolTipText(App.messages.getString("mod.loader.tooltips.removeHex"));
      showHexButton.setToolTipText(App.messages.getString("mod.loader.tooltips.showHexData"));
      uploadButton.setToolTipText(App.messages.getString("mod.loader.tooltips.load"));
      uploadStartButton.setToolTipText(App.messages.getString("mod.loader.tooltips.load_start"));
      eraseButton.setToolTipText(App.messages.getString("mod.loader.tooltips.erase"));
      resetButton.setToolTipText(App.messages.getString("mod.loader.tooltips.reset"));
      startButton.setToolTipText(App.messages.getString("mod.loader.tooltips.start"));
      addCategoryButton.setToolTipText(App.messages.getString("mod.loader.tooltips.addCat"));
      renameCategoryButton.setToolTipText(App.messages.getString("mod.loader.tooltips.renameCat"));
      removeCategoryButton.setToolTipText(App.messages.getString("mod.loader.tooltips.remCat"));
      itemUpButton.setToolTipText(App.messages.getString("mod.loader.tooltips.itemUp"));
      itemDownButton.setToolTipText(App.messages.getString("mod.loader.tooltips.itemDown"));

      // popup menu of the hex list
      JMenuItem editItem = new JMenuItem(App.messages.getString("mod.loader.edit_item"));
      JMenuItem showItem = new JMenuItem(App.messages.getString("mod.loader.show_item"));
      JMenuItem deleteItem = new JMenuItem(App.messages.getString("mod.loader.delete_item"));
      editItem.addActionListener(this);
      editItem.setActionCommand("EDIT_ITEM");
      showItem.addActionListener(this);
      showItem.setActionCommand("SHOW_HEX");
      deleteItem.addActionListener(this);
      deleteItem.setActionCommand("REM_HEX");
      popupMenu.add(editItem);
      popupMenu.add(showItem);
      popupMenu.addSeparator();
      popupMenu.add(deleteItem);
      fileList.addMouseListener(new PopupMouseAdapter(this));
      fileList.addListSelectionListener(this);
      fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      scrollPane = new JScrollPane(fileList, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

      // port
      refreshPorts();
      // Editable so a port that is not listed can be typed; connectComPort uses the typed text.
      portCombo.setEditable(true);
      JPanel statePanel = new JPanel();
      statePanel.setLayout(new BoxLayout(statePanel, BoxLayout.Y_AXIS));
      openCheckBox.setFocusable(false);
      activeCheckBox.setFocusable(false);
      statePanel.add(openCheckBox);
      statePanel.add(activeCheckBox);
      JPanel portButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      portButtonPanel.add(refreshButton);
      portButtonPanel.add(connectButton);
      portButtonPanel.add(closeButton);
      JPanel portControlPanel = new JPanel();
      portControlPanel.setLayout(new BoxLayout(portControlPanel, BoxLayout.X_AXIS));
      portControlPanel.add(statePanel);
      portControlPanel.add(portButtonPanel);
      JPanel connectionPanel = new JPanel();
      connectionPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            App.messages.getString("mod.loader.selPort")));
      connectionPanel.setLayout(new BoxLayout(connectionPanel, BoxLayout.Y_AXIS));
      connectionPanel.add(portCombo);
      connectionPanel.add(portControlPanel);

      // upload controls
      progressMeter.segmentWidth = 1;
      progressMeter.segmentGap = 4;
      progressMeter.setValue(0);
      JPanel uploadControlsPanel = new JPanel();
      uploadControlsPanel.setLayout(new BoxLayout(uploadControlsPanel, BoxLayout.Y_AXIS));
      JPanel progressPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      progressPanel.add(progressMeter);
      uploadControlsPanel.add(progressPanel);
      JPanel uploadButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      uploadButtonPanel.add(uploadButton);
      uploadButtonPanel.add(uploadStartButton);
      uploadControlsPanel.add(uploadButtonPanel);
      JPanel erasePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      erasePanel.add(eraseButton);
      uploadControlsPanel.add(erasePanel);
      JPanel targetControlPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
      targetControlPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            App.messages.getString("mod.loader.targetControl")));
      targetControlPanel.add(resetButton);
      targetControlPanel.add(startButton);
      uploadControlsPanel.add(targetControlPanel);
      JPanel uploadStatusPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      uploadStatusPanel.setPreferredSize(new Dimension(200, 110));
      uploadStatusPanel.add(new JLabel(App.messages.getString("mod.loader.uploadStatus")));
      statusTextArea.setPreferredSize(new Dimension(200, 90));
      statusTextArea.setEditable(false);
      statusTextArea.setBorder(UiBorders.statusBorder);
      statusTextArea.setBackground(Color.BLACK);
      statusTextArea.setForeground(Color.WHITE);
      uploadStatusPanel.add(statusTextArea);
      uploadControlsPanel.add(uploadStatusPanel);
      JPanel uploadPanel = new JPanel(new BorderLayout());
      uploadPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            App.messages.getString("mod.loader.upload")));
      uploadPanel.add(uploadControlsPanel, "Center");

      // hex list with categories
      categoryCombo.addItemListener(this);
      JPanel categoryButtonPanel = new JPanel(new FlowLayout());
      categoryButtonPanel.add(addCategoryButton);
      categoryButtonPanel.add(renameCategoryButton);
      categoryButtonPanel.add(removeCategoryButton);
      JPanel categoryPanel = new JPanel(new BorderLayout());
      categoryPanel.add(categoryButtonPanel, "East");
      categoryPanel.add(categoryCombo, "Center");
      JPanel hexButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
      hexButtonPanel.add(addHexButton);
      hexButtonPanel.add(removeHexButton);
      hexButtonPanel.add(showHexButton);
      hexButtonPanel.add(itemUpButton);
      hexButtonPanel.add(itemDownButton);
      JPanel hexSelectPanel = new JPanel(new BorderLayout());
      hexSelectPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
            App.messages.getString("mod.loader.addSelectHex")));
      hexSelectPanel.add(categoryPanel, "North");
      hexSelectPanel.add(scrollPane, "Center");
      hexSelectPanel.add(hexButtonPanel, "South");

      // Connection panel top-left, upload panel over the remaining rows on the right, and the hex
      // list in row 1 on the left with four times the vertical weight.
      GridBagLayout layout = new GridBagLayout();
      GridBagConstraints constraints = new GridBagConstraints();
      setLayout(layout);
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1.0D;
      constraints.weighty = 1.0D;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      layout.setConstraints(connectionPanel, constraints);
      add(connectionPanel);
      constraints.gridwidth = GridBagConstraints.REMAINDER;
      constraints.gridheight = GridBagConstraints.REMAINDER;
      layout.setConstraints(uploadPanel, constraints);
      add(uploadPanel);
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.gridheight = GridBagConstraints.REMAINDER;
      constraints.gridwidth = 1;
      constraints.weighty = 4.0D;
      layout.setConstraints(hexSelectPanel, constraints);
      add(hexSelectPanel);
   }

   private IconButton iconButton(String name) throws Exception {
      // Each icon button has three images from the class path (low, high, down); a missing image
      // makes ImageIO.read throw, which the constructor catches.
      String base = "themes/metal/buttons/icon_buttons/giconbutton_" + name;
      return new IconButton(ImageIO.read(ClassLoader.getSystemResource(base + "_low.png")),
            ImageIO.read(ClassLoader.getSystemResource(base + "_high.png")),
            ImageIO.read(ClassLoader.getSystemResource(base + "_down.png")));
   }

   private void listen(javax.swing.AbstractButton button, String command) {
      button.addActionListener(this);
      button.setActionCommand(command);
   }

   @Override
   public final void actionPerformed(ActionEvent event) {
      String cmd = event.getActionCommand();
      App.statusLog.debug("FileListPanel.actionPerformed: " + cmd);
      // Close is always allowed, so it can end a job that hangs.
      if (cmd.equals("CLOSE")) {
         if (App.serialDriver != null) {
            App.serialDriver.close();
         }
         showPortState();
         return;
      }
      // While a pass runs every command but Close is refused, list edits included.
      if (bootController.active) {
         App.statusLog.log("A command is currently performed, please wait and try again... (or click on close!)", Color.red);
         return;
      }
      if (cmd.equals("REFRESH")) {
         refreshPorts();
      } else if (cmd.equals("OPEN")) {
         connectComPort();
      } else if (cmd.equals("EDIT_ITEM")) {
         if (fileList.isSelectionEmpty()) {
            return;
         }
         File currentDirectory = fileChooser.getCurrentDirectory();
         // The selected index also indexes the category's File Vector, since the list shows that
         // category's names in the same order.
         File file = (File) ((Vector) hexFileLists.get(currentCategory)).get(fileList.getSelectedIndex());
         if (!file.exists()) {
            App.showError(App.messages.getString("error.fileNotFound") + file.getName() + ")",
                  App.messages.getString("error.msgTitle"), 23);
         } else {
            // Given a file, JFileChooser opens in the folder that holds it.
            fileChooser.setCurrentDirectory(file);
         }
         File chosen = chooseHexFile();
         if (chosen != null) {
            File hexFile = new File(chosen.getAbsolutePath());
            int selectedIndex = fileList.getSelectedIndex();
            ((Vector) hexNameLists.get(currentCategory)).set(selectedIndex, hexFile.getName());
            ((Vector) hexFileLists.get(currentCategory)).set(selectedIndex, hexFile);
            fileList.setListData((Vector) hexNameLists.get(currentCategory));
            fileList.setSelectedIndex(selectedIndex);
         }
         // The chooser's folder is put back afterwards, so editing an entry does not move it for
         // the next Add.
         fileChooser.setCurrentDirectory(currentDirectory);
      } else if (cmd.equals("ADD_CAT")) {
         String name = App.promptInput(App.messages.getString("mod.loader.dialog.addCat"),
               App.messages.getString("mod.loader.dialog.addCatTitle"));
         if (name != null) {
            // the "add a category first" entry goes when the first category comes
            if (categoryNames.size() == 0 && categoryCombo.getItemCount() > 0) {
               categoryCombo.removeItemAt(0);
            }
            categoryNames.add(name);
            hexNameLists.add(new Vector());
            hexFileLists.add(new Vector());
            // A new category starts with index 0 as its remembered selection.
            categoryIndices.add(Integer.valueOf(0));
            categoryCombo.addItem(name);
         }
      } else if (cmd.equals("RENAME_CAT")) {
         String name;
         if (categoryNames.size() > 0 && (name = App.promptInputWithDefault(
               App.messages.getString("mod.loader.dialog.renameCat"),
               App.messages.getString("mod.loader.dialog.renameCatTitle"),
               (String) categoryNames.get(currentCategory))) != null) {
            categoryNames.set(currentCategory, name);
            // The listener is detached while the combo is rebuilt, so removeAllItems and addItem
            // do not fire itemStateChanged and change currentCategory.
            categoryCombo.removeItemListener(this);
            categoryCombo.removeAllItems();
            for (Object categoryName : categoryNames) {
               categoryCombo.addItem(categoryName);
            }
            categoryCombo.setSelectedIndex(currentCategory);
            categoryCombo.addItemListener(this);
         }
      } else if (cmd.equals("REM_CAT")) {
         if (categoryNames.size() > 0 && App.confirmDialog(
               App.messages.getString("mod.loader.dialog.removeCat1") + (String) categoryNames.get(currentCategory)
                     + App.messages.getString("mod.loader.dialog.removeCat2"),
               App.messages.getString("mod.loader.dialog.removeCatTitle"))) {
            // App.currentCategory goes back to 0 if it pointed at the category being removed.
            if (App.currentCategory == currentCategory) {
               App.currentCategory = 0;
            }
            int removed = currentCategory;
            // All four Vectors lose the same index before the combo item goes, keeping them
            // aligned for the selection change that removing the combo item can fire.
            categoryIndices.remove(removed);
            hexNameLists.remove(removed);
            hexFileLists.remove(removed);
            categoryNames.remove(removed);
            categoryCombo.removeItemAt(removed);
            // With the last category gone the list is emptied here, since no combo selection is
            // left to refill it.
            if (categoryNames.size() == 0) {
               fileList.setListData(new Vector());
            }
         }
      } else if (cmd.equals("ADD_HEX")) {
         File chosen = chooseHexFile();
         if (chosen != null) {
            File hexFile = new File(chosen.getAbsolutePath());
            // The check comes after choosing, so without a category the chosen file is refused
            // with an error.
            if (hexFileLists.size() == 0) {
               App.showError(App.messages.getString("mod.loader.dialog.addCatFirst"),
                     App.messages.getString("error.msgTitle"), 23);
            } else {
               ((Vector) hexNameLists.get(currentCategory)).add(hexFile.getName());
               ((Vector) hexFileLists.get(currentCategory)).add(hexFile);
               fileList.setListData((Vector) hexNameLists.get(currentCategory));
               // Selects the new last entry; scrollTimer then scrolls it into view.
               fileList.setSelectedIndex(((Vector) hexFileLists.get(currentCategory)).size() - 1);
               scrollTimer.start();
            }
         }
      } else if (cmd.equals("REM_HEX")) {
         if (!fileList.isSelectionEmpty()) {
            int selectedIndex = fileList.getSelectedIndex();
            ((Vector) hexNameLists.get(currentCategory)).remove(selectedIndex);
            ((Vector) hexFileLists.get(currentCategory)).remove(selectedIndex);
            // setListData replaces the list model, which clears the selection, so nothing is
            // selected after a removal.
            fileList.setListData((Vector) hexNameLists.get(currentCategory));
         }
      } else if (cmd.equals("SHOW_HEX")) {
         // The hex view is shown only when the file loaded and a main frame exists.
         if (loadSelectedHex() && App.mainFrame != null) {
            App.mainFrame.showPanel(App.hexViewPanel);
         }
      } else if (cmd.equals("ITEM_UP") || cmd.equals("ITEM_DOWN")) {
         // -1 moves the selected entry up, +1 down.
         moveItem(cmd.equals("ITEM_UP") ? -1 : 1);
      } else {
         // Every other command, CONNECT and the LED, autostart and WiFi commands included, is a
         // port job.
         runJob(cmd);
      }
   }

   /**
    * The jobs that need the port: the selected port is opened first unless it is open already.
    * Without an open port the job does not start and the panel stays idle.
    */
   private void runJob(String cmd) {
      // Without a serial driver every port job is ignored silently.
      if (App.serialDriver == null) {
         return;
      }
      // The hex file is loaded before the port is touched, so a bad file stops the job with the
      // port untouched.
      HexFile image = null;
      if (cmd.equals("UPLOAD") || cmd.equals("UPLOAD_START")) {
         if (!loadSelectedHex()) {
            return;
         }
         image = hexLoader.hexFile;
      }
      // May close a port that is open under another name before opening the selected one.
      connectComPort();
      if (!App.serialDriver.isOpen()) {
         App.showError(App.messages.getString("boot.error.comportNA"), App.messages.getString("error.msgTitle"), 7);
         return;
      }
      bootController.setComPort(App.serialDriver);
      // Cleared for every job, so only UPLOAD_START sets it.
      startAfterUpload = false;
      // Busy is set before the pass starts; onResult clears it when the controller reports.
      setBusy(true);
      setProgress(0);
      if (cmd.equals("CONNECT")) {
         bootController.connect();
      } else if (cmd.equals("UPLOAD")) {
         bootController.uploadProgram(image);
      } else if (cmd.equals("UPLOAD_START")) {
         startAfterUpload = true;
         bootController.uploadProgram(image);
      } else if (cmd.equals("ERASE")) {
         bootController.eraseFlash();
      } else if (cmd.equals("START")) {
         bootController.startProgram();
      } else if (cmd.equals("RESET")) {
         bootController.pulseReset();
         // The panel is marked idle right after the reset call, without waiting for a result.
         setBusy(false);
      } else if (cmd.equals("ENABLE_LEDS") || cmd.equals("DISABLE_LEDS")) {
         bootController.setLeds(cmd.startsWith("ENABLE"));
      } else if (cmd.equals("ENABLE_AUTOSTART") || cmd.equals("DISABLE_AUTOSTART")) {
         bootController.setAutostart(cmd.startsWith("ENABLE"));
      } else if (cmd.equals("WIFI_RESET")) {
         bootController.resetWifiModule();
      } else if (cmd.equals("ENABLE_WIFI_PASSTHROUGH")) {
         bootController.activateWifiPassthrough();
      } else if (cmd.equals("WIFI_RESET_PASSTHROUGH")) {
         bootController.activateWifiPassthroughReset();
      } else if (cmd.equals("WIFI_CONFIGURE")) {
         bootController.configureWifi(App.defaultWifiConfigPath);
      } else if (cmd.equals("INITIAL_WIFI_CONFIGURE")) {
         bootController.configureWifiPassthrough(App.defaultWifiConfigPath);
      } else if (cmd.equals("INITIAL_WIFI_CONFIGURE_9600")) {
         bootController.setWifi9600();
      } else {
         // An unknown command undoes busy; the port stays open.
         setBusy(false);
      }
   }

   private void moveItem(int step) {
      if (fileList.isSelectionEmpty()) {
         App.showError(App.messages.getString("mod.loader.dialog.errSelectHexFile"),
               App.messages.getString("error.msgTitle"), 11);
         return;
      }
      Vector names = (Vector) hexNameLists.get(currentCategory);
      Vector files = (Vector) hexFileLists.get(currentCategory);
      int from = fileList.getSelectedIndex();
      int to = from + step;
      // Moving the first entry up or the last one down does nothing.
      if (to < 0 || to >= names.size()) {
         return;
      }
      // Swaps the entries in both Vectors so names and files stay paired. Example: selected index
      // 2 with step -1 swaps entries 1 and 2 and selects 1.
      Object file = files.get(to);
      Object name = names.get(to);
      files.set(to, files.get(from));
      names.set(to, names.get(from));
      files.set(from, file);
      names.set(from, name);
      fileList.setListData(names);
      fileList.setSelectedIndex(to);
      // Scrolls so the moved entry stays in view; getCellBounds gives null when there is no cell.
      Rectangle cellBounds = fileList.getCellBounds(to, to);
      if (cellBounds != null) {
         fileList.scrollRectToVisible(cellBounds);
      }
   }

   /**
    * Loads the selected list entry into the hex loader; false (after an error dialog) when there
    * is none or it cannot be read.
    */
   private boolean loadSelectedHex() {
      if (fileList.isSelectionEmpty() || hexFileLists.size() == 0) {
         App.showError(App.messages.getString("mod.loader.dialog.errSelectHexFile"),
               App.messages.getString("error.msgTitle"), 12);
         return false;
      }
      File file = (File) ((Vector) hexFileLists.get(currentCategory)).elementAt(fileList.getSelectedIndex());
      // Remembers the entry as the category's selection and the category as App's current one
      // before loading.
      categoryIndices.set(currentCategory, Integer.valueOf(fileList.getSelectedIndex()));
      App.currentCategory = currentCategory;
      try {
         hexLoader.load(file.getAbsolutePath());
         App.lastHexLoader = 0;
         // A load that returns normally but leaves hexFile null counts as failure, without a
         // dialog.
         return hexLoader.hexFile != null;
      } catch (FileNotFoundException e) {
         // On failure hexFile is cleared, so no earlier image stays in the loader for later jobs.
         hexLoader.hexFile = null;
         App.showError(App.messages.getString("error.fileNotFound") + file.getName() + ")",
               App.messages.getString("error.msgTitle"), 13);
      } catch (Exception e) {
         hexLoader.hexFile = null;
         App.statusLog.warn(e, "WRONG HEX FORMAT ERROR");
         App.showError(App.messages.getString("mod.loader.dialog.errWrongHexFormat") + file.getName() + ")",
               App.messages.getString("error.msgTitle"), 14);
      }
      return false;
   }

   private File chooseHexFile() {
      // Refreshes the chooser's UI delegates so it follows the current look and feel.
      SwingUtilities.updateComponentTreeUI(fileChooser);
      if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
         return null;
      }
      // The last directory is updated only when a file was approved.
      App.lastDirectory = fileChooser.getSelectedFile().getParent();
      return fileChooser.getSelectedFile();
   }

   /**
    * Opens the selected port (or App.defaultPort) at App.lowBaud and remembers it as the default.
    * A port that is open under another name is closed first.
    */
   public final void connectComPort() {
      if (App.serialDriver == null) {
         return;
      }
      Object selected = portCombo.getSelectedItem();
      // An empty or missing selection falls back to App.defaultPort; if that is null too, an error
      // is shown and nothing is opened.
      String name = selected != null && selected.toString().length() > 0 ? selected.toString() : App.defaultPort;
      // Example: COM3 open and COM4 selected closes COM3 and opens COM4; the same name leaves the
      // open port as it is.
      if (App.serialDriver.isOpen() && name != null && !name.equals(App.serialDriver.portName)) {
         App.serialDriver.close();
      }
      if (!App.serialDriver.isOpen()) {
         if (name == null) {
            App.showError(App.messages.getString("error.couldNotOpenPort"), App.messages.getString("error.msgTitle"), 8);
         } else {
            App.serialDriver.open(name, App.lowBaud);
            if (App.serialDriver.isOpen()) {
               // The default is updated only when opening succeeded, so the last port that opened
               // becomes the default.
               App.defaultPort = name;
            }
         }
      }
      showPortState();
   }

   public final void connectSerial() {
      connectComPort();
   }

   /**
    * Opens the port if it is closed; the port list is re-read by REFRESH.
    */
   public final void refresh() {
      // Does nothing while the port is open.
      if (App.serialDriver != null && !App.serialDriver.isOpen()) {
         connectComPort();
      }
   }

   private void refreshPorts() {
      if (App.serialDriver == null) {
         return;
      }
      // Keeps the previous selection, or the default port, after the list is reloaded; the
      // editable combo shows that name even if it is not in the new list.
      Object selected = portCombo.getSelectedItem();
      portCombo.removeAllItems();
      for (Object name : App.serialDriver.listPorts()) {
         portCombo.addItem(name);
      }
      String keep = selected != null ? selected.toString() : App.defaultPort;
      if (keep != null) {
         portCombo.setSelectedItem(keep);
      }
   }

   private void showPortState() {
      // Port state is read now and applied to the check box later on the event thread.
      final boolean open = App.serialDriver != null && App.serialDriver.isOpen();
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            openCheckBox.setSelected(open);
         }
      });
   }

   public final JComboBox getPortCombo() {
      return portCombo;
   }

   /**
    * May be called from controller threads; the meter is only changed on the event thread.
    */
   public final void setProgress(final int value) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            progressMeter.setValue(value);
         }
      });
   }

   public final void setProgressMaximum(final int max) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            progressMeter.setMaxValue(max);
         }
      });
   }

   public final void setBusy(final boolean busy) {
      // busy changes at once on the calling thread; only the check box waits for the event thread.
      state.busy = busy;
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            activeCheckBox.setSelected(busy);
         }
      });
   }

   public final LoaderState getState() {
      return state;
   }

   public final HexFileLoader getSelectedEntry() {
      return hexLoader;
   }

   public final String getStatusText() {
      return statusTextArea.getText();
   }

   // LoadListener
   @Override
   public final void onTaskSuccess() {
      // a finished upload of Upload+Start goes on with the start pass
      if (startAfterUpload) {
         startAfterUpload = false;
         startPending = true;
      }
   }

   @Override
   public final void onMessage(final String message) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            statusTextArea.setText(message);
            statusTextArea.repaint();
         }
      });
   }

   @Override
   public final void onResult(String message) {
      App.statusLog.info("Loader: " + message);
      // Clearing it here means an upload that ends without a success report never starts the
      // program.
      startAfterUpload = false;
      setBusy(false);
      // Upload+Start: the start pass follows the successful upload
      if (startPending && "FINISHED!".equals(message)) {
         // Queued on the event thread, so the start pass begins after this callback has returned.
         SwingUtilities.invokeLater(new Runnable() {
            public void run() {
               runJob("START");
            }
         });
      }
      // Cleared for any result, so an error result drops a pending start.
      startPending = false;
   }

   // the hex list and its categories, as App loads and saves them
   public final JFileChooser getFileChooser() {
      return fileChooser;
   }

   public final JList getHexList() {
      return fileList;
   }

   public final JComboBox getCategoryCombo() {
      return categoryCombo;
   }

   public final Vector getHexNameLists() {
      return hexNameLists;
   }

   /**
    * Replaces the Vector reference; the caller must keep it aligned with the other category
    * Vectors.
    */
   public final void setHexNameLists(Vector lists) {
      hexNameLists = lists;
   }

   public final Vector getHexFileLists() {
      return hexFileLists;
   }

   public final Vector getCategoryNames() {
      return categoryNames;
   }

   public final Vector getCategoryIndices() {
      return categoryIndices;
   }

   /**
    * Replaces the Vector reference; it needs one Integer per category for itemStateChanged and
    * valueChanged.
    */
   public final void setCategoryIndices(Vector indices) {
      categoryIndices = indices;
   }

   @Override
   public final void itemStateChanged(ItemEvent event) {
      // Only SELECTED events act; the DESELECTED event of the previous item is ignored.
      if (event.getStateChange() == ItemEvent.SELECTED && hexNameLists.size() > 0) {
         int index = categoryCombo.getSelectedIndex();
         if (index >= 0 && index < hexNameLists.size()) {
            currentCategory = index;
            App.currentCategory = index;
            fileList.setListData((Vector) hexNameLists.get(index));
            if (index < categoryIndices.size()) {
               // Restores the remembered selection of that category, which setListData had just
               // cleared.
               fileList.setSelectedIndex(((Integer) categoryIndices.get(index)).intValue());
            }
         }
      }
   }

   @Override
   public final void valueChanged(ListSelectionEvent event) {
      // While nothing is selected the index is -1, and the remembered index is kept instead of
      // being overwritten.
      if (fileList.getSelectedIndex() != -1 && currentCategory < categoryIndices.size()) {
         categoryIndices.set(currentCategory, Integer.valueOf(fileList.getSelectedIndex()));
      }
   }
}
