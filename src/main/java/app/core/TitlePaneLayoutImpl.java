/*
 * Lays out the close, maximize and iconify buttons of an internal-frame title pane and computes
 * the pane's size. minimumLayoutSize, which preferredLayoutSize also returns, adds fixed widths
 * and gaps for each button the frame enables to a title width capped at two characters plus an
 * ellipsis. layoutContainer places the buttons from the trailing edge inward, mirrored for
 * right-to-left orientation, and stores the span they take in titleBar.titleWidth. Palette panes
 * lay out only the close button.
 */
package app.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.Icon;
import javax.swing.plaf.basic.BasicInternalFrameTitlePane;

final class TitlePaneLayoutImpl extends BasicInternalFrameTitlePane.TitlePaneLayout 
{
	private FrameTitleOwner titleBar;
    
    TitlePaneLayoutImpl( final FrameTitleOwner titlePane )
      { titlePane.super(); this.titleBar = titlePane; }

    public final void addLayoutComponent( final String name, final Component c ) { }

    public final void removeLayoutComponent( final Component c ) { }

    public final Dimension preferredLayoutSize( final Container c ) { return this.minimumLayoutSize(c); }

    public final Dimension minimumLayoutSize( final Container c )
    {
      // With all three buttons enabled: 30 + 21 + (16+10) + (16+2) = 95 pixels before the title is
      // added.
      int width = 30;

      if(titleBar.frame.isClosable()) {
        width += 21;
      }
      if(titleBar.frame.isMaximizable()) {
        width += 16 + (titleBar.frame.isClosable() ? 10 : 4);
      }
      if(titleBar.frame.isIconifiable()) {
        width += 16 + (titleBar.frame.isMaximizable() ? 2 : titleBar.frame.isClosable() ? 10 : 4);
      }

      // add title width
      final FontMetrics fm = this.titleBar.getFontMetrics(this.titleBar.getFont());
      final String frameTitle = this.titleBar.frame.getTitle();
      final int fmWidth = frameTitle != null ? fm.stringWidth(frameTitle) : 0;
      final int titleLength = frameTitle != null ? frameTitle.length() : 0;

      // For example, "Settings" adds the width of "Se..." when that is narrower than the full
      // title; titles of up to two characters add their own width.
      if(titleLength > 2) {
        final int subStrWidth = fm.stringWidth(this.titleBar.frame.getTitle().substring(0, 2) + "...");
        width += (fmWidth < subStrWidth) ? fmWidth : subStrWidth;
      } else {
        width += fmWidth;
      }
      final int height;
      if(this.titleBar.isPalette) {
        height = this.titleBar.paletteHeight;
      } else {
        // get height
        int fontHeight = fm.getHeight();
        fontHeight += 7;
        final Icon icon = this.titleBar.frame.getFrameIcon();
        int iconHeight = 0;
        if(icon != null) {
          iconHeight = Math.min(icon.getIconHeight(), 16);
        }
        iconHeight += 5;
        // For example, a 15-pixel font gives 22 and a 16-pixel icon gives 21, so the height is 22;
        // icons taller than 16 count as 16.
        height = Math.max(fontHeight, iconHeight);
      }
      return new Dimension(width, height);
    }

    public final void layoutContainer( final Container c )
    {
      final boolean leftToRight = this.titleBar.frame.getComponentOrientation().isLeftToRight();
      final int w = this.titleBar.getWidth();
      int x = leftToRight ? w : 0;
      // Every button takes the close button's icon size, so that icon must be set before layout.
      final int buttonHeight = this.titleBar.closeButton.getIcon().getIconHeight();
      final int buttonWidth = this.titleBar.closeButton.getIcon().getIconWidth();
      if(this.titleBar.frame.isClosable()) {
        if(this.titleBar.isPalette) {
          // A palette close button is two pixels wider than its icon and as tall as the pane minus
          // four.
          x += (leftToRight) ? (-3 - (buttonWidth + 2)) : 3;
          this.titleBar.closeButton.setBounds(x, 2, buttonWidth + 2, this.titleBar.getHeight() - 4);
          x += (leftToRight) ? 0 : buttonWidth + 2;
        } else {
          x += (leftToRight) ? -4 - buttonWidth : 4;
          this.titleBar.closeButton.setBounds(x, 2, buttonWidth, buttonHeight);
          x += (leftToRight) ? 0 : buttonWidth;
        }
      }
      if(this.titleBar.frame.isMaximizable() && !this.titleBar.isPalette) {
        // The gap before the maximize button is 10 after a close button and 4 at the edge.
        x += (leftToRight) ? (-(this.titleBar.frame.isClosable() ? 10 : 4) - buttonWidth): (this.titleBar.frame.isClosable() ? 10 : 4);
        this.titleBar.maxButton.setBounds(x, 2, buttonWidth, buttonHeight);
        x += (leftToRight) ? 0 : buttonWidth;
      }
      if(this.titleBar.frame.isIconifiable() && !this.titleBar.isPalette) {
        x += ((leftToRight) ? (-(this.titleBar.frame.isMaximizable() ? 2 : (this.titleBar.frame.isClosable() ? 10 : 4)) - buttonWidth) : (this.titleBar.frame.isMaximizable() ? 2 : (this.titleBar.frame.isClosable() ? 10 : 4)));
        this.titleBar.iconButton.setBounds(x, 2, buttonWidth, buttonHeight);
        x += (leftToRight) ? 0 : buttonWidth;
      }
      // For left-to-right with w=200, 16-pixel buttons and all three enabled: close sits at 180,
      // maximize at 154 and iconify at 136, so titleWidth is 64. In both directions it is the span
      // from the edge to the far side of the last button.
      this.titleBar.titleWidth = leftToRight ? (w - x) : x;
    }
  }
