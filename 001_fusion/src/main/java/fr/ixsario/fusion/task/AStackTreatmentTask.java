package fr.ixsario.fusion.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Parent class for the classes that manage a stack. Indeed, this class is not a task itself; it is in charge of
 * generating some tasks.
 *
 * @param <V> The type of treatment result.
 */
public abstract class AStackTreatmentTask<V> extends AMultiDataTaskIterator<V> {

    /**
     * Constructor.
     *
     * @param messageManager         {@link MessageManager} Object that perform messages.
     * @param acquisitionDataManager The {@link IAcquisitionDataManager} that gives
     *                               access to acquisition data.
     * @param applicationId          The application Id.
     * @param scanData               The {@link ScanData} linked to these data.
     * @param progressionManager     {@link ProgressionManager} that deals with progression information.
     * @param stackShape             The stack shape.
     * @param stackSize              The stack size.
     * @param positions              Not used: iteration always starts at the origin of the stack.
     * @param cancelable             The {@link ICancelable} instance that deals with canceling.
     */
    public AStackTreatmentTask(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager,
            String applicationId, ScanData scanData, ProgressionManager progressionManager, int[] stackShape,
            int stackSize, int[] positions, ICancelable cancelable) {
        // Iteration starts at the origin of the stack: a new int[] is all zeros. A null stackShape
        // gives null positions, and next() then returns null.
        super(messageManager, acquisitionDataManager, applicationId, scanData, progressionManager, stackShape, stackSize,
                stackShape == null ? null : new int[stackShape.length], cancelable);
    }

    @Override
    public int getElementCount() {
        // One treatment task per stack element; no read-block tasks are involved.
        return stackSize;
    }

    @Override
    public boolean hasNext() {
        // Becomes false once incrementPosition moves positions outside stackShape.
        return ArrayUtils.isPosition(stackShape, positions);
    }

    /**
     * Builds a task that will treat the data at <code>positions</code>.
     *
     * @param positions The positions of data handled by the task, in its dataset referential.
     * @return An {@link ASingleDataTreatmentTask} instance.
     */
    protected abstract ASingleDataTreatmentTask<V> generateTreatmentTask(int... positions);

    @Override
    public IDataTask<V> next() {
        IDataTask<V> task;
        if (positions == null) {
            task = null;
        } else {
            // Cloned because positions is advanced right after, and the task keeps the array it
            // receives.
            task = generateTreatmentTask(positions.clone());
            ArrayUtils.incrementPosition(stackShape, positions);
        }
        return task;
    }

}
