/*
 * Target into which an IStepChecker is passed through a single setter.
 */
package fr.ixsario.fusion.image.target;

import fr.ixsario.data.target.ITarget;
import fr.ixsario.fusion.image.manager.IStepChecker;

public interface IStepCheckerTarget extends ITarget {

	public void setStepChecker(IStepChecker stepChecker);
}
