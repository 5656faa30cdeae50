/*
 * Serves a final-only image task that has no per-element data to iterate. It reports one element
 * when the final task is active and none otherwise, and it does no single-thread work. It creates
 * the final treatment task on demand, with no origin operation name and no first input. close
 * walks the operation manager's calculators and cleans each Regrid2DCalculator among them.
 */
package fr.ixsario.fusion.image.task;

import fr.ixsario.fusion.exception.DataReductionException;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.Regrid2DCalculator;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Iterator for a task that doesn't have any stack of data
 */
public class ImageFinalTaskManagementIterator<V> extends AFinalImageDataTaskIterator<V, ImageStackFinalTreatmentTask<V>> {

    protected OperationManager operationManager;
    protected boolean wasGlobalResult;

    public ImageFinalTaskManagementIterator(final IProcessor calculator, final OperationManager operationManager,
            final MessageManager messageManager, final boolean needsInitialization, final boolean activateFinalTask,
            final boolean wasGlobalResult) {
        super(calculator, messageManager, needsInitialization, activateFinalTask);
        this.operationManager = operationManager;
        this.wasGlobalResult = wasGlobalResult;
    }

    public int getElementCount() {
        // Kept in step with generateFinalTreatmentTask, which returns null when the final task is
        // inactive, so the count is 1 only when a task can exist.
        return activateFinalTask ? 1 : 0;
    }

    public void treatDataInASingleThread() throws DataReductionException {
        // Nothing to do: only the final task is used here
    }

    @Override
    protected ImageStackFinalTreatmentTask<V> generateFinalTreatmentTask() {
        // The task starts with an empty input list, which is filled later through updateDataValue
        // or, for an intercepting Regrid2DCalculator, from the calculator's own inputs.
        return activateFinalTask
                ? new ImageStackFinalTreatmentTask<V>(calculator, messageManager, "", null)
                : null;
    }

    public void close() {
        if (operationManager != null) {
            for (IOperationCalculator tmpCalculator : operationManager.getOperationCalculators()) {
                // Only Regrid2DCalculator instances are cleaned and other calculators are skipped;
                // a null operation manager leaves nothing to do.
                if (tmpCalculator instanceof Regrid2DCalculator) {
                    ((Regrid2DCalculator) tmpCalculator).clean();
                }
            }
        }
    }

}
