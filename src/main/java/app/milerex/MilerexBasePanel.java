/*
 * Swing panel base whose constructor gives every instance the shared UiBorders.panelBorder border.
 */
package app.milerex;

import javax.swing.JPanel;

public class MilerexBasePanel extends JPanel {
	
	
	
	/**
	 * Creates new MilerexBasePanel instance.
	 */
	public MilerexBasePanel() {
		this.setBorder(UiBorders.panelBorder);
	}
	
	
}
