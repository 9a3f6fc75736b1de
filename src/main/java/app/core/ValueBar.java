/*
 * Panel that draws an integer as a filled bar scaled against maxValue and, in horizontal mode,
 * prints it as prefix, number and suffix. setValue stores the value and repaints. paint reads the
 * panel's current size, clamps the drawn length to plus or minus maxValue, fills the background
 * with startColor, outlines it in outlineColor, and draws the bar in endColor with a
 * barBorderColor edge. The constructor turns on horizontal mode with text and sets maxValue to
 * 1023.
 */
package app.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * ValueBar is an object that just shows a value in vertical or horizontal
 * bar.
 */
public final class ValueBar extends JPanel
{
    private boolean     horizontal   = false;
    private boolean     showText     = false;
    private Color       startColor;
    private Color       outlineColor;
    private Color       endColor;
    private Color       barBorderColor;
    private Color       textColor;

    private String      suffix;                   // unit (abreviation), for text
                                                   // mode only
    private String      prefix;                   // before number, for text mode
                                                   // only
    private int         currentValue = 0;

    /**
     * Full-scale value: the bar spans the whole panel at maxValue or minus maxValue. It is public,
     * so callers can replace the constructor's 1023.
     */
    public int          maxValue     = 100;

    /**
     * Raw value last set. The text shows it unclamped, while currentValue holds the length
     * actually drawn.
     */
    private int         value        = 0;
    public int          numberBase   = 0;         // 0
                                                   // =
                                                   // dec,
                                                   // 1
                                                   // =
                                                   // hex

    private int         width        = 190;
    /**
     * Preferred size until the first paint. After that, updateSize overwrites these fields with
     * the real size.
     */
    private int         height       = 18;
    /**
     * Minimum number of digits in the text; 0 turns padding off.
     */
    public int          minDigits    = 0;

    /**
     * Creates a new instance of valueBar
     * here will be default values set for format used.
     */
    public ValueBar(String _prefix,
                    String _suffix,
                    Color _startColor,
                    Color _outlineColor,
                    Color _endColor,
                    Color _barBorderColor,
                    Color _textColor) {
        this.startColor = _startColor;
        this.outlineColor = _outlineColor;
        this.barBorderColor = _barBorderColor;
        this.textColor = _textColor;
        setPreferredSize(new Dimension(width, height));
        this.horizontal = true;
        this.showText = true;
        this.suffix = _suffix;
        this.prefix = _prefix;
        this.endColor = _endColor;
        this.maxValue = 1023;
    }

    /**
     * Both fields get the value; only paint clamps currentValue. Each call therefore starts
     * clamping afresh.
     */
    public final void setValue(int _val) {
        currentValue = _val;
        value = _val;
        repaint();

    }

    public final void updateSize() {
        width = this.getSize().width;
        height = this.getSize().height;
    }

    @Override
    public final void paint(Graphics graphics) {
        updateSize();
        Graphics2D g2d = (Graphics2D) graphics;

        // Integer division means the height-based font needs a width at least twice the height.
        // Height 18 gives a 14-point font; otherwise the font is 18% of the width.
        if (width / height > 1) {
            g2d.setFont(new Font("SansSerif", Font.PLAIN, (int) (0.8 * height)));
        }
        else {
            g2d.setFont(new Font("SansSerif", Font.PLAIN, (int) (0.18 * width)));
        }
        g2d.setColor(startColor);
        // clear background
        g2d.fillRect(0, 0, width, height);

        // paint border
        g2d.setColor(outlineColor);
        g2d.drawRect(0, 0, width - 1, height - 1);

        // With maxValue 1023, a value of 2000 draws a full bar while the text still reads 2000.
        if (value > maxValue) {
            currentValue = maxValue;
        }
        if (value < -maxValue) {
            currentValue = -maxValue;
        }
        int[] x = new int[5];
        int[] y = new int[5];
        g2d.setColor(endColor);
        if (horizontal == true) {
            if (currentValue >= 0) {
                x[0] = 0;
                // Bar end is value times width over maxValue. Value 512, width 190 and maxValue
                // 1023 give x 95.
                x[1] = (int) (currentValue * ((double) width / maxValue));
                x[2] = (int) (currentValue * ((double) width / maxValue));
                x[3] = 0;
                y[0] = 0;
                y[1] = 0;
                y[2] = height - 1;
                y[3] = height - 1;
                g2d.fillPolygon(x, y, 4);
                g2d.setColor(barBorderColor);
                g2d.drawPolygon(x, y, 4);
            }
            else {
                // Negative values grow leftward from the right edge. Value -512 with width 190
                // gives x 94, so the bar runs from 94 to 189.
                x[0] = (int) (width - currentValue * ((double) width / -maxValue));
                x[1] = width - 1;
                x[2] = width - 1;
                x[3] = (int) (width - currentValue * ((double) width / -maxValue));
                y[0] = 0;
                y[1] = 0;
                y[2] = height - 1;
                y[3] = height - 1;
                g2d.fillPolygon(x, y, 4);
                g2d.setColor(barBorderColor);
                g2d.drawPolygon(x, y, 4);

            }
            if (showText == true) {
                g2d.setColor(textColor);
                FontMetrics fm = getFontMetrics(g2d.getFont());
                String displayText = "";
                // A numberBase other than 0 or 1 leaves the number text empty.
                if (numberBase == 0) {
                    displayText = String.valueOf(value);
                }
                if (numberBase == 1) {
                    displayText = Integer.toHexString(value).toUpperCase();
                }
                // Pads with leading zeros after any minus sign. With minDigits 3, hex "A" becomes
                // "00A" and -5 becomes "-05".
                if (minDigits > 0) {
                    while (displayText.length() < minDigits) {
                        displayText = displayText.startsWith("-") ? "-0" + displayText.substring(1) : "0" + displayText;
                    }
                }
                // render Text
                g2d.drawString(new StringBuilder(String.valueOf(prefix)).append(displayText)
                        .append(suffix).toString(),
                               (width / 2 - fm.stringWidth(prefix + displayText + suffix) / 2),
                               (height / 2 + fm.getHeight()) / 2);
            }
        }
        else {
            // Vertical mode fills upward from the bottom for non-negative values and downward from
            // the top for negative ones, and draws no text. With height 100 and maxValue 1023,
            // value 512 puts the top at y 49, and -512 puts the bottom at y 49.
            if (currentValue >= 0) {
                x[0] = 0;
                x[1] = 0;
                x[2] = width - 1;
                x[3] = width - 1;
                y[0] = (int) (height - currentValue * ((double) height / maxValue));
                y[1] = height - 1;
                y[2] = height - 1;
                y[3] = (int) (height - currentValue * ((double) height / maxValue));
                g2d.fillPolygon(x, y, 4);
                g2d.setColor(barBorderColor);
                g2d.drawPolygon(x, y, 4);
            }
            else {
                x[0] = width - 1;
                x[1] = width - 1;
                x[2] = 0;
                x[3] = 0;
                y[0] = 0;
                y[1] = (int) (currentValue * ((double) height / -maxValue)) - 1;
                y[2] = (int) (currentValue * ((double) height / -maxValue)) - 1;
                y[3] = 0;
                g2d.fillPolygon(x, y, 4);
                g2d.setColor(barBorderColor);
                g2d.drawPolygon(x, y, 4);

            }
        }
    }
}
