/*
 * Lays out a JRootPane with an optional title pane on top, then the menu bar, then the content
 * pane filling what is left, while the layered and glass panes cover the whole area inside the
 * insets. The title pane counts only when the root pane's decoration style isn't NONE, its UI is
 * an RP6RootPaneUI and that UI's titlePane is non-null; the three size methods and layoutContainer
 * all apply this same test. The preferred, minimum and maximum sizes each take the widest of the
 * three parts, stack their heights and add the root pane's insets.
 */
package app.core;

import de.melrotec.plaf.rp6loader.RP6RootPaneUI;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JRootPane;

public final class RootPaneLayout implements LayoutManager2 {
    /**
     * Example: a content pane of 400 by 300, a menu bar of 200 by 20, a title pane of 350 by 24
     * and insets of 2 on every side give a width of 404 (the widest part plus 4) and a height of
     * 348 (300 + 20 + 24 plus 4).
     */
    public final Dimension preferredLayoutSize(Container container) {
        int width = 0;
        int height = 0;
        int menuWidth = 0;
        int menuHeight = 0;
        int titleWidth = 0;
        int titleHeight = 0;
        Insets insets = container.getInsets();
        JRootPane pane = (JRootPane) container;
        // Without a content pane, the root pane's current size is used instead.
        Dimension size = pane.getContentPane() != null
                                ? pane.getContentPane().getPreferredSize()
                                : pane.getSize();

        if(size != null) {
            width = size.width;
            height = size.height;
        }

        // The assignment inside the condition reuses size for the menu bar, so a null preferred
        // size leaves the menu's share at zero.
        if (pane.getJMenuBar() != null && (size = pane.getJMenuBar().getPreferredSize()) != null) {
            menuWidth = size.width;
            menuHeight = size.height;
        }

        JComponent component;
        
        if (pane.getWindowDecorationStyle() != JRootPane.NONE
                && (pane.getUI() instanceof RP6RootPaneUI)
                && (component = ((RP6RootPaneUI) pane.getUI()).titlePane) != null) {
        	
            if((size = component.getPreferredSize()) != null) {
            	titleWidth = size.width;
            	titleHeight = size.height;
            }
        }

        return new Dimension(
                Math.max(Math.max(width, menuWidth), titleWidth) + insets.left + insets.right,
                height + menuHeight + titleHeight + insets.top + insets.bottom
        );
    }

    /**
     * Combines the parts the same way as preferredLayoutSize but uses minimum sizes: the widest
     * minimum width and the sum of the minimum heights, plus insets.
     */
    public final Dimension minimumLayoutSize(Container container) {
        int width = 0;
        int height = 0;
        int minMenuWidth = 0;
        int minMenuHeight = 0;
        int minFrameWidth = 0;
        int minFrameHeight = 0;
        Insets insets = container.getInsets();
        
        JRootPane rootPane = (JRootPane) container;

        JComponent component = null;
        
        // set the width and height of the content pane. If no content pane
        // exists, fall back to the root pane size
        Dimension minContentSize = null;
        
        if (rootPane.getContentPane() != null) {
        	minContentSize = rootPane.getContentPane().getMinimumSize();
            
        } else {
            minContentSize = rootPane.getSize();
        }
        
        if (minContentSize != null) {
            width = minContentSize.width;
            height = minContentSize.height;
        }

        // set the minimum width and height of the menu
        if (rootPane.getJMenuBar() != null) {
        	minContentSize = rootPane.getJMenuBar().getMinimumSize();
            if (minContentSize != null) {
                minMenuWidth = minContentSize.width;
                minMenuHeight = minContentSize.height;
            }
        }

        // set the width and height of the caption pane
        if (rootPane.getWindowDecorationStyle() != JRootPane.NONE
                && (rootPane.getUI() instanceof RP6RootPaneUI)
                && (component = ((RP6RootPaneUI) rootPane.getUI()).titlePane) != null) {
        	
            if ((minContentSize = component.getMinimumSize()) != null) {
                minFrameWidth = minContentSize.width;
                minFrameHeight = minContentSize.height;
            }
        }

        // combine the sizes of content pane, menu bar and caption pane
        return new Dimension(Math.max(Math.max(width, minMenuWidth), minFrameWidth) + insets.left + insets.right,
        					 height + minMenuHeight + minFrameHeight + insets.top + insets.bottom);
    }

    /**
     * Every part starts unbounded at Integer.MAX_VALUE, so a missing content pane, menu bar or
     * title pane leaves its share unbounded, and the checks below then leave the whole result
     * unbounded.
     */
    public final Dimension maximumLayoutSize(Container container) {
            int maxWidth = Integer.MAX_VALUE;
            int maxHeight = Integer.MAX_VALUE;
            int maxMenuWidth = Integer.MAX_VALUE;
            int maxMenuHeight = Integer.MAX_VALUE;
            int maxFrameWidth = Integer.MAX_VALUE;
            int maxFrameHeight = Integer.MAX_VALUE;
            Insets insets = container.getInsets();
            JRootPane rootPane = (JRootPane) container;

            JComponent component = null;

            // set the width and height of the content pane
            Dimension maxContentSize = null;

            if (rootPane.getContentPane() != null) {
                if ((maxContentSize 
                        					= rootPane.getContentPane().getMaximumSize()) != null) {
                    maxWidth = maxContentSize.width;
                    maxHeight = maxContentSize.height;
                }
            }

            // set the maximum width and height of the menu
            if (rootPane.getJMenuBar() != null) {
                if ((maxContentSize 
                        					= rootPane.getJMenuBar().getMaximumSize()) != null) {
                    maxMenuWidth = maxContentSize.width;
                    maxMenuHeight = maxContentSize.height;
                }
            }

            // set the width and height of the caption pane
            if (rootPane.getWindowDecorationStyle() != JRootPane.NONE
                    && (rootPane.getUI() instanceof RP6RootPaneUI)
                    && (component = ((RP6RootPaneUI) rootPane.getUI()).titlePane) != null) {
                if ((maxContentSize = component.getMaximumSize()) != null) {
                	maxFrameWidth = maxContentSize.width;
                    maxFrameHeight = maxContentSize.height;
                }
            }

            // combine the sizes; an unbounded part leaves the result unbounded
            int totalHeight = Math.max(Math.max(maxHeight, maxMenuHeight), maxFrameHeight);
            if (totalHeight != Integer.MAX_VALUE) {
                totalHeight = maxHeight
                            + maxMenuHeight
                            + maxFrameHeight
                            + insets.top
                            + insets.bottom;
            }

            // The width is the largest of the maximum widths, not the smallest, and the insets are
            // added only when it is bounded.
            int totalWidth = Math.max(Math.max(maxWidth, maxMenuWidth), maxFrameWidth);
            if (totalWidth != Integer.MAX_VALUE) {
                totalWidth += insets.left
                           + insets.right;
            }

            return new Dimension(totalWidth, totalHeight);
    }

    /**
     * Places the parts from top to bottom. x and y start at 0 rather than at the insets because
     * the layered pane, which holds the menu bar and the content pane, is already offset by the
     * insets.
     */
    public final void layoutContainer(Container container) {
        JRootPane rootPane = (JRootPane) container;
        Rectangle bounds = rootPane.getBounds();
        Insets insets = rootPane.getInsets();
        int x = 0;
        int y = 0;
        int rootWidth = bounds.width - insets.right - insets.left;
        int rootHeight = bounds.height - insets.top - insets.bottom;

        if (rootPane.getLayeredPane() != null) {
        	// The layered pane and the glass pane both get the full area inside the insets.
        	rootPane.getLayeredPane().setBounds(insets.left, insets.top, rootWidth, rootHeight);
        }

        if (rootPane.getGlassPane() != null) {
        	rootPane.getGlassPane().setBounds(insets.left, insets.top, rootWidth, rootHeight);
        }

        JComponent component;
        Dimension dims = null;
        
        if (rootPane.getWindowDecorationStyle() != JRootPane.NONE
                && (rootPane.getUI() instanceof RP6RootPaneUI)
                && (component = ((RP6RootPaneUI) rootPane.getUI()).titlePane) != null) {
        	
            if ((dims = component.getPreferredSize()) != null) {
                int titleHeight = dims.height;
                // The title pane spans the full inner width at its preferred height, and y moves
                // past it so the menu bar starts directly below.
                component.setBounds(x, y, rootWidth, titleHeight);
                y += titleHeight;
            }
        }

        if (rootPane.getJMenuBar() != null) {
            dims = rootPane.getJMenuBar().getPreferredSize();
            rootPane.getJMenuBar().setBounds(x, y, rootWidth, dims.height);
            y += dims.height;
        }

        if (rootPane.getContentPane() != null) {
            // The content pane takes the remaining height, clamped at zero: a 500 px inner height
            // with a 24 px title pane and a 20 px menu bar leaves 456 px, starting at y 44.
            int contentHeight = rootHeight < y ? 0 : rootHeight - y;

            rootPane.getContentPane().setBounds(x, y, rootWidth, contentHeight);
        }
        
    }

    /**
     * The layout reads its parts straight from the root pane, so the add, remove and invalidate
     * hooks have nothing to record.
     */
    public final void addLayoutComponent(String name, Component comp) {
    }
    public final void removeLayoutComponent(Component comp) {
    }
    public final void addLayoutComponent(Component comp, Object constraints) {
    }
    public final float getLayoutAlignmentX(Container target) {
        return 0.0f;
    }
    public final float getLayoutAlignmentY(Container target) {
        return 0.0f;
    }
    public final void invalidateLayout(Container target) {
    }
}
