package fr.ixsario.fusion.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * An object that iterates over a unique block of data.
 */
public abstract class ABlockTaskManagementIterator<V> extends AMultiDataTaskIterator<V> {

    /** The number of data per {@link AMultiDataTask} */
    protected final int dataPerBlock;
    protected final int index;
    protected final int positionFlatIndex;
    protected boolean first;
    protected AReadDataBlockTask<V> readDataBlockTask;

    /**
     * Creates an object that iterates over blocks of data in a {@link AMultiDataTask} {@link Iterator}.
     * 
     * @param applicationId The id unique to the application that aims to process data
     * @param scanData The {@link ScanData} on which to declare a task
     * @param stackShape The shape of the stack to process
     * @param positions The number of task blocks to perform for each chunk of data
     * @param dataPerBlock The number of data per read block
     * @param index The index of the data
     * @param positionFlatIndex The position of the first data in the stack that is asked
     */
    public ABlockTaskManagementIterator(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager, String applicationId,
            ScanData scanData, ProgressionManager progressionManager, int[] stackShape, int[] positions,
            int dataPerBlock, int index, int positionFlatIndex, ICancelable cancelable, boolean initialize) {
        // Passing -1 makes the parent compute the stack size from stackShape.
        super(messageManager, acquisitionDataManager, applicationId, scanData, progressionManager, stackShape, -1, positions, cancelable);
        this.dataPerBlock = dataPerBlock;
        this.index = index;
        this.positionFlatIndex = positionFlatIndex;
        this.first = true;
        if (initialize) {
            // generateDataBlockTask is abstract, and subclass fields are not yet assigned while
            // this constructor runs. Subclasses needing them pass false and call initialize()
            // themselves.
            initialize();
        }
    }

    /**
     * Initializes this {@link ABlockTaskManagementIterator}
     */
    protected final void initialize() {
        readDataBlockTask = generateDataBlockTask();
    }

    /**
     * Generates an {@link AReadDataBlockTask} to use for all data.
     * 
     * @return An {@link AReadDataBlockTask}.
     */
    protected abstract AReadDataBlockTask<V> generateDataBlockTask();

    /**
     * This iterator yields at most one task.
     */
    @Override
    public int getElementCount() {
        return 1;
    }

    @Override
    public boolean hasNext() {
        // Becomes false once next() has run, or if no task was generated.
        return first && readDataBlockTask != null;
    }

    @Override
    public AReadDataBlockTask<V> next() {
        AReadDataBlockTask<V> task;
        if (first) {
            first = false;
            task = readDataBlockTask;
        } else {
            // After the single task, next() returns null instead of throwing
            // NoSuchElementException.
            task = null;
        }
        return task;
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

}
