package fr.ixsario.fusion.image.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.IContextManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.date.DateUtil;
import fr.ixsario.lib.project.resource.MessageManager;

import org.slf4j.LoggerFactory;

/**
 * A task for the treatment of already recovered image data. To optimize application calculation time, tasks can be
 * simultaneously executed several times independently for different matrices
 */
public class ImageTreatmentTask extends ASingleImageTreatmentTask {

    /**
     * Set once in the constructor and cleared by afterCall.
     */
    private FlatData imageData;

    /**
     * Each task takes time measurements (Cumulative screen by time and calculations) These metrics are here to analyze
     * parallelism effectiveness: choose the right number of parallel threads
     * 
     * @param applicationId
     *            The application id
     */
    public static void traceMetrics(final String applicationId) {
        // The counters are static, so they add up over every task sharing them, not only this
        // class.
        StringBuilder builder = new StringBuilder(ImageTreatmentTask.class.getSimpleName());
        DateUtil.elapsedTimeToStringBuilder("\nImgTreatmentTask Cumulative image recovering time: ", GET_TIME, builder);
        DateUtil.elapsedTimeToStringBuilder("\nImgTreatmentTask Cumulative calculation time: ", COMPUTE_TIME, builder);
        DateUtil.elapsedTimeToStringBuilder("\nImgTreatmentTask Cumulative progression notification time: ", NOTIFY_TIME,
                builder);
        DateUtil.elapsedTimeToStringBuilder("\nImgTreatmentTask Cumulative wait time: ", PARK_TIME, builder);
        // Emitted only at trace level.
        LoggerFactory.getLogger(applicationId).trace(builder.toString());
    }

    /**
     * Treatment of an already recovered image
     * 
     * @param imageManager
     *            The image manager
     * @param data
     *            The image data
     * @param isLastPosition
     *            is this task the last to give an image in this acquisition process
     * @param positions
     *            the position in different dimensions for this task
     */

    public ImageTreatmentTask(final MessageManager messageManager,
            final IAcquisitionDataManager acquisitionDataManager, final IImageRoiManager imgRoiManager,
            final MacroManager macroManager, final ImageManager imageManager, final IContextManager contextManager,
            final ScanData scanData, final ProgressionManager progressionManager, final int startPosition,
            final boolean isLastPosition, final String applicationId, final FlatData data, final int[] shape,
            final int[] positions) {

        super(messageManager, acquisitionDataManager, imgRoiManager, macroManager, imageManager, contextManager,
                startPosition, scanData, progressionManager, isLastPosition, applicationId, shape, positions);

        // No copy is made; the task keeps a reference to the caller's data.
        imageData = data;
    }

    protected String getDataShortName() {
        return "image treatment Task";
    }

    @Override
    protected FlatData extractDataValue() {
        // Returns null once afterCall has run, so a second call would treat no image.
        return imageData;
    }

    @Override
    protected void afterCall() {
        // help garbage collector
        imageData = null;
    }

    @Override
    protected void throwInterruptedException() throws InterruptedException {
        throw new InterruptedException("Task name interrupted : " + taskName);
    }

}
