// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): circle ROI.
package fr.ixsario.comete.swing.image.util.ij.roi;

import ij.gui.OvalRoi;

/**
 * A circle ROI given by its centre and radius, in pixels.
 */
public class CircleRoi extends OvalRoi {

    private static final long serialVersionUID = 2987344106317424351L;

    private final double centerX, centerY, radius;

    public CircleRoi(double centerX, double centerY, double radius, String name) {
        super(centerX - radius, centerY - radius, 2 * radius, 2 * radius);
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
        setName(name);
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public double getRadius() {
        return radius;
    }
}
