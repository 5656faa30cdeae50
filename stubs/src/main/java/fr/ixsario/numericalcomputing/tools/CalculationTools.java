// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): diffraction geometry
// conversions and small spectrum computations.
package fr.ixsario.numericalcomputing.tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Diffraction geometry and spectrum tools.
 * <p>
 * Units, as the callers use them: pixel sizes in micrometres, sample-detector distances in
 * millimetres, wavelengths in &aring;ngstr&ouml;ms, Q in inverse &aring;ngstr&ouml;ms, angles
 * given to or returned by the <code>...Radians</code> methods in radians, 2&theta; spectra in
 * degrees.
 * </p>
 * <p>
 * Geometry: the beam goes along y. The detector plane lies at <code>distance</code> from the sample
 * along its normal, which is the beam direction turned by gamma (horizontal, about z) and then by
 * delta (vertical, about x). The point of normal incidence (PONI) is the detector pixel hit by that
 * normal. A pixel at (dx, dz) millimetres from the PONI is seen from the sample along
 * <code>P = (dx cos&gamma; - D sin&gamma;, D cos&gamma; cos&delta; + dx sin&gamma; cos&delta; + dz sin&delta;,
 * -D cos&gamma; sin&delta; - dx sin&gamma; sin&delta; + dz cos&delta;)</code>, and 2&theta; is the angle
 * between P and the beam. The beam then hits the detector at PONI + (D tan&gamma;, D tan&delta; / cos&gamma;).
 * With no tilt, 2&theta; = atan(r / D).
 * </p>
 */
public class CalculationTools {

    private static final double FOUR_PI = 4 * Math.PI;

    private CalculationTools() {
    }

    /**
     * Computes the vector from the sample to a pixel (see class comment), in millimetres.
     * 
     * @param dx Horizontal offset from the PONI, in mm
     * @param dz Vertical offset from the PONI, in mm
     * @param result The array to fill with x, y, z (length 3)
     */
    static void pixelVector(double dx, double dz, double cosDelta, double sinDelta, double cosGamma,
            double sinGamma, double distance, double[] result) {
        result[0] = dx * cosGamma - distance * sinGamma;
        result[1] = distance * cosGamma * cosDelta + dx * sinGamma * cosDelta + dz * sinDelta;
        result[2] = -distance * cosGamma * sinDelta - dx * sinGamma * sinDelta + dz * cosDelta;
    }

    /**
     * Returns the scattering angle 2&theta;, in radians, of an image pixel.
     * 
     * @param x The pixel column in the displayed image
     * @param y The pixel row in the displayed image
     * @param matrixOriginX The column of the displayed image's origin in the detector
     * @param matrixOriginZ The row of the displayed image's origin in the detector
     * @param poniX The PONI column, in pixels
     * @param poniZ The PONI row, in pixels
     * @param pixelSize The pixel size, in &micro;m
     * @param distance The sample-detector distance, in mm
     */
    public static double get2Theta(double x, double y, int matrixOriginX, int matrixOriginZ, double poniX,
            double poniZ, double cosDelta, double sinDelta, double cosGamma, double sinGamma, double pixelSize,
            double distance) {
        double size = pixelSize / 1000;
        double[] vector = new double[3];
        pixelVector((x + matrixOriginX - poniX) * size, (y + matrixOriginZ - poniZ) * size, cosDelta, sinDelta,
                cosGamma, sinGamma, distance, vector);
        return get2ThetaFromVector(vector);
    }

    /**
     * Returns the angle, in radians, between a vector and the beam (y axis).
     */
    static double get2ThetaFromVector(double[] vector) {
        double transverse = Math.sqrt(vector[0] * vector[0] + vector[2] * vector[2]);
        return Math.atan2(transverse, vector[1]);
    }

    /**
     * Returns the azimuth &psi;, in degrees within [0, 360), of a vector around the beam: 0 along +x,
     * 90 along +z.
     */
    static double getPsiFromVector(double[] vector) {
        double psi = Math.toDegrees(Math.atan2(vector[2], vector[0]));
        if (psi < 0) {
            psi += 360;
        }
        return psi;
    }

    /**
     * Q = 4&pi; sin(&theta;) / &lambda;.
     * 
     * @param twoTheta 2&theta;, in radians
     * @param lambda The wavelength, in &aring;
     * @return Q, in &aring;<sup>-1</sup>
     */
    public static double getQFrom2ThetaRadians(double twoTheta, double lambda) {
        return FOUR_PI * Math.sin(twoTheta / 2) / lambda;
    }

    /**
     * 2&theta; = 2 asin(Q&lambda; / 4&pi;), in radians; NaN when Q&lambda; / 4&pi; exceeds 1.
     */
    public static double get2ThetaRadiansFromQ(double q, double lambda) {
        return 2 * Math.asin(q * lambda / FOUR_PI);
    }

    /**
     * Returns the signed Q of a pixel on a detector perpendicular to the beam, along one axis.
     * 
     * @param pixelCoordinate The pixel coordinate
     * @param center The beam centre coordinate, in pixels
     * @param pixelSize The pixel size, in &micro;m
     * @param lambda The wavelength, in &aring;
     * @param distance The sample-detector distance, in mm
     */
    public static double getQValue(double pixelCoordinate, double center, double pixelSize, double lambda,
            double distance) {
        double twoTheta = Math.atan((pixelCoordinate - center) * pixelSize / 1000 / distance);
        return getQFrom2ThetaRadians(twoTheta, lambda);
    }

    /**
     * Returns the radius, in pixels, of the ring of the given Q on a detector perpendicular to the
     * beam.
     */
    public static double getPixelRadiusFromQ(double q, double pixelSize, double lambda, double distance) {
        double twoTheta = get2ThetaRadiansFromQ(q, lambda);
        return distance * Math.tan(twoTheta) * 1000 / pixelSize;
    }

    /**
     * Recovers the wavelength from matching 2&theta; and Q values, as the mean of 4&pi; sin(&theta;)/Q
     * over the points where both are usable. NaN when there is none.
     * 
     * @param inDegrees Whether twoTheta is in degrees (otherwise radians)
     */
    public static double recoverWaveLength(double[] twoTheta, double[] q, boolean inDegrees) {
        double sum = 0;
        int count = 0;
        if ((twoTheta != null) && (q != null)) {
            int length = Math.min(twoTheta.length, q.length);
            for (int i = 0; i < length; i++) {
                double angle = inDegrees ? Math.toRadians(twoTheta[i]) : twoTheta[i];
                double lambda = FOUR_PI * Math.sin(angle / 2) / q[i];
                if ((q[i] != 0) && (angle != 0) && !Double.isNaN(lambda) && !Double.isInfinite(lambda)) {
                    sum += lambda;
                    count++;
                }
            }
        }
        return count == 0 ? Double.NaN : sum / count;
    }

    /**
     * Default 2&theta; step: the angle of one pixel seen at the detector centre, in radians. NaN for
     * unusable inputs.
     */
    public static double getDefault2ThetaStep(double pixelSize, double distance) {
        double step = Math.atan(pixelSize / 1000 / distance);
        return (step > 0) ? step : Double.NaN;
    }

    /**
     * Default Q step: the Q of one pixel seen at the detector centre, in &aring;<sup>-1</sup>.
     */
    public static double getDefaultQStep(double pixelSize, double distance, double lambda) {
        double step = getQFrom2ThetaRadians(getDefault2ThetaStep(pixelSize, distance), lambda);
        return (step > 0) && !Double.isInfinite(step) ? step : Double.NaN;
    }

    /**
     * Default pixel step: one pixel, when the geometry is usable (pixel size and distance positive),
     * NaN otherwise.
     */
    public static double getDefaultPixelStep(double pixelSize, double distance, double lambda) {
        return Double.isNaN(getDefault2ThetaStep(pixelSize, distance)) ? Double.NaN : 1;
    }

    /**
     * Returns the step closest to the given one that divides 360 a whole number of times (for
     * example 7 gives 360 / 51). NaN for a NaN, infinite or non positive step.
     */
    public static double get360Divider(double step) {
        double result;
        if (Double.isNaN(step) || Double.isInfinite(step) || (step <= 0)) {
            result = Double.NaN;
        } else {
            long count = Math.max(1, Math.round(360 / step));
            result = 360.0 / count;
        }
        return result;
    }

    /**
     * Computes, for every pixel of an image, its distance to the beam centre, in pixels.
     * 
     * @return The distances, as a flat array of <code>width * height</code> values (row by row)
     */
    public static double[] pixelCenterToBeamCenterDistanceCalculation(int width, int height, int matrixOriginX,
            int matrixOriginZ, double x0, double z0) {
        double[] result = new double[Math.max(0, width) * Math.max(0, height)];
        int index = 0;
        for (int z = 0; z < height; z++) {
            double dz = z + matrixOriginZ - z0;
            for (int x = 0; x < width; x++) {
                double dx = x + matrixOriginX - x0;
                result[index++] = Math.sqrt(dx * dx + dz * dz);
            }
        }
        return result;
    }

    /**
     * Transmission = rg * numerator / denominator.
     */
    public static double getAbsoluteTransmission(double denominator, double numerator, double rg) {
        return rg * numerator / denominator;
    }

    /**
     * Sums the values of a flat matrix, NaN values (masked pixels) excluded. NaN when no value is
     * usable.
     */
    public static double flatMatrixIntegration(double[] matrix) {
        double sum = 0;
        boolean any = false;
        for (double value : matrix) {
            if (!Double.isNaN(value)) {
                sum += value;
                any = true;
            }
        }
        return any ? sum : Double.NaN;
    }

    /**
     * Fills statistics of the values (NaN values excluded) at the given slots of
     * <code>result</code>; a slot index below 0 is skipped. The Poisson standard deviation is
     * sqrt(mean), the count is the number of usable values.
     */
    public static void fillStatistics(double[] result, int minIndex, int maxIndex, int meanIndex, int medianIndex,
            int stdDevIndex, int sampleStdDevIndex, int poissonStdDevIndex, int countIndex, double[] values) {
        double[] usable = removeNaN(values);
        int n = usable.length;
        double min = Double.NaN, max = Double.NaN, mean = Double.NaN, median = Double.NaN;
        double stdDev = Double.NaN, sampleStdDev = Double.NaN;
        if (n > 0) {
            Arrays.sort(usable);
            min = usable[0];
            max = usable[n - 1];
            median = (n % 2 == 1) ? usable[n / 2] : (usable[n / 2 - 1] + usable[n / 2]) / 2;
            double sum = 0;
            for (double value : usable) {
                sum += value;
            }
            mean = sum / n;
            double squares = 0;
            for (double value : usable) {
                squares += (value - mean) * (value - mean);
            }
            stdDev = Math.sqrt(squares / n);
            sampleStdDev = n > 1 ? Math.sqrt(squares / (n - 1)) : Double.NaN;
        }
        set(result, minIndex, min);
        set(result, maxIndex, max);
        set(result, meanIndex, mean);
        set(result, medianIndex, median);
        set(result, stdDevIndex, stdDev);
        set(result, sampleStdDevIndex, sampleStdDev);
        set(result, poissonStdDevIndex, Math.sqrt(mean));
        set(result, countIndex, n);
    }

    private static void set(double[] result, int index, double value) {
        if ((result != null) && (index > -1) && (index < result.length)) {
            result[index] = value;
        }
    }

    private static double[] removeNaN(double[] values) {
        double[] result;
        if (values == null) {
            result = new double[0];
        } else {
            result = new double[values.length];
            int n = 0;
            for (double value : values) {
                if (!Double.isNaN(value)) {
                    result[n++] = value;
                }
            }
            result = Arrays.copyOf(result, n);
        }
        return result;
    }

    /**
     * Normalizes a spectrum in place: divides it by the returned coefficient
     * <code>acqTime * (product of mis) * &Omega; / normalizationFactor</code>, where &Omega; =
     * (pixelSize / distance)&sup2; is the solid angle of one pixel.
     * 
     * @param spectrum The spectrum, changed in place (may be null)
     * @param pixelSize The pixel size, in &micro;m
     * @param acqTime The acquisition time, in s
     * @param normalizationFactor The applied factor
     * @param distance The distance, in mm
     * @param mis The monitor intensities
     * @return The coefficient
     */
    public static double normalizeMISpectrum(double[] spectrum, double pixelSize, double acqTime,
            float normalizationFactor, double distance, double... mis) {
        double solidAngle = (pixelSize / 1000 / distance) * (pixelSize / 1000 / distance);
        double monitor = 1;
        if (mis != null) {
            for (double mi : mis) {
                monitor *= mi;
            }
        }
        double coefficient = acqTime * monitor * solidAngle / normalizationFactor;
        divideSpectrum(spectrum, coefficient);
        return coefficient;
    }

    /**
     * Divides every value of a spectrum, in place.
     */
    public static void divideSpectrum(double[] spectrum, double coefficient) {
        if (spectrum != null) {
            for (int i = 0; i < spectrum.length; i++) {
                spectrum[i] /= coefficient;
            }
        }
    }

    /**
     * Returns a - b, point by point, or null when an array is null or the lengths differ.
     */
    public static double[] subtract(double[] a, double[] b) {
        double[] result = null;
        if ((a != null) && (b != null) && (a.length == b.length)) {
            result = new double[a.length];
            for (int i = 0; i < a.length; i++) {
                result[i] = a[i] - b[i];
            }
        }
        return result;
    }

    /**
     * Returns sqrt(a&sup2; + b&sup2;), point by point, or null when an array is null or the lengths
     * differ.
     */
    public static double[] quadraticSum(double[] a, double[] b) {
        double[] result = null;
        if ((a != null) && (b != null) && (a.length == b.length)) {
            result = new double[a.length];
            for (int i = 0; i < a.length; i++) {
                result[i] = Math.sqrt(a[i] * a[i] + b[i] * b[i]);
            }
        }
        return result;
    }

    /**
     * Integrates y over x between min and max (trapezoids, NaN points skipped). A NaN bound means
     * the first or last x. NaN when the bounds select fewer than 2 points.
     */
    public static double scaledIntegration1D(double[] y, double[] x, double min, double max) {
        double result = Double.NaN;
        if ((y != null) && (x != null)) {
            int length = Math.min(x.length, y.length);
            double sum = 0;
            int count = 0;
            double lastX = Double.NaN, lastY = Double.NaN;
            for (int i = 0; i < length; i++) {
                boolean inside = (Double.isNaN(min) || (x[i] >= min)) && (Double.isNaN(max) || (x[i] <= max));
                if (inside && !Double.isNaN(x[i]) && !Double.isNaN(y[i])) {
                    if (count > 0) {
                        sum += (x[i] - lastX) * (y[i] + lastY) / 2;
                    }
                    lastX = x[i];
                    lastY = y[i];
                    count++;
                }
            }
            if (count > 1) {
                result = sum;
            }
        }
        return result;
    }

    /**
     * Returns the index of the smallest value that is at least <code>value</code>, or -1.
     */
    public static int getClosestIndexToSuperiorValue(double[] scale, double value) {
        int index = -1;
        if (scale != null) {
            for (int i = 0; i < scale.length; i++) {
                if ((scale[i] >= value) && ((index < 0) || (scale[i] < scale[index]))) {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Returns the index of the largest value that is at most <code>value</code>, or -1.
     */
    public static int getClosestIndexToInferiorValue(double[] scale, double value) {
        int index = -1;
        if (scale != null) {
            for (int i = 0; i < scale.length; i++) {
                if ((scale[i] <= value) && ((index < 0) || (scale[i] > scale[index]))) {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Returns the largest value (NaN skipped), NaN for an empty array.
     */
    public static double getMaximumValue(double[] values) {
        double max = Double.NaN;
        for (double value : values) {
            if (!Double.isNaN(value) && (Double.isNaN(max) || (value > max))) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Returns the largest value, NaN for an empty array.
     */
    public static double getMaximumValue(long[] values) {
        double max = Double.NaN;
        for (long value : values) {
            if (Double.isNaN(max) || (value > max)) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Returns {minimum, index of the minimum} (NaN skipped), {NaN, -1} when there is none.
     */
    public static double[] getMinimumValueWithIndex(double[] values) {
        double min = Double.NaN;
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if (!Double.isNaN(values[i]) && ((index < 0) || (values[i] < min))) {
                min = values[i];
                index = i;
            }
        }
        return new double[] { min, index };
    }

    /**
     * Returns {minimum, index of the minimum}, {null, -1} for an empty array.
     */
    public static Long[] getMinimumValueWithIndex(long[] values) {
        Long min = null;
        int index = -1;
        for (int i = 0; i < values.length; i++) {
            if ((min == null) || (values[i] < min.longValue())) {
                min = Long.valueOf(values[i]);
                index = i;
            }
        }
        return new Long[] { min, Long.valueOf(index) };
    }

    /**
     * Joins spectra sorted on their scale into one spectrum.
     * <p>
     * Each spectrum is a triplet {scale, intensity, error} (error may be null). Without a step
     * (NaN or not positive) the joined scale holds every distinct scale value; with a step the
     * points go to bins of that width, starting at the smallest scale value, and the bin scale is
     * the mean scale of its points. Points sharing a scale value or bin are averaged (or summed),
     * weighted by 1/error&sup2; when <code>useWeights</code>. The joined error propagates the given
     * errors when <code>joinErrors</code>, otherwise it is the standard error of the joined values
     * (0 for a single one).
     * </p>
     * 
     * @return {scale, intensity, error}
     */
    public static double[][] joinSortedSpectra(double step, boolean joinErrors, boolean useWeights,
            boolean doSumInsteadOfAverage, double[][]... triplets) {
        List<double[]> points = new ArrayList<double[]>();
        double min = Double.POSITIVE_INFINITY;
        if (triplets != null) {
            for (double[][] triplet : triplets) {
                if ((triplet != null) && (triplet.length > 1) && (triplet[0] != null) && (triplet[1] != null)) {
                    double[] error = triplet.length > 2 ? triplet[2] : null;
                    int length = Math.min(triplet[0].length, triplet[1].length);
                    for (int i = 0; i < length; i++) {
                        double x = triplet[0][i], y = triplet[1][i];
                        if (!Double.isNaN(x) && !Double.isNaN(y)) {
                            double e = (error != null) && (i < error.length) ? error[i] : Double.NaN;
                            points.add(new double[] { x, y, e });
                            min = Math.min(min, x);
                        }
                    }
                }
            }
        }
        final boolean binned = step > 0;
        final double start = min;
        java.util.Collections.sort(points, new java.util.Comparator<double[]>() {
            @Override
            public int compare(double[] p1, double[] p2) {
                return Double.compare(p1[0], p2[0]);
            }
        });
        List<double[]> joined = new ArrayList<double[]>();
        int i = 0;
        while (i < points.size()) {
            int j = i + 1;
            double key = binned ? Math.floor((points.get(i)[0] - start) / step) : points.get(i)[0];
            while ((j < points.size())
                    && ((binned ? Math.floor((points.get(j)[0] - start) / step) : points.get(j)[0]) == key)) {
                j++;
            }
            joined.add(joinPoints(points.subList(i, j), joinErrors, useWeights, doSumInsteadOfAverage));
            i = j;
        }
        double[][] result = new double[3][joined.size()];
        for (int k = 0; k < joined.size(); k++) {
            double[] point = joined.get(k);
            result[0][k] = point[0];
            result[1][k] = point[1];
            result[2][k] = point[2];
        }
        return result;
    }

    private static double[] joinPoints(List<double[]> points, boolean joinErrors, boolean useWeights,
            boolean sum) {
        int n = points.size();
        double weightSum = 0, xSum = 0, ySum = 0, errorSum = 0;
        for (double[] point : points) {
            double weight = 1;
            if (useWeights && (point[2] > 0)) {
                weight = 1 / (point[2] * point[2]);
            }
            weightSum += weight;
            xSum += point[0];
            ySum += weight * point[1];
            errorSum += weight * weight * point[2] * point[2];
        }
        double x = xSum / n;
        double y = ySum / weightSum;
        double error;
        if (joinErrors) {
            error = Math.sqrt(errorSum) / weightSum;
        } else if (n > 1) {
            double squares = 0;
            for (double[] point : points) {
                squares += (point[1] - y) * (point[1] - y);
            }
            error = Math.sqrt(squares / (n - 1) / n);
        } else {
            error = 0;
        }
        if (sum) {
            y *= n;
            error *= n;
        }
        return new double[] { x, y, error };
    }

}
