// Stand-in for the outside library org.cdma (Common Data Model Access): java array helpers of the
// NeXus engine.
package org.cdma.engine.nexus;

import java.lang.reflect.Array;

/**
 * Shapes, flattening and reshaping of java arrays of any rank.
 */
public final class ArrayTools {

    private ArrayTools() {
    }

    /**
     * @return the dimensions of a java array (read along its first elements), an empty shape for a
     *         scalar
     */
    public static int[] shapeOf(Object value) {
        int rank = 0;
        Object current = value;
        while (current != null && current.getClass().isArray()) {
            rank++;
            current = Array.getLength(current) > 0 ? Array.get(current, 0) : null;
            if (current != null && !current.getClass().isArray()) {
                break;
            }
        }
        int[] shape = new int[rank];
        current = value;
        for (int i = 0; i < rank; i++) {
            shape[i] = Array.getLength(current);
            current = shape[i] > 0 ? Array.get(current, 0) : null;
        }
        return shape;
    }

    /**
     * @return the class of the values of a java array or scalar: a primitive class for numbers and
     *         booleans (boxed classes are unboxed), <code>String.class</code> otherwise
     */
    public static Class<?> elementType(Object value) {
        Class<?> type = value == null ? String.class : value.getClass();
        while (type.isArray()) {
            type = type.getComponentType();
        }
        return unbox(type);
    }

    static Class<?> unbox(Class<?> type) {
        Class<?> result;
        if (type.isPrimitive()) {
            result = type;
        } else if (Double.class.equals(type)) {
            result = double.class;
        } else if (Float.class.equals(type)) {
            result = float.class;
        } else if (Long.class.equals(type)) {
            result = long.class;
        } else if (Integer.class.equals(type)) {
            result = int.class;
        } else if (Short.class.equals(type)) {
            result = short.class;
        } else if (Byte.class.equals(type)) {
            result = byte.class;
        } else if (Boolean.class.equals(type)) {
            result = boolean.class;
        } else if (Number.class.isAssignableFrom(type)) {
            result = double.class;
        } else {
            result = String.class;
        }
        return result;
    }

    /**
     * @return a new 1D array of the values of a java array of any rank, in row-major order (boxed
     *         values are unboxed, other objects become strings); a scalar gives a 1-value array
     */
    public static Object flatten(Object value) {
        Class<?> type = elementType(value);
        int[] shape = shapeOf(value);
        int size = 1;
        for (int dim : shape) {
            size *= dim;
        }
        Object flat = Array.newInstance(type, size);
        int[] index = { 0 };
        fill(value, flat, index, type);
        return flat;
    }

    private static void fill(Object value, Object flat, int[] index, Class<?> type) {
        if (value != null && value.getClass().isArray()) {
            int length = Array.getLength(value);
            if (value.getClass().getComponentType().isPrimitive() && value.getClass().getComponentType() == type) {
                System.arraycopy(value, 0, flat, index[0], length);
                index[0] += length;
            } else {
                for (int i = 0; i < length; i++) {
                    fill(Array.get(value, i), flat, index, type);
                }
            }
        } else if (index[0] < Array.getLength(flat)) {
            Array.set(flat, index[0]++, convert(value, type));
        }
    }

    static Object convert(Object value, Class<?> type) {
        Object result;
        if (String.class.equals(type)) {
            result = value == null ? "" : String.valueOf(value);
        } else if (boolean.class.equals(type)) {
            result = value instanceof Boolean ? value : Boolean.valueOf(toDouble(value) != 0);
        } else {
            double d = toDouble(value);
            if (double.class.equals(type)) {
                result = d;
            } else if (float.class.equals(type)) {
                result = (float) d;
            } else if (long.class.equals(type)) {
                result = value instanceof Number ? ((Number) value).longValue() : (long) d;
            } else if (int.class.equals(type)) {
                result = (int) d;
            } else if (short.class.equals(type)) {
                result = (short) d;
            } else {
                result = (byte) d;
            }
        }
        return result;
    }

    /**
     * @return a value as a double: numbers, booleans (1/0) and parsable strings; NaN otherwise
     */
    public static double toDouble(Object value) {
        double result;
        if (value instanceof Number) {
            result = ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            result = ((Boolean) value).booleanValue() ? 1 : 0;
        } else if (value != null) {
            try {
                result = Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                result = Double.NaN;
            }
        } else {
            result = Double.NaN;
        }
        return result;
    }

    /**
     * @return a new java array of the given shape filled with the values of a flat array
     */
    public static Object reshape(Object flat, int[] shape) {
        Object result;
        if (shape == null || shape.length <= 1) {
            result = flat;
        } else {
            Class<?> type = flat.getClass().getComponentType();
            result = Array.newInstance(type, shape);
            int[] index = { 0 };
            spread(result, flat, index);
        }
        return result;
    }

    private static void spread(Object target, Object flat, int[] index) {
        int length = Array.getLength(target);
        Class<?> component = target.getClass().getComponentType();
        if (component.isArray()) {
            for (int i = 0; i < length; i++) {
                spread(Array.get(target, i), flat, index);
            }
        } else {
            System.arraycopy(flat, index[0], target, 0, length);
            index[0] += length;
        }
    }

    /**
     * @return the number of values for a shape
     */
    public static long size(int[] shape) {
        long size = 1;
        if (shape != null) {
            for (int dim : shape) {
                size *= dim;
            }
        }
        return size;
    }
}
