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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task used to treat an already read image, located at a given position of the scan stack.
 * 
 * @see TaskReadImageBlock
 */
@SuppressWarnings("deprecation")
@Deprecated
public class TaskTreatImage extends ASingleImageTreatmentTask {

    /**
     * Image already read by a block reader, so running this task does no scan access of its own.
     */
    private FlatData imageData;

    /**
     * Traces the attribute measured time
     * 
     * @param applicationId The application name
     */
    public static void traceMetrics(String applicationId) {
	// buffer
	StringBuilder buffer = new StringBuilder(TaskTreatImage.class.getSimpleName());
	// Cumulated elapsed time recovering image
	DateUtil.elapsedTimeToStringBuilder("\nTaskTreatImage Cumulative image recovering time: ", GET_TIME, buffer);
	// Cumulated elapsed time calculation image
	DateUtil.elapsedTimeToStringBuilder("\nTaskTreatImage Cumulative calculation time: ", COMPUTE_TIME, buffer);
	// Cumulated elapsed time progression notification
	DateUtil.elapsedTimeToStringBuilder("\nTaskTreatImage Cumulative progression notification time: ", NOTIFY_TIME,
		buffer);
	// print to trace
	final Logger logger = LoggerFactory.getLogger(applicationId);
	// Trace level only; nothing is output unless tracing is enabled for the application logger.
	logger.trace(buffer.toString());
    }

    public TaskTreatImage(FlatData imageData, IAcquisitionDataManager acquisitionDataManager,
	    IContextManager contextManager, int startPosition, ScanData scanData, IImageRoiManager imageRoiManager,
	    ImageManager imgManager, MacroManager macroManager, ProgressionManager progressionManager,
	    boolean isLastPosition, String applicationId, int[] shape, int... positions) {
	super(acquisitionDataManager, contextManager, startPosition, scanData, imageRoiManager, imgManager, macroManager,
		progressionManager, isLastPosition, applicationId, shape, positions);
	// Kept as the given reference, with no copy.
	this.imageData = imageData;
    }

    @Override
    protected FlatData extractImageValue() {
	// Returns whatever was given at construction, including null.
	return imageData;
    }

}
