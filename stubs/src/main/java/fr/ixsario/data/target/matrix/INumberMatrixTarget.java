// Stand-in for the outside library fr.ixsario.data (data binding): a target that takes a number matrix.
package fr.ixsario.data.target.matrix;

import fr.ixsario.data.target.ITarget;

/**
 * A target that takes a matrix of numbers, either as rows (an array of arrays) or flat (one array of
 * width x height values, row after row).
 */
public interface INumberMatrixTarget extends ITarget {

    /**
     * @param concernedDataClass The class of the values
     * @return Whether this target prefers flat values for that class
     */
    public boolean isPreferFlatValues(Class<?> concernedDataClass);

    /**
     * @param concernedDataClass The class of the values
     * @return The width of the matrix this target holds
     */
    public int getMatrixDataWidth(Class<?> concernedDataClass);

    /**
     * @param concernedDataClass The class of the values
     * @return The height of the matrix this target holds
     */
    public int getMatrixDataHeight(Class<?> concernedDataClass);

    public Object[] getNumberMatrix();

    public void setNumberMatrix(Object[] value);

    public Object getFlatNumberMatrix();

    /**
     * Sets the matrix as one flat array.
     * 
     * @param value The values, row after row
     * @param width The number of columns
     * @param height The number of rows
     */
    public void setFlatNumberMatrix(Object value, int width, int height);

}
