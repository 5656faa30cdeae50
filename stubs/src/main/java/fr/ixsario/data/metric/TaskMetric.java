// Stand-in for the outside library fr.ixsario.data (data binding): measures of task execution.
package fr.ixsario.data.metric;

/**
 * Measures of the execution of tasks, shared by every executor: each keeps its count of samples and
 * their sum.
 */
public enum TaskMetric {

    TASK_COUNT("task count"), REJECTED_TASK_COUNT("rejected task count"),
    TASK_QUEUE_WAIT_TIME("time in queue (ms)"), TASK_EXECUTION_TIME("execution time (ms)"),
    TASK_END_TO_END_TIME("end to end time (ms)");

    private final String description;
    private final Measure metric;

    private TaskMetric(String description) {
        this.description = description;
        metric = new Measure();
    }

    /**
     * Adds a sample.
     * 
     * @param value The sample
     */
    public void update(long value) {
        metric.add(value);
    }

    /**
     * @return The measure of this metric
     */
    public Measure getMetric() {
        return metric;
    }

    @Override
    public String toString() {
        return description + ": " + metric;
    }

    /**
     * A count of samples and their sum.
     */
    public static class Measure {
        private long count, sum;

        protected synchronized void add(long value) {
            count++;
            sum += value;
        }

        /**
         * Forgets every sample.
         */
        public synchronized void reset() {
            count = 0;
            sum = 0;
        }

        @Override
        public synchronized String toString() {
            return count + " samples, total " + sum + (count == 0 ? "" : ", mean " + (sum / (double) count));
        }
    }

}
