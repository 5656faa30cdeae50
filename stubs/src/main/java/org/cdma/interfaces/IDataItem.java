// Stand-in for the outside library org.cdma (Common Data Model Access): a data set of a file.
package org.cdma.interfaces;

import org.cdma.exception.DataAccessException;

/**
 * A data set (scalar or array of numbers or strings) of a data file.
 */
public interface IDataItem extends IContainer {

    /**
     * @return all the values of this item
     */
    IArray getData() throws DataAccessException;

    /**
     * Reads a block of this item.
     * 
     * @param origin The index of the block's first value in each dimension
     * @param shape The size of the block in each dimension
     */
    IArray getData(int[] origin, int[] shape) throws DataAccessException;

    int[] getShape();

    int getRank();

    long getSize();

    boolean isScalar();

    boolean isUnsigned();

    /**
     * @return the primitive class of the values or <code>String.class</code>
     */
    Class<?> getType();

    String readScalarString() throws DataAccessException;

    double readScalarDouble() throws DataAccessException;

    float readScalarFloat() throws DataAccessException;

    long readScalarLong() throws DataAccessException;

    int readScalarInt() throws DataAccessException;

    short readScalarShort() throws DataAccessException;

    byte readScalarByte() throws DataAccessException;
}
