package fr.ixsario.fusion.task;

import java.util.concurrent.Callable;

/**
 * A task that treats data.
 *
 * @param <V> The type of treatment result.
 */
public interface IDataTask<V> extends Callable<V> {

    /**
     * Returns the name of the task.
     *
     * @return A {@link String}.
     */
    public String getTaskName();

    /**
     * Returns the flat index of the position of the data handled by this {@link IDataTask}.
     *
     * @return an <code>int</code>.
     */
    public int getPositionFlatIndex();

}
