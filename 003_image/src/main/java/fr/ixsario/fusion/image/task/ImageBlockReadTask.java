/*
 * Reads one block of images from the scan data, cropped to the current ROI, and makes an
 * ImageTreatmentTask for each image. buildNextBlockTask builds the following reader with the same
 * managers, stack shape, block size and cancel source, and flags whether its starting positions
 * are the last of the stack. Static counters and the trace helper collect timing shared by all
 * instances.
 */
package fr.ixsario.fusion.image.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.image.manager.IImageContext;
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

import org.slf4j.LoggerFactory;

/**
 * An image computation task block reader.
 */
public class ImageBlockReadTask extends AReadDataBlockTask<IImageContext> {

    /**
     * Atomic because every instance and thread shares them; resetMetrics sets both back to zero.
     */
    private static final AtomicLong BLOCK_READ_TIME = new AtomicLong(0l);
    private static final AtomicLong PREPARE_TREAT_TASK_TIME = new AtomicLong(0l);

    private final IImageRoiManager imageRoiManager;


    private final ImageManager imgManager;

    private final IContextManager contextManager;

    private MacroManager macroManager;

    /**
     * Passed on unchanged to each treatment task and to the next block reader.
     */
    private int firstOperationIndex;

    public static void resetMetrics() {
	BLOCK_READ_TIME.set(0l);
	PREPARE_TREAT_TASK_TIME.set(0l);
    }

    /**
     * Writes the two counters as elapsed times under the class name and logs the result at trace
     * level.
     */
    public static void traceMetrics(String applicationId) {
	StringBuilder builder = new StringBuilder(ImageBlockReadTask.class.getSimpleName());
	DateUtil.elapsedTimeToStringBuilder("\nImgBlockReadTask reading time: ", BLOCK_READ_TIME, builder);
	DateUtil.elapsedTimeToStringBuilder("\nImgBlockReadTask preapre and extract task time: ", PREPARE_TREAT_TASK_TIME,
		builder);
	LoggerFactory.getLogger(applicationId).trace(builder.toString());
    }

    public ImageBlockReadTask(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager,
	    String applicationId, ScanData scanData, IImageRoiManager imageRoiManager, MacroManager macroManager,
	    ImageManager imgManager, IContextManager contextManager, ProgressionManager progressionManager,
	    int firstOperationIndex, boolean isLastPosition, int[] stackShape, int stackSize, int[] positions,
	    int dataPerBlock, int index, ICancelable cancelable) {
	super(messageManager, acquisitionDataManager, applicationId, scanData, progressionManager, isLastPosition,
		stackShape, stackSize, positions, dataPerBlock, index, cancelable);
	this.imageRoiManager = imageRoiManager;
	this.macroManager = macroManager;
	this.imgManager = imgManager;
	this.contextManager = contextManager;
	this.firstOperationIndex = firstOperationIndex;
    }

    @Override
    protected String getDataName() {
	return "Image";
    }

    @Override
    protected FlatData[] readBlock() {
	FlatData[] imageBlock = null;
	// The ROI origin and size are read from the ROI manager at read time, so a change made before
	// this call applies to the whole block; dataPerBlock and the current positions are passed
	// along with them.
	imageBlock = scanData.getImageROIBlockAt(imageRoiManager.getRoiX(), imageRoiManager.getRoiZ(),
		imageRoiManager.getRoiWidth(), imageRoiManager.getRoiHeight(), dataPerBlock, positions);
	return imageBlock;
    }

    @Override
    protected IDataTask<IImageContext> buildTreatmentTask(FlatData currentData, int... positions) {
	IDataTask<IImageContext> treatmentTask = null;
	// Each task gets its own last-position flag, computed from that image's positions within
	// stackShape, so the flag is set for an image at the maximum position of the stack.
	treatmentTask = new ImageTreatmentTask(messageManager, acquisitionDataManager, imageRoiManager, macroManager,
		imgManager, contextManager, scanData, progressionManager, firstOperationIndex,
		ArrayUtils.isMaxPosition(stackShape, positions), applicationId, currentData, stackShape,
		positions);
	return treatmentTask;
    }

    @Override
    protected AReadDataBlockTask<IImageContext> buildNextBlockTask(int... positions) {
	// The flag is computed for the next block's starting positions, not copied from this block.
	boolean isLast = isLastPosition(positions);
	ImageBlockReadTask nextBlock = new ImageBlockReadTask(messageManager, acquisitionDataManager, applicationId,
		scanData, imageRoiManager, macroManager, imgManager, contextManager, progressionManager,
		firstOperationIndex, isLast, stackShape, stackSize, positions, dataPerBlock, index, cancelable);
	return nextBlock;
    }

    protected boolean isLastPosition(int... positions) {
	return ArrayUtils.isMaxPosition(stackShape, positions);
    }
}
