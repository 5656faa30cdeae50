/*
 * Target into which an AbstractRunnableMacro is passed through a single setter.
 */
package fr.ixsario.fusion.image.target;

import fr.ixsario.data.target.ITarget;
import fr.ixsario.ij.macro.AbstractRunnableMacro;

public interface IRunnableMacroTarget extends ITarget {

	public void setRunnableMacro(AbstractRunnableMacro runnableMacro);
}
