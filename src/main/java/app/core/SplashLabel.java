/*
 * Paints the splash image, then over it a translucent pale box with six lines of centred bold
 * text. The first line is the version, read from BootLoaderGlobals.version on each paint, followed
 * by five fixed strings in three groups.
 */
package app.core;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * a JLabel that draws the version and credits over the splash image
 *
 */
final class SplashLabel extends JLabel
{
    /**
     * The five fixed lines drawn under the version line, at baselines from 90 to 160.
     */
    private String line2 = new String("\u00a92007");
    private String line3 = new String("NORTHWIND ROBOTICS");
    private String line4 = new String("www.vendor.example");
    private String line5 = new String("created by John Doe");
    private String line6 = new String("rp6@vendor.example");

    public SplashLabel(ImageIcon icon)
    {
        super(icon);
    }

    /**
     * Drawing after super.paint puts the box and the text on top of the icon.
     */
    public final void paint(Graphics g)
    {
        super.paint(g);

        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Alpha 175 of 255 leaves the image partly visible behind the box, which starts at (5, 50)
        // with the label size minus 12 and 57 as its width and height.
        g2d.setColor(new Color(230, 240, 250, 175));
        g2d.fillRect(5, 50, this.getSize().width - 12, this.getSize().height - 57);

        g2d.setColor(Color.BLACK);
        g2d.drawRect(5, 50, this.getSize().width - 12, this.getSize().height - 57);

        g2d.setFont(new Font("Dialog", Font.BOLD, 13));
        FontMetrics fm = this.getFontMetrics(g2d.getFont());

        String line1 = "Version " + BootLoaderGlobals.version;

        // Each line is centred by subtracting half its measured width from half the label width;
        // for a 254-wide label and a 100-pixel string, x = 127 - 50 = 77.
        g2d.drawString(line1, (int) ((this.getSize().width / 2) - ((fm.getStringBounds(line1, g2d).getWidth() / 2))), 65);
        g2d.drawString(line2, (int) ((this.getSize().width / 2) - ((fm.getStringBounds(line2, g2d).getWidth() / 2))), 90);
        g2d.drawString(line3, (int) ((this.getSize().width / 2) - ((fm.getStringBounds(line3, g2d).getWidth() / 2))), 105);
        g2d.drawString(line4, (int) ((this.getSize().width / 2) - ((fm.getStringBounds(line4, g2d).getWidth() / 2))), 120);

        g2d.drawString(line5, (int) ((this.getSize().width / 2) - ((fm.getStringBounds(line5, g2d).getWidth() / 2))), 145);
        g2d.drawString(line6, (int) ((this.getSize().width / 2) - ((fm.getStringBounds(line6, g2d).getWidth() / 2))), 160);
    }
}
