package fr.ixsario.fusion.image.manager;

import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.roi.MaskManager;
import fr.ixsario.comete.swing.util.mask.MaskController;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.image.data.context.metric.Metric;
import fr.ixsario.fusion.image.listener.IImageContextExecutorListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds what every image context shares (operation, processor, macro, image and progression
 * managers, the viewer's mask and ROI state) and the counters of the image tasks. As a boolean
 * target, it is told when a multi-loading starts and ends; as an image context executor listener,
 * it keeps the thread pool settings chosen by the user.
 */
public interface IContextManager extends IBooleanTarget, IImageContextExecutorListener {

    /**
     * Counters shared by the thread pools that read and treat images.
     */
    public static enum SizeMetric {
        TASK_COUNT("Task count", "Number of submitted tasks"),
        REJECTED_TASK_COUNT("Rejected task count", "Number of rejected tasks"),
        TASK_QUEUE_WAIT_TIME("Task queue wait time", "Time spent by tasks in queue (ms)"),
        TASK_EXECUTION_TIME("Task execution time", "Time spent by tasks in execution (ms)"),
        TASK_END_TO_END_TIME("Task end to end time", "Time from first submission to end of treatment (ms)");

        private final CounterMetric metric;

        private SizeMetric(String name, String description) {
            metric = new CounterMetric(name, description);
        }

        /**
         * Adds a sample to this metric.
         * 
         * @param value The sample value (a count or a time in ms).
         */
        public void update(long value) {
            metric.add(value);
        }

        public Metric getMetric() {
            return metric;
        }
    }

    /**
     * A thread-safe {@link Metric} that counts samples and sums their values.
     */
    public static class CounterMetric implements Metric {
        private final String name, description;
        private final AtomicLong samples = new AtomicLong(), sum = new AtomicLong();

        public CounterMetric(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public void add(long value) {
            samples.incrementAndGet();
            sum.addAndGet(value);
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public void reset() {
            samples.set(0);
            sum.set(0);
        }

        @Override
        public String getCurrentMetricState() {
            long count = samples.get(), total = sum.get();
            return name + ": samples=" + count + ", total=" + total + ", mean="
                    + (count == 0 ? 0 : total / (double) count);
        }

        @Override
        public long getNumberOfSamples() {
            return samples.get();
        }

        @Override
        public long getTotalSum() {
            return sum.get();
        }
    }

    public void setImageManager(ImageManager imageManager);

    public void setOperationManager(OperationManager operationManager);

    public OperationManager getOperationManager();

    public ProcessorManager getProcessorManager();

    public void setMacroManager(MacroManager macroManager);

    public void setProgressionManager(ProgressionManager progressionManager);

    public MaskController getMaskController();

    public void setMaskController(MaskController maskController);

    public IJRoiManager getRoiManager();

    public void setRoiManager(IJRoiManager roiManager);

    public MaskManager getMaskManager();

    public void setMaskManager(MaskManager maskManager);

    /**
     * @return The number of operation indexes one image uses.
     */
    public int getOperationCount();

}
