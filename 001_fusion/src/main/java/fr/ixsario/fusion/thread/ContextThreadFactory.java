package fr.ixsario.fusion.thread;

import fr.ixsario.data.thread.factory.NamedThreadFactory;

/**
 * Thread factory that generates {@link ThreadContext} threads.
 */
public class ContextThreadFactory extends NamedThreadFactory {

    private static final String DEFAULT_NAME = "poolContext-";

    /**
     * Constructor
     */
    public ContextThreadFactory() {
        this(DEFAULT_NAME);
    }

    /**
     * Constructor
     * 
     * @param nameStart The beginning of generated thread names.
     */
    public ContextThreadFactory(String nameStart) {
        super(nameStart);
    }

    @Override
    protected Thread generateThread(Runnable r) {
        // A stack size of 0 lets the JVM choose its default thread stack size. Names are
        // namePrefix followed by an increasing counter.
        return new ThreadContext(group, r, namePrefix + threadNumber.getAndIncrement(), 0);
    }

}
