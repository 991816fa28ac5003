/*
 * Shows one table row per display in a DisplayRegistry, with its name, its current data and a
 * button that opens it. setModel registers the panel on the registry and builds the rows.
 * onDisplaysChanged debounces rebuilds through refreshTimer, whose RefreshAction runs reloadTable
 * and then stops the timer, while onDataChanged rewrites only the data column. Both methods walk
 * model.displays.keySet() with a running row index, so data lands on the right rows only while the
 * key set and its iteration order match the last reload.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.border.BevelBorder;

// table for values of variables
@SuppressWarnings("serial")
public final class VariableTablePanel extends JPanel implements DisplaysChangedListener, DataChangedListener, ActionListener, MouseListener {
	
	/**
	 * Null until setModel is called; reloadTable and onDataChanged need it set.
	 */
	private DisplayRegistry model; // based on this data
	
	private CellRenderer cellRenderer = new CellRenderer();
	/**
	 * Starts with 3 columns and no rows; reloadTable replaces it with a model sized to the
	 * registry.
	 */
	private VariableTableModel tableModel = new VariableTableModel(3,0);
	
	
	private   JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

	  JTable table; //main table
	
	  // timer to delay update display
	Timer refreshTimer = new Timer(200, new RefreshAction(this)); 
	
	/**
	 * Counts onDataChanged calls since the last forced repaint.
	 */
	private int updateCount = 0;
	
	// constructor
	public VariableTablePanel() {
		
		table = new JTable( tableModel );
		table.setEnabled(true);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS );
		table.setFillsViewportHeight(true);
		table.setBackground(new Color(25,50,100));
		table.setForeground(Color.white);
		table.setFont( new Font("Courier",Font.PLAIN,12) );
		table.setDefaultRenderer(Object.class,  cellRenderer);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFocusable(true);
		table.setColumnSelectionAllowed(false);
		table.setRowSelectionAllowed(false);
		table.setCellSelectionEnabled(false);
		table.setRequestFocusEnabled(true);
		table.getTableHeader().setReorderingAllowed(false);
		table.getTableHeader().setResizingAllowed(true);
		table.setRowHeight(20);
		table.clearSelection();
		table.enableInputMethods(false);
		table.setDefaultEditor(JButton.class, new ButtonCellEditor());
		
		scrollPane.setPreferredSize(new Dimension(270,350));
		scrollPane.setViewportView(table);
		
		this.setLayout( new BorderLayout() );
		this.add(scrollPane, BorderLayout.CENTER);
		
		table.changeSelection(table.getColumnCount(), table.getRowCount(), false, false);
		table.updateUI();
		// A placeholder model shows an empty grid until setModel triggers reloadTable.
		table.setModel(new VariableTableModel(8,10));
		table.updateUI();
		table.addMouseListener(this);
		
	}
	
	// reload data
	public final void reloadTable() {
		int i;
		// A fresh model is built on every reload, so rows for removed displays disappear and new
		// ones appear.
		tableModel = new VariableTableModel(3, model.displays.size() );
		table.setModel(tableModel);
		table.createDefaultColumnsFromModel();
		
		// fill data vector
		i = 0;
		String key;
		
		// loop
		for( Object o : model.displays.keySet() ) {
			key = o.toString(); // get key
			DisplayFrame df = model.getDisplayByKey(key); 
			// Registers the panel on each display so data refreshes reach onDataChanged.
			df.addRefreshListener(this); // add as refresh listener
			table.setValueAt( df.getName() , i, 0 );
			if(df.getData() != null ) {
				table.setValueAt( df.getData()  , i, 1 );
			} else {
				table.setValueAt( "" , i, 1 );
			}
			JButton b = new JButton( "Show " + df.defaultTitle );
			b.setBorder( BorderFactory.createBevelBorder(BevelBorder.RAISED) );
			b.addMouseListener(this);
			// The registry key is carried in the button's command and parsed back in
			// actionPerformed.
			b.setActionCommand("SHOW:" + key);
			b.addActionListener(this);
			table.setValueAt( b, i, 2);
			i++;
		}
	}
	
	// set model
	public final void setModel(DisplayRegistry newmodel) {
	  model = newmodel;
	  // register once as listener
	  if( model.listeners.contains(this) ) model.listeners.remove(this);
	  if( !model.listeners.contains(this) ) model.listeners.add(this);
	  reloadTable();
	} 
	
	// implement DisplaysChangedListener
	@Override
	public final void onDisplaysChanged() {
		  // Restarting pushes the deadline back: changes at 0, 100 and 150 ms give one reload at
		  // about 350 ms.
		  if( refreshTimer.isRunning() ) 
			  refreshTimer.restart();
		  else
			if( !refreshTimer.isRunning() )
				refreshTimer.start();
		}
	
	Timer animationTimer = new Timer(25, new ValueUpdateAction(this));
		
	// implement DataChangedListener
	@Override
	public final void onDataChanged() {
		  int i = 0;
		  String key;
		  for( Object o : model.displays.keySet() ) {
			  key = o.toString();
			  DisplayFrame df = model.getDisplayByKey(key);
			  table.setValueAt( df.getData() , i, 1 );
			  i++;
		  }
		  // With 4 displays, calls 1 to 4 restart animationTimer and raise updateCount to 4; call
		  // 5 stops the timer, repaints and resets the count to 0.
		  if( updateCount < model.displays.size() ) {
			  if( animationTimer.isRunning() )
			    animationTimer.restart();
			  else if( !animationTimer.isRunning() )
			    animationTimer.start();
			  updateCount++; 
		  } else {
			  animationTimer.stop();
			  table.repaint();
			  updateCount = 0;
		  }
	
	  }
	
	
	// implement ActionListener (for display buttons)
	@Override
	public final void actionPerformed(ActionEvent event) {
		App.statusLog.info("Action Performed: " + event );
		String key;
		DisplayFrame df;
		if( event.getActionCommand().indexOf("SHOW:") != -1 ) { // find variable id in command
			String command = event.getActionCommand();
			key = command.substring( command.indexOf(":") + 1 ); // extract key with id
			// The key must parse as an int; a non-numeric key throws NumberFormatException.
			df = model.getDisplay( Integer.parseInt( key ) ); // get display 
			df.show();
		}
	}
	
	//implement MouseListener
	@Override
	public final void mouseClicked(MouseEvent event) {
		if( event.getSource() instanceof JButton ) { 
			((JButton)event.getSource()).setBorder( BorderFactory.createBevelBorder(BevelBorder.RAISED) );
		}
	}
	
	@Override
	public final void mouseEntered(MouseEvent event) {
	}
	
	@Override
	public final void mouseExited(MouseEvent event) {
	}
	
	@Override
	public final void mousePressed(MouseEvent event) {
		// Pressing gives the button a lowered border and white text; releasing restores a raised
		// border with black text.
		if( event.getSource() instanceof JButton ) {
			((JButton)event.getSource()).setForeground( Color.white );
			((JButton)event.getSource()).setBorder( BorderFactory.createBevelBorder(BevelBorder.LOWERED) );
		}
	}
	
	@Override
	public final void mouseReleased(MouseEvent event) {
		if( event.getSource() instanceof JButton ) { 
			((JButton)event.getSource()).setForeground( Color.black );
			((JButton)event.getSource()).setBorder( BorderFactory.createBevelBorder(BevelBorder.RAISED) );
		}
	}
	
}
