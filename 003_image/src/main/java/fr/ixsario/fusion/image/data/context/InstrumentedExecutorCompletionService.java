/*
 * Submits callables to the instrumented pool and lets callers take them back once done. submit
 * returns the inner future, while the executor runs a queueing wrapper that shares the completion
 * queue read by take and poll.
 */
package fr.ixsario.fusion.image.data.context;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;

/**
 * A {@link CompletionService} on an {@link InstrumentedThreadPoolExecutor}: tasks are wrapped in
 * {@link InstrumentedRunnableFuture}s by the executor, then in {@link InstrumentedQueueingFuture}s
 * that put them in the completion queue once done.
 */
public class InstrumentedExecutorCompletionService<V> implements CompletionService<V> {

    private final InstrumentedThreadPoolExecutor executor;
    private final BlockingQueue<Future<V>> completionQueue;

    public InstrumentedExecutorCompletionService(InstrumentedThreadPoolExecutor executor) {
        this.executor = executor;
        completionQueue = new LinkedBlockingQueue<Future<V>>();
    }

    protected RunnableFuture<V> newTaskFor(Callable<V> task) {
        // The FutureTask does the work, the original callable is passed alongside it, and the
        // caller gets this wrapper back from submit.
        return new InstrumentedRunnableFuture<V>(new FutureTask<V>(task), task);
    }

    @Override
    public Future<V> submit(Callable<V> task) {
        RunnableFuture<V> future = newTaskFor(task);
        executor.execute(new InstrumentedQueueingFuture<V>(future, completionQueue));
        return future;
    }

    @Override
    public Future<V> submit(Runnable task, V result) {
        // The runnable becomes a callable that returns the given result, so both submit forms
        // share one path.
        return submit(Executors.callable(task, result));
    }

    @Override
    public Future<V> take() throws InterruptedException {
        // Blocks until a finished task is queued, whereas poll returns null when none is.
        return completionQueue.take();
    }

    @Override
    public Future<V> poll() {
        return completionQueue.poll();
    }

    @Override
    public Future<V> poll(long timeout, TimeUnit unit) throws InterruptedException {
        return completionQueue.poll(timeout, unit);
    }

}
