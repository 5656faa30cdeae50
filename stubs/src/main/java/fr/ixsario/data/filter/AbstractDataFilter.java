// Stand-in for the outside library fr.ixsario.data (data binding): a container that stands between a source and its targets.
package fr.ixsario.data.filter;

import fr.ixsario.data.container.IDataContainer;

/**
 * A container that a mediator may read instead of a source, to hand its targets a changed form of
 * the source's value.
 * 
 * @param <V> The type of the value
 */
public abstract class AbstractDataFilter<V> implements IDataContainer<V> {

}
