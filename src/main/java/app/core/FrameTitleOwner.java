package app.core;

import java.awt.Color;
import java.awt.LayoutManager;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;

/**
 * Title pane of an internal frame, laid out by TitlePaneLayoutImpl and kept in step by
 * TitlePanePropertyHandler.
 */
public class FrameTitleOwner extends BasicInternalFrameTitlePane {
    boolean isPalette;
    int paletteHeight = UIManager.getInt("InternalFrame.paletteTitleHeight");
    /** Width taken by the buttons, set by TitlePaneLayoutImpl. */
    int titleWidth;

    // The base class keeps these protected, out of reach of TitlePaneLayoutImpl and
    // TitlePanePropertyHandler; they are the same objects.
    JInternalFrame frame;
    JButton closeButton;
    JButton maxButton;
    JButton iconButton;

    public FrameTitleOwner(JInternalFrame f) {
        super(f);
        frame = f;
    }

    protected void createButtons() {
        super.createButtons();
        closeButton = super.closeButton;
        maxButton = super.maxButton;
        iconButton = super.iconButton;
    }

    protected LayoutManager createLayout() {
        return new TitlePaneLayoutImpl(this);
    }

    protected PropertyChangeListener createPropertyChangeListener() {
        return new TitlePanePropertyHandler(this);
    }

    /**
     * Takes the title colour of the option pane message type the frame shows
     * ("JInternalFrame.messageType").
     */
    void updateMessageType() {
        Object type = frame.getClientProperty("JInternalFrame.messageType");
        Color color = null;
        if (type instanceof Integer) {
            switch (((Integer) type).intValue()) {
            case JOptionPane.ERROR_MESSAGE:
                color = UIManager.getColor("OptionPane.errorDialog.titlePane.background");
                break;
            case JOptionPane.QUESTION_MESSAGE:
                color = UIManager.getColor("OptionPane.questionDialog.titlePane.background");
                break;
            case JOptionPane.WARNING_MESSAGE:
                color = UIManager.getColor("OptionPane.warningDialog.titlePane.background");
                break;
            }
        }
        selectedTitleColor = color != null ? color : UIManager.getColor("InternalFrame.activeTitleBackground");
    }
}
