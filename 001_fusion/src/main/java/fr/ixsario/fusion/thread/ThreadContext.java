package fr.ixsario.fusion.thread;

import fr.ixsario.fusion.data.context.IImageContext;

/**
 * Thread class that holds an image context.
 */
public class ThreadContext extends Thread {
    // Holder for the image context object
    private ThreadLocal<IImageContext> imageCtxData;

    /**
     * Constructor
     *
     * @param group
     * @param target
     * @param name
     * @param stackSize
     */
    public ThreadContext(ThreadGroup group, Runnable target, String name, long stackSize) {
        super(group, target, name, stackSize);
        // The ThreadLocal binds values to the calling thread, not to this Thread object.
        // setCtx()/getImageContextData() called from another thread act on that thread's value.
        imageCtxData = new ThreadLocal<IImageContext>();
    }

    /**
     * Sets the image context
     *
     * @param value
     */
    public void setCtx(IImageContext value) {
        imageCtxData.set(value);
    }

    /**
     * Retrieves the image context
     *
     * @return an {@link IImageContext}
     */
    public IImageContext getImageContextData(){
        return imageCtxData.get();
    }

    @Override
    protected void finalize() throws Throwable {
        // Drops the holder reference before the superclass finalization.
        imageCtxData = null;
        super.finalize();
    }
}
