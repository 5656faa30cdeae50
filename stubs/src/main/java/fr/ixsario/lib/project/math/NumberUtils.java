// Stand-in for the outside library fr.ixsario.lib.project (math helpers): written from its callers.
package fr.ixsario.lib.project.math;

/**
 * Number helpers.
 */
public class NumberUtils {

    private static final char[] SUBSCRIPTS = { '\u2080', '\u2081', '\u2082', '\u2083', '\u2084', '\u2085',
            '\u2086', '\u2087', '\u2088', '\u2089' };

    private NumberUtils() {
    }

    /**
     * @param d1 A value
     * @param d2 Another value
     * @param precision The largest accepted difference
     * @return Whether both values are the same within <code>precision</code> (two NaN are the same)
     */
    public static boolean sameDouble(double d1, double d2, double precision) {
        boolean same;
        if (Double.isNaN(d1) || Double.isNaN(d2)) {
            same = Double.isNaN(d1) && Double.isNaN(d2);
        } else if (d1 == d2) {
            same = true;
        } else {
            same = Math.abs(d1 - d2) <= Math.abs(precision);
        }
        return same;
    }

    /**
     * The value at <code>x</code> of the affine function through (<code>x1</code>, <code>y1</code>) and
     * (<code>x2</code>, <code>y2</code>).
     *
     * @return The interpolated value (<code>y1</code> when <code>x1 == x2</code>)
     */
    public static double getAffineFunctionValue(double x, double x1, double y1, double x2, double y2) {
        double result;
        if (x1 == x2) {
            result = y1;
        } else {
            result = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
        }
        return result;
    }

    /**
     * @param name A name
     * @param index An index
     * @return The name followed by the index written in subscript digits, like x&#8321;
     */
    public static String subscriptToString(String name, int index) {
        StringBuilder builder = new StringBuilder();
        if (name != null) {
            builder.append(name);
        }
        String digits = Integer.toString(index);
        for (char c : digits.toCharArray()) {
            if ((c >= '0') && (c <= '9')) {
                builder.append(SUBSCRIPTS[c - '0']);
            } else if (c == '-') {
                builder.append('\u208B');
            }
        }
        return builder.toString();
    }

}
