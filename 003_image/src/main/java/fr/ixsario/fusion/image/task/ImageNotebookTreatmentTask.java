package fr.ixsario.fusion.image.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.data.context.ImageContextData;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.IContextManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.fusion.task.ASingleDataTreatmentTask;
import fr.ixsario.fusion.image.data.context.ThreadContextImage;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.resource.MessageManager;

import org.cdma.utils.MetricsUtils;
import org.slf4j.LoggerFactory;

/**
 * Single-data task for an image handed over at construction instead of read from the scan; it
 * wraps the image in a context and runs the macro on it.
 */
public class ImageNotebookTreatmentTask extends ASingleDataTreatmentTask<IImageContext> {

    protected final MacroManager macroManager;
    protected IContextManager ctxManager;

    private FlatData imageData;

    public ImageNotebookTreatmentTask(final MessageManager messageManager,
            final IAcquisitionDataManager acquisitionDataManager, final ScanData scanData,
            final IContextManager contextManager, final ProgressionManager progressionManager,
            final MacroManager macroManager, final boolean isLastPosition, final String applicationId,
            final FlatData currentData, final int[] shape, final int[] positions) {
        super(messageManager, acquisitionDataManager, scanData, progressionManager, isLastPosition, applicationId,
                shape, positions);
        this.macroManager = macroManager;
        this.ctxManager = contextManager;
        imageData = currentData;
    }

    /**
     * @return the imageName
     */
    protected String getImageName() {
        return taskName;
    }

    @Override
    public IImageContext call() throws Exception {
        // Record the time this task waited before being run
        PARK_TIME.addAndGet(System.currentTimeMillis() - creationDate);
        FlatData fData = null;
        IImageContext ctx = null;
        // Origin and original size stay 0: this task computes no region of interest.
        int matrixOriginX = 0;
        int matrixOriginZ = 0;
        int originalWidth = 0;
        int originalHeight = 0;
        // use System.currentTimeMillis() when useMetrics == true
        long time;
        // takes time measures only if MetricsUtils.isUseMetrics() at true
        if (MetricsUtils.isUseMetrics()) {
            time = System.currentTimeMillis();
        } else {
            // Start time is only read back under the same metrics check, so this 0 is not used as
            // a start time.
            time = 0;
        }
        fData = extractDataValue();
        // Record time that reading the image on the scan takes and reset
        if (MetricsUtils.isUseMetrics()) {
            GET_TIME.addAndGet(System.currentTimeMillis() - time);
        }

        Thread th = Thread.currentThread();
        // Always 0 for this task.
        int globalOperationIndex = 0;
        // A null acquisition manager stays null instead of being wrapped.
        ctx = new ImageContextData(matrixOriginX, matrixOriginZ, originalWidth, originalHeight,
                acquisitionDataManager == null ? null : new UserEditableAcquisitionDataManager(acquisitionDataManager),
                ctxManager, null, null, scanData, fData, taskName, getImageName(), isLastPosition, applicationId, positions,
                operationIndex, globalOperationIndex, null, null, null, true);
        // make the context available to the current thread

        if (th instanceof ThreadContextImage) {
            ((ThreadContextImage) th).setCtx(ctx);
        }
        // calculate result
        try {
            if (MetricsUtils.isUseMetrics()) {
                time = System.currentTimeMillis();
            }
            // Runs only after the context has been attached to the current thread when that thread
            // is a ThreadContextImage.
            macroManager.executeMacro(warnForContextLoading);
            // Record time that treating image takes and reset
            if (MetricsUtils.isUseMetrics()) {
                COMPUTE_TIME.addAndGet(System.currentTimeMillis() - time);
                time = System.currentTimeMillis();
            }

            if (MetricsUtils.isUseMetrics()) {
                NOTIFY_TIME.addAndGet(System.currentTimeMillis() - time);
            }
        } catch (final Exception e) {
            // Every exception is swallowed here, and the context is still returned; interruptions
            // are not logged, and the thread's interrupt flag is restored.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            } else {
                LoggerFactory.getLogger(applicationId).error("Could not set imageSource", e);
            }
        }
        // Runs whether or not the macro failed.
        afterCall();

        return ctx;
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void afterCall() {}

    protected void throwInterruptedException() throws InterruptedException {
        throw new InterruptedException("Task name interrupted : " + taskName);
    }

    protected String getDataShortName() {
        return null;
    }

    @Override
    protected FlatData extractDataValue() {
        // The image given at construction; may be null.
        return imageData;
    }
}
