package fr.ixsario.fusion.task;

import fr.ixsario.data.iterator.CalculationIterator;
import fr.ixsario.fusion.exception.DataReductionException;
import fr.ixsario.lib.project.resource.MessageManager;

public abstract class AFinalDataTaskIterator<V, F extends AFinalTreatmentOnStack<V>> implements
        CalculationIterator<V, IDataTask<V>, DataReductionException> {

    protected MessageManager messageManager;
    protected boolean first;
    protected F finalTask;
    protected boolean activateFinalTask;

    /**
     * Creates an object that iterates over one {@link F} {@link Iterator}.
     * 
     * @param messageManager The {@link MessageManager}
     */
    public AFinalDataTaskIterator(MessageManager messageManager, boolean initialize, boolean activateFinalTask) {
        super();
        this.messageManager = messageManager;
        this.first = true;
        this.activateFinalTask = activateFinalTask;
        // As in the block iterator, subclasses whose fields generateFinalTreatmentTask uses pass
        // false and call initialize() after their own constructor work.
        if (initialize) {
            initialize();
        }
    }

    /**
     * Initializes this {@link AFinalDataTaskIterator}
     */
    protected final void initialize() {
        finalTask = generateFinalTreatmentTask();
    }

    /**
     * Generates an {@link F} to use for all data.
     * 
     * @return An {@link F}.
     */
    protected abstract F generateFinalTreatmentTask();

    /**
     * True only before the first next() call, and only if a task was generated.
     */
    public boolean hasNext() {
        return first && finalTask != null;
    }

    @Override
    public AFinalTreatmentOnStack<V> next() {
        AFinalTreatmentOnStack<V> task;
        if (first) {
            first = false;
            task = finalTask;
        } else {
            task = null;
        }
        return task;
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    /**
     * Still returns the task after next() has handed it out.
     */
    public AFinalTreatmentOnStack<V> getTask() {
        return finalTask;
    }
}
