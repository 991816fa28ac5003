package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;

/**
 * Display class for bargraphs.
 */
public final class BargraphDisplay extends DisplayFrame{

	private BarMeter graph = new AntialiasedPanel("", "",  new Color(10,20,70) , Color.BLACK, new Color(100,150,200) , new Color(160,200,230) , Color.WHITE, Color.BLACK);

	
	public BargraphDisplay(int id, String name, Object opt_a ,Object opt_b,Object opt_c  ) {
		super(id, name, opt_a, opt_b, opt_c);
		
		
		defaultTitle = "Bargraph Display";
		
		//set to center of the screen!
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centering uses the frame's size at this point, before the 300x80 size below is set.
		this.setLocation(screenSize.width/2 - this.getWidth()/2,
		screenSize.height/2 - this.getHeight()/2);

		this.setSize(300,80);
		
		// The maximum is applied only when both the second and third options are set; the third
		// option's text must parse as an int, or the constructor throws NumberFormatException.
		if(optionC != null && optionB != null){
			
			graph.setMaxValue(Integer.parseInt(optionC.toString()));	//max value of the bargraph
			graph.refreshScale();
			
		}
		 
		
		
		
		//Add all Components to content layout
		this.getContentPane().setLayout(new BorderLayout()); //Layout
		
		
		
		this.getContentPane().add(graph, BorderLayout.CENTER);	//graph
		
	}

	@Override
	public final void refresh() {		
		// The data's text must be a plain int such as "42"; any other text throws
		// NumberFormatException out of refresh.
		graph.setValue(Integer.parseInt(data.toString()));	//Set data to bargraph

	}
}
