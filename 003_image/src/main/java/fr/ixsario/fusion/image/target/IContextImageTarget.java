/*
 * Target holding a context image, typed as Object, through a getter and setter.
 */
package fr.ixsario.fusion.image.target;

import fr.ixsario.data.target.ITarget;

public interface IContextImageTarget extends ITarget {

	public Object getContextImage();

	public void setContextImage(Object contextImage);
}
