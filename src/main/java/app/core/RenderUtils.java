/*
 * Static helpers for drawing a shadow outline and reading integers from UIManager.
 */
package app.core;

import de.melrotec.plaf.rp6loader.RP6LookAndFeel;

import java.awt.Graphics;

import javax.swing.UIManager;

public final class RenderUtils {
  public static void drawShadowBorder(final Graphics g, final int x, final int y, final int w, final int h) {
    // Translating first lets the rectangle be drawn at the origin; drawing to w-1, h-1 keeps the
    // one-pixel outline inside the w×h area, and the closing translate restores the caller's
    // origin.
    g.translate(x, y);
    g.setColor(RP6LookAndFeel.getControlShadow());
    g.drawRect(0, 0, w - 1, h - 1);
    g.translate(-x, -y);
  }

  /**
   * Accepts an Integer or a parseable String under the key, so "12" yields 12; a missing value,
   * another type or text such as "abc" yields -1.
   */
  static int getUIInt(final Object key) {
    final Object value = UIManager.get(key);
    if(value instanceof Integer) return ((Integer)value).intValue();
    if(value instanceof String) {
      try {
        return Integer.parseInt((String)value);
      } catch(final NumberFormatException e) { }
    }
    return -1;
  }
}
