/*
 * An action that minimizes the owner's frame while keeping the other state bits.
 */
package app.core;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.UIManager;

final class IconifyAction extends AbstractAction {
    private FrameTitlePane owner;

    public IconifyAction( final FrameTitlePane owner ) {
      // The action name is the look-and-feel's string for the owner's locale.
      super(UIManager.getString("MetalTitlePane.iconifyTitle", owner.getLocale()));
      this.owner = owner;
    }
    
    public final void actionPerformed( final ActionEvent e ) {
      Frame frame = owner.getFrame();
      if(frame != null) {
        // OR-ing keeps bits already in owner.state: MAXIMIZED_BOTH (6) | ICONIFIED (1) gives 7.
        // Nothing happens when the owner has no frame.
        frame.setExtendedState(owner.state | Frame.ICONIFIED);
      }
    }
  }
