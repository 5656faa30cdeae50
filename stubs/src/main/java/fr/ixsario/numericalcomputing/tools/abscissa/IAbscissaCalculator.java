// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): the receiver of the
// per-pixel geometry computed by FlatMatrixCalculationTools.computeAbscissa.
package fr.ixsario.numericalcomputing.tools.abscissa;

import fr.ixsario.numericalcomputing.tools.SigmaType;

/**
 * Receives every pixel of an image with its geometry, and builds a result from them.
 */
public interface IAbscissaCalculator {

    /**
     * Called once before the pixels are given.
     * 
     * @param width The image width
     * @param height The image height
     * @param lambda The wavelength, in &aring;
     * @param sigmaType The kind of error to compute
     * @param stepType The abscissa unit requested
     */
    void start(int width, int height, double lambda, SigmaType sigmaType, AbscissaType stepType);

    /**
     * Gives one pixel, or one part of it when pixels are split.
     * 
     * @param index The pixel index in the flat image (row by row)
     * @param twoTheta The scattering angle, in radians
     * @param psi The azimuth around the beam, in degrees within [0, 360)
     * @param q The momentum transfer, in &aring;<sup>-1</sup>
     * @param radius The distance to the centre in the detector plane, in pixels
     * @param intensity The bias corrected intensity (NaN for a masked pixel)
     * @param weight The part of the pixel given (1 without splitting)
     */
    void addPixel(int index, double twoTheta, double psi, double q, double radius, double intensity, double weight);

    /**
     * @return The computed data
     */
    Object getData();

    /**
     * Weighted means of intensities gathered in bins, with their errors.
     */
    public static class Bins {
        protected final double[] weights, sums, squares, variances, abscissaSums;
        protected final double gain, uncertainty;

        /**
         * @param count The number of bins
         * @param gain The detector gain (variance of a pixel = gain * intensity + uncertainty&sup2;)
         * @param uncertainty The detector based uncertainty (NaN read as 0)
         */
        public Bins(int count, double gain, double uncertainty) {
            weights = new double[count];
            sums = new double[count];
            squares = new double[count];
            variances = new double[count];
            abscissaSums = new double[count];
            this.gain = gain;
            this.uncertainty = Double.isNaN(uncertainty) ? 0 : uncertainty;
        }

        public int size() {
            return weights.length;
        }

        /**
         * Adds an intensity to a bin; NaN intensities and bins out of range are ignored.
         */
        public void add(int bin, double intensity, double weight, double abscissa) {
            if ((bin > -1) && (bin < weights.length) && !Double.isNaN(intensity) && (weight > 0)) {
                weights[bin] += weight;
                sums[bin] += weight * intensity;
                squares[bin] += weight * intensity * intensity;
                double g = (Double.isNaN(gain) || (gain <= 0)) ? 1 : gain;
                variances[bin] += weight * weight * (g * Math.max(intensity, 0) + uncertainty * uncertainty);
                abscissaSums[bin] += weight * abscissa;
            }
        }

        /**
         * @return The summed weight (pixel count) of each bin
         */
        public double[] getCounts() {
            return weights.clone();
        }

        /**
         * @return The mean intensity of each bin (NaN for an empty bin)
         */
        public double[] getMeans() {
            double[] means = new double[weights.length];
            for (int i = 0; i < means.length; i++) {
                means[i] = weights[i] > 0 ? sums[i] / weights[i] : Double.NaN;
            }
            return means;
        }

        /**
         * @return The error of each mean, of the given type
         */
        public double[] getSigmas(SigmaType sigmaType) {
            SigmaType type = sigmaType == null ? SigmaType.POISSON : sigmaType;
            double[] sigmas = new double[weights.length];
            for (int i = 0; i < sigmas.length; i++) {
                if (weights[i] > 0) {
                    double mean = sums[i] / weights[i];
                    double poisson = Math.sqrt(variances[i]) / weights[i];
                    double spread = Math.sqrt(Math.max(0, squares[i] / weights[i] - mean * mean));
                    double scatter = spread / Math.sqrt(Math.max(1, weights[i]));
                    sigmas[i] = type.combine(poisson, scatter);
                } else {
                    sigmas[i] = Double.NaN;
                }
            }
            return sigmas;
        }

        /**
         * @return The mean abscissa of the pixels of each bin (NaN for an empty bin)
         */
        public double[] getMeanAbscissas() {
            double[] result = new double[weights.length];
            for (int i = 0; i < result.length; i++) {
                result[i] = weights[i] > 0 ? abscissaSums[i] / weights[i] : Double.NaN;
            }
            return result;
        }
    }

}
