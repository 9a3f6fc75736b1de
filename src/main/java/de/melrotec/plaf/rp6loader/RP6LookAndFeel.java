package de.melrotec.plaf.rp6loader;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.UIDefaults;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Metal with the project's window decorations: decorated frames and dialogs get RP6RootPaneUI.
 */
public class RP6LookAndFeel extends MetalLookAndFeel {
	/**
	 * Faces of the title pane buttons (ButtonGlyphIcon draws its glyph on them): plain colour
	 * squares, normal, pressed, active and active-and-pressed.
	 */
	public static final BufferedImage titleButtonImage = face(new Color(0xC0C0C0));
	public static final BufferedImage titleButtonPressedImage = face(new Color(0x999999));
	public static final BufferedImage titleButtonActiveImage = face(new Color(0x6382BF));
	public static final BufferedImage titleButtonActivePressedImage = face(new Color(0x445F8F));

	private static BufferedImage face(Color color) {
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 16, 16);
		g.dispose();
		return image;
	}

	protected void initClassDefaults(UIDefaults table) {
		super.initClassDefaults(table);
		table.put("RootPaneUI", "de.melrotec.plaf.rp6loader.RP6RootPaneUI");
	}
}
