/*
 * Handles ticks of PlotterDisplayFrame's scroll timer, reading its package-visible plot panel,
 * scroll pane and timer; the view moves to x equal to the panel width and keeps the current
 * vertical scroll value.
 */
package app.milerex;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class ScrollTimerListener implements ActionListener {
   private PlotterDisplayFrame plotter;

   ScrollTimerListener(PlotterDisplayFrame plotter) {
      this.plotter = plotter;
   }

   // Scrolls the plot to its right edge once, then stops the timer.
   public final void actionPerformed(ActionEvent event) {
      this.plotter.plotPanel.validate();
      this.plotter.scrollPane.getViewport().setViewPosition(new Point((int)this.plotter.plotPanel.getSize().getWidth(), this.plotter.scrollPane.getVerticalScrollBar().getValue()));
      this.plotter.scrollTimer.stop();
   }
}
