package fr.ixsario.fusion.image.deprecated;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.manager.IContextManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.date.DateUtil;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.cdma.utils.MetricsUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task used to read an image block from a scan. Each block contains a maximum of {@link #imagesPerBlock} images, read
 * at the same time, starting from {@link #positions}.<br/>
 * Once the block is read, this task returns one {@link TaskTreatImage} per read image.
 * 
 * @see TaskTreatImage
 */
@SuppressWarnings("deprecation")
@Deprecated
public class TaskReadImageBlock implements IContextCallable<ASingleImageTreatmentTask[]> {

    /**
     * Execution Metrics. Cumulated attribute executing time.
     */
    private static final AtomicLong BLOCK_READ_TIME = new AtomicLong(0);

    /**
     * Cumulated time spent turning a read block into one treatment task per image.
     */
    private static final AtomicLong PREPARE_TREAT_TASK_TIME = new AtomicLong(0);

    private final IAcquisitionDataManager acquisitionDataManager;
    private final IContextManager contextManager;
    private final String applicationId;
    private final ScanData scanData;
    private final IImageRoiManager imageRoiManager;
    private final ImageManager imgManager;
    private final MacroManager macroManager;
    private final ProgressionManager progressionManager;
    private final int[] shape;
    // Internal position
    private volatile int[] positions;
    // Internal images per block count
    private final int imagesPerBlock;
    // Start position given to each image treatment task
    private final int index;
    private final String name;
    // Flat index of the start position in the stack shape
    private final int positionFlatIndex;

    /**
     * Extra trace. reset execution metrics
     */
    public static void resetMetrics() {
	BLOCK_READ_TIME.set(0L);
	PREPARE_TREAT_TASK_TIME.set(0L);
    }

    /**
     * Traces the attribute measured time
     * 
     * @param applicationId The application name
     */
    public static void traceMetrics(String applicationId) {
	// buffer
	StringBuilder buffer = new StringBuilder(TaskReadImageBlock.class.getSimpleName());
	// Cumulated elapsed time reading blocks
	DateUtil.elapsedTimeToStringBuilder("\nTaskReadImageBlock reading time: ", BLOCK_READ_TIME, buffer);

	DateUtil.elapsedTimeToStringBuilder("\nTaskReadImageBlock preapre and extract task time: ",
		PREPARE_TREAT_TASK_TIME, buffer);

	// print to trace
	final Logger logger = LoggerFactory.getLogger(applicationId);
	logger.trace(buffer.toString());
    }

    public TaskReadImageBlock(IAcquisitionDataManager acquisitionDataManager, IContextManager contextManager,
	    String applicationId, ScanData scanData, IImageRoiManager imageRoiManager, ImageManager imgManager,
	    MacroManager macroManager, ProgressionManager progressionManager, int[] shape, int[] positions,
	    int imagesPerBlock, int index) {
	super();
	this.acquisitionDataManager = acquisitionDataManager;
	this.contextManager = contextManager;
	this.applicationId = applicationId;
	this.scanData = scanData;
	this.imageRoiManager = imageRoiManager;
	this.imgManager = imgManager;
	this.macroManager = macroManager;
	this.progressionManager = progressionManager;
	this.shape = shape;
	this.positions = positions;
	// Clamps the block so it never runs past the end of the last stack dimension. Example: last
	// dimension 10, start at 7, 5 requested gives 3 images.
	this.imagesPerBlock = Math.min(imagesPerBlock, (shape[shape.length - 1] - positions[shape.length - 1]));
	this.index = index;
	// Uses the clamped count, so the name shows how many images are really read.
	this.name = "Read block of " + this.imagesPerBlock + " images from " + Arrays.toString(positions);
	// Computed once from the start position; later changes to the positions array do not update
	// it.
	this.positionFlatIndex = ArrayUtils.getFlatIndex(this.positions, shape);
    }

    @Override
    public ASingleImageTreatmentTask[] call() throws Exception {
	long time = -1;
	if (MetricsUtils.isUseMetrics()) {
	    time = System.currentTimeMillis();
	}

	// Collecting the current block
	FlatData[] imageBlock = scanData.getImageROIBlockAt(imageRoiManager.getRoiX(), imageRoiManager.getRoiZ(),
		imageRoiManager.getRoiWidth(), imageRoiManager.getRoiHeight(), imagesPerBlock, positions);

	if (MetricsUtils.isUseMetrics()) {
	    BLOCK_READ_TIME.addAndGet(System.currentTimeMillis() - time);
	}

	// Creating a task to treat each image
	if (MetricsUtils.isUseMetrics()) {
	    time = System.currentTimeMillis();
	}

	ASingleImageTreatmentTask[] tasks;
	// A null block gives a null task array, not an empty one, so callers must handle null.
	if (imageBlock == null) {
	    tasks = null;
	} else {
	    // Works on a local copy because incrementPosition changes the array in place. Without it
	    // the shared start position would move.
	    int[] positions = this.positions.clone();
	    tasks = new ASingleImageTreatmentTask[imageBlock.length];
	    for (int imageIndex = 0; imageIndex < imageBlock.length; imageIndex++) {
		FlatData currentImage = imageBlock[imageIndex];
		// The last-position flag is computed before advancing, so it marks the image itself. Each
		// task gets its own clone so later increments do not change its position.
		tasks[imageIndex] = new TaskTreatImage(currentImage, acquisitionDataManager, contextManager, index,
			scanData, imageRoiManager, imgManager, macroManager, progressionManager,
			ArrayUtils.isMaxPosition(shape, positions), applicationId, shape, positions.clone());
		// Advances after the task is built, so task i holds start position plus i along the last
		// dimension.
		ArrayUtils.incrementPosition(shape, positions);
	    }
	}
	if (MetricsUtils.isUseMetrics()) {
	    PREPARE_TREAT_TASK_TIME.addAndGet(System.currentTimeMillis() - time);
	}
	return tasks;
    }

    /**
     * Return the images per block count
     * 
     * @return an <code>int</code>
     */
    public int getImagesPerBlock() {
	return imagesPerBlock;
    }

    /**
     * Return the internal position
     * 
     * @return an <code>int[]</code>
     */
    public int[] getPositions() {
	// Returns the internal array itself, so changes made by the caller change this task's
	// position.
	return positions;
    }

    // impl of IContextCallable
    @Override
    public String getTaskName() {
	return name;
    }

    // impl of IContextCallable
    @Override
    public int getPositionFlatIndex() {
	return positionFlatIndex;
    }

    /**
     * Extract the image LOCALIZED as an input data shape index.
     * 
     * @param inputData The input data as a metaimage
     * @param dataIndex The index of the image in the input data
     * @return a {@link FlatData}
     */
    protected FlatData extractImageValue(FlatData inputData, int dataIndex) {
	// Takes image dataIndex out of a stack whose last two dimensions are one image. Example: shape
	// [4, 100, 200] gives imgSize 20000, and dataIndex 2 copies elements 40000 to 59999. Returns
	// null for null input, an unknown shape or type, or rank 2 or less.
	FlatData fData = null;
	if (inputData != null) {
	    int[] bShape = inputData.getRealShape();
	    Object bValue = inputData.getValue();
	    Class<?> type = ArrayUtils.recoverDataType(bValue);
	    if (bShape != null && type != null && (bShape.length > 2)) {

		int imgSize = bShape[bShape.length - 1] * bShape[bShape.length - 2];

		Object imageValue = Array.newInstance(type, imgSize);

		// The value must be a flat one-dimensional array. An out-of-range dataIndex makes
		// arraycopy throw IndexOutOfBoundsException. The copy keeps the result independent of the
		// block.
		System.arraycopy(bValue, imgSize * dataIndex, imageValue, 0, imgSize);

		// The result shape is only the last two dimensions.
		fData = new FlatData(Arrays.copyOfRange(bShape, bShape.length - 2, bShape.length), imageValue);
	    }
	}
	return fData;
    }

}
