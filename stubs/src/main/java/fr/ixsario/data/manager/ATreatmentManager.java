// Stand-in for the outside library fr.ixsario.data (data binding): describes a treatment made of calculation iterators.
package fr.ixsario.data.manager;

import fr.ixsario.data.iterator.CalculationIterator;
import fr.ixsario.lib.project.ICancelable;

import java.util.concurrent.Callable;

/**
 * A treatment: the {@link CalculationIterator}s whose tasks make it, and how they may be run.
 * 
 * @param <V> The type of the tasks' results
 * @param <C> The type of the tasks
 * @param <E> The exception the treatment throws
 */
public abstract class ATreatmentManager<V, C extends Callable<V>, E extends Exception> {

    protected final ICancelable cancelable;

    /**
     * @param cancelable Tells whether the treatment was canceled, or <code>null</code>
     */
    public ATreatmentManager(ICancelable cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * @return The title of the treatment
     */
    public abstract String getTaskTitle();

    /**
     * @return The iterators whose tasks make the treatment
     */
    public abstract CalculationIterator<V, C, E>[] getTaskIterators();

    /**
     * @return Whether the tasks must run in a single thread
     */
    public abstract boolean isSingleThreadOnly();

    public ICancelable getCancelable() {
        return cancelable;
    }

}
