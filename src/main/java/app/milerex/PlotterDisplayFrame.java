/*
 * Plots samples in a scrollable PlotPanel whose horizontal and vertical scale follow two sliders,
 * and shows each sample's value as the frame's data. addSample feeds the panel and starts a
 * one-shot 100 ms timer whose ScrollTimerListener scrolls the view to the plot's right edge;
 * resizing the frame makes the panel recompute its size.
 */
package app.milerex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class PlotterDisplayFrame extends DisplayFrame implements ActionListener, ComponentListener, ChangeListener {
   PlotPanel plotPanel = new PlotPanel();
   /**
    * Divided by 10000 for the x scale: the start value 200 gives 0.02, and the range 1 to 5000
    * spans 0.0001 to 0.5.
    */
   private JSlider timeSlider = new JSlider(JSlider.HORIZONTAL, 1, 5000, 200);
   /**
    * Divided by 1000 for the y scale: 200 gives 0.2, and 1 to 2000 spans 0.001 to 2.0.
    */
   private JSlider rateSlider = new JSlider(JSlider.VERTICAL, 1, 2000, 200);
   JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
   /**
    * Package-visible, like plotPanel and scrollPane, because ScrollTimerListener reads them and
    * stops this timer.
    */
   Timer scrollTimer;

   public PlotterDisplayFrame(int id, String name, Object firstArg, Object secondArg, Object thirdArg) {
      super(id, name, firstArg, secondArg, thirdArg);
      this.scrollTimer = new Timer(100, new ScrollTimerListener(this));
      this.defaultTitle = "Plotter Display";
      this.setTitle(this.defaultTitle + " - " + this.getName());
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      this.setLocation(screenSize.width / 2 - this.getWidth() / 2, screenSize.height / 2 - this.getHeight() / 2);
      this.setSize(450, 400);
      this.getContentPane().setLayout(new BorderLayout());
      this.timeSlider.setMajorTickSpacing(500);
      this.timeSlider.setMinorTickSpacing(250);
      this.timeSlider.setPaintTicks(true);
      this.timeSlider.setPaintLabels(true);
      this.timeSlider.setSnapToTicks(false);
      this.timeSlider.addChangeListener(this);
      this.rateSlider.setMajorTickSpacing(500);
      this.rateSlider.setMinorTickSpacing(250);
      this.rateSlider.setPaintTicks(true);
      this.rateSlider.setPaintLabels(true);
      this.rateSlider.setSnapToTicks(false);
      this.rateSlider.addChangeListener(this);
      this.scrollPane.setViewportView(this.plotPanel);
      this.getContentPane().add(this.scrollPane, BorderLayout.CENTER);
      this.getContentPane().add(this.timeSlider, BorderLayout.SOUTH);
      this.getContentPane().add(this.rateSlider, BorderLayout.WEST);
      this.plotPanel.setXScale(this.timeSlider.getValue() / 10000.0F);
      this.plotPanel.setYScale(this.rateSlider.getValue() / 1000.0F);
      this.plotPanel.setAutoscrolls(true);
      this.scrollPane.setAutoscrolls(true);
      this.addComponentListener(this);
      this.setBackground(Color.black);
      this.scrollPane.setBackground(Color.black);
      this.scrollPane.getViewport().setBackground(Color.black);
   }

   /**
    * A timer already running is not restarted, so samples arriving within the same 100 ms produce
    * a single scroll once it fires.
    */
   public final void addSample(PlotSample sample) {
      this.plotPanel.addSample(sample);
      this.setData(Float.toString(sample.value));
      if(!this.scrollTimer.isRunning()) {
         this.scrollTimer.start();
      }

   }

   public final void refresh() {
   }

   /**
    * Recomputes only the scale of the slider that moved, with the same divisors the constructor
    * uses.
    */
   public final void stateChanged(ChangeEvent event) {
      Object source;
      if((source = event.getSource()) == this.timeSlider) {
         this.plotPanel.setXScale(this.timeSlider.getValue() / 10000.0F);
      } else {
          if(source == this.rateSlider) {
           this.plotPanel.setYScale(this.rateSlider.getValue() / 1000.0F);
         }
      }

   }

   public final void actionPerformed(ActionEvent event) {
   }

   public final void componentHidden(ComponentEvent event) {
   }

   public final void componentMoved(ComponentEvent event) {
   }

   /**
    * The frame listens to itself, and only resizing has an effect; the other component callbacks
    * are empty.
    */
   public final void componentResized(ComponentEvent event) {
      this.plotPanel.updateSize();
   }

   public final void componentShown(ComponentEvent event) {
   }
}
