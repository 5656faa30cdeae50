package fr.ixsario.fusion.task;

import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A task that performs a final treatment on the data results of a whole stack.
 */
public abstract class AFinalTreatmentOnStack<V> implements IDataTask<V> {

    /**
     * Static, so all instances in every thread add to the same totals until resetMetrics.
     */
    protected static final AtomicLong GET_TIME = new AtomicLong(0);
    protected static final AtomicLong COMPUTE_TIME = new AtomicLong(0);
    protected static final AtomicLong NOTIFY_TIME = new AtomicLong(0);
    protected static final AtomicLong PARK_TIME = new AtomicLong(0);

    /**
     * The four counters are cleared one by one, so a concurrent update may land between two of the
     * calls.
     */
    public static void resetMetrics() {
        GET_TIME.set(0);
        COMPUTE_TIME.set(0);
        NOTIFY_TIME.set(0);
        PARK_TIME.set(0);
    }

    protected final MessageManager messageManager;
    protected List<AbstractData> inputData;
    protected final String taskName;
    protected String originOperationName;
    protected final long creationDate;

    /**
     * Constructor
     * 
     * @param messageManager The {@link MessageManager}
     * @param originOperationName The name of the operation at the origin of this task
     */
    public AFinalTreatmentOnStack(MessageManager messageManager, String originOperationName) {
        // Uses a default task name.
        this(messageManager, originOperationName, "Final Treatment on data results of all stack");
    }

    /**
     * Constructor
     * 
     * @param messageManager The {@link MessageManager}
     * @param originOperationName The name of the operation at the origin of this task
     * @param taskName The name of this task
     */
    public AFinalTreatmentOnStack(MessageManager messageManager, String originOperationName, String taskName) {
        super();
        this.messageManager = messageManager;
        this.originOperationName = originOperationName;
        this.taskName = taskName;
        // Milliseconds since the epoch, fixed at construction.
        this.creationDate = System.currentTimeMillis();
        // Starts empty and is never null from here. getInputValue returns this same list, not a
        // copy.
        inputData = new ArrayList<>();
    }

    /**
     * Computes the result of the final treatment between the different value.
     *
     * @param data The {@link AbstractData}
     */
    public abstract void updateDataValue(AbstractData data);

    /**
     * Returns the value.
     * 
     * @return The {@link List} of {@link AbstractData}.
     */
    public List<AbstractData> getInputValue() {
        return inputData;
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    public void setOriginOperationName(String originOperationName) {
        this.originOperationName = originOperationName;
    }
}
