/*
 * Callable that also exposes a task name and its flat position index.
 */
package fr.ixsario.fusion.image.deprecated;

import java.util.concurrent.Callable;

public interface IContextCallable<V> extends Callable<V> {

    String getTaskName();

    int getPositionFlatIndex();
}
