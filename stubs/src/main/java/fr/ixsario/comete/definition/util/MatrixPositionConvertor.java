// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): converts an index into a value of a matrix row.
package fr.ixsario.comete.definition.util;

import fr.ixsario.data.target.scalar.INumberTarget;

import java.lang.reflect.Array;

/**
 * Converts an index with one row of a matrix; the row is chosen by the number value.
 */
public class MatrixPositionConvertor extends ArrayPositionConvertor implements INumberTarget {

    protected volatile Object[] matrix;
    protected volatile int row;

    public MatrixPositionConvertor() {
        super();
    }

    public Object[] getNumberMatrix() {
        return matrix;
    }

    public void setNumberMatrix(Object[] value) {
        matrix = value;
        updateRow();
    }

    @Override
    public Number getNumberValue() {
        return Integer.valueOf(row);
    }

    @Override
    public void setNumberValue(Number value) {
        row = ((value == null) || (value.intValue() < 0)) ? 0 : value.intValue();
        updateRow();
    }

    public void setNumberValue(int value) {
        setNumberValue(Integer.valueOf(value));
    }

    protected void updateRow() {
        Object[] data = matrix;
        Object line = null;
        if ((data != null) && (row < data.length) && (data[row] != null) && data[row].getClass().isArray()
                && (Array.getLength(data[row]) > 0)) {
            line = data[row];
        }
        setNumberArray(line);
    }
}
