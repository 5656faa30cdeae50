// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): circle gathering
// (radial average) of an untilted detector image.
package fr.ixsario.numericalcomputing.profile;

import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator.Bins;

/**
 * Gathers the pixels of an image in crowns around the beam centre, for a detector perpendicular
 * to the beam.
 */
public class GatheringCellsComputing {

    private GatheringCellsComputing() {
    }

    /**
     * Crown k gathers the pixels whose distance to the centre lies in [k - 0.5, k + 0.5) pixels
     * (integer crown centres). With pixel splitting, a pixel at distance r is shared between the
     * crowns floor(r) and floor(r) + 1 in proportion to its closeness to each centre. The bias is
     * subtracted from every pixel, NaN pixels are skipped.
     * 
     * @param originalWidth The full image width, which with originalHeight bounds the crowns to the
     *            farthest corner of the full image
     * @param pixelSize The (binned) pixel size, in &micro;m
     * @param distance The sample-detector distance, in mm
     * @param lambda The wavelength, in &aring;
     * @param average Whether crowns hold mean intensities (otherwise sums)
     * @param distanceToCenter The distance of every pixel to the centre, in pixels, as computed by
     *            {@link CalculationTools#pixelCenterToBeamCenterDistanceCalculation(int, int, int, int, double, double)}
     * @return {intensity, sigma, 2&theta; (degrees), Q (&aring;<sup>-1</sup>)} per crown
     * @throws NumericalComputingException If inputs are unusable
     */
    public static double[][] circleGatheringCalculationSigmaWithIntegerCrownCenters(double[] flatMatrix, int width,
            int height, int matrixOriginX, int matrixOriginZ, int originalWidth, int originalHeight, double x0,
            double z0, double pixelSize, double distance, double gain, short bias, double detectorBasedUncertainty,
            double lambda, boolean pixelSplit, boolean average, double[] distanceToCenter, SigmaType sigmaType)
            throws NumericalComputingException {
        if ((flatMatrix == null) || (distanceToCenter == null) || (flatMatrix.length != width * height)
                || (distanceToCenter.length != flatMatrix.length)) {
            throw new CalculationInputException("Circle gathering needs width x height values and distances");
        }
        if (Double.isNaN(x0) || Double.isNaN(z0)) {
            throw new CalculationInputException("Circle gathering needs the beam centre");
        }
        double maxRadius = 0;
        for (double radius : distanceToCenter) {
            maxRadius = Math.max(maxRadius, radius);
        }
        if ((originalWidth > 0) && (originalHeight > 0)) {
            double dx = Math.max(Math.abs(x0), Math.abs(originalWidth - 1 - x0));
            double dz = Math.max(Math.abs(z0), Math.abs(originalHeight - 1 - z0));
            maxRadius = Math.min(maxRadius, Math.sqrt(dx * dx + dz * dz));
        }
        int crowns = (int) Math.floor(maxRadius + 0.5) + 1;
        Bins bins = new Bins(crowns, gain, detectorBasedUncertainty);
        for (int i = 0; i < flatMatrix.length; i++) {
            double intensity = flatMatrix[i] - bias;
            double radius = distanceToCenter[i];
            if (pixelSplit) {
                int inner = (int) Math.floor(radius);
                double part = radius - inner;
                bins.add(inner, intensity, 1 - part, radius);
                bins.add(inner + 1, intensity, part, radius);
            } else {
                bins.add((int) Math.floor(radius + 0.5), intensity, 1, radius);
            }
        }
        double[] intensities = bins.getMeans();
        double[] sigmas = bins.getSigmas(sigmaType);
        if (!average) {
            double[] counts = bins.getCounts();
            for (int k = 0; k < crowns; k++) {
                intensities[k] *= counts[k];
                sigmas[k] *= counts[k];
            }
        }
        double[] twoTheta = new double[crowns];
        double[] q = new double[crowns];
        for (int k = 0; k < crowns; k++) {
            double angle = Math.atan(k * pixelSize / 1000 / distance);
            twoTheta[k] = Math.toDegrees(angle);
            q[k] = CalculationTools.getQFrom2ThetaRadians(angle, lambda);
        }
        return new double[][] { intensities, sigmas, twoTheta, q };
    }

}
