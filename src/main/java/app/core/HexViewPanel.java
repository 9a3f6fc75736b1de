/*
 * Shows the most recently loaded hex file, headed by its name, as read-only light-on-black text in
 * the Hex tab.
 */
package app.core;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The Hex tab: shows the hex file that the loader panel loaded last (SHOW_HEX), refreshed
 * whenever the tab is selected.
 */
public final class HexViewPanel extends BorderedPanel implements ChangeListener
{
    private JTextArea textArea = new JTextArea();
    private JScrollPane scrollPane = new JScrollPane(textArea);

    public HexViewPanel()
    {
        this.setLayout(new BorderLayout());
        // Monospaced so the columns of the hex records line up.
        textArea.setFont(new Font("Monospaced", Font.PLAIN, 11));
        textArea.setBackground(Color.BLACK);
        textArea.setForeground(Color.lightGray);
        textArea.setEditable(false);
        this.add(scrollPane, BorderLayout.CENTER);
    }

    public final void stateChanged(ChangeEvent e)
    {
        IntelHexParser hexFile = BootLoaderGlobals.fileManager.hexFile;
        // Tab change events arrive for every tab, so the text is only refreshed while this panel
        // is the selected tab and a file has been loaded; the caret returns to the top.
        if (BootLoaderGlobals.parentFrame.tabbedPane.getSelectedComponent() == this &&
            hexFile.content != null)
        {
            textArea.setText(hexFile.fileName + "\n\n" + hexFile.content);
            textArea.setCaretPosition(0);
        }
    }
}
