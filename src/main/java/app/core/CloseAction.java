/*
 * A menu action that asks the title pane's window to close by sending it a WINDOW_CLOSING event.
 * It takes its label from the look-and-feel's close title.
 */
package app.core;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class CloseAction extends AbstractAction
{
   private FrameTitlePane titlePane;

   // =========================================================================
   public CloseAction(FrameTitlePane p)
   {
      super(UIManager.getString("MetalTitlePane.closeTitle", p.getLocale()));
      titlePane = p;
   }

   // =========================================================================
   public final void actionPerformed(ActionEvent e)
   {
      Window window = titlePane.window;

      if (window != null)
      {
         // Dispatching the event, rather than disposing the window, lets the window's listeners
         // and close handling run.
         window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      }
   }
}
