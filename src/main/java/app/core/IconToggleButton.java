/*
 * A toggle button that shows one of two theme images for off and on, with the pair chosen by
 * iconStyle and loaded from BootLoaderGlobals.themeDir through the system class loader. Every
 * selection change, whether through setSelected or a user toggle reported to itemStateChanged,
 * swaps the icon to match the state. release clears interactive and detaches both listeners.
 */
package app.core;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public final class IconToggleButton extends JToggleButton implements ItemListener, MouseListener
{	private String text;
    /**
     * Only styles 0 and 1 assign icon paths in the constructor.
     */
    private int iconStyle = 0;
    private String offIcon;
    private String onIcon;
	private boolean interactive = true;
    private FontMetrics fontMetrics;
    
    public IconToggleButton(boolean pSelected, String pText, int pIconStyle)
	{
		super(pText);
		// The metrics are taken once, from the font at construction, and used only for the initial
		// size.
		fontMetrics = getFontMetrics(getFont());
		text = pText;
		iconStyle = pIconStyle;
		if(iconStyle == 0) 
		{ 
			offIcon = "buttons/icon_buttons/giconbutton_low.png";
			onIcon = "buttons/icon_buttons/giconbutton_high.png";
			
		}
		if(iconStyle == 1) 
		{ 
			offIcon = "buttons/icon_buttons/icon_checkbox2_false.png";
			onIcon = "buttons/icon_buttons/icon_checkbox2_true.png";
		}
		// Called before the listeners are added, so setting the start state fires no
		// itemStateChanged here.
		setSelected(pSelected);
		addMouseListener(this);
		addItemListener(this);
		setBorderPainted(false);
		setFocusPainted(false);
		if(pSelected)
		{
			setIcon(new ImageIcon(ClassLoader.getSystemResource(BootLoaderGlobals.themeDir + onIcon)));
		}else{
			setIcon(new ImageIcon(ClassLoader.getSystemResource(BootLoaderGlobals.themeDir + offIcon)));
		}
		// The width covers the icon, the text and 20 pixels of padding; a 16×16 icon with 60-pixel
		// text gives 96×18.
		setSize(getIcon().getIconWidth() + fontMetrics.stringWidth(text) + 20, getIcon().getIconHeight() + 2);
		setMargin(new Insets(0,0,0,0));
	}
	
	/**
	 * A later explicit setSelected still updates the icon, because the override does not depend on
	 * the listeners.
	 */
	public final void release()
	{
		interactive = false;
		removeMouseListener(this);
		removeItemListener(this);
	}

		public final void mouseClicked(final MouseEvent pEvent){} public final void mouseEntered(final MouseEvent pEvent){}
		public final void mouseExited(final MouseEvent pEvent){} public final void mousePressed(final MouseEvent pEvent){}
		public final void mouseReleased(final MouseEvent pEvent){}

		public final void setSelected(final boolean pSelected)
	{
	    super.setSelected(pSelected);
	    // Reads isSelected back instead of using the argument, so the icon follows the model's
	    // actual state.
	    if(isSelected())
	    {
		setIcon(new ImageIcon(ClassLoader.getSystemResource(BootLoaderGlobals.themeDir + onIcon)));
	    }else{
		setIcon(new ImageIcon(ClassLoader.getSystemResource(BootLoaderGlobals.themeDir + offIcon)));
	    }
	}

		public final void itemStateChanged(final ItemEvent pEvent) 
	{
		// once released, toggles are reverted
		if(!interactive)  {  setSelected(!isSelected());  return;  }
		if(isSelected())
		{
		    // The icon is reloaded from the resource on every change rather than cached.
		    setIcon(new ImageIcon(ClassLoader.getSystemResource(BootLoaderGlobals.themeDir + onIcon)));
		}else{
		    setIcon(new ImageIcon(ClassLoader.getSystemResource(BootLoaderGlobals.themeDir + offIcon)));
		}
	}
}
