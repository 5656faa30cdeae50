// Stand-in for the outside library fr.ixsario.data (data binding): a matrix kept as one flat array.
package fr.ixsario.data.container.matrix;

import java.lang.reflect.Array;

/**
 * A matrix kept as one flat array (a primitive or an object array), row after row, with its number
 * of columns.
 * 
 * @param <T> The type of the values
 */
public class FlatMatrix<T> {

    private final Object value;
    private final int columns;

    /**
     * @param value The values, row after row
     * @param columns The number of columns
     */
    public FlatMatrix(Object value, int columns) {
        if ((value != null) && !value.getClass().isArray()) {
            throw new IllegalArgumentException("Not an array: " + value.getClass().getName());
        }
        this.value = value;
        this.columns = columns;
    }

    /**
     * @return The values, row after row
     */
    public Object getValue() {
        return value;
    }

    /**
     * @return The number of columns
     */
    public int getColumns() {
        return columns;
    }

    @Override
    public String toString() {
        int length = value == null ? 0 : Array.getLength(value);
        int rows = columns > 0 ? length / columns : 0;
        return getClass().getSimpleName() + "[" + rows + "x" + columns + "]";
    }

}
