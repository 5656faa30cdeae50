// Stand-in for the outside library org.cdma (Common Data Model Access): copies of an array's values.
package org.cdma.utils;

/**
 * Copies the values of an {@link org.cdma.interfaces.IArray} into plain java arrays.
 */
public interface IArrayUtils {

    /**
     * @return a new 1D java array (primitive for numbers) holding every value in row-major order
     */
    Object copyTo1DJavaArray();

    /**
     * @return a new java array with one dimension per dimension of the shape
     */
    Object copyToNDJavaArray();
}
