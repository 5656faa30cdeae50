// Stand-in for the outside library fr.ixsario.data (data binding): a target that takes a number.
package fr.ixsario.data.target.scalar;

import fr.ixsario.data.target.ITarget;

/**
 * A target that takes a number.
 */
public interface INumberTarget extends ITarget {

    public Number getNumberValue();

    public void setNumberValue(Number value);

}
