// Stand-in for the outside library fr.ixsario.data (data binding): a target that takes the shape of a stack.
package fr.ixsario.data.target;

/**
 * A target that takes the shape of a stack (its size along each stack dimension).
 */
public interface IStackShapeTarget extends ITarget {

    public void setStackShape(int[] shape);

}
