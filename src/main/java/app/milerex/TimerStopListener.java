package app.milerex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

/**
 * Listener of the layout timer; schedules a layout update and stops the timer.
 */
final class TimerStopListener implements ActionListener {
  /**
   * wrapped terminal panel object.
   */
  private TerminalPanel terminal;

  /**
   * Creates new TimerStopListener instance.
   * 
   * @param terminal
   */
  TimerStopListener(TerminalPanel terminal) {
    this.terminal = terminal;
  }

  /**
   * Starts terminal update task.
   */
  public final void actionPerformed(ActionEvent event) {
    // Stopping after the first tick makes each start yield exactly one layout update; invokeLater
    // queues it behind events already pending, such as further prints.
    SwingUtilities.invokeLater(new UpdateTask(terminal, (byte) 0));
    terminal.layoutTimer.stop();
  }

}
