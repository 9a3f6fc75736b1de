/*
 * Paints an icon area by repeating a small tile image, and builds that image only once for each
 * combination of device configuration and fill, shade and edge colors. paintIcon reuses the
 * instance's current tile while it still matches. Otherwise it looks for a match in a cache shared
 * by all instances, and it builds and caches a new TileImage only when none is found. The tile is
 * then stamped across the icon's width and height.
 */
package app.core;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.Icon;

public final class TiledIcon implements Icon {
    private int halfWidth;
    private int halfHeight;
    private Color fillColor;
    private Color shadeColor;
    private Color edgeColor;
    private TileImage currentTile;
    /**
     * Shared by every TiledIcon. Entries are only ever added, so each device and color combination
     * is kept after its first use.
     */
    private static Vector cache = new Vector();

    public TiledIcon(int width, int height, Color fill, Color shade, Color edge) {
        this.setTileSize(width, height);
        this.setColors(fill, shade, edge);
    }

    public final void setTileSize(int width, int height) {
        // Halving here and doubling in getIconWidth and getIconHeight round odd sizes down to
        // even, so a width of 15 is reported as 14.
        this.halfWidth = width / 2;
        this.halfHeight = height / 2;
    }

    public final void setColors(Color fill, Color shade, Color edge) {
        this.fillColor = fill;
        this.shadeColor = shade;
        this.edgeColor = edge;
    }

    public final void paintIcon(Component c, Graphics g, int x, int y) {
    	// A context that isn't a Graphics2D yields a null configuration, which is passed on as is
    	// to matching and to a new tile.
    	GraphicsConfiguration deviceConfiguration = g instanceof Graphics2D 
    												? ((Graphics2D)g).getDeviceConfiguration() 
    						    					: null;
    	Color fill = this.fillColor;
        Color shade = this.shadeColor;
        Color edge = this.edgeColor;
        
    	if (this.currentTile == null || !this.currentTile.matches(deviceConfiguration, fill, shade, edge)) {
            this.currentTile = null;
            Enumeration elements = cache.elements();

            while(elements.hasMoreElements()) {
                TileImage tile = (TileImage)elements.nextElement();
                if (tile.matches(deviceConfiguration, fill, shade, edge)) {
                    this.currentTile = tile;
                    break;
                }
            }

            if (this.currentTile == null) {
                this.currentTile = new TileImage(deviceConfiguration, this.fillColor, this.shadeColor, this.edgeColor);
                cache.addElement(this.currentTile);
            }
        }

        int tileWidth = TileImage.tileSize.width;
        int tileHeight = TileImage.tileSize.height;
        int right = x + this.getIconWidth();
        int bottom = y + this.getIconHeight();

        int rowY = y;
        // Paints tile-sized blocks row by row and cuts the last column and row short. A 50 px
        // width with 16 px tiles gives 16, 16, 16 and 2.
        while (rowY < bottom) {
            int blockHeight = Math.min(bottom - rowY, tileHeight);
            int columnX = x;
            while (columnX < right) {
                int blockWidth = Math.min(right - columnX, tileWidth);
                g.drawImage(this.currentTile.image, columnX, rowY, columnX + blockWidth, rowY + blockHeight, 0, 0, blockWidth, blockHeight, null);
                columnX += blockWidth;
            }
            rowY += blockHeight;
        }

    }

    public final int getIconWidth() {
        return this.halfWidth << 1;
    }

    public final int getIconHeight() {
        return this.halfHeight << 1;
    }
}
