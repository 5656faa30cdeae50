// Stand-in for the outside library fr.ixsario.data (data binding): the base of every target.
package fr.ixsario.data.target;

import fr.ixsario.data.mediator.Mediator;

/**
 * Something that receives values from sources through {@link Mediator}s. A mediator that links this
 * target registers itself here, so the target can warn it of changes made on its side.
 */
public interface ITarget {

    /**
     * Registers a mediator that links this target.
     * 
     * @param mediator The mediator
     */
    public void addMediator(Mediator<?> mediator);

    /**
     * Forgets a mediator that no longer links this target.
     * 
     * @param mediator The mediator
     */
    public void removeMediator(Mediator<?> mediator);

}
