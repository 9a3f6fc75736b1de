/*
 * Label that paints its splash image as usual and then draws a status text and a version string
 * over it.
 */
package app.core;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public final class SplashLabel2 extends JLabel
{
    private String text    = "Loading...";

    public SplashLabel2(ImageIcon icon) {
        super(icon);
    }


    @Override
    public final void paint(Graphics graphics) {
        super.paint(graphics);

        Graphics2D g2d = (Graphics2D) graphics;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        g2d.setFont(new Font("Dialog", Font.PLAIN, 12));
        FontMetrics fm = getFontMetrics(g2d.getFont());

        g2d.setFont(new Font("Dialog", Font.BOLD, 12));
        g2d.drawString(text, 5, 168);

        g2d.setFont(new Font("Dialog", Font.BOLD, 12));
        String versionString = "v." + BootLoaderGlobals.version;
        // The width is measured with the plain Dialog 12 metrics taken earlier; subtracting it
        // from 215 puts the string's right end near x 215, on the same baseline of 168 as the
        // status text.
        double width = fm.getStringBounds(versionString, g2d).getWidth();
        g2d.drawString(versionString, (int) (215.0 - width), 168);
    }

}
