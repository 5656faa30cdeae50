/*
 * Image treatment task that reads its own image when asked. extractImageValue fetches the region
 * of interest described by the ROI manager straight from the scan data at this task's positions.
 * Every other argument goes unchanged to the base treatment task through the constructor. The
 * static traceMetrics formats the cumulative GET_TIME, COMPUTE_TIME and NOTIFY_TIME counters into
 * one message.
 */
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

@SuppressWarnings("deprecation")
@Deprecated
public class TaskGetCtxFlatData extends ASingleImageTreatmentTask {

    /**
     * Traces the attribute measured time
     * 
     * @param applicationId The application name
     */
    public static void traceMetrics(String applicationId) {
	// buffer
	StringBuilder buffer = new StringBuilder(TaskGetCtxFlatData.class.getSimpleName());
	// Cumulated elapsed time recovering image
	DateUtil.elapsedTimeToStringBuilder("\nTaskGetCtxFlatData Cumulative image recovering time: ", GET_TIME, buffer);
	// Cumulated elapsed time calculation image
	DateUtil.elapsedTimeToStringBuilder("\nTaskGetCtxFlatData Cumulative calculation time: ", COMPUTE_TIME, buffer);
	// Cumulated elapsed time progression notification
	DateUtil.elapsedTimeToStringBuilder("\nTaskGetCtxFlatData Cumulative progression notification time: ", NOTIFY_TIME,
		buffer);
	// print to trace
	final Logger logger = LoggerFactory.getLogger(applicationId);
	// The message goes to a logger named after the application id at trace level, so nothing
	// appears unless that logger has trace enabled.
	logger.trace(buffer.toString());
    }

    public TaskGetCtxFlatData(IAcquisitionDataManager acquisitionDataManager, IContextManager contextManager,
	    int startPosition, ScanData scanData, IImageRoiManager imageRoiManager, ImageManager imgManager,
	    MacroManager macroManager, ProgressionManager progressionManager, boolean isLastPosition, String applicationId,
	    int[] shape, int... positions) {
	super(acquisitionDataManager, contextManager, startPosition, scanData, imageRoiManager, imgManager, macroManager,
		progressionManager, isLastPosition, applicationId, shape, positions);
    }

    @Override
    protected FlatData extractImageValue() {
	FlatData fData = null;
	// Without scan data there is nothing to read, so the method returns null instead of throwing.
	if (scanData != null) {
	    // The ROI origin and size are taken from the ROI manager at each call, not at
	    // construction, so they reflect the ROI current when the task runs; positions selects the
	    // image within the stack.
	    fData = scanData.getImageROIAt(imageRoiManager.getRoiX(), imageRoiManager.getRoiZ(),
		    imageRoiManager.getRoiWidth(), imageRoiManager.getRoiHeight(), positions);
	}
	return fData;
    }

}
