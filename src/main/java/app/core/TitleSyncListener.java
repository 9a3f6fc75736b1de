/*
 * Keeps a desktop icon's title label in step with its frame by copying new title and frameIcon
 * property values onto ui.titleLabel; all other properties are ignored.
 */
package app.core;

import de.melrotec.plaf.rp6loader.RP6DesktopIconUI;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

public final class TitleSyncListener implements PropertyChangeListener {
  private RP6DesktopIconUI ui;

  public TitleSyncListener(RP6DesktopIconUI ui) {
    this.ui = ui;
  }

  public final void propertyChange(final PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("title")) {
      // A null new value clears the label's text.
      this.ui.titleLabel.setText((String)evt.getNewValue());
    }
    if (evt.getPropertyName().equals("frameIcon")) {
      this.ui.titleLabel.setIcon((Icon)evt.getNewValue());
    }
  }
}
