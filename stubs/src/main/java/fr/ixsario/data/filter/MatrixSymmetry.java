// Stand-in for the outside library fr.ixsario.data (data binding): mirrors a matrix.
package fr.ixsario.data.filter;

import java.lang.reflect.Array;

/**
 * Mirrors a matrix (an array of arrays, of any rank) along one of its dimensions.
 */
public class MatrixSymmetry {

    private MatrixSymmetry() {
    }

    /**
     * Returns a copy of a matrix whose indexes along a dimension are reversed: along dimension 0 of
     * a 2D matrix the rows come in reverse order (mirror about the horizontal axis), along
     * dimension 1 each row is reversed (mirror about the vertical axis).
     * 
     * @param matrix The matrix (not changed)
     * @param axis The dimension to reverse
     * @return The mirrored copy, of the same type
     */
    public static Object symmetry(Object matrix, int axis) {
        Object result;
        if (matrix == null) {
            result = null;
        } else if (!matrix.getClass().isArray()) {
            throw new IllegalArgumentException("Not an array: " + matrix.getClass().getName());
        } else if (axis < 0) {
            throw new IllegalArgumentException("Invalid axis: " + axis);
        } else {
            int length = Array.getLength(matrix);
            result = Array.newInstance(matrix.getClass().getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Object element = Array.get(matrix, axis == 0 ? length - 1 - i : i);
                if (axis > 0) {
                    if ((element == null) || !element.getClass().isArray()) {
                        throw new IllegalArgumentException("Matrix has fewer than " + (axis + 1) + " dimensions");
                    }
                    element = symmetry(element, axis - 1);
                } else if ((element != null) && element.getClass().isArray()) {
                    element = copy(element);
                }
                Array.set(result, i, element);
            }
        }
        return result;
    }

    private static Object copy(Object array) {
        int length = Array.getLength(array);
        Object result = Array.newInstance(array.getClass().getComponentType(), length);
        for (int i = 0; i < length; i++) {
            Object element = Array.get(array, i);
            Array.set(result, i, (element != null) && element.getClass().isArray() ? copy(element) : element);
        }
        return result;
    }

}
