package fr.ixsario.fusion.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.exception.DataReductionException;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import org.cdma.utils.MetricsUtils;

/**
 * Parent class for all tasks, which reads blocks of data.
 *
 * @param <V> The type of treatment result.
 */
public abstract class AReadDataBlockTask<V> extends AMultiDataTaskIterator<V> implements IDataTask<V> {
    /**
     * Shared by every block task, and updated from concurrent tasks, so the counters are atomic.
     * They only grow while metrics are enabled.
     */
    private static final AtomicLong BLOCK_READ_TIME = new AtomicLong(0);
    private static final AtomicLong PREPARE_TREAT_TASK_TIME = new AtomicLong(0);

    /**
     * Resets the block read time metric.
     */
    public static void resetMetrics() {
        BLOCK_READ_TIME.set(0);
        PREPARE_TREAT_TASK_TIME.set(0);
    }

    protected final int dataPerBlock;
    protected final int index;
    protected final String name;
    protected final int positionFlatIndex;
    protected IDataTask<V>[] tasks;
    private int taskIndex;

    protected boolean isLastPosition;

    /**
     * Constructor.
     *
     * @param messageManager          {@link MessageManager} Object that perform messages.
     * @param acquisitionDataManager  The {@link IAcquisitionDataManager} that gives
     *                                access to acquisition data.
     * @param applicationId           The application Id.
     * @param scanData                The {@link ScanData} linked to these data.
     * @param progressionManager      {@link ProgressionManager} that deals with progression information.
     * @param isLastPosition          Whether source should be first dimension or not.
     * @param stackShape              The stack shape.
     * @param stackSize               The stack size.
     * @param positions               The positions of this first data in this block, in stack referential.
     * @param dataPerBlock            The maximum number of data per block.
     * @param index                   A number between 0 and the number of blocks to read.
     * @param cancelable              The {@link ICancelable} instance that deals with canceling.
     */
    public AReadDataBlockTask(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager,
            String applicationId, ScanData scanData, ProgressionManager progressionManager, boolean isLastPosition,
            int[] stackShape, int stackSize, int[] positions, int dataPerBlock, int index, ICancelable cancelable) {
        super(messageManager, acquisitionDataManager, applicationId, scanData, progressionManager, stackShape, stackSize,
                positions, cancelable);
        this.positions = positions;
        // take stackShape and not acquisitionShape because only last dimension is divided here
        this.dataPerBlock = Math.min(dataPerBlock, stackShape[stackShape.length - 1] - positions[stackShape.length - 1]);
        this.index = index;
        this.name = String.format(messageManager.getMessage("fr.ixsario.fusion.view.data.block.read"), getDataName(),
                Arrays.toString(positions));
        // Flat index of this block's first element. It is used both to order the task and to
        // detect the last stack element.
        positionFlatIndex = ArrayUtils.getFlatIndex(this.positions, this.stackShape);
        tasks = null;
        taskIndex = 0;
        this.isLastPosition = isLastPosition;
    }

    /**
     * Returns the name of data read by this {@link AReadDataBlockTask}. <br>
     * Will be used to format the task name.
     */
    protected abstract String getDataName();

    /**
     * Returns the data block.
     */
    protected abstract FlatData[] readBlock();

    /**
     * Builds the treatment task that will treat the given data.
     *
     * @param data      The {@link FlatData} used by the task.
     * @param positions The positions of given {@link FlatData}, in stack referential.
     * @return An {@link IDataTask}.
     */
    protected abstract IDataTask<V> buildTreatmentTask(FlatData data, int... positions);

    /**
     * Builds the {@link AReadDataBlockTask} that will iterate from the given position.
     *
     * @param positions The positions of first data read, in stack referential.
     * @return An {@link AReadDataBlockTask}. <b>NULL</b> if there is no data to read.
     */
    protected abstract AReadDataBlockTask<V> buildNextBlockTask(int... positions);

    /**
     * Always returns null. The work is exposed through hasNext()/next(), which hand out the tasks
     * built here. tasks stays null when canceled beforehand or when readBlock() returns null.
     */
    @Override
    public V call() throws DataReductionException {
        // extract data
        long time = -1;
        // time stays -1 when metrics are off. It is only subtracted inside the same metrics
        // checks.
        if (MetricsUtils.isUseMetrics()) {
            time = System.currentTimeMillis();
        }
        if (!isCanceled()) {

            // read this block
            FlatData[] dataBlock = readBlock();
            if (MetricsUtils.isUseMetrics()) {
                BLOCK_READ_TIME.addAndGet(System.currentTimeMillis() - time);
            }

            if (MetricsUtils.isUseMetrics()) {
                time = System.currentTimeMillis();
            }
            if (dataBlock != null && !isCanceled()) {

                int dataIndex = 0;
                // when there is data after this block, one supplementary task reads the next data block,
                // either before (block read first) or after the treatment tasks
                boolean addRead = false;
                // Every element except the last one (flat index stackSize - 1) gets one extra slot
                // for the next-block task. buildNextBlockTask may put null there when nothing is
                // left to read.
                if (positionFlatIndex < stackSize - 1) {
                    IDataTask<V>[] tmpTasks = new IDataTask[dataBlock.length + 1];

                    // choose reading strategy
                    if (checkStrategy()) {
                        // Read-first: the next-block task takes slot 0, so the treatment tasks
                        // start at index 1.
                        dataIndex = addNextReadBlockTask(tmpTasks, dataIndex, dataBlock);
                    } else {
                        // Read-after: the next-block task is appended once the treatment tasks
                        // fill slots 0 to dataBlock.length - 1.
                        addRead = true;
                    }
                    tasks = tmpTasks;
                } else {
                    IDataTask<V>[] tmpTasks = new IDataTask[dataBlock.length];
                    tasks = tmpTasks;
                }

                // set task that will treat current data
                int[] positions = this.positions.clone();
                // positions is advanced in stack order for each data, so every treatment task gets
                // its own clone.
                for (FlatData currentData : dataBlock) {
                    // On cancellation the remaining slots stay null. hasNext() still spans the
                    // full array, so next() can return null.
                    if (isCanceled()) {
                        break;
                    }
                    tasks[dataIndex++] = buildTreatmentTask(currentData, positions.clone());
                    ArrayUtils.incrementPosition(stackShape, positions);
                }
                if (addRead) {
                    dataIndex = addNextReadBlockTask(tasks, dataIndex, dataBlock);
                }
            } else {
                // The iterator then reports no elements.
                tasks = null;
            }
            if (MetricsUtils.isUseMetrics()) {
                PREPARE_TREAT_TASK_TIME.addAndGet(System.currentTimeMillis() - time);
            }

        }
        return null;
    }

    /**
     * Computes the first position after this block. Example: stackShape [2, 10], positions [0, 3],
     * 4 data: increment gives [0, 4], adding 4 - 2 gives [0, 6], increment gives [0, 7]. The last
     * increment carries into the previous dimension at the end of a row: [0, 7] with 3 data gives
     * [0, 8], [0, 9], then [1, 0].
     */
    protected int addNextReadBlockTask(IDataTask<V>[] tasks, int dataIndex, FlatData[] dataBlock) {
        // next block starts right after the last data of this block
        int[] nextPos = positions.clone();
        ArrayUtils.incrementPosition(stackShape, nextPos);
        nextPos[nextPos.length - 1] += dataBlock.length - 2;
        ArrayUtils.incrementPosition(stackShape, nextPos);
        tasks[dataIndex++] = buildNextBlockTask(nextPos);
        return dataIndex;
    }

    @Override
    public int getElementCount() {
        // Includes the next-block slot when one was reserved.
        return tasks == null ? 0 : tasks.length;
    }
    
    @Override
    public boolean hasNext() {
        return (tasks != null) && (taskIndex < tasks.length);
    }

    @Override
    public IDataTask<V> next() {
        // No bounds check: callers must test hasNext() first. taskIndex is never reset, so the
        // tasks can be consumed only once.
        return tasks[taskIndex++];
    }

    @Override
    public String getTaskName() {
        return name;
    }

    @Override
    public int getPositionFlatIndex() {
        return positionFlatIndex;
    }

    /**
     * Estimated bytes for the strategy check. Example: dataPerBlock 10, stackSize 1000 gives 10 *
     * 64 * 1000 * 2 = 1,280,000.
     */
    protected int computeMemorySize() {
        int memorySize = -1;
        int encodingDataSize = 8 * 8;
        memorySize = (int) Math.min(Integer.MAX_VALUE, (long) dataPerBlock * encodingDataSize * stackSize * 2);
        return memorySize;
    }

    /**
     * true means the next block is read before this block's data is treated. false delays it to
     * limit heap use.
     */
    public boolean checkStrategy() {
        MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
        MemoryUsage usage = mxBean.getHeapMemoryUsage();
        long used = usage.getUsed();
        // MemoryUsage.getMax() returns -1 when no maximum is defined. The comparison below then
        // always selects read-after.
        long max = usage.getMax();

        // Projected heap use if one more block estimate were loaded now.
        long tailleMem = computeMemorySize() + used;

        boolean readFirstStrategy = true;
        
        if (tailleMem >= max * 0.8) {
            // 80% of the heap or more would be used: read the next block after the treatment tasks
            readFirstStrategy = false;
        }
        
        return readFirstStrategy;
    }

}
