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
 * A task for data to be recovered from a scan, and treated. To optimize application calculation time, tasks can be
 * simultaneously executed several times independently for different matrices
 */
public class ImageSingleTreatmentTask extends ASingleImageTreatmentTask {

    /**
     * Field initializers run after the superclass constructor returns, so imageManager and
     * positions are already set here; getImageName() called from inside that constructor would
     * still return null.
     */
    private final String imageName = imageManager.computeImageName(positions);

    /**
     * Each task takes time measurements (Cumulative screen by time and calculations) These metrics are here to analyze
     * parallelism effectiveness: choose the right number of parallel threads
     */
    public static void traceMetrics(final String applicationId) {
        // The counters are static, so they add up over every task sharing them, not only this
        // instance.
        StringBuilder builder = new StringBuilder(ImageSingleTreatmentTask.class.getSimpleName());
        DateUtil.elapsedTimeToStringBuilder("\nImageSingleTreatmentTask Cumulative image recovering time: ", GET_TIME,
                builder);
        DateUtil.elapsedTimeToStringBuilder("\nImageSingleTreatmentTask Cumulative calculation time: ", COMPUTE_TIME,
                builder);
        DateUtil.elapsedTimeToStringBuilder("\nImageSingleTreatmentTask Cumulative progression notification time: ",
                NOTIFY_TIME, builder);
        DateUtil.elapsedTimeToStringBuilder("\nImageSingleTreatmentTask Cumulative wait time: ", PARK_TIME, builder);
        // Emitted only at trace level.
        LoggerFactory.getLogger(applicationId).trace(builder.toString());
    }

    /**
     * Recovery and treatment of an image from a scan
     *
     * @param scanData
     *            the reading of the data scan
     * @param isLastPosition
     *            is this task the last to read image in this aquisition process
     * @param positions
     *            the position in different dimensions for this task
     **/

    public ImageSingleTreatmentTask(final MessageManager messageManager,
            final IAcquisitionDataManager acquisitionDataManager, final MacroManager macroManager,
            final ImageManager imageManager, final IContextManager contextManager, final IImageRoiManager imageRoiManager,
            final ScanData scanData, final ProgressionManager progressionManager, final int startPosition,
            final boolean isLastPosition, final String applicationId, final int[] shape, final int[] positions) {

        super(messageManager, acquisitionDataManager, imageRoiManager, macroManager, imageManager, contextManager,
                startPosition, scanData, progressionManager, isLastPosition, applicationId, shape, positions);

    }

    @Override
    protected String getImageName() {
        return imageName;
    }

    protected String getDataShortName() {
        return "images";
    }

    @Override
    protected FlatData extractDataValue() {
        FlatData fData = null;
        // With no scan, no data is read and null is returned.
        if (scanData != null) {
            // Reads from the shared scan are serialized across parallel tasks; only the treatment
            // that follows runs concurrently.
            synchronized (scanData) {
                // read only the region of interest of the image
                fData = scanData.getImageROIAt(imageRoiManager.getRoiX(), imageRoiManager.getRoiZ(),
                        imageRoiManager.getRoiWidth(), imageRoiManager.getRoiHeight(), positions);
            }
        }
        return fData;
    }

    @Override
    protected void throwInterruptedException() throws InterruptedException {
        throw new InterruptedException("Task name interrupted : " + taskName);
    }

}
