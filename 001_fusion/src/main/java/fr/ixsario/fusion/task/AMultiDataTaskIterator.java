package fr.ixsario.fusion.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.iterator.CalculationIterator;
import fr.ixsario.fusion.exception.DataReductionException;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * An object that iterates over a unique block of data.
 */
public abstract class AMultiDataTaskIterator<V> implements CalculationIterator<V, IDataTask<V>, DataReductionException> {

    protected final MessageManager messageManager;
    protected final IAcquisitionDataManager acquisitionDataManager;
    protected final String applicationId;
    protected final ScanData scanData;
    protected final ProgressionManager progressionManager;
    protected final int[] stackShape;
    protected final int stackSize;
    /**
     * Volatile covers only replacing the array reference. Changes to its elements are not covered.
     */
    protected volatile int[] positions;
    protected final ICancelable cancelable;

    /**
     * Creates an object that iterates over blocks of data in a {@link AMultiDataTask} {@link Iterator}.
     * 
     * @param applicationId The id unique to the application that aims to process data
     * @param scanData The {@link ScanData} on which to declare a task
     * @param stackShape The shape of the stack to process
     * @param stackSize The size of the stack, computed from {@code stackShape} when negative
     * @param positions The number of task blocks to perform for each chunk of data
     */
    public AMultiDataTaskIterator(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager, String applicationId,
            ScanData scanData, ProgressionManager progressionManager, int[] stackShape, int stackSize, int[] positions, ICancelable cancelable) {
        super();
        this.messageManager = messageManager;
        this.acquisitionDataManager = acquisitionDataManager;
        this.applicationId = applicationId;
        this.scanData = scanData;
        this.progressionManager = progressionManager;
        this.stackShape = stackShape;
        this.positions = positions;
        // A negative size means it is derived as the product of the dimensions. For example, {3,
        // 4, 5} gives 60. A null or empty shape, or any zero dimension, gives 0. The int product
        // is not checked for overflow.
        if (stackSize < 0) {
            int tmpSize;
            if (stackShape == null || stackShape.length == 0) {
                tmpSize = 0;
            } else {
                tmpSize = 1;
                for (int dim : stackShape) {
                    tmpSize *= dim;
                }
            }
            this.stackSize = tmpSize;
        } else {
            this.stackSize = stackSize;
        }
        this.cancelable = cancelable;
    }

    protected boolean isCanceled() {
        boolean canceled;
        // Without a cancelable, the iteration is never considered canceled.
        if (cancelable == null) {
            canceled = false;
        } else {
            canceled = cancelable.isCanceled();
        }
        return canceled;
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public void treatDataInASingleThread() throws DataReductionException {
        // Single-thread treatment is always refused. The localized message is filled with the
        // class simple name.
        String message = String.format(messageManager.getMessage("fr.ixsario.cdma.box.view.data.block.thread.single.error"),
                getClass().getSimpleName());
        throw new DataReductionException(message);
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

}
