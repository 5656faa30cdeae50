package fr.ixsario.fusion.image.data.context;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the {@link ThreadContextImage} threads that treat images, named from a prefix and a count.
 */
public class ContextThreadFactory implements ThreadFactory {

    private final String namePrefix;
    private final AtomicInteger threadNumber;

    public ContextThreadFactory(String namePrefix) {
        this.namePrefix = namePrefix == null ? "poolContext-" : namePrefix;
        threadNumber = new AtomicInteger(1);
    }

    @Override
    public Thread newThread(Runnable r) {
        // A stack size of 0 lets the JVM choose
        Thread thread = new ThreadContextImage(null, r, namePrefix + threadNumber.getAndIncrement(), 0);
        thread.setDaemon(true);
        return thread;
    }

}
