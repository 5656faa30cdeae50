// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): first pass of the
// tilted circle gathering, the abscissa of every pixel.
package fr.ixsario.numericalcomputing.tools.abscissa;

import fr.ixsario.numericalcomputing.tools.SigmaType;

/**
 * Records the abscissa of every pixel of an image in the requested unit: 2&theta; in degrees, Q in
 * &aring;<sup>-1</sup> or the distance to the centre in pixels. With split pixels, a pixel's
 * abscissa is the mean over its parts. The result only depends on the geometry, so it can be
 * reused for every image of the same geometry. The geometry (pixel size, distance, angles,
 * wavelength) is the one given to the pixel computation that fills this calculator.
 */
public class TiltedCirclesFlatMatrixCalculator implements IAbscissaCalculator {

    protected double[] abscissaFlatMatrix, weights;
    protected AbscissaType stepType;
    protected double minAbscissa, maxAbscissa;

    public TiltedCirclesFlatMatrixCalculator(double pixelSize, double distance, double cosDelta, double sinDelta,
            double cosGamma, double sinGamma, double gain, double detectorBasedUncertainty, double lambda,
            int width, int height) {
        start(width, height, lambda, SigmaType.POISSON, AbscissaType.TWOTHETA);
    }

    @Override
    public synchronized void start(int width, int height, double lambda, SigmaType sigmaType,
            AbscissaType stepType) {
        int size = Math.max(0, width) * Math.max(0, height);
        abscissaFlatMatrix = new double[size];
        java.util.Arrays.fill(abscissaFlatMatrix, Double.NaN);
        weights = new double[size];
        this.stepType = stepType == null ? AbscissaType.PIXEL : stepType;
        minAbscissa = Double.NaN;
        maxAbscissa = Double.NaN;
    }

    /**
     * Returns the abscissa of a pixel in the given unit.
     */
    static double getAbscissa(AbscissaType type, double twoTheta, double q, double radius) {
        double abscissa;
        switch (type) {
            case TWOTHETA:
                abscissa = Math.toDegrees(twoTheta);
                break;
            case Q:
                abscissa = q;
                break;
            default:
                abscissa = radius;
                break;
        }
        return abscissa;
    }

    @Override
    public synchronized void addPixel(int index, double twoTheta, double psi, double q, double radius,
            double intensity, double weight) {
        double abscissa = getAbscissa(stepType, twoTheta, q, radius);
        if ((index > -1) && (index < abscissaFlatMatrix.length) && !Double.isNaN(abscissa)) {
            // running weighted mean over the parts of the pixel
            double total = weights[index] + weight;
            abscissaFlatMatrix[index] = weights[index] == 0 ? abscissa
                    : (abscissaFlatMatrix[index] * weights[index] + abscissa * weight) / total;
            weights[index] = total;
            if (Double.isNaN(minAbscissa) || (abscissa < minAbscissa)) {
                minAbscissa = abscissa;
            }
            if (Double.isNaN(maxAbscissa) || (abscissa > maxAbscissa)) {
                maxAbscissa = abscissa;
            }
        }
    }

    /**
     * @return The abscissa of every pixel (NaN where none could be computed), to be read only
     */
    public synchronized double[] getAbscissaFlatMatrix() {
        return abscissaFlatMatrix;
    }

    public double getMinAbscissa() {
        return minAbscissa;
    }

    public double getMaxAbscissa() {
        return maxAbscissa;
    }

    @Override
    public Object getData() {
        return getAbscissaFlatMatrix();
    }

}
