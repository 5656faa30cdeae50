// Stand-in for the outside library fr.ixsario.data (data binding): a target that takes a text.
package fr.ixsario.data.target.scalar;

import fr.ixsario.data.target.ITarget;

/**
 * A target that takes a text.
 */
public interface ITextTarget extends ITarget {

    public String getText();

    public void setText(String text);

}
