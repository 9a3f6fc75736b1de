package de.melrotec.plaf.rp6loader;

import app.core.TitleSyncListener;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.plaf.basic.BasicDesktopIconUI;

/**
 * Desktop icon of an internal frame: a label with the frame's title and icon, which
 * TitleSyncListener keeps in step with the frame.
 */
public class RP6DesktopIconUI extends BasicDesktopIconUI {
	public JLabel titleLabel;

	private TitleSyncListener titleListener;

	protected void installComponents() {
		titleLabel = new JLabel(frame.getTitle(), frame.getFrameIcon(), JLabel.LEADING);
		iconPane = titleLabel;
		desktopIcon.setLayout(new BorderLayout());
		desktopIcon.add(iconPane, BorderLayout.CENTER);
	}

	protected void installListeners() {
		super.installListeners();
		titleListener = new TitleSyncListener(this);
		frame.addPropertyChangeListener(titleListener);
	}

	protected void uninstallListeners() {
		frame.removePropertyChangeListener(titleListener);
		super.uninstallListeners();
	}
}
