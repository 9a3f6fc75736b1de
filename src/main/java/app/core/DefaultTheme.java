package app.core;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * The Metal theme of the program's look and feel, with the borders its panels share.
 */
public class DefaultTheme extends DefaultMetalTheme {
    /** Inner margin of the panels (BorderedPanel and the panels of the windows). */
    public static final Border panelBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
    /** Frame of the upload status area. */
    public static final Border textAreaBorder = BorderFactory.createLineBorder(Color.gray);
}
