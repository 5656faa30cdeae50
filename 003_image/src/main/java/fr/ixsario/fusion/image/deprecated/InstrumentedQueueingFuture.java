/*
 * FutureTask wrapper that runs an inner RunnableFuture and, once finished, pushes that inner
 * future onto a shared completion queue.
 */
package fr.ixsario.fusion.image.deprecated;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public class InstrumentedQueueingFuture<V> extends FutureTask<V> {

    private final Future<V> task;
    private final BlockingQueue<Future<V>> completionQueue;

    public InstrumentedQueueingFuture(RunnableFuture<V> task, BlockingQueue<Future<V>> completionQueue) {
        // The inner task runs as a Runnable with a null result, so get() on this wrapper yields
        // null and the real result comes from the queued inner future.
        super(task, null);
        this.completionQueue = completionQueue;
        this.task = task;
    }

    @Override
    protected void done() {
        completionQueue.add(task);

    }

    public Future<V> getTask() {
        return task;
    }

    /**
     * @return the position of this flat index.
     */
    @SuppressWarnings("unchecked")
    public int getTaskPosition() {
        // Returns -1 when the inner task is not an InstrumentedRunnableFuture; getNameTask returns
        // null in that case.
        int position = -1;
        if (task != null && task instanceof InstrumentedRunnableFuture<?>) {
            final InstrumentedRunnableFuture<V> runnableFutur = (InstrumentedRunnableFuture<V>) task;
            position = runnableFutur.getPositionFlatIndex();
        }
        return position;
    }

    /**
     * @return the name of the task executed.
     */
    @SuppressWarnings("unchecked")
    public String getNameTask() {
        String name = null;
        if (task != null && task instanceof InstrumentedRunnableFuture<?>) {
            final InstrumentedRunnableFuture<V> runnableFutur = (InstrumentedRunnableFuture<V>) task;
            name = runnableFutur.getNameTask();
        }
        return name;
    }

}
