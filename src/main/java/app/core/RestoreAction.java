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
      FrameTitlePane p = titlePane;
      Frame frame = p.getFrame();

      if (frame != null)
      {
         // A minimized frame is only de-iconified; any maximized bits in state stay set, so a
         // frame minimized while maximized comes back maximized.
         if ((p.state & Frame.ICONIFIED) != 0)
         {
            frame.setExtendedState(p.state & ~Frame.ICONIFIED);
         }
         else
         {
            frame.setExtendedState(p.state & ~Frame.MAXIMIZED_BOTH);
         }
      }
   }
}
