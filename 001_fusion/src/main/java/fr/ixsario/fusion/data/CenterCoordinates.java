/*
 * Holds a beam centre (x0, z0) and an integer matrix origin in final fields, and bases equals and
 * hashCode on all four values, so equal instances can serve as one hash map key.
 */
package fr.ixsario.fusion.data;

/**
 * A beam centre and a matrix origin, usable as a map key: two instances with the same four values
 * are equal.
 */
public class CenterCoordinates {

    private final double x0, z0;
    private final int matrixOriginX, matrixOriginZ;

    public CenterCoordinates(double x0, double z0, int matrixOriginX, int matrixOriginZ) {
        super();
        this.x0 = x0;
        this.z0 = z0;
        this.matrixOriginX = matrixOriginX;
        this.matrixOriginZ = matrixOriginZ;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (obj == this) {
            equals = true;
        } else if (obj instanceof CenterCoordinates) {
            CenterCoordinates other = (CenterCoordinates) obj;
            // Double.compare counts NaN equal to NaN and 0.0 different from -0.0, as
            // Double.hashCode does, so equal instances always get equal hash codes.
            equals = (Double.compare(x0, other.x0) == 0) && (Double.compare(z0, other.z0) == 0)
                    && (matrixOriginX == other.matrixOriginX) && (matrixOriginZ == other.matrixOriginZ);
        } else {
            equals = false;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        int code = Double.hashCode(x0);
        code = code * 31 + Double.hashCode(z0);
        code = code * 31 + matrixOriginX;
        code = code * 31 + matrixOriginZ;
        return code;
    }

}
