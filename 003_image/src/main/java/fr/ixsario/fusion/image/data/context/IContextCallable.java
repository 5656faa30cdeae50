package fr.ixsario.fusion.image.data.context;

import java.util.concurrent.Callable;

/**
 * A Callable that also exposes a fixed task name and its result's flat index.
 */
public interface IContextCallable<V> extends Callable<V> {

    /**
     * Get the Task name.
     * It didn't have to change once the task id created or submit (run). 
     * @return String
     */
    public String getTaskName();

    /**
     * Return the current position result considering the flat Index 
     * @return int
     */
    public int getPositionFlatIndex();
}
