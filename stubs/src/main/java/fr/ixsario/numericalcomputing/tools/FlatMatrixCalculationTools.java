// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): per-pixel computations
// over flat image matrices.
package fr.ixsario.numericalcomputing.tools;

import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;
import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;

/**
 * Computations over images given as flat arrays, row by row (<code>index = z * width + x</code>).
 */
public class FlatMatrixCalculationTools {

    private static final double[] SPLIT_OFFSETS = { -0.25, 0.25 };

    private FlatMatrixCalculationTools() {
    }

    /**
     * Computes the geometry of every pixel and gives it, with its bias corrected intensity, to the
     * calculator (see {@link CalculationTools} for the geometry and units). Masked pixels (NaN)
     * are given with a NaN intensity.
     * 
     * @param flatMatrix The pixel values
     * @param width The image width
     * @param height The image height
     * @param matrixOriginX The column of the image origin in the detector
     * @param matrixOriginZ The row of the image origin in the detector
     * @param bias The detector bias, subtracted from each value
     * @param x0 The PONI column, in pixels
     * @param z0 The PONI row, in pixels
     * @param pixelSize The pixel size, in &micro;m
     * @param distance The sample-detector distance, in mm
     * @param lambda The wavelength, in &aring;
     * @param calculator The calculator to fill
     * @param sigmaType The error type the calculator computes
     * @param xRefined Whether abscissas are refined (handled by the calculators that support it)
     * @param pixelSplitting Whether each pixel is given as 4 quarters at their own positions
     * @param stepType The abscissa unit requested
     * @throws NumericalComputingException If inputs are unusable
     */
    public static void computeAbscissa(double[] flatMatrix, int width, int height, int matrixOriginX,
            int matrixOriginZ, short bias, double x0, double z0, double cosDelta, double sinDelta, double cosGamma,
            double sinGamma, double pixelSize, double distance, double lambda, IAbscissaCalculator calculator,
            SigmaType sigmaType, boolean xRefined, boolean pixelSplitting, AbscissaType stepType)
            throws NumericalComputingException {
        if ((flatMatrix == null) || (calculator == null) || (width < 0) || (height < 0)
                || (flatMatrix.length != width * height)) {
            throw new CalculationInputException("Image and calculator must be given, with width x height values");
        }
        if (Double.isNaN(pixelSize) || Double.isNaN(distance) || (pixelSize <= 0) || (distance <= 0)
                || Double.isNaN(x0) || Double.isNaN(z0)) {
            throw new CalculationInputException("Pixel size, distance and centre must be known");
        }
        double size = pixelSize / 1000;
        double[] vector = new double[3];
        calculator.start(width, height, lambda, sigmaType, stepType);
        int index = 0;
        for (int z = 0; z < height; z++) {
            for (int x = 0; x < width; x++) {
                double intensity = flatMatrix[index] - bias;
                if (pixelSplitting) {
                    for (double offsetZ : SPLIT_OFFSETS) {
                        for (double offsetX : SPLIT_OFFSETS) {
                            givePixel(calculator, index, (x + offsetX + matrixOriginX - x0) * size,
                                    (z + offsetZ + matrixOriginZ - z0) * size, cosDelta, sinDelta, cosGamma,
                                    sinGamma, distance, lambda, size, intensity, 0.25, vector);
                        }
                    }
                } else {
                    givePixel(calculator, index, (x + matrixOriginX - x0) * size, (z + matrixOriginZ - z0) * size,
                            cosDelta, sinDelta, cosGamma, sinGamma, distance, lambda, size, intensity, 1, vector);
                }
                index++;
            }
        }
    }

    private static void givePixel(IAbscissaCalculator calculator, int index, double dx, double dz, double cosDelta,
            double sinDelta, double cosGamma, double sinGamma, double distance, double lambda, double size,
            double intensity, double weight, double[] vector) {
        CalculationTools.pixelVector(dx, dz, cosDelta, sinDelta, cosGamma, sinGamma, distance, vector);
        double twoTheta = CalculationTools.get2ThetaFromVector(vector);
        calculator.addPixel(index, twoTheta, CalculationTools.getPsiFromVector(vector),
                CalculationTools.getQFrom2ThetaRadians(twoTheta, lambda), Math.sqrt(dx * dx + dz * dz) / size,
                intensity, weight);
    }

    /**
     * Computes the intensity-weighted centre of an image (NaN values skipped), in detector pixel
     * coordinates.
     * 
     * @return {Gx, Gz}, NaN when the total intensity is 0
     */
    public static double[] matrixCenterOfMass(double[] flatMatrix, int dimX, int dimY, int matrixOriginX,
            int matrixOriginZ) {
        double sum = 0, sumX = 0, sumZ = 0;
        int index = 0;
        for (int z = 0; z < dimY; z++) {
            for (int x = 0; x < dimX; x++) {
                double value = index < flatMatrix.length ? flatMatrix[index] : Double.NaN;
                if (!Double.isNaN(value)) {
                    sum += value;
                    sumX += value * (x + matrixOriginX);
                    sumZ += value * (z + matrixOriginZ);
                }
                index++;
            }
        }
        return sum == 0 ? new double[] { Double.NaN, Double.NaN } : new double[] { sumX / sum, sumZ / sum };
    }

}
