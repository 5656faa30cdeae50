// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): projections of an
// image on its axes, with their errors.
package fr.ixsario.numericalcomputing.profile;

/**
 * Projections of an image matrix, given as <code>matrix[row][column]</code> (z then x). NaN values
 * (masked pixels) are skipped; an optional mask (true = excluded) skips more pixels. The bias is
 * subtracted from every pixel. The error of a pixel is sqrt(gain * value + uncertainty&sup2;).
 */
public class ProfileComputing {

    private ProfileComputing() {
    }

    /**
     * Sums (or averages) each column over the rows: one value per column (x profile).
     */
    public static double[] sumColumnsProfileComputing(double[][] matrix, boolean[][] mask, double bias,
            boolean mean) {
        return project(matrix, mask, bias, mean, true, Double.NaN, Double.NaN);
    }

    /**
     * Sums (or averages) each row over the columns: one value per row (z profile).
     */
    public static double[] sumRowsProfileComputing(double[][] matrix, boolean[][] mask, double bias, boolean mean) {
        return project(matrix, mask, bias, mean, false, Double.NaN, Double.NaN);
    }

    /**
     * Error of the x profile: sqrt of the summed pixel variances (divided by the count for a mean).
     */
    public static double[] computeSigmaForProjectionX(double[][] matrix, double gain,
            double detectorBasedUncertainty, double bias, boolean mean) {
        return project(matrix, null, bias, mean, true, gain, detectorBasedUncertainty);
    }

    /**
     * Error of the z profile: sqrt of the summed pixel variances (divided by the count for a mean).
     */
    public static double[] computeSigmaForProjectionZ(double[][] matrix, double gain,
            double detectorBasedUncertainty, double bias, boolean mean) {
        return project(matrix, null, bias, mean, false, gain, detectorBasedUncertainty);
    }

    /**
     * Projects values, or their errors when gain is a number.
     */
    private static double[] project(double[][] matrix, boolean[][] mask, double bias, boolean mean,
            boolean alongColumns, double gain, double uncertainty) {
        double[] result = null;
        if ((matrix != null) && (matrix.length > 0) && (matrix[0] != null)) {
            boolean sigma = !Double.isNaN(gain);
            double u2 = Double.isNaN(uncertainty) ? 0 : uncertainty * uncertainty;
            int rows = matrix.length, columns = matrix[0].length;
            result = new double[alongColumns ? columns : rows];
            int[] counts = new int[result.length];
            for (int z = 0; z < rows; z++) {
                for (int x = 0; (matrix[z] != null) && (x < Math.min(columns, matrix[z].length)); x++) {
                    boolean masked = (mask != null) && (z < mask.length) && (mask[z] != null)
                            && (x < mask[z].length) && mask[z][x];
                    double value = matrix[z][x];
                    if (!masked && !Double.isNaN(value)) {
                        value -= bias;
                        int slot = alongColumns ? x : z;
                        result[slot] += sigma ? gain * Math.max(value, 0) + u2 : value;
                        counts[slot]++;
                    }
                }
            }
            for (int i = 0; i < result.length; i++) {
                if (counts[i] == 0) {
                    result[i] = Double.NaN;
                } else {
                    if (sigma) {
                        result[i] = Math.sqrt(result[i]);
                    }
                    if (mean) {
                        result[i] /= counts[i];
                    }
                }
            }
        }
        return result;
    }

}
