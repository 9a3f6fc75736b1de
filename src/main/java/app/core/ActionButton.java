package app.core;

import javax.swing.JButton;

/**
 * The button of the loader's panels and dialogs.
 */
public final class ActionButton extends JButton
{
    public ActionButton(String text)
    {
        super(text);
        this.setFocusPainted(false);
    }
}
