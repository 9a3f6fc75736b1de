/*
 * Fills rectangles with a component's background colour. The two final entry points build a
 * Rectangle, either the container's area inside its insets or explicit coordinates, and hand it to
 * the overridable paintBackground.
 */
package app.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

public class BackgroundPainter
{
   /**
    * While true, paintContainerBackground replaces the container's own insets with fixedInsets,
    * which start at zero so the whole component is filled.
    */
   private boolean useFixedInsets = true;
   private Insets fixedInsets = new Insets(0, 0, 0, 0);

   // =========================================================================
   public void paintBackground(Component c, Graphics g, Rectangle bounds)
   {
      // Both final methods route through this method, so overriding it changes how every area is
      // drawn.
      g.setColor(c.getBackground());
      g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
   }

   // =========================================================================
   public final void paintContainerBackground(Container c, Graphics g)
   {
      Insets i = c.getInsets();

      if (useFixedInsets)
      {
         i = fixedInsets;
      }

      int x = i.left;
      int y = i.top;
      // Example: a 100x50 container with insets left 2, right 3, top 1 and bottom 4 gives x=2,
      // y=1, w=95, h=45.
      int w = c.getWidth() - (i.left + i.right);
      int h = c.getHeight() - (i.top + i.bottom);

      paintBackground(c, g, new Rectangle(x, y, w, h));
   }

   // =========================================================================
   public final void paintBackgroundAt(Component c, Graphics g, int x, int y,
                                 int w, int h)
   {
      paintBackground(c, g, new Rectangle(x, y, w, h));
   }

   // =========================================================================
   public final void setFixedInsets(Insets i)
   {
      // A null argument makes the next paintContainerBackground call throw when it reads i.left.
      fixedInsets = i;
      useFixedInsets = true;
   }
}
