package fr.ixsario.fusion.image.deprecated;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RunnableFuture;

/**
 * A wrapper for submitted tasks, ordered by priority.
 * At the end of the execution, the wrapped task is put in a completion queue.
 */
@SuppressWarnings("unchecked")
@Deprecated
public class InstrumentedPriorityQueueingFuture<V> extends FutureTask<V> implements Comparable<InstrumentedPriorityQueueingFuture<V>> {

    /**
     * null when built from a Callable; getTaskPosition then returns -1 and getNameTask returns
     * null.
     */
    private final Future<V> task;
    private final PriorityBlockingQueue<Future<V>> completionQueue;

    // Priority to process first
    volatile int priority = 0;

    /**
     * Builds an instrumented blocking queue with a provided completion queue.
     * 
     * @param task
     *            the task to run
     * @param completionQueue
     *            the completion queue in which this task must put its result
     * @param priority
     *            The priority
     */
    public InstrumentedPriorityQueueingFuture(RunnableFuture<V> task, PriorityBlockingQueue<Future<V>> completionQueue,
            int priority) {
        // The wrapped task runs as a Runnable with a null result, so this wrapper's get() yields
        // null and the real value stays in the wrapped task.
        super(task, null);
        this.completionQueue = completionQueue;
        this.task = task;
        this.priority = priority;
    }

    /**
     * Builds an instrumented blocking queue with a new completion queue if no
     * completion queue is provided.
     * 
     * @param callable
     *            the callable of the task to run
     * @param completionQueue
     *            the completion queue in which this task must put its result
     * @param priority
     *            The priority
     */
    public InstrumentedPriorityQueueingFuture(Callable<V> callable, PriorityBlockingQueue<Future<V>> completionQueue,
            int priority) {
        super(callable);
        this.task = null;
        // A new queue is created when none is given, so completionQueue is never null after this
        // constructor.
        if (completionQueue == null) {
            this.completionQueue = new PriorityBlockingQueue<Future<V>>();
        } else {
            this.completionQueue = completionQueue;
        }
        this.priority = priority;
    }

    @Override
    protected void done() {
        // Runs once, on normal end, failure or cancel, and queues the wrapped task, or this
        // wrapper when built from a Callable.
        completionQueue.add(this.task != null ? (Future<V>) this.task : this);

    }

    public Future<V> getTask() {
        return task;
    }

    /**
     * @return the position of this flat operation index.
     */
    public int getTaskPosition() {
        int position = -1;
        // -1 when the wrapped task is not an InstrumentedRunnableFuture.
        if (task != null && task instanceof InstrumentedRunnableFuture<?>) {
            final InstrumentedRunnableFuture<V> runnableFutur = (InstrumentedRunnableFuture<V>) task;
            position = runnableFutur.getPositionFlatIndex();
        }
        return position;
    }

    /**
     * @return the name of the task executed.
     */
    public String getNameTask() {
        String name = null;
        if (task != null && task instanceof InstrumentedRunnableFuture<?>) {
            final InstrumentedRunnableFuture<V> runnableFutur = (InstrumentedRunnableFuture<V>) task;
            name = runnableFutur.getNameTask();
        }
        return name;
    }

    @Override
    public int compareTo(InstrumentedPriorityQueueingFuture<V> o) {
        // Ascending order: in a PriorityBlockingQueue the lowest priority value reaches the head
        // first.
        return Integer.valueOf(this.priority).compareTo(o.priority);
    }

}
