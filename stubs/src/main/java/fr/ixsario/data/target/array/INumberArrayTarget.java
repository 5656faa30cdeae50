// Stand-in for the outside library fr.ixsario.data (data binding): a target that takes a number array.
package fr.ixsario.data.target.array;

import fr.ixsario.data.target.ITarget;

/**
 * A target that takes a one-dimension array of numbers (a primitive or a Number array).
 */
public interface INumberArrayTarget extends ITarget {

    public Object getNumberArray();

    public void setNumberArray(Object value);

}
