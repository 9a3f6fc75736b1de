/*
 * Listens for property changes on the internal frame behind the title pane. A selection change
 * toggles the active look of the icon, close and maximize buttons. A message-type change refreshes
 * the pane's styling and repaints the frame. Every event is then passed to the base handler.
 */
package app.core;

import java.beans.PropertyChangeEvent;

import javax.swing.plaf.basic.BasicInternalFrameTitlePane;

final class TitlePanePropertyHandler extends BasicInternalFrameTitlePane.PropertyChangeHandler
{
   private FrameTitleOwner titlePane;

   // =========================================================================
   TitlePanePropertyHandler(FrameTitleOwner rt)
   {
      // The base handler is an inner class, so it has to be created bound to the owning title pane
      // instance.
      rt.super();
      titlePane = rt;
   }

   // =========================================================================
   @Override
   public final void propertyChange(PropertyChangeEvent ev)
   {
      String name = ev.getPropertyName();

      if (name.equals("selected"))
      {
         Boolean b = (Boolean) ev.getNewValue();
         titlePane.iconButton.putClientProperty("paintActive", b);
         titlePane.closeButton.putClientProperty("paintActive", b);
         titlePane.maxButton.putClientProperty("paintActive", b);
      }
      else if ("JInternalFrame.messageType".equals(name))
      {
         titlePane.updateMessageType();
         titlePane.frame.repaint();
      }

      // This call is made for every property, so the standard handling still runs after the custom
      // steps above.
      super.propertyChange(ev);
   }
}
