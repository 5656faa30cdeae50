package fr.ixsario.fusion.image.data.context;

/**
 * A Context Callable executor to handle a collection of {@link Callable}.<br/>
 * @param C A callable.
 * @param R Results tasks metrics or any result type.
 */
public interface IContextCallableExecutor<C, R> extends IContextCallable<C> {

    /**
     * Operation for the all tasks shutdown.
     * It is best-effort terminating action as well as the instance it self.
     * Once it has been called, the executor is still able to perform some tasks.
     * @param cleanListTasks boolean flag to clean the list task result.
     */
    public void shutdownAllTasks(boolean cleanListTasks);

    /**
     * Get all result tasks been perform before calling the method.
     * @return Object  all precedent result tasks been performed.
     */
    public R getAllResultsTasksMetrics();

    /**
     * Get the Task name. This name didn't have to change once the task id created or run. 
     * @return String
     */
    @Override
    public String getTaskName();
}
