// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): angular sector.
package fr.ixsario.comete.definition.widget.util;

/**
 * The part of a ring around (x0, z0) between two radii (in pixels) and two angles (in degrees,
 * counter-clockwise from the X axis, Z going down the image).
 */
public class AngularSector extends MathematicSector {

    public static final String RADIUS_MIN = "rMin";
    public static final String RADIUS_MAX = "rMax";
    public static final String ANGLE_MIN = "angleMin";
    public static final String ANGLE_MAX = "angleMax";

    public AngularSector() {
        super();
        parameters.put(RADIUS_MIN, Double.valueOf(0));
        parameters.put(RADIUS_MAX, Double.valueOf(Double.POSITIVE_INFINITY));
        parameters.put(ANGLE_MIN, Double.valueOf(0));
        parameters.put(ANGLE_MAX, Double.valueOf(360));
    }

    @Override
    public boolean contains(double x, double z) {
        double dx = x - getParameter(X0);
        double dz = getParameter(Z0) - z;
        double radius = Math.sqrt(dx * dx + dz * dz);
        boolean inside = (radius >= getParameter(RADIUS_MIN)) && (radius <= getParameter(RADIUS_MAX));
        if (inside) {
            double min = getParameter(ANGLE_MIN), max = getParameter(ANGLE_MAX);
            if (max - min < 360) {
                double angle = Math.toDegrees(Math.atan2(dz, dx));
                double from = ((min % 360) + 360) % 360;
                double span = max - min;
                double delta = (((angle - from) % 360) + 360) % 360;
                inside = delta <= span;
            }
        }
        return inside;
    }
}
