// Stand-in for the outside library org.cdma (Common Data Model Access): switch for time measures.
package org.cdma.utils;

/**
 * Tells whether readers should measure and log the time they spend. Set by the system property
 * <code>cdma.metrics</code> (true/false) or by {@link #setUseMetrics(boolean)}.
 */
public class MetricsUtils {

    private static volatile boolean useMetrics = Boolean.getBoolean("cdma.metrics");

    private MetricsUtils() {
    }

    public static boolean isUseMetrics() {
        return useMetrics;
    }

    public static void setUseMetrics(boolean use) {
        useMetrics = use;
    }
}
