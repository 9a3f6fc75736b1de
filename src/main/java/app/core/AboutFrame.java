/*
 * Builds a fixed-size, non-resizable window centred on the screen, whose only content is a
 * SplashLabel painted over the splash.png resource and framed by the theme's panel border. The
 * frame is its own window listener. Closing it only hides it, so the same instance can be shown
 * again with setVisible(true). Opening it or restoring it from its icon reapplies the current look
 * and feel. The title and icon are read from BootLoaderGlobals, so those must be set before
 * construction.
 */
package app.core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * the program's about frame
 *
 */
public final class AboutFrame extends JFrame implements ActionListener, WindowListener
{
    private JPanel     contentPanel = new JPanel();

    private JPanel   customPanel1 = new JPanel();
    private JPanel   customPanel2 = new JPanel();
    private JPanel   customPanel3 = new JPanel();

    private JLabel     copyrightLabel;
    private JLabel     authorLabel;
    private JLabel     contactLabel;
    private JLabel     constructionLabel;

    public AboutFrame()
    {
        copyrightLabel = new JLabel("(c)2007 Northwind Robotics");
        authorLabel = new JLabel("written by John Doe");
        contactLabel = new JLabel("contact: j.doe@vendor.example");
        constructionLabel = new JLabel("UNDER CONSTRUCTION!");

        // set the window characteristics
        this.setTitle(BootLoaderGlobals.messages.getString("about.title"));
        this.setIconImage(BootLoaderGlobals.icon);

        // place the frame
        Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Subtracting half of the 254 by 234 frame size centres it; on a 1920 by 1080 screen x =
        // 960 - 127 = 833 and y = 540 - 117 = 423.
        int x = (scrSize.width / 2) - 127; // center on x-axis
        int y = (scrSize.height / 2) - 117; // center on y-axis
        this.setBounds(x, y, 254, 234);
        // set the window listener
        this.addWindowListener(this);
        // disable maximize button
        this.setResizable(false);

        SplashLabel splashLabel = new SplashLabel(new ImageIcon(ClassLoader.getSystemResource("splash.png")));

        contentPanel.setBorder(DefaultTheme.panelBorder);
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(splashLabel, BorderLayout.CENTER);

        this.setContentPane(contentPanel);
    }

    public final void actionPerformed(ActionEvent e)
    {
    }

    public final void windowActivated(WindowEvent e)
    {
    }

    public final void windowClosed(WindowEvent e)
    {
    }

    /**
     * Only hides the frame, so MainFrame keeps reusing the one instance it built instead of
     * creating a new one per ABOUT command.
     */
    public final void windowClosing(WindowEvent e)
    {
        // hide the window
        this.setVisible(false);
    }

    public final void windowDeactivated(WindowEvent e)
    {
    }

    public final void windowDeiconified(WindowEvent e)
    {
        // Reapplies the current look and feel to every component after the window is restored from
        // its icon, as windowOpened does when it is first shown.
        SwingUtilities.updateComponentTreeUI(this);
    }

    public final void windowIconified(WindowEvent e)
    {
    }

    public final void windowOpened(WindowEvent e)
    {
        SwingUtilities.updateComponentTreeUI(this);
    }
}
