// Stand-in for the outside library fr.ixsario.lib.project (math helpers): written from its callers.
package fr.ixsario.lib.project.math;

import java.lang.reflect.Array;

/**
 * Conversions of number matrices.
 */
public class NumberMatrixUtils {

    private NumberMatrixUtils() {
    }

    /**
     * Reads a 2D number array (of any number type) into a <code>double[][]</code>.
     *
     * @param matrix The matrix
     * @return The values, <code>null</code> when <code>matrix</code> is no 2D number array
     */
    public static double[][] extractDoubleMatrix(Object matrix) {
        double[][] result = null;
        if (matrix instanceof double[][]) {
            result = (double[][]) matrix;
        } else if ((matrix != null) && (ArrayUtils.recoverArrayRank(matrix.getClass()) == 2)) {
            int rows = Array.getLength(matrix);
            result = new double[rows][];
            for (int i = 0; i < rows; i++) {
                Object row = Array.get(matrix, i);
                result[i] = row == null ? null : NumberArrayUtils.extractDoubleArray(row, true);
                if ((row != null) && (result[i] == null)) {
                    result = null;
                    break;
                }
            }
        }
        return result;
    }

}
