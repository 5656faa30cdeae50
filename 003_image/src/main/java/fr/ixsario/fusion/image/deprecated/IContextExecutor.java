/*
 * Read-only view of executor settings: thread mode, pool and queue sizes, timing values, and batch
 * and block sizes.
 */
package fr.ixsario.fusion.image.deprecated;

public interface IContextExecutor {

    boolean isUseMultiThread();

    boolean isUseAutoCapacityQueue();

    int getNbCorePoolSize();

    int getMaxPoolSize();

    int getCapacityQueue();

    long getKeepAliveTime();

    long getTaskTimeout();

    int getNbTaskSubmitForRun();

    int getDataPerBlock();
}
