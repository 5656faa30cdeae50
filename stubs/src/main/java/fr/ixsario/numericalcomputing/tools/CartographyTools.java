// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): regridding of values
// measured at scan positions onto a regular map.
package fr.ixsario.numericalcomputing.tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Regular grids for maps of values measured at motor positions. Positions and values are given as
 * <code>[scan line][point]</code> arrays.
 */
public class CartographyTools {

    private CartographyTools() {
    }

    /**
     * Builds the grid min, min + step, ... up to max (included when it falls on the grid).
     */
    public static double[] initGrid(double min, double max, double step) {
        double[] grid;
        if (Double.isNaN(min) || Double.isNaN(max) || !(step > 0) || (max < min)) {
            grid = new double[0];
        } else {
            int count = (int) Math.floor((max - min) / step + 1e-9) + 1;
            grid = new double[count];
            for (int i = 0; i < count; i++) {
                grid[i] = min + i * step;
            }
        }
        return grid;
    }

    /**
     * Builds the grid covering all given positions.
     */
    public static double[] initGrid(double[][] positions, double step) {
        double[] bounds = bounds(positions);
        return initGrid(bounds[0], bounds[1], step);
    }

    /**
     * Builds the grid covering the given positions.
     */
    public static double[] adjustGrid(double[] positions, double step) {
        return initGrid(new double[][] { positions }, step);
    }

    private static double[] bounds(double[][] positions) {
        double min = Double.NaN, max = Double.NaN;
        if (positions != null) {
            for (double[] line : positions) {
                if (line != null) {
                    for (double value : line) {
                        if (!Double.isNaN(value)) {
                            min = Double.isNaN(min) ? value : Math.min(min, value);
                            max = Double.isNaN(max) ? value : Math.max(max, value);
                        }
                    }
                }
            }
        }
        return new double[] { min, max };
    }

    /**
     * Computes the typical step of each motor: the median of the non negligible absolute
     * differences between consecutive positions of the scan (along lines and across them).
     * 
     * @return {x step, z step}
     */
    public static double[] computeCentralSteps(double[][] positionsX, double[][] positionsZ) {
        return new double[] { centralStep(positionsX), centralStep(positionsZ) };
    }

    private static double centralStep(double[][] positions) {
        List<Double> steps = new ArrayList<Double>();
        double[] bounds = bounds(positions);
        double tolerance = Math.abs(bounds[1] - bounds[0]) * 1e-6;
        if (positions != null) {
            for (int i = 0; i < positions.length; i++) {
                double[] line = positions[i];
                for (int j = 0; (line != null) && (j < line.length); j++) {
                    if ((j > 0)) {
                        addStep(steps, line[j] - line[j - 1], tolerance);
                    }
                    if ((i > 0) && (positions[i - 1] != null) && (j < positions[i - 1].length)) {
                        addStep(steps, line[j] - positions[i - 1][j], tolerance);
                    }
                }
            }
        }
        double step;
        if (steps.isEmpty()) {
            step = Double.NaN;
        } else {
            Collections.sort(steps);
            step = steps.get(steps.size() / 2);
        }
        return step;
    }

    private static void addStep(List<Double> steps, double difference, double tolerance) {
        double step = Math.abs(difference);
        if (!Double.isNaN(step) && (step > tolerance)) {
            steps.add(step);
        }
    }

    /**
     * Puts each value in the grid cell nearest to its position and averages the values of each
     * cell.
     * 
     * @param data The values, as the positions
     * @param steps {x step, z step}
     * @param x0 The first x of the grid
     * @param xCount The number of grid columns
     * @param z0 The first z of the grid
     * @param zCount The number of grid rows
     * @return The map, [z row][x column], NaN where no value fell
     */
    public static double[][] computeRegrid(double[][] data, double[][] positionsX, double[][] positionsZ,
            double[] steps, double x0, int xCount, double z0, int zCount) {
        double[][] sums = new double[Math.max(0, zCount)][Math.max(0, xCount)];
        int[][] counts = new int[sums.length][sums.length == 0 ? 0 : sums[0].length];
        if ((data != null) && (positionsX != null) && (positionsZ != null) && (steps != null)
                && (steps.length > 1)) {
            for (int i = 0; i < Math.min(data.length, Math.min(positionsX.length, positionsZ.length)); i++) {
                if ((data[i] != null) && (positionsX[i] != null) && (positionsZ[i] != null)) {
                    int length = Math.min(data[i].length, Math.min(positionsX[i].length, positionsZ[i].length));
                    for (int j = 0; j < length; j++) {
                        long column = Math.round((positionsX[i][j] - x0) / steps[0]);
                        long row = Math.round((positionsZ[i][j] - z0) / steps[1]);
                        if ((column >= 0) && (column < xCount) && (row >= 0) && (row < zCount)
                                && !Double.isNaN(data[i][j])) {
                            sums[(int) row][(int) column] += data[i][j];
                            counts[(int) row][(int) column]++;
                        }
                    }
                }
            }
        }
        for (int row = 0; row < sums.length; row++) {
            for (int column = 0; column < sums[row].length; column++) {
                sums[row][column] = counts[row][column] == 0 ? Double.NaN : sums[row][column] / counts[row][column];
            }
        }
        return sums;
    }

}
