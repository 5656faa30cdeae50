/*
 * Target with a boolean flag that switches progressive logging on or off.
 */
package fr.ixsario.fusion.image.target;

import fr.ixsario.data.target.ITarget;

public interface IProgressiveLoggingTarget extends ITarget {

	public boolean isProgressiveLogging();

	public void setProgressiveLogging(boolean progressiveLogging);

}
