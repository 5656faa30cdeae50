// Stand-in for the outside library fr.ixsario.data (data binding): gives the tasks of a calculation one by one.
package fr.ixsario.data.iterator;

import java.util.concurrent.Callable;

/**
 * Gives the tasks of a calculation one by one, to be run by one or more threads.
 * 
 * @param <V> The type of the tasks' results
 * @param <C> The type of the tasks
 * @param <E> The exception the calculation throws
 */
public interface CalculationIterator<V, C extends Callable<V>, E extends Exception> {

    /**
     * @return Whether another task is left
     */
    public boolean hasNext();

    /**
     * @return The next task
     */
    public C next();

    /**
     * @return The number of elements each task treats
     */
    public int getElementCount();

    /**
     * @return Whether the tasks may run in several threads at once
     */
    public boolean isThreadSafe();

    /**
     * Treats all the data in the calling thread, without tasks.
     * 
     * @throws E When that fails or is not possible
     */
    public void treatDataInASingleThread() throws E;

    /**
     * Releases what the iterator holds, once no more task is wanted.
     */
    public void close();

}
