// Stand-in for the outside library fr.ixsario.data (data binding): a matrix of numbers.
package fr.ixsario.data.container.matrix;

import java.lang.reflect.Array;

/**
 * A matrix of numbers of a given width and height, kept as one flat array (primitive or Number
 * array), row after row.
 * 
 * @param <T> The type of the numbers
 */
public abstract class AbstractNumberMatrix<T extends Number> {

    private final Object flatValue;
    private final int width, height;

    /**
     * @param flatValue The values, row after row (width x height of them)
     * @param width The number of columns
     * @param height The number of rows
     */
    public AbstractNumberMatrix(Object flatValue, int width, int height) {
        if (flatValue != null) {
            if (!flatValue.getClass().isArray()) {
                throw new IllegalArgumentException("Not an array: " + flatValue.getClass().getName());
            }
            if (Array.getLength(flatValue) != width * height) {
                throw new IllegalArgumentException(
                        Array.getLength(flatValue) + " values for " + width + "x" + height + " matrix");
            }
        }
        this.flatValue = flatValue;
        this.width = width;
        this.height = height;
    }

    /**
     * @return The values, row after row
     */
    public Object getFlatValue() {
        return flatValue;
    }

    /**
     * @return The number of columns
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return The number of rows
     */
    public int getHeight() {
        return height;
    }

}
