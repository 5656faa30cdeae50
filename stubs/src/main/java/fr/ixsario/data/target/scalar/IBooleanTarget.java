// Stand-in for the outside library fr.ixsario.data (data binding): a target that takes a boolean.
package fr.ixsario.data.target.scalar;

import fr.ixsario.data.target.ITarget;

/**
 * A target that takes a boolean.
 */
public interface IBooleanTarget extends ITarget {

    public boolean isSelected();

    public void setSelected(boolean selected);

}
