package fr.ixsario.fusion.image.data.context;

import fr.ixsario.fusion.image.data.context.metric.IContextMetric;
import fr.ixsario.fusion.image.manager.IContextManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread pool that feeds the shared SizeMetric counters. Keep-alive times are in seconds.
 */
public class InstrumentedThreadPoolExecutor extends ThreadPoolExecutor implements IContextMetric {

    private Long startFisrtTime = new Long(0);

    private static long NUMBER_ONE = 1L;

    private final String applicationId;

    public InstrumentedThreadPoolExecutor(final String applicationId, final IContextExecutor contextExecutor, ThreadFactory threadFactory) {
        // The queue is unbounded, so ThreadPoolExecutor never grows past the core size, and tasks
        // are refused only after shutdown.
        super(contextExecutor.getNbCorePoolSize(), contextExecutor.getMaxPoolSize(), contextExecutor.getKeepAliveTime(),
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                threadFactory,
                new MyRejectedExecutionHandler(applicationId));
        this.applicationId = applicationId;

    }

    public InstrumentedThreadPoolExecutor(final String applicationId, int corePoolSize, int maximumPoolSize,
            long keepAliveTime, int capacityQueue, ThreadFactory threadFactory) {
        // Bounded queue: threads beyond the core size start only when it is full, and refusal
        // follows once maximumPoolSize is reached as well.
        super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(capacityQueue), threadFactory, new MyRejectedExecutionHandler(applicationId));

        this.applicationId = applicationId;
    }

    /**
     * Returns a {@code RunnableFuture} for the given callable task.
     * 
     * @param callable
     *            the callable task being wrapped
     * @param <T>
     *            the type of the returned Future's result
     * @return a {@code RunnableFuture} which, when run, will call the
     *         underlying callable and which, as a {@code Future}, will yield
     *         the callable's result as its result and provide for
     *         cancellation of the underlying task
     */
    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        RunnableFuture<T> runnableFuture = null;

        try {
            // The end-to-end clock starts at the first Callable handed to newTaskFor. It is never
            // reset afterwards.
            if (this.startFisrtTime == 0) {
                this.startFisrtTime = new Long(System.currentTimeMillis());
            }
            runnableFuture = taskFor(super.newTaskFor(callable), callable);

        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.WARNING, "Threads Interrupted");
        }

        return runnableFuture;

    }

    @Override
    public void execute(Runnable task) {

        try {

            // Counted before super.execute, so refused tasks are counted too.
            IContextManager.SizeMetric.TASK_COUNT.update(NUMBER_ONE);

            super.execute(task);

        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.WARNING, "Threads Interrupted");

        }

    }

    /**
     * Method invoked prior to executing the given Runnable in the given
     * thread.
     * 
     * This implementation calculates queued latency time for task
     * 
     * @param worker
     *            the thread that will run task
     * @param task
     *            the task that will be executed
     */
    @Override
    protected void beforeExecute(final Thread worker, final Runnable task) {

        try {

            final InstrumentedRunnableFuture<Object> instrumentedFutur = getInstrumentedTask(task);

            // Wait time is submission to start, in milliseconds. It is recorded only for unwrapped
            // InstrumentedRunnableFuture tasks that are not cancelled.
            if ((instrumentedFutur != null) && (!(instrumentedFutur.isCancelled()))) {
           
                IContextManager.SizeMetric.TASK_QUEUE_WAIT_TIME
                        .update(System.currentTimeMillis() - instrumentedFutur
                                .getTaskSubmissionTime());
            }

        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.WARNING, "Threads Interrupted");
        }

    }

    /**
     * Method invoked upon completion of execution of the given Runnable.
     * This method is invoked by the thread that executed the task.
     * 
     * This implementation calculates execution time for task
     * 
     * @param task
     *            the runnable that has completed
     * @param t
     *            the exception that caused termination, or null if
     *            execution completed normally
     */
    @Override
    protected void afterExecute(final Runnable task, final Throwable t) {
      
        try {

            final InstrumentedRunnableFuture<?> instrumentedFutur = getInstrumentedTask(task);

            // Run time is measured up to the end of execution. The same rules as the wait-time
            // metric apply.
            if ((instrumentedFutur != null) && (!(instrumentedFutur.isCancelled()))) {

                IContextManager.SizeMetric.TASK_EXECUTION_TIME
                        .update(System.currentTimeMillis() - instrumentedFutur
                                .getTaskExecutionStartTime());

            }
        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.WARNING, "Threads Interrupted");
        }

    }

    /**
     * Method invoked when the Executor has terminated. This implementation
     * records the time elapsed since the first submitted task.
     * 
     * @see java.util.concurrent.ThreadPoolExecutor#terminated()
     */
    @Override
    protected void terminated() {
        // use when all the threadPool is terminated

        try {

            if (startFisrtTime != 0) {
                IContextManager.SizeMetric.TASK_END_TO_END_TIME.update(System
                        .currentTimeMillis() - startFisrtTime);
            }

        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.WARNING, "Threads Interrupted");
        }

    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(final Runnable runnable,
            final T value) {
        RunnableFuture<T> runnableFuture = null;

        try {

            runnableFuture = super.newTaskFor(runnable, value);

        } catch (Exception e) {
            Logger.getLogger(applicationId).log(Level.WARNING, "Threads Interrupted");
        }

        return runnableFuture;

    }

    private <T> RunnableFuture<T> taskFor(final RunnableFuture<T> future,
            final Callable<T> callable) {
        return new InstrumentedRunnableFuture<T>(future, callable);

    }

    @Override
    public void resetAllMetrics() {

        IContextManager.SizeMetric.TASK_COUNT.getMetric().reset();
        IContextManager.SizeMetric.REJECTED_TASK_COUNT.getMetric().reset();

        IContextManager.SizeMetric.TASK_QUEUE_WAIT_TIME.getMetric().reset();
        IContextManager.SizeMetric.TASK_EXECUTION_TIME.getMetric().reset();
        IContextManager.SizeMetric.TASK_END_TO_END_TIME.getMetric().reset();

    }

   

    /**
     * Finds an InstrumentedRunnableFuture only inside an InstrumentedQueueingFuture. Any other
     * Runnable gives null, and then no timing is recorded.
     */
    private <T> InstrumentedRunnableFuture<T> getInstrumentedTask(
            Runnable task) {
        InstrumentedRunnableFuture<T> instrumentedFutur = null;
        if (task instanceof InstrumentedQueueingFuture) {
           
            final InstrumentedQueueingFuture<T> instrumentedQFutur = (InstrumentedQueueingFuture<T>) task;
            if (instrumentedQFutur != null) {
                final Future<T> instrumentedTask = instrumentedQFutur.getTask();

                if ((instrumentedTask instanceof InstrumentedRunnableFuture)) {
                    instrumentedFutur = (InstrumentedRunnableFuture<T>) instrumentedTask;

                }

            }

        }
        return instrumentedFutur;

    }

    @Override
    public List<IContextManager.SizeMetric> getAllResultsTasksMetrics() {

        List<IContextManager.SizeMetric> listTasks = new ArrayList<IContextManager.SizeMetric>();
        listTasks.add(IContextManager.SizeMetric.REJECTED_TASK_COUNT);
        listTasks.add(IContextManager.SizeMetric.TASK_QUEUE_WAIT_TIME);
        listTasks.add(IContextManager.SizeMetric.TASK_EXECUTION_TIME);
        listTasks.add(IContextManager.SizeMetric.TASK_COUNT);
        listTasks.add(IContextManager.SizeMetric.TASK_END_TO_END_TIME);

        return listTasks;
    }

}
