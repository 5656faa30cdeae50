// Stand-in for the outside library fr.ixsario.lib.project (math helpers): written from its callers.
package fr.ixsario.lib.project.math;

import java.lang.reflect.Array;

import fr.ixsario.lib.project.ObjectUtils;

/**
 * Conversions of number arrays and regular number sequences.
 */
public class NumberArrayUtils {

    private NumberArrayUtils() {
    }

    /**
     * Reads every number of an array (of any rank and number type, or a single {@link Number})
     * into a flat <code>double[]</code>. A <code>double[]</code> is returned as it is.
     *
     * @param value The array
     * @return The values, <code>null</code> when <code>value</code> holds no number
     */
    public static double[] extractDoubleArray(Object value) {
        return extractDoubleArray(value, false);
    }

    /**
     * Same as {@link #extractDoubleArray(Object)}, with a choice to copy.
     *
     * @param value The array
     * @param copy Whether a <code>double[]</code> is copied rather than returned as it is
     * @return The values
     */
    public static double[] extractDoubleArray(Object value, boolean copy) {
        double[] result;
        if (value instanceof double[]) {
            result = copy ? ((double[]) value).clone() : (double[]) value;
        } else {
            Object flat = flat(value);
            if (flat == null) {
                result = null;
            } else {
                int length = Array.getLength(flat);
                result = new double[length];
                for (int i = 0; i < length; i++) {
                    Object element = Array.get(flat, i);
                    result[i] = element == null ? Double.NaN : ((Number) element).doubleValue();
                }
            }
        }
        return result;
    }

    /**
     * Reads every number of an array into a flat <code>long[]</code> (decimals are truncated).
     *
     * @param value The array
     * @return The values
     */
    public static long[] extractLongArray(Object value) {
        long[] result;
        if (value instanceof long[]) {
            result = (long[]) value;
        } else {
            Object flat = flat(value);
            if (flat == null) {
                result = null;
            } else {
                int length = Array.getLength(flat);
                result = new long[length];
                for (int i = 0; i < length; i++) {
                    Object element = Array.get(flat, i);
                    result[i] = element == null ? 0 : ((Number) element).longValue();
                }
            }
        }
        return result;
    }

    /**
     * Reads every number of an array into a flat <code>int[]</code> (decimals are truncated).
     *
     * @param value The array
     * @return The values
     */
    public static int[] extractIntArray(Object value) {
        int[] result;
        if (value instanceof int[]) {
            result = (int[]) value;
        } else {
            Object flat = flat(value);
            if (flat == null) {
                result = null;
            } else {
                int length = Array.getLength(flat);
                result = new int[length];
                for (int i = 0; i < length; i++) {
                    Object element = Array.get(flat, i);
                    result[i] = element == null ? 0 : ((Number) element).intValue();
                }
            }
        }
        return result;
    }

    private static Object flat(Object value) {
        Object flat;
        if (value instanceof Number) {
            flat = new Number[] { (Number) value };
        } else if ((value != null) && value.getClass().isArray()
                && (!(value instanceof boolean[])) && (!(value instanceof char[]))) {
            flat = ArrayUtils.convertArrayDimensionFromNTo1(value);
            Class<?> type = ArrayUtils.recoverDataType(value);
            if (!ObjectUtils.isNumberClass(type)) {
                flat = null;
            }
        } else {
            flat = null;
        }
        return flat;
    }

    /**
     * Builds a regular sequence of values.
     *
     * @param start The first value
     * @param step The step between values
     * @param length The number of values
     * @return The sequence
     */
    public static double[] buildArray(double start, double step, int length) {
        double[] result = new double[Math.max(length, 0)];
        for (int i = 0; i < result.length; i++) {
            result[i] = start + i * step;
        }
        return result;
    }

    /**
     * Builds a regular sequence of values from <code>start</code> up to <code>end</code>, excluded.
     *
     * @param start The first value
     * @param step The step between values
     * @param end The end (excluded)
     * @return The sequence, empty when the step does not lead from start to end
     */
    public static double[] buildArray(double start, double step, double end) {
        int length = 0;
        if ((step != 0) && !Double.isNaN(step) && !Double.isInfinite(step)) {
            double count = (end - start) / step;
            if (count > 0) {
                length = (int) Math.round(count);
            }
        }
        return buildArray(start, step, length);
    }

    /**
     * Counts the values of a regular sequence from <code>min</code> to <code>max</code>, both
     * included.
     *
     * @param min The first value
     * @param max The last value
     * @param step The step
     * @return The count, -1 when no such sequence exists (null, negative or NaN step, max lower
     *         than min)
     */
    public static int recoverLength(double min, double max, double step) {
        int length = -1;
        if ((step > 0) && !Double.isInfinite(step) && !Double.isNaN(min) && !Double.isNaN(max)
                && (max >= min)) {
            length = (int) Math.floor((max - min) / step + 1e-9) + 1;
        }
        return length;
    }

    /**
     * The step of a regular sequence of <code>length</code> values from <code>min</code> to
     * <code>max</code>, both included.
     *
     * @param min The first value
     * @param max The last value
     * @param length The number of values
     * @return The step (NaN for no value, 0 for a single one)
     */
    public static double recoverStep(double min, double max, int length) {
        double step;
        if (length < 1) {
            step = Double.NaN;
        } else if (length == 1) {
            step = 0;
        } else {
            step = (max - min) / (length - 1);
        }
        return step;
    }

}
