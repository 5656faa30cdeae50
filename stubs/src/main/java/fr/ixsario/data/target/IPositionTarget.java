// Stand-in for the outside library fr.ixsario.data (data binding): a target that takes a position in a stack.
package fr.ixsario.data.target;

/**
 * A target that takes a position in a stack: one index per stack dimension.
 */
public interface IPositionTarget extends ITarget {

    public int[] getPositions();

    public void setPositions(int... positions);

    /**
     * Sets the index along one stack dimension.
     * 
     * @param shapeIndex The dimension
     * @param position The index along that dimension
     */
    public void setPositionAt(int shapeIndex, int position);

}
