// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): azimuthal profile of
// a ring of constant 2-theta.
package fr.ixsario.numericalcomputing.tools.abscissa;

import fr.ixsario.numericalcomputing.tools.SigmaType;

/**
 * Azimuthal profile of the ring of pixels whose 2&theta; (degrees) lies within
 * <code>constantValue &plusmn; constantDelta</code>: the pixels are averaged in &psi; bins of
 * <code>psiStep</code> degrees over [0, 360). {@link #getData()} returns {intensity, sigma, &psi;},
 * &psi; being the bin centres, in degrees. The geometry (distance, angles, wavelength) is the one
 * given to the pixel computation that fills this calculator.
 */
public class TwoThetaConstCalculator implements IAbscissaCalculator {

    protected final double constantValue, constantDelta, psiStep;
    protected final SigmaType sigmaType;
    protected final boolean qMode;
    protected final Bins bins;

    public TwoThetaConstCalculator(double constantValue, double constantDelta, double psiStep, double distance,
            double cosDelta, double sinDelta, double cosGamma, double sinGamma, double gain,
            double detectorBasedUncertainty, SigmaType sigmaType) {
        this(constantValue, constantDelta, psiStep, distance, cosDelta, sinDelta, cosGamma, sinGamma, Double.NaN,
                gain, detectorBasedUncertainty, sigmaType, false);
    }

    /**
     * @param qMode Whether the ring is given in Q (&aring;<sup>-1</sup>) rather than 2&theta;
     *            (degrees)
     */
    protected TwoThetaConstCalculator(double constantValue, double constantDelta, double psiStep, double distance,
            double cosDelta, double sinDelta, double cosGamma, double sinGamma, double lambda, double gain,
            double detectorBasedUncertainty, SigmaType sigmaType, boolean qMode) {
        this.constantValue = constantValue;
        this.constantDelta = Math.abs(constantDelta);
        // An unusable step gives 1 degree bins.
        this.psiStep = (psiStep > 0) && (psiStep <= 360) ? psiStep : 1;
        this.sigmaType = sigmaType;
        this.qMode = qMode;
        bins = new Bins((int) Math.ceil(360 / this.psiStep - 1e-9), gain, detectorBasedUncertainty);
    }

    @Override
    public void start(int width, int height, double lambda, SigmaType sigmaType, AbscissaType stepType) {
        // The ring and the error type are fixed at construction.
    }

    @Override
    public void addPixel(int index, double twoTheta, double psi, double q, double radius, double intensity,
            double weight) {
        double value = qMode ? q : Math.toDegrees(twoTheta);
        if (Math.abs(value - constantValue) <= constantDelta) {
            bins.add((int) Math.floor(psi / psiStep), intensity, weight, psi);
        }
    }

    @Override
    public Object getData() {
        double[] psi = new double[bins.size()];
        for (int i = 0; i < psi.length; i++) {
            psi[i] = (i + 0.5) * psiStep;
        }
        return new double[][] { bins.getMeans(), bins.getSigmas(sigmaType), psi };
    }

}
