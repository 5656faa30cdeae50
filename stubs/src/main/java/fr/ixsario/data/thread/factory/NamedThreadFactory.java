// Stand-in for the outside library fr.ixsario.data (data binding): makes threads with numbered names.
package fr.ixsario.data.thread.factory;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadFactory} whose threads are named by a prefix and a number that grows from 1.
 */
public class NamedThreadFactory implements ThreadFactory {

    protected final ThreadGroup group;
    protected final String namePrefix;
    protected final AtomicInteger threadNumber;

    /**
     * @param nameStart The prefix of the names
     */
    public NamedThreadFactory(String nameStart) {
        SecurityManager security = System.getSecurityManager();
        group = security == null ? Thread.currentThread().getThreadGroup() : security.getThreadGroup();
        namePrefix = nameStart == null ? "" : nameStart;
        threadNumber = new AtomicInteger(1);
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = generateThread(r);
        if (thread.isDaemon()) {
            thread.setDaemon(false);
        }
        if (thread.getPriority() != Thread.NORM_PRIORITY) {
            thread.setPriority(Thread.NORM_PRIORITY);
        }
        return thread;
    }

    /**
     * Makes the thread for a task.
     * 
     * @param r The task
     * @return The thread, named after the prefix and the next number
     */
    protected Thread generateThread(Runnable r) {
        return new Thread(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
    }

}
