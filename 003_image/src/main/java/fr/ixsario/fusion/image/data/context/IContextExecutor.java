/*
 * Read-only view of executor settings: threading flags, pool sizes, queue capacity, keep-alive
 * time, task timeout and tasks per run.
 */
package fr.ixsario.fusion.image.data.context;

public interface IContextExecutor {

    public boolean isUseMultiThread();

    public boolean isUseAutoCapacityQueue();

    public int getNbCorePoolSize();

    public int getMaxPoolSize();

    public int getCapacityQueue();

    public long getKeepAliveTime();

    public long getTaskTimeout();

    public int getNbTaskSubmitForRun();
}
