// Stand-in for the outside library fr.ixsario.data (data binding): how a pool of threads is set up.
package fr.ixsario.data.thread;

/**
 * How a pool of threads is set up.
 */
public interface IThreadConfiguration {

    /** The default number of threads kept alive: the number of processors. */
    public static final int DEFAULT_CORE_POOL_SIZE = Runtime.getRuntime().availableProcessors();
    /** The default greatest number of threads: twice the number of processors. */
    public static final int DEFAULT_MAX_POOL_SIZE = 2 * DEFAULT_CORE_POOL_SIZE;

    /**
     * @return The number of threads kept alive
     */
    public int getCorePoolSize();

    /**
     * @return Whether the number of processors is used as the number of threads kept alive
     */
    public boolean isUseSystemCores();

    /**
     * @return The greatest number of threads
     */
    public int getMaximumPoolSize();

    /**
     * @return How long an idle thread beyond the core ones is kept, in seconds
     */
    public long getKeepAliveTime();

    /**
     * @return How long a task may run, in seconds
     */
    public long getTaskTimeout();

    /**
     * @return Whether more than one thread may be used
     */
    public boolean isMultiThreadAllowed();

}
