/*
 * Builds the per-image treatment tasks for one block when the images come from an existing image
 * context instead of the scan data. readBlock cuts the context's stacked array into separate 2D
 * images. call turns each image into an ImageNotebookTreatmentTask stored in the inherited tasks
 * array, stepping a copy of the scan position for each one. buildNextBlockTask carries the same
 * context into the next block reader, and static counters gather read and task-preparation times
 * across all instances when metrics are on.
 */
package fr.ixsario.fusion.image.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.exception.DataReductionException;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.IContextManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.fusion.task.AReadDataBlockTask;
import fr.ixsario.fusion.task.IDataTask;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.date.DateUtil;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.concurrent.atomic.AtomicLong;

import org.cdma.utils.MetricsUtils;
import org.slf4j.LoggerFactory;

public class ImageBlockNotebookReadTask extends AReadDataBlockTask<IImageContext> {

    /**
     * Shared by every instance and thread, hence atomic; resetMetrics zeroes both counters and
     * traceMetrics logs them.
     */
    private static final AtomicLong BLOCK_READ_TIME = new AtomicLong(0l);
    private static final AtomicLong PREPARE_TREAT_TASK_TIME = new AtomicLong(0l);

    private final IImageRoiManager imageRoiManager;


    private final ImageManager imgManager;

    private final IContextManager contextManager;

    private MacroManager macroManager;

    private int firstOperationIndex;

    /**
     * Context whose flat data supplies every image of the block.
     */
    private IImageContext imgContext;

    public static void resetMetrics() {
	BLOCK_READ_TIME.set(0l);
	PREPARE_TREAT_TASK_TIME.set(0l);
    }

    /**
     * Formats both elapsed-time counters after a class-name header and logs them at trace level
     * under the application's logger.
     */
    public static void traceMetrics(String applicationId) {
	StringBuilder builder = new StringBuilder(ImageBlockReadTask.class.getSimpleName());
	DateUtil.elapsedTimeToStringBuilder("\nImgBlockReadTask reading time: ", BLOCK_READ_TIME, builder);
	DateUtil.elapsedTimeToStringBuilder("\nImgBlockReadTask preapre and extract task time: ", PREPARE_TREAT_TASK_TIME,
		builder);
	LoggerFactory.getLogger(applicationId).trace(builder.toString());
    }

    public ImageBlockNotebookReadTask(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager,
	    String applicationId, ScanData scanData, IImageRoiManager imageRoiManager, MacroManager macroManager,
	    ImageManager imgManager, IContextManager contextManager, ProgressionManager progressionManager,
	    int firstOperationIndex, boolean isLastPosition, int[] stackShape, int stackSize, int[] positions,
	    int dataPerBlock, int index, ICancelable cancelable, IImageContext imgContext) {
	super(messageManager, acquisitionDataManager, applicationId, scanData, progressionManager, isLastPosition,
		stackShape, stackSize, positions, dataPerBlock, index, cancelable);
	this.imageRoiManager = imageRoiManager;
	this.macroManager = macroManager;
	this.imgManager = imgManager;
	this.contextManager = contextManager;
	this.imgContext = imgContext;
	this.firstOperationIndex = firstOperationIndex;
    }

    @Override
    protected String getDataName() {
	return "Image";
    }

    @Override
    protected FlatData[] readBlock() {
	FlatData[] imageBlock = null;

	// Split the context's stacked data into one flat 2D image per first-dimension index
	FlatData allImageCtx = imgContext.getFlatData();
	// The data is taken as at least three-dimensional: dimension 0 counts images, and dimensions 1
	// and 2 give each image's shape. For shape [3, 4, 5] the block holds 3 images of 20 values
	// each, and image 2 is copied from offset 2 * 4 * 5 = 40.
	int[] shapeData = allImageCtx.getRealShape();

	imageBlock = new FlatData[shapeData[0]];

	for (int i = 0; i < imageBlock.length; i++) {
	    try {

		double[] subData = new double[shapeData[1] * shapeData[2]];
		System.arraycopy(allImageCtx.getValue(), i * shapeData[1] * shapeData[2], subData, 0, shapeData[1]
			* shapeData[2]);
		FlatData item = new FlatData(new int[] { shapeData[1], shapeData[2] }, subData);
		imageBlock[i] = item;
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}

	return imageBlock;
    }

    @Override
    protected IDataTask<IImageContext> buildTreatmentTask(FlatData currentData, int... positions) {
	IDataTask<IImageContext> treatmentTask = null;
	treatmentTask = new ImageNotebookTreatmentTask(messageManager, acquisitionDataManager, scanData, contextManager,
		progressionManager, macroManager, isLastPosition(positions), applicationId, currentData, stackShape,
		positions);
	return treatmentTask;
    }

    @Override
    protected AReadDataBlockTask<IImageContext> buildNextBlockTask(int... positions) {
	boolean isLast = isLastPosition(positions);

	ImageBlockNotebookReadTask nextBlock = new ImageBlockNotebookReadTask(messageManager, acquisitionDataManager,
		applicationId, scanData, imageRoiManager, macroManager, imgManager, contextManager, progressionManager,
		firstOperationIndex, isLast, stackShape, stackSize, positions, dataPerBlock, index, cancelable,
		imgContext);

	return nextBlock;
    }

    protected boolean isLastPosition(int... positions) {
	return ArrayUtils.isMaxPosition(stackShape, positions);
    }


    @Override
    public IImageContext call() throws DataReductionException {
	long time = -1;
	if (MetricsUtils.isUseMetrics()) {
	    time = System.currentTimeMillis();
	}
	// When the task is canceled before reading, tasks is left as it was.
	if (!isCanceled()) {
	    final FlatData[] dataBlock = readBlock();
	    if (MetricsUtils.isUseMetrics()) {
		BLOCK_READ_TIME.addAndGet(System.currentTimeMillis() - time);
	    }
	    if (MetricsUtils.isUseMetrics()) {
		time = System.currentTimeMillis();
	    }
	    if ((dataBlock == null) || isCanceled()) {
		// A missing block, or a cancel after reading, clears tasks.
		tasks = null;
	    } else {
		int dataIndex = 0;
		@SuppressWarnings("unchecked")
		IDataTask<IImageContext>[] tmpTasks = new IDataTask[dataBlock.length];
		tasks = tmpTasks;
		// Positions are cloned twice: once so stepping does not alter this task's own positions,
		// and again per image so each task keeps its own snapshot while the loop keeps stepping.
		int[] positions = this.positions.clone();
		for (FlatData currentData : dataBlock) {
		    if (isCanceled()) {
			// Stopping early leaves the remaining entries of tasks null.
			break;
		    } else {
			tasks[dataIndex++] = buildTreatmentTask(currentData, positions.clone());
			ArrayUtils.incrementPosition(stackShape, positions);
		    }
		}
		if (MetricsUtils.isUseMetrics()) {
		    PREPARE_TREAT_TASK_TIME.addAndGet(System.currentTimeMillis() - time);
		}
	    }
	}
	return null;
    }
}
