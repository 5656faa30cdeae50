package fr.ixsario.fusion.image.deprecated;

/**
 * This interface is used to schedule tasks of {@link IContextCallable}.
 * 
 * @param <C> the class inherits of {@link IContextCallable}.
 * @param <R> the {@link Callable} result type returned by this class.
 *            For example, use Collection if you launch scheduleAtFixedRate(...) or scheduleWithFixedDelay(...)
 */
public interface IContextCallableExecutor<C, R> extends IContextCallable<C> {

    /**
     * Shutdowns all tasks.
     * @param mayInterruptIfRunning true to kill all running thread and also call cancel() on threads.
     */
    void shutdownAllTasks(boolean mayInterruptIfRunning);

    /**
     * Returns the final result of all tasks in this executor.
     * <p>
     * Warning, the result of {@link Future} can be null if executor is schedule periodically.
     */
    R getAllResultsTasksMetrics();

    /**
     * Redeclared from IContextCallable. An executor is itself a callable task, so it gives a name
     * the same way the tasks it schedules do.
     */
    @Override
    String getTaskName();

}
