/*
 * Draws the text caret as a 7-pixel-wide white block whose blink delay is 400 ms, with a small
 * triangle to its left when the document holds text in more than one direction. damage always
 * claims a 14-pixel-wide area that starts 4 pixels left of the caret, so repaints cover both the
 * block and the triangle. paint compares the caret's current rectangle with that stored area and
 * moves the area when the caret has left it.
 */
package app.core;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.text.AbstractDocument;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.Position;

public final class WideCaret extends DefaultCaret {
    public WideCaret() {
        this.setBlinkRate(400);
    }

    @Override
    protected final synchronized void damage(Rectangle r) {
        if (r != null) {
            // The area runs from 4 px left of the caret to 10 px right of it, because the triangle
            // spans x-4 to x and the block spans x to x+7.
            this.x = r.x - 4;
            this.y = r.y;
            this.width = 14;
            this.height = r.height;
            this.repaint();
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (this.isVisible()) {
            try {
                Rectangle r;
                // A null rectangle, or one whose width and height are both zero, gives no place to
                // draw, so nothing is painted.
                if ((r = this.getComponent().getUI().modelToView(this.getComponent(), this.getDot(), Position.Bias.Forward)) != null && (r.width != 0 || r.height != 0)) {
                    // Until damage has run once the stored area has no size, and the containment
                    // check is skipped.
                    if (this.width > 0 && this.height > 0) {
                        int x = r.x;
                        int y = r.y;
                        int width = r.width;
                        int height = r.height;
                        // does the last damaged area still contain the caret?
                        boolean contained;
                        // Works like Rectangle.contains, testing whether the caret rectangle lies
                        // inside the stored area, with extra branches for sums that overflow.
                        // Example: a stored area at x 96 with width 14 holds a caret at x 100 with
                        // width 1, since 101 is within 110; a caret moved to x 120 ends at 121 and
                        // falls outside.
                        check: {
                            if ((this.width | this.height | width | height) < 0) {
                                contained = false;
                            } else {
                                int thisX = this.x;
                                int thisY = this.y;
                                if (x >= thisX && y >= thisY) {
                                    if (width > 0) {
                                        int thisRight = this.width + thisX;
                                        int right = width + x;
                                        if (right <= x) {
                                            if (thisRight >= thisX || right > thisRight) {
                                                contained = false;
                                                break check;
                                            }
                                        } else if (thisRight >= thisX && right > thisRight) {
                                            contained = false;
                                            break check;
                                        }
                                    } else if (thisX + this.width < x) {
                                        contained = false;
                                        break check;
                                    }

                                    if (height > 0) {
                                        int thisBottom = this.height + thisY;
                                        int bottom = height + y;
                                        if (bottom <= y) {
                                            contained = !(thisBottom >= thisY || bottom > thisBottom);
                                        } else {
                                            contained = !(thisBottom >= thisY && bottom > thisBottom);
                                        }
                                    } else {
                                        contained = thisY + this.height >= y;
                                    }
                                } else {
                                    contained = false;
                                }
                            }
                        }

                        if (!contained) {
                            Rectangle bounds;
                            // The old area is repainted first when the clip doesn't cover it, so
                            // the pixels left by the earlier caret get redrawn.
                            if ((bounds = g.getClipBounds()) != null && !bounds.contains(this)) {
                                this.repaint();
                            }
                            // The damaged area moves to the caret's new rectangle.
                            this.damage(r);
                        }
                    }
                    
                    g.setColor(Color.white);
                    g.fillRect(r.x, r.y, 7, r.height - 1);

                    Document doc = this.getComponent().getDocument();
                    Element root;
                    // A bidi root element with more than one child means the text has runs in more
                    // than one direction, and only then is the triangle drawn at the block's
                    // top-left corner, reaching 4 px to the left.
                    if (doc instanceof AbstractDocument && (root = ((AbstractDocument)doc).getBidiRootElement()) != null && root.getElementCount() > 1) {
                        int[] xs = {r.x, r.x, r.x - 4};
                        int[] ys = {r.y, r.y + 4, r.y};
                        g.fillPolygon(xs, ys, 3);
                    }
                }
            } catch (BadLocationException e) {
                // An invalid dot position leaves the caret undrawn for this paint and writes a
                // note to standard error.
                System.err.println("Can't render cursor");
            }
        }
    }
}
