// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): shared helpers of the
// peak sum fits.
package fr.ixsario.numericalcomputing.fit.runnable;

/**
 * Parameter names and starting values of peak sums.
 */
class PeakShapes {

    private PeakShapes() {
    }

    /**
     * Names of the parameters of <code>count</code> peaks then of the background; peak names end
     * with their number when there are several peaks.
     */
    static String[] names(int count, String[] peakNames, String[] backgroundNames) {
        String[] names = new String[count * peakNames.length + backgroundNames.length];
        int index = 0;
        for (int i = 1; i <= count; i++) {
            for (String name : peakNames) {
                names[index++] = count > 1 ? name + i : name;
            }
        }
        for (String name : backgroundNames) {
            names[index++] = name;
        }
        return names;
    }

    /**
     * Estimates peaks above a constant background: the background is the smallest value (written
     * at <code>background[backgroundIndex]</code>); each peak is the highest remaining point, with
     * the width where the values fall under half its height, then removed (as a Gaussian) before
     * looking for the next one.
     * 
     * @return {height, position, full width at half maximum} of each peak
     */
    static double[] guessPeaks(double[] x, double[] y, int count, double[] background, int backgroundIndex) {
        double base = Double.NaN, xMin = Double.NaN, xMax = Double.NaN;
        for (int i = 0; i < y.length; i++) {
            base = Double.isNaN(base) || (y[i] < base) ? y[i] : base;
            xMin = Double.isNaN(xMin) || (x[i] < xMin) ? x[i] : xMin;
            xMax = Double.isNaN(xMax) || (x[i] > xMax) ? x[i] : xMax;
        }
        background[backgroundIndex] = Double.isNaN(base) ? 0 : base;
        double defaultWidth = (xMax > xMin) ? (xMax - xMin) / (4.0 * count) : 1;
        double[] rest = new double[y.length];
        for (int i = 0; i < y.length; i++) {
            rest[i] = y[i] - background[backgroundIndex];
        }
        double[] peaks = new double[3 * count];
        for (int k = 0; k < count; k++) {
            int top = -1;
            for (int i = 0; i < rest.length; i++) {
                if ((top < 0) || (rest[i] > rest[top])) {
                    top = i;
                }
            }
            double height = top < 0 ? 1 : rest[top];
            double position = top < 0 ? 0 : x[top];
            double width = defaultWidth;
            if (top > -1) {
                int left = top, right = top;
                while ((left > 0) && (rest[left - 1] > height / 2)) {
                    left--;
                }
                while ((right < rest.length - 1) && (rest[right + 1] > height / 2)) {
                    right++;
                }
                double measured = Math.abs(x[Math.min(right + 1, rest.length - 1)] - x[Math.max(left - 1, 0)]);
                if (measured > 0) {
                    width = measured;
                }
                double sigma = width / 2.3548;
                for (int i = 0; i < rest.length; i++) {
                    double u = (x[i] - position) / sigma;
                    rest[i] -= height * Math.exp(-u * u / 2);
                }
            }
            peaks[3 * k] = height;
            peaks[3 * k + 1] = position;
            peaks[3 * k + 2] = width;
        }
        return peaks;
    }

}
