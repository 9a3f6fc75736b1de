/*
 * Layout manager for a FrameTitlePane that sizes the pane from the title font and places the
 * system, close, maximize and iconify buttons on one row, 3 pixels from the top. Both sizing and
 * layout read the owner's title text, font, host component, root pane and button fields directly,
 * so the owner given to the constructor must already have them in place. The system button sits at
 * the leading edge, and the other buttons are packed from the trailing edge inward.
 */
package app.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Toolkit;
import java.awt.font.LineMetrics;

import javax.swing.JRootPane;

/**
 * Places the system button, close button, maximize button and iconify button inside the owning
 * FrameTitlePane.
 */
final class TitlePaneLayout implements LayoutManager
{

    public final void addLayoutComponent(String name, Component c) {}

    public final void removeLayoutComponent(Component c) {}

    /**
     * Height is the title's line height plus 10, measured on "ABC" when there is no title. For
     * FRAME decoration the larger of that and FrameTitlePane.buttonHeight is used for both
     * dimensions.
     */
    public final Dimension preferredLayoutSize(Container c) {
        String text = owner.getTitleText();
        LineMetrics lm = owner.getFont().getLineMetrics(text != null ? text : "ABC", ((Graphics2D) owner.hostComponent.getGraphics()).getFontRenderContext());

        int height = (int) lm.getHeight();
        height += 10;

        int width = 0;
        int buttonHeight = 0;
        if (owner.getRootPane().getWindowDecorationStyle() == JRootPane.FRAME) {
            buttonHeight = FrameTitlePane.buttonHeight;
        }

        width += Math.max(height, buttonHeight);
        return new Dimension(width, width);
    }

    public final Dimension minimumLayoutSize(Container c) {
        return preferredLayoutSize(c);
    }

    public final void layoutContainer(Container c) {
        // Orientation comes from the host component when there is one, otherwise from the root
        // pane.
        boolean leftToRight = (owner.hostComponent == null) ? owner.getRootPane()
                .getComponentOrientation().isLeftToRight() : owner.hostComponent.getComponentOrientation()
                .isLeftToRight();

        int w = owner.getWidth();

        int height = 0;
        int width = 0;
        // All buttons take their size from the close button's icon when it has one, otherwise from
        // FrameTitlePane's fixed button size.
        if (owner.closeButton != null && owner.closeButton.getIcon() != null) {
            height = owner.closeButton.getIcon().getIconHeight();
            width = owner.closeButton.getIcon().getIconWidth();
        }
        else {
            height = FrameTitlePane.buttonHeight;
            width = FrameTitlePane.buttonWidth;
        }

        int xOffset = 0;

        if (leftToRight) {
            xOffset = 5;
        }
        else {
            xOffset = w - width - 5;
        }
        owner.systemButton.setBounds(xOffset, 3, width, height);

        // buttons are placed from the opposite edge of the title pane
        xOffset = (leftToRight ? w : 0) + (leftToRight ? -4 - width : 4);
        if (owner.closeButton != null) {
            owner.closeButton.setBounds(xOffset, 3, width, height);
        }
        if (!leftToRight) {
            xOffset += width;
        }

        Toolkit tk = Toolkit.getDefaultToolkit();
        // Maximize is placed only when the toolkit supports maximizing and the button has a
        // parent. Otherwise its slot is skipped, and iconify sits right next to the close button.
        if (tk.isFrameStateSupported(Frame.MAXIMIZED_BOTH)) {
            if (owner.maximizeButton.getParent() != null) {
                xOffset += leftToRight ? -10 - width : 10;
                owner.maximizeButton.setBounds(xOffset, 3, width, height);
                if (!leftToRight) {
                    xOffset += width;
                }
            }
        }

        if (owner.iconifyButton != null && owner.iconifyButton.getParent() != null) {
            xOffset += leftToRight ? -2 - width : 2;
            owner.iconifyButton.setBounds(xOffset, 3, width, height);
        }
    }

    TitlePaneLayout(FrameTitlePane frameTitlePane, TitlePaneLayout prev) {
        owner = frameTitlePane;
    }

    private FrameTitlePane owner;
}
