/*
 * Fixed set of thread-pool settings returned through the IContextExecutor getters: multithreading
 * and auto-capacity flags, core and maximum pool sizes, queue capacity, keep-alive time, task
 * timeout and the number of tasks submitted per run. All values are set once in the constructor
 * and are not validated here, so negative or inconsistent sizes pass through unchanged. toString
 * lists every field on its own line.
 */
package fr.ixsario.fusion.image.data.context;

public class ContextExecutor implements IContextExecutor {

    private final boolean isUseAutoCapacityQueue;
    private final boolean isUseMultiThread;
    private final int nbCorePoolSize;
    private final int nbMaxPoolSize;
    private final int nbCapacityQueue;
    private final long nbKeepAliveTime;
    private final long taskTimeout;
    private final int nbTaskSubmitForRun;

    /**
     * The parameter order differs from the field order: isUseMultiThread comes first, then
     * isUseAutoCapacityQueue. Swapping the two booleans at a call site still compiles, so the
     * mistake would go unnoticed.
     */
    public ContextExecutor(boolean isUseMultiThread, boolean isUseAutoCapacityQueue, int nbCorePoolSize,
            int nbMaxPoolSize, int nbCapacityQueue, long nbKeepAliveTime, long taskTimeout, int nbTaskSumitForRun) {
        this.isUseMultiThread = isUseMultiThread;
        this.isUseAutoCapacityQueue = isUseAutoCapacityQueue;
        this.nbCorePoolSize = nbCorePoolSize;
        this.nbMaxPoolSize = nbMaxPoolSize;
        this.nbCapacityQueue = nbCapacityQueue;
        this.nbKeepAliveTime = nbKeepAliveTime;
        this.taskTimeout = taskTimeout;
        this.nbTaskSubmitForRun = nbTaskSumitForRun;
    }

    @Override
    public boolean isUseMultiThread() {
        return isUseMultiThread;
    }

    @Override
    public boolean isUseAutoCapacityQueue() {
        return isUseAutoCapacityQueue;
    }

    @Override
    public int getNbCorePoolSize() {
        return nbCorePoolSize;
    }

    @Override
    public int getMaxPoolSize() {
        return nbMaxPoolSize;
    }

    @Override
    public int getCapacityQueue() {
        return nbCapacityQueue;
    }

    @Override
    public long getKeepAliveTime() {
        return nbKeepAliveTime;
    }

    @Override
    public long getTaskTimeout() {
        return taskTimeout;
    }

    @Override
    public int getNbTaskSubmitForRun() {
        return nbTaskSubmitForRun;
    }

    @Override
    public String toString() {
        // Output starts with the simple class name, '@' and the decimal hashCode, for example
        // ContextExecutor@12345{, followed by lines such as "isUseMultiThread: true" and a closing
        // brace on its own line.
        StringBuilder builder = new StringBuilder(this.getClass().getSimpleName());
        builder.append('@').append(this.hashCode()).append('{');
        builder.append("\nisUseAutoCapacityQueue: ").append(isUseAutoCapacityQueue);
        builder.append("\nisUseMultiThread: ").append(isUseMultiThread);
        builder.append("\nnbCorePoolSize: ").append(nbCorePoolSize);
        builder.append("\nnbMaxPoolSize: ").append(nbMaxPoolSize);
        builder.append("\nnbCapacityQueue: ").append(nbCapacityQueue);
        builder.append("\nnbKeepAliveTime: ").append(nbKeepAliveTime);
        builder.append("\ntaskTimeout: ").append(taskTimeout);
        builder.append("\nnbTaskSubmitForRun: ").append(nbTaskSubmitForRun);
        builder.append("\n}");
        return builder.toString();
    }

}
