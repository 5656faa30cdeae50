/*
 * Adds an integer block size to the thread pool settings, defaulting to 0, and gives the class
 * value semantics over those settings. equals and hashCode use the same fields: core and maximum
 * pool size, keep-alive time, task timeout, block size and the multi-thread flag. This keeps equal
 * configurations hashing alike, so they behave as one key in hash-based collections.
 */
package fr.ixsario.fusion.thread;

import fr.ixsario.data.thread.ThreadConfiguration;
import fr.ixsario.lib.project.ObjectUtils;

/**
 * A thread configuration that also holds a block size.
 */
public class DataReductionThreadConfiguration extends ThreadConfiguration {

    /**
     * Block size stored next to the inherited pool settings; the no-argument constructor sets it
     * to 0.
     */
    private int blockSize;

    /**
     * Constructor
     */
    public DataReductionThreadConfiguration() {
        super();
        blockSize = 0;
    }

    /**
     * Constructor
     * 
     * @param corePoolSize
     * @param useSystemCores
     * @param maximumPoolSize
     * @param keepAliveTime
     * @param taskTimeout
     * @param blockSize
     * @param multiThreadAllowed
     */
    public DataReductionThreadConfiguration(int corePoolSize, boolean useSystemCores, int maximumPoolSize,
            long keepAliveTime, long taskTimeout, int blockSize, boolean multiThreadAllowed) {
        super(corePoolSize, useSystemCores, maximumPoolSize, keepAliveTime, taskTimeout, multiThreadAllowed);
        this.blockSize = blockSize;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (obj == null) {
            equals = false;
        } else if (obj.getClass().equals(getClass())) {
            DataReductionThreadConfiguration configuration = (DataReductionThreadConfiguration) obj;
            equals = (getCorePoolSize() == configuration.getCorePoolSize())
                    && (getMaximumPoolSize() == configuration.getMaximumPoolSize())
                    && (getKeepAliveTime() == configuration.getKeepAliveTime())
                    && (getTaskTimeout() == configuration.getTaskTimeout())
                    && (getBlockSize() == configuration.getBlockSize())
                    && (isMultiThreadAllowed() == configuration.isMultiThreadAllowed());
        } else {
            equals = false;
        }
        return equals;
    }

    @Override
    public int hashCode() {
        // Starts from a fixed seed and folds in the class and each compared field with multiplier
        // 871, in a fixed order.
        int code = 1277613;
        int mult = 871;
        code = code * mult + getClass().hashCode();
        code = code * mult + getCorePoolSize();
        code = code * mult + getMaximumPoolSize();
        // The long times are narrowed to int, keeping only their low 32 bits; for example, a
        // keep-alive of 4294967301 contributes 5, the same as a keep-alive of 5.
        code = code * mult + (int) getKeepAliveTime();
        code = code * mult + (int) getTaskTimeout();
        code = code * mult + getBlockSize();
        code = code * mult + ObjectUtils.generateHashCode(isMultiThreadAllowed());
        return code;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getName());
        builder.append("{corePoolSize = ").append(getCorePoolSize());
        builder.append(", maximumPoolSize = ").append(getMaximumPoolSize());
        // Both time values are labelled in seconds in the printed text.
        builder.append(", taskTimeout = ").append(getTaskTimeout()).append('s');
        builder.append(", keepAliveTime = ").append(getKeepAliveTime()).append('s');
        builder.append(", blockSize = ").append(getBlockSize());
        builder.append(", multiThreadAllowed = ").append(isMultiThreadAllowed()).append('}');
        return builder.toString();
    }

    @Override
    public DataReductionThreadConfiguration clone() {
        return (DataReductionThreadConfiguration) super.clone();
    }

}
