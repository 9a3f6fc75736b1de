/*
 * A menu bar that paints its background and the owning frame's icon, scaled to
 * FrameTitlePane.iconWidth by iconHeight. When the frame or its icon is missing, it falls back to
 * the look-and-feel's InternalFrame.icon, and its size never drops below the icon size.
 */
package app.core;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.JMenuBar;
import javax.swing.UIManager;

final class FrameMenuBar extends JMenuBar
{
	private FrameTitlePane owner;

	/**
	 * Does not call super.paint, so only the background and the icon are drawn.
	 */
	public final void paint(Graphics g)
	{
		Frame frame = owner.getFrame();
		Image img = null;

		if (isOpaque()) {
			g.setColor(getBackground());
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (frame != null) {
			img = frame.getIconImage();
		}
		if (img != null) {
			g.drawImage(img, 0, 0, FrameTitlePane.iconWidth, FrameTitlePane.iconHeight, null);
		} else {
			Icon icon = UIManager.getIcon("InternalFrame.icon");
			if (icon != null) {
				icon.paintIcon(this, g, 0, 0);
			}
		}
	}

	/**
	 * Returns the preferred size, so layouts cannot shrink the bar below the icon.
	 */
	public final Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public final Dimension getPreferredSize()
	{
		Dimension menuPref = super.getPreferredSize();
		// For example, a bar whose menus want 10 pixels of height reports 16 when iconHeight is
		// 16.
		return new Dimension(Math.max(FrameTitlePane.iconWidth, menuPref.width),
			Math.max(menuPref.height, FrameTitlePane.iconHeight));
	}
	
	FrameMenuBar(FrameTitlePane owner, FrameMenuBar maker) {
		super();
		this.owner = owner;
	}
}
