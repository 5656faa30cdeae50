// Stand-in for the outside library org.cdma (Common Data Model Access): values of a data item with
// their shape.
package org.cdma.interfaces;

import org.cdma.utils.IArrayUtils;

/**
 * Values read from (or to write to) a data item: a flat storage in row-major order and a shape.
 */
public interface IArray {

    /**
     * @return the flat 1D java array that holds the values (primitive for numbers)
     */
    Object getStorage();

    int[] getShape();

    int getRank();

    long getSize();

    /**
     * @return the primitive class of the values (e.g. <code>double.class</code>) or
     *         <code>String.class</code>
     */
    Class<?> getElementType();

    IArrayUtils getArrayUtils();
}
