/*
 * Shows the application log as read-only, light-gray monospaced text on a black background, inside
 * a pane whose vertical scrollbar is always shown. The constructor adds the panel once to the log
 * console's listener list, and the console then drives it through actionPerformed. SAVE_LOG asks
 * for a file and writes the pane's whole text there through LogFileWriter, and CLEAR_LOG empties
 * the pane. Each command received is first written to the log itself.
 */
package app.core;

import static app.core.BootLoaderGlobals.log;
import static app.core.BootLoaderGlobals.parentFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.DefaultStyledDocument;

public final class LogPanel extends BorderedPanel implements ActionListener{
    public JTextPane logPane = new JTextPane();
    private JScrollPane scrollPane = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    
    private DefaultStyledDocument document = new DefaultStyledDocument();
    /**
     * One chooser is reused for every save, and it starts in the process's working directory.
     */
    private JFileChooser fileChooser = new JFileChooser();
    
    public LogPanel() {
        this.logPane.setStyledDocument(document);
        this.setLayout(new BorderLayout());
        
        this.logPane.setFont(new Font("Monospaced", Font.PLAIN, 11));
        this.logPane.setBackground(Color.BLACK);
        this.logPane.setForeground(Color.lightGray);
        this.logPane.setEditable(false);
        
        this.scrollPane.setViewportView(this.logPane);
        this.scrollPane.setAutoscrolls(true);
        this.add(this.scrollPane, BorderLayout.CENTER);
        
        // set default dir for file chooser
        this.fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));
        
        // register as listener on the log console
        if (!log.console.listeners.contains(this)) {
            log.console.listeners.add(this);
        }
    }
    
    public final void actionPerformed(ActionEvent ae) {
        log.appendMessage("RP6LoaderLog.actionPerformed: " + ae.getActionCommand(), true);
        
        // A cancelled or closed dialog writes nothing, and the text is saved exactly as the pane
        // holds it.
        if (ae.getActionCommand().equals("SAVE_LOG")) {
            // open file dialog
            if(this.fileChooser.showSaveDialog(parentFrame) == JFileChooser.APPROVE_OPTION) {                
                LogFileWriter.writeText(logPane.getText(), this.fileChooser.getSelectedFile());
            }
        }
        
        if (ae.getActionCommand().equals("CLEAR_LOG")) {
            this.logPane.setText("");
        }
    }
    
    /**
     * Moves the viewport to the vertical scrollbar's maximum, which is the bottom of the text, so
     * the newest lines come into view.
     */
    public final void scrollToBottom() {
        this.scrollPane.getViewport()
            .setViewPosition(new Point(0, this.scrollPane.getVerticalScrollBar().getMaximum()));
    }
}
