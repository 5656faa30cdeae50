package fr.ixsario.fusion.image.data.context.metric;

/**
 * A named, resettable metric that exposes its sample count and its total sum.
 */
public interface Metric {

    String getName();

    String getDescription();

    /**
     * reset the metric
     */
    void reset();

    /**
     * returns a string witch describe the current state of the metric
     * 
     * @return
     */
    String getCurrentMetricState();

    long getNumberOfSamples();

    long getTotalSum();
}
