/*
 * Target that lets a source set and read an application version string.
 */
package fr.ixsario.fusion.image.target;

import fr.ixsario.data.target.ITarget;

public interface IApplicationVersionTarget extends ITarget {

	public void setApplicationVersion(String applicationVersion);

	public String getApplicationVersion();
}
