// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): converts between image and screen positions.
package fr.ixsario.comete.swing.image.ijviewer;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Converts positions between the image (pixels) and the screen area it is drawn in.
 */
public class ImageScreenPositionCalculator {

    private final Rectangle screen;
    private final Rectangle2D.Double region;

    /**
     * @param screen Where the region is drawn
     * @param region The part of the image drawn, in pixels
     */
    public ImageScreenPositionCalculator(Rectangle screen, Rectangle2D.Double region) {
        this.screen = screen;
        this.region = region;
    }

    public Rectangle getScreenBounds() {
        return screen;
    }

    public Rectangle2D.Double getRegion() {
        return region;
    }

    public double getScaleX() {
        return region.width == 0 ? 1 : screen.width / region.width;
    }

    public double getScaleY() {
        return region.height == 0 ? 1 : screen.height / region.height;
    }

    public double toImageX(double screenX) {
        return region.x + (screenX - screen.x) / getScaleX();
    }

    public double toImageY(double screenY) {
        return region.y + (screenY - screen.y) / getScaleY();
    }

    public double toScreenX(double imageX) {
        return screen.x + (imageX - region.x) * getScaleX();
    }

    public double toScreenY(double imageY) {
        return screen.y + (imageY - region.y) * getScaleY();
    }
}
