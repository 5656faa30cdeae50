/*
 * Mutable executor configuration with settings setters, a context-system flag and registration of
 * IContextExecutorListener callbacks.
 */
package fr.ixsario.fusion.image.deprecated;

public interface IReductionContextExecutor {

    boolean isUseMultiThread();

    boolean isUseAutoCapacityQueue();

    boolean isUseContextSystem();

    /**
     * Pool sizes and the task submit count are set as doubles but read back as ints; the
     * implementation decides the conversion.
     */
    void setNbCorePoolSize(double nbCorePoolSize);

    void setNbMaxPoolSize(double nbMaxPoolSize);

    void setNbTaskSumitForRun(double nbTaskSubmitForRun);

    void setCapacityQueue(int capacityQueue);

    void setKeepAliveTime(long keepAliveTime);

    void setTimeoutStask(long timeoutStask);
    
    void setNbDataPerBlock(int nbDataPerBlock);

    int getNbCorePoolSize();

    int getNbTaskSumitForRun();

    int getNbMaxPoolSize();

    int getCapacityQueue();

    long getKeepAliveTime();

    long getTimeoutStask();

    int getNbDataPerBlock();

    void addImageContextExecutorListener(IContextExecutorListener listener);

    void removeImageContextExecutorListener(IContextExecutorListener listener);
}
