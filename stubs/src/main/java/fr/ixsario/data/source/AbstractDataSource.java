// Stand-in for the outside library fr.ixsario.data (data binding): a source that holds a value.
package fr.ixsario.data.source;

import fr.ixsario.data.container.IDataContainer;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.service.IKey;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source that holds a value and tells the {@link Mediator}s that link it when the value changes;
 * the mediators hand the value to their targets.
 * 
 * @param <T> The type of the value
 */
public abstract class AbstractDataSource<T> implements IDataContainer<T> {

    private final IKey key;
    private final List<Mediator<?>> mediators;

    /**
     * @param key The key that names this source, or <code>null</code>
     */
    public AbstractDataSource(IKey key) {
        this.key = key;
        mediators = new CopyOnWriteArrayList<Mediator<?>>();
    }

    @Override
    public abstract T getData();

    /**
     * Sets the value of this source.
     * 
     * @param data The value
     */
    public abstract void setData(T data);

    /**
     * Registers a mediator that links this source.
     * 
     * @param mediator The mediator
     */
    public void addMediator(Mediator<?> mediator) {
        if ((mediator != null) && !mediators.contains(mediator)) {
            mediators.add(mediator);
        }
    }

    /**
     * Forgets a mediator.
     * 
     * @param mediator The mediator
     */
    public void removeMediator(Mediator<?> mediator) {
        if (mediator != null) {
            mediators.remove(mediator);
        }
    }

    /**
     * Tells every registered mediator that the value changed.
     */
    protected void notifyMediators() {
        for (Mediator<?> mediator : mediators) {
            mediator.transmitSourceChange(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getName() + (key == null ? "" : "[" + key + "]");
    }

}
