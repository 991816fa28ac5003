package app.milerex;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Fixed-size About window showing a single image.
 */
public final class AboutFrame extends JFrame implements ActionListener, WindowListener
{

   private JPanel contentPanel = new JPanel();

   public AboutFrame(){
      new JPanel();
      new JPanel();
      new JPanel();
      setTitle(App.messages.getString("about.title"));
      setIconImage(App.appIcon);

      Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

      // Centers a 285×234 window using half sizes 142 and 117. On a 1920×1080 screen it lands at
      // 818,423.
      setBounds(dim.width/2-142,dim.height/2-117,285,234);
      addWindowListener(this);
      setResizable(false);

      // The image is looked up by name on the system class path.
      ImageLabel image = new ImageLabel(new ImageIcon(ClassLoader.getSystemResource("splash4.png")));

      contentPanel.setBorder(UiBorders.contentBorder);
      contentPanel.setLayout(new BorderLayout());
      contentPanel.add(image,BorderLayout.CENTER);
      setContentPane(contentPanel);

   }

   /**
    * Invoked when an action occurs.
    */
   @Override
   public final void actionPerformed(ActionEvent actionEvent) {
      actionEvent.getSource();
   }

   /**
    * Invoked when a window has been opened.
    */
   @Override
   public final void windowOpened(WindowEvent windowEvent) {
      // Reapplies the current look and feel to the whole tree each time the window opens or is
      // deiconified.
      SwingUtilities.updateComponentTreeUI(this);
   }

   /**
    * Invoked when a window is in the process of being closed.
    * The close operation can be overridden at this point.
    */
   @Override
   public final void windowClosing(WindowEvent windowEvent) {
      // Only hides the frame, so it can be shown again without being rebuilt.
      this.setVisible(false);
   }

   /**
    * Invoked when a window has been closed.
    */
   @Override
   public final void windowClosed(WindowEvent windowEvent) {

   }

   /**
    * Invoked when a window is iconified.
    */
   @Override
   public final void windowIconified(WindowEvent windowEvent) {

   }

   /**
    * Invoked when a window is de-iconified.
    */
   @Override
   public final void windowDeiconified(WindowEvent windowEvent) {
      SwingUtilities.updateComponentTreeUI(this);
   }

   /**
    * Invoked when a window is activated.
    */
   @Override
   public final void windowActivated(WindowEvent windowEvent) {

   }

   /**
    * Invoked when a window is de-activated.
    */
   @Override
   public final void windowDeactivated(WindowEvent windowEvent) {

   }


}
