package app.core;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The tile TiledIcon repeats: tileSize filled with the fill colour and a bump pattern of
 * edge-coloured dots, each with a shade-coloured dot below right of it.
 */
final class TileImage {
    static final Dimension tileSize = new Dimension(64, 64);

    Image image;
    private GraphicsConfiguration config;
    private Color fill;
    private Color shade;
    private Color edge;

    TileImage(GraphicsConfiguration config, Color fill, Color shade, Color edge) {
        this.config = config;
        this.fill = fill;
        this.shade = shade;
        this.edge = edge;
        image = config != null ? config.createCompatibleImage(tileSize.width, tileSize.height)
                               : new BufferedImage(tileSize.width, tileSize.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(fill);
        g.fillRect(0, 0, tileSize.width, tileSize.height);
        for (int y = 0; y < tileSize.height; y += 2) {
            for (int x = y % 4; x < tileSize.width; x += 4) {
                g.setColor(edge);
                g.fillRect(x, y, 1, 1);
                g.setColor(shade);
                g.fillRect(x + 1, y + 1, 1, 1);
            }
        }
        g.dispose();
    }

    /**
     * True when this tile was made for the same device configuration and colours.
     */
    boolean matches(GraphicsConfiguration config, Color fill, Color shade, Color edge) {
        return (this.config == null ? config == null : this.config.equals(config))
                && this.fill.equals(fill) && this.shade.equals(shade) && this.edge.equals(edge);
    }
}
