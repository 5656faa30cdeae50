// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): the cost function of
// the geometry calibration.
package fr.ixsario.numericalcomputing.calibration;

import java.util.Map;

import org.apache.commons.math3.analysis.MultivariateFunction;

import fr.ixsario.numericalcomputing.tools.CalculationTools;

/**
 * Sum of the squared relative differences between the ring values measured at chosen pixels and
 * the ones the geometry gives there. The point holds the fitted parameters (those not ejected) in
 * the order delta0, gamma0 (degrees), poniX, poniZ (pixels), distance (mm); ejected ones take
 * their guess value. The detector delta is the encoder delta plus delta0. Ring values are 2&theta;
 * in degrees in 2&theta; mode, otherwise Q in &aring;<sup>-1</sup>.
 */
public class SquareDeltaTwoTheta implements MultivariateFunction, ICalibrationConstants {

    protected final int matrixOriginX, matrixOriginZ;
    protected final double[] xPixelPositions, zPixelPositions, observations, poniCoordinate;
    protected final double pixelSize, wavelength, encoderDelta;
    protected final Map<String, GuessParameter> guessParameters;
    protected final boolean twoThetaMode;
    protected double bestSum;

    /**
     * @param pixelSize The (binned) pixel size, in &micro;m
     * @param poniCoordinate The PONI used when a fixed PONI guess is NaN
     * @param encoderDelta The encoder delta, in degrees
     */
    public SquareDeltaTwoTheta(int matrixOriginX, int matrixOriginZ, double[] xPixelPositions,
            double[] zPixelPositions, double[] observations, double pixelSize, double[] poniCoordinate,
            double wavelength, double encoderDelta, Map<String, GuessParameter> guessParameters,
            boolean twoThetaMode) {
        this.matrixOriginX = matrixOriginX;
        this.matrixOriginZ = matrixOriginZ;
        this.xPixelPositions = xPixelPositions;
        this.zPixelPositions = zPixelPositions;
        this.observations = observations;
        this.pixelSize = pixelSize;
        this.poniCoordinate = poniCoordinate;
        this.wavelength = wavelength;
        this.encoderDelta = Double.isNaN(encoderDelta) ? 0 : encoderDelta;
        this.guessParameters = guessParameters;
        this.twoThetaMode = twoThetaMode;
        bestSum = Double.NaN;
    }

    /**
     * Returns the five geometry parameters for a point of the fit.
     */
    protected double[] getParameters(double[] point) {
        double[] parameters = new double[PARAMETER_ORDER.length];
        int index = 0;
        for (int i = 0; i < parameters.length; i++) {
            GuessParameter guess = guessParameters == null ? null : guessParameters.get(PARAMETER_ORDER[i]);
            if ((guess != null) && guess.isEjectFromCalibration()) {
                parameters[i] = guess.getValue();
                if (Double.isNaN(parameters[i]) && (i >= 2) && (i <= 3) && (poniCoordinate != null)) {
                    parameters[i] = poniCoordinate[i - 2];
                }
            } else {
                parameters[i] = index < point.length ? point[index] : Double.NaN;
                index++;
            }
        }
        return parameters;
    }

    @Override
    public double value(double[] point) {
        double[] parameters = getParameters(point);
        double delta = Math.toRadians(parameters[0] + encoderDelta);
        double gamma = Math.toRadians(parameters[1]);
        double sum = 0;
        for (int i = 0; i < observations.length; i++) {
            double twoTheta = CalculationTools.get2Theta(xPixelPositions[i], zPixelPositions[i], matrixOriginX,
                    matrixOriginZ, parameters[2], parameters[3], Math.cos(delta), Math.sin(delta), Math.cos(gamma),
                    Math.sin(gamma), pixelSize, parameters[4]);
            double computed = twoThetaMode ? Math.toDegrees(twoTheta)
                    : CalculationTools.getQFrom2ThetaRadians(twoTheta, wavelength);
            double relative = (computed - observations[i]) / observations[i];
            sum += relative * relative;
        }
        if (Double.isNaN(sum)) {
            sum = Double.MAX_VALUE;
        }
        if (Double.isNaN(bestSum) || (sum < bestSum)) {
            bestSum = sum;
        }
        return sum;
    }

    /**
     * @return The root mean square relative difference at the best point evaluated so far
     */
    public double getQuadRelativeDiff() {
        return observations.length == 0 ? Double.NaN : Math.sqrt(bestSum / observations.length);
    }

}
