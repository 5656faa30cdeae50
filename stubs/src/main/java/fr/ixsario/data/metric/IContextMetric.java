// Stand-in for the outside library fr.ixsario.data (data binding): something that measures its tasks.
package fr.ixsario.data.metric;

import java.util.List;

/**
 * Something that measures the tasks it runs.
 */
public interface IContextMetric {

    /**
     * @return The metrics it fills
     */
    public List<TaskMetric> getAllResultsTasksMetrics();

    /**
     * Forgets every sample of its metrics.
     */
    public void resetAllMetrics();

}
