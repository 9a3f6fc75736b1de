package app.core;

import javax.swing.JPanel;

/**
 * This panel has some default values which will be used for every
 * Panel-like object that extends this class.
 * 
 * 
 */
public class BorderedPanel extends JPanel
{

    public BorderedPanel() {
        super();
        // Every subclass gets the shared DefaultTheme.panelBorder on construction.
        this.setBorder(DefaultTheme.panelBorder);
    }
}
