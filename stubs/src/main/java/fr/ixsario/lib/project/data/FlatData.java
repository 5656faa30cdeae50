// Stand-in for the outside library fr.ixsario.lib.project (data helpers): written from its callers.
package fr.ixsario.lib.project.data;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * A multi-dimensional number array kept flat: a 1D Java array with the real shape it stands for
 * (last dimension varying fastest).
 */
public class FlatData {

    private final int[] realShape;
    private final Object value;

    /**
     * @param realShape The real shape (e.g. <code>{height, width}</code> for an image)
     * @param value The flat values (a 1D array)
     */
    public FlatData(int[] realShape, Object value) {
        this.realShape = realShape;
        this.value = value;
    }

    /**
     * @return The real shape
     */
    public int[] getRealShape() {
        return realShape;
    }

    /**
     * @return The flat values
     */
    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (obj == this) {
            equals = true;
        } else if ((obj != null) && obj.getClass().equals(getClass())) {
            FlatData other = (FlatData) obj;
            equals = Arrays.equals(realShape, other.realShape)
                    && Arrays.deepEquals(new Object[] { value }, new Object[] { other.value });
        } else {
            equals = false;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(realShape) + Arrays.deepHashCode(new Object[] { value });
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.toString(realShape)
                + (value == null ? " null" : " " + value.getClass().getComponentType() + "["
                        + (value.getClass().isArray() ? Array.getLength(value) : 1) + "]");
    }

}
