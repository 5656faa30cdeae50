// Stand-in for the outside library fr.ixsario.data (data binding): how a pool of threads is set up.
package fr.ixsario.data.thread;

/**
 * A plain {@link IThreadConfiguration}.
 */
public class ThreadConfiguration implements IThreadConfiguration, Cloneable {

    private int corePoolSize;
    private boolean useSystemCores;
    private int maximumPoolSize;
    private long keepAliveTime;
    private long taskTimeout;
    private boolean multiThreadAllowed;

    /**
     * The defaults: a thread per processor, twice that at most, idle threads kept 100 s, tasks
     * timed out after 30 s, several threads allowed.
     */
    public ThreadConfiguration() {
        this(DEFAULT_CORE_POOL_SIZE, true, DEFAULT_MAX_POOL_SIZE, 100, 30, true);
    }

    public ThreadConfiguration(int corePoolSize, boolean useSystemCores, int maximumPoolSize, long keepAliveTime,
            long taskTimeout, boolean multiThreadAllowed) {
        this.corePoolSize = corePoolSize;
        this.useSystemCores = useSystemCores;
        this.maximumPoolSize = maximumPoolSize;
        this.keepAliveTime = keepAliveTime;
        this.taskTimeout = taskTimeout;
        this.multiThreadAllowed = multiThreadAllowed;
    }

    @Override
    public int getCorePoolSize() {
        return corePoolSize;
    }

    @Override
    public boolean isUseSystemCores() {
        return useSystemCores;
    }

    @Override
    public int getMaximumPoolSize() {
        return maximumPoolSize;
    }

    @Override
    public long getKeepAliveTime() {
        return keepAliveTime;
    }

    @Override
    public long getTaskTimeout() {
        return taskTimeout;
    }

    @Override
    public boolean isMultiThreadAllowed() {
        return multiThreadAllowed;
    }

    @Override
    public ThreadConfiguration clone() {
        try {
            return (ThreadConfiguration) super.clone();
        } catch (CloneNotSupportedException e) {
            // cannot happen: this class is Cloneable
            throw new IllegalStateException(e);
        }
    }

}
