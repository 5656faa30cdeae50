// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): polar (2-theta, psi)
// regrouping of an image.
package fr.ixsario.numericalcomputing.tools.abscissa;

import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;

/**
 * Regroups the pixels of an image on a (2&theta;, &psi;) grid: each cell holds the mean intensity
 * of the pixels falling in it (NaN when none). 2&theta; runs from the smallest to the largest
 * pixel 2&theta; by <code>twoThetaStep</code> degrees (NaN: the angle of one pixel at the
 * detector centre), &psi; over [0, 360) by <code>psiStep</code> degrees.
 */
public class TwoThetaPsiCalculator implements IAbscissaCalculator {

    protected final double pixelSize, distance, twoThetaStep, psiStep;
    protected double lambda;
    protected double[] pixelTwoTheta, pixelPsi, pixelIntensity, pixelWeight;
    protected int count;
    protected double[] twoThetaArray, qArray, psiArray;
    protected double[][] resultData;

    public TwoThetaPsiCalculator(double pixelSize, double distance, double cosDelta, double sinDelta,
            double cosGamma, double sinGamma, double poniX, double poniZ, int width, int height,
            double twoThetaStep, double psiStep) {
        this.pixelSize = pixelSize;
        this.distance = distance;
        this.twoThetaStep = twoThetaStep;
        this.psiStep = (psiStep > 0) && (psiStep <= 360) ? psiStep : 1;
        lambda = Double.NaN;
        allocate(Math.max(0, width) * Math.max(0, height));
    }

    private void allocate(int size) {
        pixelTwoTheta = new double[size];
        pixelPsi = new double[size];
        pixelIntensity = new double[size];
        pixelWeight = new double[size];
        count = 0;
    }

    @Override
    public synchronized void start(int width, int height, double lambda, SigmaType sigmaType,
            AbscissaType stepType) {
        this.lambda = lambda;
        allocate(Math.max(0, width) * Math.max(0, height));
        resultData = null;
    }

    @Override
    public synchronized void addPixel(int index, double twoTheta, double psi, double q, double radius,
            double intensity, double weight) {
        if (!Double.isNaN(intensity) && !Double.isNaN(twoTheta)) {
            if (count == pixelTwoTheta.length) {
                int size = Math.max(16, count * 2);
                pixelTwoTheta = java.util.Arrays.copyOf(pixelTwoTheta, size);
                pixelPsi = java.util.Arrays.copyOf(pixelPsi, size);
                pixelIntensity = java.util.Arrays.copyOf(pixelIntensity, size);
                pixelWeight = java.util.Arrays.copyOf(pixelWeight, size);
            }
            pixelTwoTheta[count] = Math.toDegrees(twoTheta);
            pixelPsi[count] = psi;
            pixelIntensity[count] = intensity;
            pixelWeight[count] = weight;
            count++;
        }
    }

    /**
     * Builds the grid from the pixels given so far.
     */
    protected synchronized void compute() {
        if (resultData == null) {
            double step = twoThetaStep > 0 ? twoThetaStep
                    : Math.toDegrees(CalculationTools.getDefault2ThetaStep(pixelSize, distance));
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            for (int i = 0; i < count; i++) {
                min = Math.min(min, pixelTwoTheta[i]);
                max = Math.max(max, pixelTwoTheta[i]);
            }
            int columns = (count == 0) || !(step > 0) ? 0 : (int) Math.floor((max - min) / step) + 1;
            int rows = (int) Math.ceil(360 / psiStep - 1e-9);
            Bins bins = new Bins(columns * rows, 1, 0);
            for (int i = 0; i < count; i++) {
                int column = (int) Math.floor((pixelTwoTheta[i] - min) / step);
                int row = Math.min(rows - 1, (int) Math.floor(pixelPsi[i] / psiStep));
                bins.add(row * columns + column, pixelIntensity[i], pixelWeight[i], 0);
            }
            double[] means = bins.getMeans();
            resultData = new double[rows][columns];
            for (int row = 0; row < rows; row++) {
                System.arraycopy(means, row * columns, resultData[row], 0, columns);
            }
            twoThetaArray = new double[columns];
            qArray = new double[columns];
            for (int column = 0; column < columns; column++) {
                twoThetaArray[column] = min + (column + 0.5) * step;
                qArray[column] = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(twoThetaArray[column]),
                        lambda);
            }
            psiArray = new double[rows];
            for (int row = 0; row < rows; row++) {
                psiArray[row] = (row + 0.5) * psiStep;
            }
        }
    }

    /**
     * @return The 2&theta; of the grid columns, in degrees
     */
    public double[] getTwoThetaArray() {
        compute();
        return twoThetaArray;
    }

    /**
     * @return The Q of the grid columns, in &aring;<sup>-1</sup>
     */
    public double[] getQArray() {
        compute();
        return qArray;
    }

    /**
     * @return The &psi; of the grid rows, in degrees
     */
    public double[] getPsi() {
        compute();
        return psiArray;
    }

    /**
     * @return The grid, [&psi; row][2&theta; column]
     */
    public double[][] getResultCalculatorData() {
        compute();
        return resultData;
    }

    @Override
    public Object getData() {
        return getResultCalculatorData();
    }

}
