// Stand-in for the outside library fr.ixsario.lib.project (math helpers): written from its callers.
package fr.ixsario.lib.project.math;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Helpers for Java arrays of any rank and for positions in a shape (an <code>int[]</code> of
 * dimension lengths, the last dimension varying fastest).
 */
public class ArrayUtils {

    private ArrayUtils() {
    }

    /**
     * @param arrayClass A class
     * @return The number of array dimensions of that class (0 when it is no array class)
     */
    public static int recoverArrayRank(Class<?> arrayClass) {
        int rank = 0;
        Class<?> type = arrayClass;
        while ((type != null) && type.isArray()) {
            rank++;
            type = type.getComponentType();
        }
        return rank;
    }

    /**
     * @param arrayClass A class
     * @return The innermost component type of an array class, or the class itself for no array
     */
    public static Class<?> recoverDeepComponentType(Class<?> arrayClass) {
        Class<?> type = arrayClass;
        while ((type != null) && type.isArray()) {
            type = type.getComponentType();
        }
        return type;
    }

    /**
     * @param data An array or any object
     * @return The innermost component type of the array, or the class of a non array object
     *         (<code>null</code> for <code>null</code>)
     */
    public static Class<?> recoverDataType(Object data) {
        return data == null ? null : recoverDeepComponentType(data.getClass());
    }

    /**
     * Reads the shape of an array, following its first element in each dimension.
     *
     * @param data The array
     * @return Its shape (empty for a value that is no array, a scalar), or <code>null</code> for
     *         <code>null</code>
     */
    public static int[] recoverShape(Object data) {
        int[] shape = null;
        if (data != null) {
            shape = new int[recoverArrayRank(data.getClass())];
            Object current = data;
            for (int i = 0; i < shape.length; i++) {
                if (current == null) {
                    shape[i] = 0;
                } else {
                    shape[i] = Array.getLength(current);
                    current = shape[i] > 0 && (i < shape.length - 1) ? Array.get(current, 0) : null;
                }
            }
        }
        return shape;
    }

    /**
     * @param position A position
     * @param shape A shape
     * @return The index of that position in the flat (1D) form of an array of that shape, -1 when
     *         the position is not in the shape
     */
    public static int getFlatIndex(int[] position, int[] shape) {
        int index;
        if ((position == null) || (shape == null) || (position.length != shape.length)) {
            index = -1;
        } else {
            index = 0;
            for (int i = 0; i < shape.length; i++) {
                if ((position[i] < 0) || (position[i] >= shape[i])) {
                    index = -1;
                    break;
                }
                index = index * shape[i] + position[i];
            }
        }
        return index;
    }

    /**
     * @param shape A shape
     * @param position A position
     * @return Whether the position lies in the shape
     */
    public static boolean isPosition(int[] shape, int[] position) {
        boolean inside = (shape != null) && (position != null) && (shape.length == position.length);
        if (inside) {
            for (int i = 0; i < shape.length; i++) {
                if ((position[i] < 0) || (position[i] >= shape[i])) {
                    inside = false;
                    break;
                }
            }
        }
        return inside;
    }

    /**
     * @param shape A shape
     * @param position A position
     * @return Whether the position is the last one of the shape
     */
    public static boolean isMaxPosition(int[] shape, int[] position) {
        boolean max = (shape != null) && (position != null) && (shape.length == position.length);
        if (max) {
            for (int i = 0; i < shape.length; i++) {
                if (position[i] != shape[i] - 1) {
                    max = false;
                    break;
                }
            }
        }
        return max;
    }

    /**
     * Moves a position, in place, to the next one in the shape (last dimension first). After the
     * last position, the first index goes past its dimension, so the position is no more in the
     * shape.
     *
     * @param shape The shape
     * @param position The position to move
     * @return Whether the new position is in the shape
     */
    public static boolean incrementPosition(int[] shape, int[] position) {
        boolean inside = false;
        if ((shape != null) && (position != null) && (shape.length == position.length)
                && (shape.length > 0)) {
            int i = shape.length - 1;
            position[i]++;
            while ((i > 0) && (position[i] >= shape[i])) {
                position[i] = 0;
                i--;
                position[i]++;
            }
            inside = isPosition(shape, position);
        }
        return inside;
    }

    /**
     * Compares two positions in read order.
     *
     * @param position A position
     * @param reference Another position
     * @return Whether <code>position</code> comes strictly after <code>reference</code>
     */
    public static boolean isGreater(int[] position, int[] reference) {
        boolean greater = false;
        if ((position != null) && (reference != null)) {
            int length = Math.min(position.length, reference.length);
            boolean decided = false;
            for (int i = 0; i < length; i++) {
                if (position[i] != reference[i]) {
                    greater = position[i] > reference[i];
                    decided = true;
                    break;
                }
            }
            if (!decided) {
                greater = position.length > reference.length;
            }
        }
        return greater;
    }

    /**
     * @param position A position
     * @param other Another position
     * @return Whether both positions have the same rank and so can be compared
     */
    public static boolean areCompatible(int[] position, int[] other) {
        return (position != null) && (other != null) && (position.length == other.length);
    }

    /**
     * Compares two arrays by content, whatever their type and rank.
     *
     * @param a1 An array
     * @param a2 Another array
     * @return Whether they are equal
     */
    public static boolean equals(Object a1, Object a2) {
        return Arrays.deepEquals(new Object[] { a1 }, new Object[] { a2 });
    }

    /**
     * @param array An array (or any object)
     * @return Its content as text, like <code>[1, 2, 3]</code>
     */
    public static String toString(Object array) {
        String text = Arrays.deepToString(new Object[] { array });
        return text.substring(1, text.length() - 1);
    }

    /**
     * Joins two arrays of the same component type.
     *
     * @param first The first array
     * @param second The second array
     * @return A new array with the elements of both; a copy of the other one when one is
     *         <code>null</code>
     */
    public static Object addAll(Object first, Object second) {
        Object result;
        if (first == null) {
            result = copy(second);
        } else if (second == null) {
            result = copy(first);
        } else {
            int length1 = Array.getLength(first);
            int length2 = Array.getLength(second);
            result = Array.newInstance(first.getClass().getComponentType(), length1 + length2);
            System.arraycopy(first, 0, result, 0, length1);
            System.arraycopy(second, 0, result, length1, length2);
        }
        return result;
    }

    private static Object copy(Object array) {
        Object result = null;
        if (array != null) {
            int length = Array.getLength(array);
            result = Array.newInstance(array.getClass().getComponentType(), length);
            System.arraycopy(array, 0, result, 0, length);
        }
        return result;
    }

    /**
     * Flattens an array of any rank into a 1D array of the same component type.
     *
     * @param array The array
     * @return The flat array (the array itself when it is already 1D), <code>null</code> when it is
     *         no array or is not rectangular
     */
    public static Object convertArrayDimensionFromNTo1(Object array) {
        Object result = null;
        int[] shape = recoverShape(array);
        if ((shape != null) && (shape.length > 0)) {
            if (shape.length == 1) {
                result = array;
            } else {
                int size = 1;
                for (int length : shape) {
                    size *= length;
                }
                result = Array.newInstance(recoverDataType(array), size);
                int[] index = new int[] { 0 };
                if (!flatten(array, shape, 0, result, index) || (index[0] != size)) {
                    result = null;
                }
            }
        }
        return result;
    }

    private static boolean flatten(Object array, int[] shape, int dim, Object target, int[] index) {
        boolean ok = (array != null) && (Array.getLength(array) == shape[dim]);
        if (ok) {
            if (dim == shape.length - 1) {
                System.arraycopy(array, 0, target, index[0], shape[dim]);
                index[0] += shape[dim];
            } else {
                for (int i = 0; ok && (i < shape[dim]); i++) {
                    ok = flatten(Array.get(array, i), shape, dim + 1, target, index);
                }
            }
        }
        return ok;
    }

    /**
     * Reshapes a 1D array into an array of the given shape, of the same component type.
     *
     * @param array The flat array
     * @param shape The shape
     * @return The reshaped array, <code>null</code> when the sizes don't match
     */
    public static Object convertArrayDimensionFrom1ToN(Object array, int... shape) {
        Object result = null;
        if ((array != null) && array.getClass().isArray() && (shape != null) && (shape.length > 0)) {
            int size = 1;
            for (int length : shape) {
                size *= length;
            }
            if (size == Array.getLength(array)) {
                if (shape.length == 1) {
                    result = array;
                } else {
                    result = Array.newInstance(array.getClass().getComponentType(), shape);
                    fill(array, result, shape, 0, new int[] { 0 });
                }
            }
        }
        return result;
    }

    private static void fill(Object flat, Object target, int[] shape, int dim, int[] index) {
        if (dim == shape.length - 1) {
            System.arraycopy(flat, index[0], target, 0, shape[dim]);
            index[0] += shape[dim];
        } else {
            for (int i = 0; i < shape[dim]; i++) {
                fill(flat, Array.get(target, i), shape, dim + 1, index);
            }
        }
    }

    /**
     * Rotates by a quarter turn a matrix stored flat (row after row).
     *
     * @param flatMatrix The flat matrix
     * @param height Its row count
     * @param width Its column count
     * @param positive <code>true</code> for a counterclockwise (positive) turn, <code>false</code>
     *            for a clockwise one
     * @return The flat rotated matrix, of <code>width</code> rows of <code>height</code> values,
     *         <code>null</code> when the sizes don't match
     */
    public static Object flatMatrixRotation(Object flatMatrix, int height, int width, boolean positive) {
        Object result = null;
        if ((flatMatrix != null) && flatMatrix.getClass().isArray() && (height > 0) && (width > 0)
                && (Array.getLength(flatMatrix) == height * width)) {
            result = Array.newInstance(flatMatrix.getClass().getComponentType(), height * width);
            // new matrix: width rows, height columns
            for (int row = 0; row < width; row++) {
                for (int col = 0; col < height; col++) {
                    int sourceRow, sourceCol;
                    if (positive) {
                        sourceRow = col;
                        sourceCol = width - 1 - row;
                    } else {
                        sourceRow = height - 1 - col;
                        sourceCol = row;
                    }
                    Array.set(result, row * height + col, Array.get(flatMatrix, sourceRow * width + sourceCol));
                }
            }
        }
        return result;
    }

}
