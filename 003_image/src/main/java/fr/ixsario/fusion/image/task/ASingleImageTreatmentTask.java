/*
 * Runs one image of a scan through the context's macro and, for the last scan position only,
 * yields a follow-up task that updates the image viewer. call reads the image data and builds an
 * ImageContextData from the ROI, context and scan state. It binds that context to the current
 * thread when the thread is a ThreadContextImage, then runs the macro and notifies progression.
 * The task also acts as an iterator over that follow-up task: hasNext, next and getElementCount
 * report at most one element, which next hands out once.
 */
package fr.ixsario.fusion.image.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.iterator.CalculationIterator;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.exception.DataReductionException;
import fr.ixsario.fusion.image.data.context.ImageContextData;
import fr.ixsario.fusion.image.data.context.TaskCtxUpdateImageViewer;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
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
 * An image computation task.
 */
public abstract class ASingleImageTreatmentTask extends ASingleDataTreatmentTask<IImageContext> implements
	CalculationIterator<IImageContext, TaskCtxUpdateImageViewer, DataReductionException> {

    protected final ImageManager imageManager;
    protected final IImageRoiManager imageRoiManager;
    protected final MacroManager macroManager;
    protected final IContextManager contextManager;

    protected final int globalOperationIndex;

    /**
     * Viewer-update task that call creates when isLastPosition is true; it is null otherwise and
     * after next or close.
     */
    private TaskCtxUpdateImageViewer finalTask;

    public ASingleImageTreatmentTask(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager,
	    IImageRoiManager imageRoiManager, MacroManager macroManager, ImageManager imageManager,
	    IContextManager contextManager, int startPosition, ScanData scanData, ProgressionManager progressionManager,
	    boolean isLastPosition, String applicationId, int[] shape, int... positions) {
	super(messageManager, acquisitionDataManager, scanData, progressionManager, isLastPosition, applicationId, shape,
		positions);
	this.imageManager = imageManager;
	this.imageRoiManager = imageRoiManager;
	this.macroManager = macroManager;
	this.contextManager = contextManager;
	// Offsets the start position by one full pass of operations per earlier position; for example
	// startPosition 2, positionFlatIndex 3 and 4 operations give 2 + 3 * 4 = 14.
	globalOperationIndex = startPosition + positionFlatIndex * contextManager.getOperationCount();
	finalTask = null;
    }

    protected String getImageName() {
	return taskName;
    }

    @Override
    public IImageContext call() throws Exception {
	// Adds the time the task waited between its creation and the start of call to the shared park
	// counter.
	PARK_TIME.addAndGet(System.currentTimeMillis() - creationDate);
	IImageContext ctx = null;
	// A cancel seen here propagates as an InterruptedException, and no context is built.
	if (imageManager.isCanceled()) {
	    throwInterruptedException();
	} else {
	    FlatData fData = null;
	    final int matrixOriginX;
	    int matrixOriginZ = 0;
	    matrixOriginX = imageRoiManager.getRoiX();
	    matrixOriginZ = imageRoiManager.getRoiZ();
	    final int originalWidth = imageRoiManager.getOriginalImageWidth();
	    final int originalHeight = imageRoiManager.getOriginalImageHeight();
	    long time;
	    if (MetricsUtils.isUseMetrics()) {
		time = System.currentTimeMillis();
	    } else {
		// Only read when metrics are on.
		time = 0;
	    }
	    fData = extractDataValue();
	    if (MetricsUtils.isUseMetrics()) {
		GET_TIME.addAndGet(System.currentTimeMillis() - time);
	    }
	    try {
		// A failure to publish the image name is logged, and processing carries on.
		imageManager.getImageNameSource().setData(getImageName());
	    } catch (Exception e) {
		LoggerFactory.getLogger(applicationId).error("Could not set imageNameSource", e);
	    }
	    Thread th = Thread.currentThread();
	    // The context gets a clone of the context manager's ROI manager rather than the manager
	    // itself, while the mask manager is passed as is; the acquisition manager is wrapped in a
	    // UserEditableAcquisitionDataManager unless it is null.
	    ctx = new ImageContextData(matrixOriginX, matrixOriginZ, originalWidth, originalHeight,
		    acquisitionDataManager == null ? null : new UserEditableAcquisitionDataManager(
			    acquisitionDataManager), contextManager, contextManager.getRoiManager().clone(),
		    contextManager.getMaskManager(), scanData, fData, taskName, getImageName(), isLastPosition, applicationId,
		    positions, operationIndex, globalOperationIndex, null, null, null, true);
	    if (isLastPosition) {
		finalTask = new TaskCtxUpdateImageViewer(imageManager, ctx, applicationId);
	    }
	    if (th instanceof ThreadContextImage) {
		((ThreadContextImage) th).setCtx(ctx);
	    }
	    try {
		// Cancellation is checked again before the macro runs; this InterruptedException is caught
		// below without logging, so call still returns the built context.
		if (imageManager.isCanceled()) {
		    throwInterruptedException();
		} else {
		    if (MetricsUtils.isUseMetrics()) {
			time = System.currentTimeMillis();
		    }
		    macroManager.executeMacro(warnForContextLoading);
		    if (MetricsUtils.isUseMetrics()) {
			COMPUTE_TIME.addAndGet(System.currentTimeMillis() - time);
			time = System.currentTimeMillis();
		    }
		    progressionManager.notifyProcessFirstIfPossible();
		    if (MetricsUtils.isUseMetrics()) {
			NOTIFY_TIME.addAndGet(System.currentTimeMillis() - time);
		    }
		}
	    } catch (Exception e) {
		if (!(e instanceof InterruptedException)) {
		    LoggerFactory.getLogger(applicationId).error("Could not set imageSource", e);
		}
	    } finally {
		// Clears the loading flag whatever the outcome, including cancellation or a macro failure.
		imageManager.getImageLoadingSouce().setLoading(false);
	    }
	    try {
		if (isLastPosition) {
		    // Only the last position's task reports its positions to the image manager.
		    imageManager.setLastPosition(positions);
		}
	    } catch (Exception e) {
		LoggerFactory.getLogger(applicationId).error("Could not set imageViewer", e);
	    }

	}
	afterCall();
	return ctx;
    }

    protected void afterCall() {

    }

    protected void throwInterruptedException() throws InterruptedException {
	throw new InterruptedException("Task name interrupted : " + taskName);
    }

    /**
     * After close, hasNext is false and next returns null.
     */
    @Override
    public void close() {// this iterator used for one treatment, get the
			 // reference of the task ( or null ) and empty it
			 // when calling next to get back this task
	finalTask = null;
    }

    @Override
    public boolean hasNext() {
	return finalTask != null;
    }

    @Override
    public TaskCtxUpdateImageViewer next() {
	TaskCtxUpdateImageViewer task = finalTask;
	finalTask = null;
	return task;
    }

    public int getElementCount() {
	return finalTask == null ? 0 : 1;
    }

    @Override
    public void treatDataInASingleThread() throws DataReductionException {
	// This task only runs through call; single-thread treatment always fails with a localized
	// message naming the concrete class.
	throw new DataReductionException(String.format(
		messageManager.getMessage("fr.ixsario.cdma.box.view.data.block.thread.single.error"), this.getClass()
			.getSimpleName()));

    }

    @Override
    public boolean isThreadSafe() {
	return true;
    }

}
