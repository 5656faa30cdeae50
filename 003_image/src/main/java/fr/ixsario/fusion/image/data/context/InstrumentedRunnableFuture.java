package fr.ixsario.fusion.image.data.context;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A {@link RunnableFuture} that records when its task was submitted and when it started, and
 * tells the name and image position of an {@link IContextCallable} task.
 */
public class InstrumentedRunnableFuture<V> implements RunnableFuture<V> {

    private final RunnableFuture<V> future;
    private final Callable<V> callable;
    private final long taskSubmissionTime;
    private volatile long taskExecutionStartTime;

    public InstrumentedRunnableFuture(RunnableFuture<V> future, Callable<V> callable) {
        this.future = future;
        this.callable = callable;
        taskSubmissionTime = System.currentTimeMillis();
        taskExecutionStartTime = 0;
    }

    @Override
    public void run() {
        taskExecutionStartTime = System.currentTimeMillis();
        future.run();
    }

    public long getTaskSubmissionTime() {
        return taskSubmissionTime;
    }

    /**
     * @return When the task started, in ms (0 before).
     */
    public long getTaskExecutionStartTime() {
        return taskExecutionStartTime;
    }

    /**
     * @return The flat index of the image the task treats, or -1 if unknown.
     */
    public int getPositionFlatIndex() {
        return callable instanceof IContextCallable ? ((IContextCallable<V>) callable).getPositionFlatIndex() : -1;
    }

    public String getNameTask() {
        return callable instanceof IContextCallable ? ((IContextCallable<V>) callable).getTaskName() : null;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return future.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return future.isCancelled();
    }

    @Override
    public boolean isDone() {
        return future.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        return future.get();
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return future.get(timeout, unit);
    }

}
