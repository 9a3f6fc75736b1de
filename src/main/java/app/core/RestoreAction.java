/*
 * An action that undoes the frame's iconified or maximized state, working from the state value the
 * title pane keeps. It takes its label from the look-and-feel's restore title.
 */
package app.core;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class RestoreAction extends AbstractAction
{
   private FrameTitlePane titlePane;

   // =========================================================================
   public RestoreAction(FrameTitlePane p)
   {
      super(UIManager.getString("MetalTitlePane.restoreTitle", p.getLocale()));
      titlePane = p;
   }

   // =========================================================================
   public final void actionPerformed(ActionEvent e)
   {
      Frame frame = titlePane.getFrame();

      if (frame != null)
      {
         if ((titlePane.state & Frame.ICONIFIED) != 0)
         {
            // An iconified frame is de-iconified first and keeps its maximize bits. For example,
            // ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH, so the window reopens maximized.
            frame.setExtendedState(titlePane.state & ~Frame.ICONIFIED);
         }
         else
         {
            // Otherwise only the maximize bits are cleared, which returns the frame to normal
            // size.
            frame.setExtendedState(titlePane.state & ~Frame.MAXIMIZED_BOTH);
         }
      }
   }
}
