package fr.ixsario.fusion.image.data.context.metric;

import fr.ixsario.fusion.image.manager.IContextManager;

import java.util.List;

/**
 * Gives access to the metrics of every user task in a context and resets them together.
 */
public interface IContextMetric {
    /**
     * get all results metrics of all context user task of a context
     * 
     * @return
     */
    List<IContextManager.SizeMetric> getAllResultsTasksMetrics();

    /**
     * reset all metrics in a context tasks
     */
    void resetAllMetrics();
}
