package fr.ixsario.fusion.image.view.viewer.tool;

import fr.ixsario.fusion.image.listener.IImageContextExecutorListener;

/**
 * Interface of image context executor
 * Contains all methodes for image context executor
 * 
 */
public interface IImageContextExecutor {

    /**
     * @return the useMultiThread
     */
    public boolean isUseMultiThread();

    /**
     * @return whether the capacity queue is automatically computed
     */
    public boolean isUseAutoCapacityQueue();

    /**
     * @return whether the context system is used
     */
    public boolean isUseContextSystem();

    /**
     * allows to indicate the nb core pool size of executor
     */
    public void setNbCorePoolSize(double nbCorePoolSize);

    /**
     * allows to indicate the nb max pool size of executor
     */
    public void setNbMaxPoolSize(double nbMax);

    /**
     * allows to indicate the nb task sumit for run
     */
    public void setNbTaskSumitForRun(double nbTaskSumit);

    /**
     * allows to indicate the capacity queue
     */
    public void setCapacityQueue(int capacityQueue);

    /**
     * allows to indicate the keep alive time
     */
    public void setKeepAliveTime(long keepAliveTime);

    /**
     * allows to indicate the timeout stask
     */
    public void setTimeoutStask(long timeoutStask);

    /**
     * @return the nbCorePoolSize
     */
    public int getNbCorePoolSize();

    /**
     * @return the nbTaskSumit for run
     */
    public int getNbTaskSumitForRun();

    /**
     * @return the nbMax in pool size
     */
    public int getNbMaxPoolSize();

    /**
     * @return the capacity queue
     */
    public int getCapacityQueue();

    /**
     * @return the keep alive time
     */
    public long getKeepAliveTime();

    /**
     * @return the timeoutStask
     */
    public long getTimeoutStask();

    /**
     * @param l, the listener to manage for this model
     */
    public void addImageContextExecutorListener(final IImageContextExecutorListener l);

    /**
     * @param l, the listener to remove manage for this model
     */
    public void removeImageContextExecutorListener(final IImageContextExecutorListener l);
}
