/*
 * Runs the processing of one image at one scan position as a Callable. It reads the image data
 * through the subclass's extractImageValue, then builds an image context from the ROI, context,
 * mask and scan state. It attaches that context to the running ThreadContext thread, runs the
 * macro and asks the progression manager to notify. Shared static counters sum the time spent
 * reading, computing and notifying while metrics are on. The context name, image name, flat index
 * and global operation index are fixed in the constructor, so call() only reads them.
 */
package fr.ixsario.fusion.image.deprecated;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.data.context.ImageContextData;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.manager.IContextManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.fusion.thread.ThreadContext;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.concurrent.atomic.AtomicLong;

import org.cdma.utils.MetricsUtils;
import org.slf4j.LoggerFactory;

/**
 * Call for map operation to calculate only one image of one 2DimImage.
 * 
 */
@Deprecated
public abstract class ASingleImageTreatmentTask implements IContextCallable<IImageContext> {

    /**
     * time stats for threads metrics.
     */
    protected static final AtomicLong GET_TIME = new AtomicLong(0);
    /**
     * Like GET_TIME, these sum milliseconds over every task: COMPUTE_TIME for macro runs and
     * NOTIFY_TIME for progression notification, only while MetricsUtils reports metrics in use.
     */
    protected static final AtomicLong COMPUTE_TIME = new AtomicLong(0);
    protected static final AtomicLong NOTIFY_TIME = new AtomicLong(0);

    /**
     * Zeroes all three shared counters; tasks still running can add to them right after.
     */
    public static void resetMetrics() {
        GET_TIME.set(0);
        COMPUTE_TIME.set(0);
        NOTIFY_TIME.set(0);
    }

    protected final IAcquisitionDataManager acquisitionDataManager;
    /**
     * True only when positions is non-null, non-empty and every entry is zero; it is passed to
     * executeMacro.
     */
    protected final boolean warnForContextLoading;
    protected final IContextManager contextManager;
    protected final String contextName;
    protected final ImageManager imgManager;
    protected final MacroManager macroManager;
    protected final ProgressionManager progressionManager;
    protected final ScanData scanData;
    protected final IImageRoiManager imageRoiManager;
    protected final boolean isLastPosition;
    protected final int[] positions;
    protected final int operationIndex;
    protected final int positionFlatIndex;
    protected final String imageName;
    protected final String applicationId;
    protected final int globalOperationIndex;

    public ASingleImageTreatmentTask(IAcquisitionDataManager acquisitionDataManager,
            IContextManager contextManager, int startPosition, ScanData scanData,
            IImageRoiManager imageRoiManager, ImageManager imgManager,
            MacroManager macroManager, ProgressionManager progressionManager, boolean isLastPosition,
            String applicationId, int[] shape, int... positions) {
        super();

        this.acquisitionDataManager = acquisitionDataManager;
        this.contextManager = contextManager;
        this.scanData = scanData;
        this.imageRoiManager = imageRoiManager;
        this.imgManager = imgManager;
        this.macroManager = macroManager;
        this.progressionManager = progressionManager;
        this.positions = positions;
        // Worked cases: null gives false, {} gives false, {0, 0} gives true, and {0, 2} gives
        // false at the first nonzero entry.
        boolean tmp = false;
        if (positions == null) {
            tmp = false;
        } else {
            tmp = (positions.length > 0);
            for (int pos : positions) {
                if (pos != 0) {
                    tmp = false;
                    break;
                }
            }
        }
        warnForContextLoading = tmp;
        this.isLastPosition = isLastPosition;
        // A null application id falls back to a fixed name, which call() also uses as its logger
        // name.
        this.applicationId = applicationId == null ? "DataConnectionManagement"
                : applicationId;
        this.operationIndex = 0;
        // The flat index of positions within shape, as ArrayUtils computes it, feeds
        // globalOperationIndex and getPositionFlatIndex.
        this.positionFlatIndex = ArrayUtils.getFlatIndex(this.positions, shape);
        this.contextName = "ImgPos"
                + ArrayUtils.toString(positions);
        // imgManager and contextManager must be non-null here. For example, startPosition 2, flat
        // index 3 and 4 operations give a global index of 2 + 3 * 4 = 14.
        this.imageName = this.imgManager.computeImageName(this.positions);
        // global operation index over the whole acquisition
        this.globalOperationIndex = startPosition
                + positionFlatIndex * contextManager.getOperationCount();
    }

    /**
     * Subclasses read this position's image data here; call() invokes it outside any try, so its
     * exceptions propagate out of call().
     */
    protected abstract FlatData extractImageValue();

    @Override
    public IImageContext call() throws Exception {
        IImageContext ctx = null;
        ThreadContext threadContextImage = null;

        // A cancel seen before any work throws InterruptedException out of call(), with no data
        // read and no context built.
        if (imgManager.isCanceled()) {
            throwInterruptedException();
        } else {

            FlatData fData = null;
            // The ROI origin and original image size are captured before extraction and passed
            // unchanged into the image context.
            int matrixOriginX = imageRoiManager.getRoiX();
            int matrixOriginZ = imageRoiManager.getRoiZ();
            int originalWidth = imageRoiManager.getOriginalImageWidth();
            int originalHeight = imageRoiManager.getOriginalImageHeight();
            long time;
            if (MetricsUtils.isUseMetrics()) {
                time = System.currentTimeMillis();
            } else {
                time = 0;
            }
            // read data value
            fData = this.extractImageValue();

            if (MetricsUtils.isUseMetrics()) {
                GET_TIME.addAndGet(System.currentTimeMillis() - time);
            }
            // display image name
            try {
                imgManager.getImageNameSource().setData(imageName);
            } catch (final Exception e) {
                LoggerFactory.getLogger(applicationId).error("Could not set imageNameSource", e);
            }

            // The context is built and attached only on a ThreadContext thread; on any other
            // thread ctx stays null and call() returns null, though the macro still runs.
            Thread th = Thread.currentThread();
            if (th instanceof ThreadContext) {
                threadContextImage = (ThreadContext) th;

                // Each task wraps the acquisition manager in a new
                // UserEditableAcquisitionDataManager and passes the ROI manager's clone(); a null
                // acquisition manager stays null.
                ctx = new ImageContextData(matrixOriginX, matrixOriginZ, originalWidth,
                        originalHeight,
                        (acquisitionDataManager == null ? null : new UserEditableAcquisitionDataManager(
                                acquisitionDataManager)), contextManager,
                        contextManager.getRoiManager().clone(), contextManager.getMaskManager(), scanData,
                        fData, contextName, imageName, isLastPosition, applicationId, positions,
                        operationIndex, globalOperationIndex, null, null, null, true,
                        imgManager, macroManager, progressionManager, imageRoiManager);

                threadContextImage.setCtx(ctx);
            }

            try {
                // This second cancel check throws inside the try, so the catch below drops it
                // unlogged and call() goes on to return ctx.
                if (imgManager.isCanceled()) {
                    throwInterruptedException();
                } else {

                    if (MetricsUtils.isUseMetrics()) {
                        time = System.currentTimeMillis();
                    }
                    // execute multimacro
                    macroManager.executeMacro(warnForContextLoading);

                    if (MetricsUtils.isUseMetrics()) {
                        COMPUTE_TIME.addAndGet(System.currentTimeMillis() - time);
                        time = System.currentTimeMillis();
                    }

                    // notify source
                    progressionManager.notifyProcessFirstIfPossible();

                    if (MetricsUtils.isUseMetrics()) {
                        NOTIFY_TIME.addAndGet(System.currentTimeMillis() - time);
                    }
                }

            } catch (final Exception e) {
                // InterruptedException is dropped silently; any other failure from the macro or
                // notification is logged and not rethrown.
                if (!(e instanceof InterruptedException)) {
                    LoggerFactory.getLogger(applicationId).error("Could not set imageSource", e);
                }
            } finally {
                // Runs on success, failure or cancel, so the image loading flag is cleared after
                // this stage.
                imgManager.getImageLoadingSouce().setLoading(false);
            }

            // display in viewers
            try {
                // Only the task flagged as last position reports its positions; a failure there is
                // only logged.
                if (isLastPosition) {
                    imgManager.setLastPosition(positions);
                }
            } catch (final Exception e) {
                LoggerFactory.getLogger(applicationId).error("Could not set imageViewer", e);
            }
        }

        return ctx;
    }

    protected void throwInterruptedException() throws InterruptedException {
        throw new InterruptedException("Task name interrupted : " + contextName);
    }

    @Override
    public String getTaskName() {
        return contextName;
    }

    @Override
    public int getPositionFlatIndex() {
        return positionFlatIndex;
    }
}
