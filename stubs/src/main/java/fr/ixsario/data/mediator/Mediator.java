// Stand-in for the outside library fr.ixsario.data (data binding): what sources and targets talk to.
package fr.ixsario.data.mediator;

import fr.ixsario.data.filter.AbstractDataFilter;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;

/**
 * Stands between sources and targets: a source tells it that its value changed, a target tells it
 * that something changed on the target's side.
 * 
 * @param <U> The type of the values of the sources
 */
public abstract class Mediator<U> {

    /**
     * Called by a source whose value changed: the mediator hands the new value to the targets it
     * links to that source.
     * 
     * @param source The source
     */
    public abstract void transmitSourceChange(AbstractDataSource<?> source);

    /**
     * Called by a target (through its mediators) when something changed on its side.
     * 
     * @param targetInformation The change
     */
    public abstract <I, V extends TargetInformation<I>> void transmitTargetChange(V targetInformation);

    /**
     * @param target The target
     * @return Whether this mediator can hand values to that target
     */
    public abstract boolean isTargetAssignable(ITarget target);

    /**
     * Detaches a filter from a target.
     */
    public abstract <V> void removeFilterFromTarget(AbstractDataFilter<V> filter, ITarget target);

    /**
     * @return Whether a filter can stand before a target
     */
    protected abstract <V> boolean isFilterCompatibleWithTarget(AbstractDataFilter<V> filter, ITarget target);

}
