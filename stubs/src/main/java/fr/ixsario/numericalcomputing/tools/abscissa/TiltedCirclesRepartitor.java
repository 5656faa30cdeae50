// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): second pass of the
// tilted circle gathering, the radial binning of intensities.
package fr.ixsario.numericalcomputing.tools.abscissa;

import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;

/**
 * Averages pixel intensities in abscissa bins <code>[min + k * step, min + (k + 1) * step)</code>,
 * one per value of the abscissa array, using the per-pixel abscissas of a
 * {@link TiltedCirclesFlatMatrixCalculator} (or the parts' own abscissas when pixels are split).
 * {@link #getData()} returns {intensity, sigma, 2&theta; (degrees), Q (&aring;<sup>-1</sup>)} of the
 * bins; the bin abscissa is its centre, or with <code>xRefined</code> the mean abscissa of its
 * pixels.
 */
public class TiltedCirclesRepartitor implements IAbscissaCalculator {

    protected final double pixelSize, distance, gain, uncertainty, minAbscissa, step;
    protected final double[] valuesFlatMatrix;
    protected final AbscissaType stepType;
    protected final boolean xRefined;
    protected final int binCount;
    protected double lambda;
    protected SigmaType sigmaType;
    protected Bins bins;

    public TiltedCirclesRepartitor(double pixelSize, double distance, double cosDelta, double sinDelta,
            double cosGamma, double sinGamma, double gain, double detectorBasedUncertainty, double lambda,
            double[] abscissaArray, double effectiveMinAbscissa, AbscissaType stepType, double effectiveStep,
            double[] valuesFlatMatrix, int width, int height, double x0, double z0, boolean xRefined) {
        this.pixelSize = pixelSize;
        this.distance = distance;
        this.gain = gain;
        this.uncertainty = detectorBasedUncertainty;
        this.lambda = lambda;
        this.minAbscissa = effectiveMinAbscissa;
        this.step = effectiveStep;
        this.stepType = stepType == null ? AbscissaType.PIXEL : stepType;
        this.valuesFlatMatrix = valuesFlatMatrix;
        this.xRefined = xRefined;
        binCount = (abscissaArray == null) || !(effectiveStep > 0) ? 0 : abscissaArray.length;
        sigmaType = SigmaType.POISSON;
        bins = new Bins(binCount, gain, detectorBasedUncertainty);
    }

    @Override
    public synchronized void start(int width, int height, double lambda, SigmaType sigmaType,
            AbscissaType stepType) {
        if (!Double.isNaN(lambda)) {
            this.lambda = lambda;
        }
        if (sigmaType != null) {
            this.sigmaType = sigmaType;
        }
        bins = new Bins(binCount, gain, uncertainty);
    }

    @Override
    public synchronized void addPixel(int index, double twoTheta, double psi, double q, double radius,
            double intensity, double weight) {
        double abscissa;
        if ((weight == 1) && (valuesFlatMatrix != null) && (index > -1) && (index < valuesFlatMatrix.length)) {
            abscissa = valuesFlatMatrix[index];
        } else {
            abscissa = TiltedCirclesFlatMatrixCalculator.getAbscissa(stepType, twoTheta, q, radius);
        }
        if (!Double.isNaN(abscissa)) {
            bins.add((int) Math.floor((abscissa - minAbscissa) / step), intensity, weight, abscissa);
        }
    }

    @Override
    public synchronized double[][] getData() {
        double[] abscissas = xRefined ? bins.getMeanAbscissas() : new double[binCount];
        double[] twoTheta = new double[binCount];
        double[] q = new double[binCount];
        for (int i = 0; i < binCount; i++) {
            double x = xRefined ? abscissas[i] : minAbscissa + (i + 0.5) * step;
            double angle;
            switch (stepType) {
                case TWOTHETA:
                    angle = Math.toRadians(x);
                    break;
                case Q:
                    angle = CalculationTools.get2ThetaRadiansFromQ(x, lambda);
                    break;
                default:
                    angle = Math.atan(x * pixelSize / 1000 / distance);
                    break;
            }
            twoTheta[i] = Math.toDegrees(angle);
            q[i] = stepType == AbscissaType.Q ? x : CalculationTools.getQFrom2ThetaRadians(angle, lambda);
        }
        return new double[][] { bins.getMeans(), bins.getSigmas(sigmaType), twoTheta, q };
    }

}
