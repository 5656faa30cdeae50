/*
 * Holds one immutable set of thread pool and task batching settings behind IContextExecutor. Each
 * field is set once in a constructor and then only read through the getters and toString. The
 * short constructor fills in core pool size 6, max pool size 6, queue capacity 10 and data per
 * block 0, leaving the other values to the caller.
 */
package fr.ixsario.fusion.image.deprecated;

public class ContextExecutor implements IContextExecutor {

    /**
     * These defaults are used only by the short constructor.
     */
    public static final int DEFAULT_CORE_POOL_SIZE = 6;
    public static final int DEFAULT_MAX_POOL_SIZE = 6;
    public static final int DEFAULT_CAPACITY_QUEUE = 10;

    private final boolean isUseAutoCapacityQueue;
    private final boolean isUseMultiThread;
    private final int nbCorePoolSize;
    private final int nbMaxPoolSize;
    private final int nbCapacityQueue;
    /**
     * Keep-alive and task timeout are stored as raw longs; whoever reads them decides the time
     * unit.
     */
    private final long nbKeepAliveTime;
    private final long taskTimeout;
    private final int nbTaskSubmitForRun;
    /**
     * The short constructor sets 0; the full constructor stores any value given.
     */
    private final int dataPerBlock;

    /**
     * Delegates to the full constructor with the three pool defaults and dataPerBlock 0, passing
     * the caller's keep-alive, timeout and submit count through unchanged.
     */
    public ContextExecutor(boolean isUseMultiThread, boolean isUseAutoCapacityQueue,
            final long nbKeepAliveTime, final long taskTimeout, final int nbTaskSumitForRun) {
        this(isUseMultiThread, isUseAutoCapacityQueue, DEFAULT_CORE_POOL_SIZE, DEFAULT_MAX_POOL_SIZE,
                DEFAULT_CAPACITY_QUEUE, nbKeepAliveTime, taskTimeout, nbTaskSumitForRun, 0);
    }

    /**
     * ContextExecutor constructor.
     * @param nbKeepAliveTime The keep alive time
     * @param taskTimeout The timeout for a task
     * @param nbTaskSumitForRun The number of task submit for run
     * @param nbCoreSize The core pool size
     * @param nbMaxSize The max pool size
     * @param nbTaskQueue The number of max task in queue
     * @param isUseMultiThread Use multithreading
     * @param isUseAutoCapacityQueue Use auto-adjust capacity queue
     */
    public ContextExecutor(boolean isUseMultiThread, boolean isUseAutoCapacityQueue,
            final int nbCoreSize, final int nbMaxSize,
            final int nbTaskQueue, final long nbKeepAliveTime, final long taskTimeout,
            final int nbTaskSumitForRun, int dataPerBlock) {
        // No argument is checked, so negative sizes or a max below the core size are stored as
        // given.
        super();
        this.isUseMultiThread = isUseMultiThread;
        this.isUseAutoCapacityQueue = isUseAutoCapacityQueue;
        this.nbCorePoolSize = nbCoreSize;
        this.nbMaxPoolSize = nbMaxSize;
        this.nbCapacityQueue = nbTaskQueue;
        this.nbKeepAliveTime = nbKeepAliveTime;
        this.taskTimeout = taskTimeout;
        this.nbTaskSubmitForRun = nbTaskSumitForRun;
        this.dataPerBlock = dataPerBlock;
    }

    @Override
    public boolean isUseMultiThread() {
        return this.isUseMultiThread;
    }

    @Override
    public boolean isUseAutoCapacityQueue() {
        return isUseAutoCapacityQueue;
    }

    @Override
    public int getNbCorePoolSize() {
        return this.nbCorePoolSize;
    }

    @Override
    public int getMaxPoolSize() {
        return this.nbMaxPoolSize;
    }

    @Override
    public int getCapacityQueue() {
        return this.nbCapacityQueue;
    }

    @Override
    public long getKeepAliveTime() {
        return this.nbKeepAliveTime;
    }

    @Override
    public long getTaskTimeout() {
        return this.taskTimeout;
    }

    @Override
    public int getNbTaskSubmitForRun() {
        return this.nbTaskSubmitForRun;
    }

    @Override
    public int getDataPerBlock() {
        return this.dataPerBlock;
    }

    /**
     * Builds a multi-line dump: simple class name, '@' and hashCode(), then one "name: value" line
     * per field and a closing brace on its own line.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(this.getClass().getSimpleName()).append('@')
                .append(this.hashCode()).append('{');
        builder.append("\nisUseAutoCapacityQueue: ").append(this.isUseAutoCapacityQueue);
        builder.append("\nisUseMultiThread: ").append(this.isUseMultiThread);
        builder.append("\nnbCorePoolSize: ").append(this.nbCorePoolSize);
        builder.append("\nnbMaxPoolSize: ").append(this.nbMaxPoolSize);
        builder.append("\nnbCapacityQueue: ").append(this.nbCapacityQueue);
        builder.append("\nnbKeepAliveTime: ").append(this.nbKeepAliveTime);
        builder.append("\ntaskTimeout: ").append(this.taskTimeout);
        builder.append("\nnbTaskSubmitForRun: ").append(this.nbTaskSubmitForRun);
        builder.append("\ndataPerBlock: ").append(this.dataPerBlock);
        builder.append("\n}");
        return builder.toString();
    }

}
