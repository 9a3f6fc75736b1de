package app.core;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.UIResource;

/**
 *  Draws a button image with a glyph.
 */
final class ButtonGlyphIcon implements Icon, UIResource {
	/**
	 * The four backgrounds are taken from RP6LookAndFeel: normal, pressed, active, and
	 * active-and-pressed.
	 */
	private BufferedImage normalImage;
	private BufferedImage pressedImage;
	private BufferedImage activeImage;
	private BufferedImage activePressedImage;

	/**
	 * 1 draws a cross, 2 a square, 3 a small square. Any other value draws only the background
	 * image.
	 */
	private int symbolType = 0;        // selects the glyph drawn on the button

	/**
	 *  Creates a button icon.
	 */
	public ButtonGlyphIcon(int type)
	{
		this.symbolType = type;
		this.normalImage = RP6LookAndFeel.titleButtonImage;
		this.pressedImage= RP6LookAndFeel.titleButtonPressedImage;
		this.activeImage = RP6LookAndFeel.titleButtonActiveImage;
		this.activePressedImage = RP6LookAndFeel.titleButtonActivePressedImage;
	}

	/**
     *  Paints the icon.
	 *
	 * @param  c  The button.
	 * @param  g  The graphics object.
	 * @param  x  The x position.
	 * @param  y  The y position.
	 */
	public final void paintIcon(Component c, Graphics g, int x, int y) {
		// Only valid on a JButton. Any other component throws ClassCastException.
		JButton b = (JButton) c;
		ButtonModel model = b.getModel();

		// Glyph coordinates are relative to the icon origin. The translation is undone at the end
		// so the caller's Graphics is not left shifted.
		g.translate(x, y);

		// This is an identity check, so the property must be the Boolean.TRUE instance. Any other
		// value, including null, paints the inactive look.
		if(b.getClientProperty("paintActive") != Boolean.TRUE)
		{
			// draw inactive button
			g.setColor(Color.black);
			// The pressed face needs both pressed and armed. Dragging off the button while holding
			// the mouse down shows the normal face.
			if(model.isPressed() && model.isArmed())
			{
				g.drawImage(pressedImage, 0, 0, c);
				// pressed button face
				switch(symbolType)
				{
					// Pressed glyphs are drawn one pixel lower than the normal ones, so the face
					// seems to sink.
					case 1:
						g.drawLine( 5,  5,  9,  9);
						g.drawLine( 5,  9,  9,  5);
						break;

					case 2:
						g.drawRect( 5,  5,  4,  4);
						break;

					case 3:
						g.drawRect(6, 6, 2, 2);
						break;
				}
			}
			else
			{
				g.drawImage(normalImage, 0, 0, c);
				// normal button face
				switch(symbolType)
				{
					case 1:
						g.drawLine( 5,  4,  9,  8);
						g.drawLine( 5,  8,  9,  4);
						break;

					case 2:
						g.drawRect( 5,  4,  4,  4);
						break;

					case 3:
						g.drawRect(6, 5, 2, 2);
						break;
				}
			}
		}
		else
		{
			// draw active button
			g.setColor(Color.white);
			if(model.isPressed() && model.isArmed())
			{
				g.drawImage(activePressedImage, 0, 0, c);
				// pressed button face
				switch(symbolType)
				{
					case 1:
						g.drawLine( 5,  5,  9,  9);
						g.drawLine( 5,  9,  9,  5);
						break;

					case 2:
						g.drawRect( 5,  5,  4,  4);
						break;

					case 3:
						g.drawRect(6, 6, 2, 2);
						break;
				}
			}
			else
			{
				g.drawImage(activeImage, 0, 0, c);
				// normal button face
				switch(symbolType)
				{
					case 1:
						g.drawLine( 5,  4,  9,  8);
						g.drawLine( 5,  8,  9,  4);
						break;

					case 2:
						g.drawRect( 5,  4,  4,  4);
						break;

					case 3:
						g.drawRect(6, 5, 2, 2);
						break;
				}
			}
		}

		// reverse translation
		g.translate(-x, -y);
	}

	/**
	 *  Height of the button icon.
	 *
	 * @return    The IconHeight value
	 */
	public final int getIconHeight() {
		// Size always comes from the normal image. The other three images are expected to have the
		// same dimensions.
		return normalImage.getHeight();
	}

	/**
	 *  Width of the button icon.
	 *
	 * @return    The IconWidth value
	 */
	public final int getIconWidth() {
		return normalImage.getWidth();
	}
}
