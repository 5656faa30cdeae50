package fr.ixsario.fusion.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Parent class for tasks that treat a single data.
 *
 * @param <V> The type of treatment result.
 */
public abstract class ASingleDataTreatmentTask<V> implements IDataTask<V> {
    /**
     * Shared by all subclasses and all instances, and updated concurrently by running tasks. Only
     * resetMetrics() clears them.
     */
    protected static final AtomicLong GET_TIME = new AtomicLong(0);
    protected static final AtomicLong COMPUTE_TIME = new AtomicLong(0);
    protected static final AtomicLong NOTIFY_TIME = new AtomicLong(0);
    protected static final AtomicLong PARK_TIME = new AtomicLong(0);

    /**
     * Resets time metrics relative to this task.
     */
    public static void resetMetrics() {
        GET_TIME.set(0);
        COMPUTE_TIME.set(0);
        NOTIFY_TIME.set(0);
        PARK_TIME.set(0);
    }

    protected final MessageManager messageManager;
    protected final IAcquisitionDataManager acquisitionDataManager;
    protected final boolean warnForContextLoading;
    protected final String taskName;
    protected final ProgressionManager progressionManager;
    protected final ScanData scanData;
    protected final boolean isLastPosition;
    protected final int[] positions;
    protected final int operationIndex;
    protected final int positionFlatIndex;
    protected final String applicationId;
    protected final long creationDate;

    /**
     * Constructor.
     *
     * @param messageManager         {@link MessageManager} Object that perform messages.
     * @param acquisitionDataManager The {@link IAcquisitionDataManager} that gives
     *                               access to acquisition data.
     * @param scanData               The {@link ScanData} linked to these data.
     * @param progressionManager     {@link ProgressionManager} that deals with progression information.
     * @param isLastPosition         Whether source should be first dimension or not.
     * @param applicationId          The Id of the application.
     * @param shape                  The shape of the dataset in which this data is referenced. Will be used to
     *                               compute the position flat index.
     * @param positions              The positions of data handled by this task in <code>shape</code>. Will be used to
     *                               generate the name of the task.
     */
    public ASingleDataTreatmentTask(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager,
            ScanData scanData, ProgressionManager progressionManager, boolean isLastPosition, String applicationId,
            int[] shape, int... positions) {
        this.messageManager = messageManager;
        this.acquisitionDataManager = acquisitionDataManager;
        this.scanData = scanData;
        this.progressionManager = progressionManager;
        // Kept as given, not copied. The task name and flat index below are computed from it once,
        // here.
        this.positions = positions;
        boolean tmp;
        // warn only for the very first data (all positions at 0)
        if (positions != null) {
            // A null or empty positions array never warns. Only a non-empty, all-zero position
            // does.
            tmp = positions.length > 0;
            for (int pos : positions) {
                if (pos != 0) {
                    tmp = false;
                    break;
                }
            }
        } else {
            tmp = false;
        }
        warnForContextLoading = tmp;
        this.isLastPosition = isLastPosition;

        if (applicationId != null) {
            this.applicationId = applicationId;
        } else {
            // Fallback used whenever no application id is given.
            this.applicationId = "DataConnectionManagement";
        }
        // Always 0 for tasks built by this constructor.
        operationIndex = 0;
        positionFlatIndex = ArrayUtils.getFlatIndex(this.positions, shape);
        // Called from the constructor, so overrides of computeTaskName() and getDataShortName()
        // run before subclass fields are initialized and must not rely on them.
        taskName = computeTaskName();
        // Wall-clock milliseconds at construction time.
        creationDate = System.currentTimeMillis();
    }

    /**
     * Computes this task name, which will depend on its position.
     * <p>
     * The default implementation gives a task name with the short name given by {@link #getDataShortName()} and data
     * positions.
     * </p>
     *
     * @return A {@link String}.
     */
    protected String computeTaskName() {
        return getDataShortName() + ArrayUtils.toString(positions);
    }

    /**
     * Gives the short name of the data of interest (only used to generate this task name).
     */
    protected abstract String getDataShortName();

    /**
     * Extract the data value.
     *
     * @return An {@link FlatData}.
     */
    protected abstract FlatData extractDataValue();

    @Override
    public String getTaskName() {
        return taskName;
    }

    @Override
    public int getPositionFlatIndex() {
        return positionFlatIndex;
    }

}
