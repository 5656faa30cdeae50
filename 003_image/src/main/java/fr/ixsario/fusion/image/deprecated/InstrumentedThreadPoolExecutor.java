/*
 * Runs image treatment tasks on a thread pool that records task metrics and, each time a
 * block-reading task finishes, submits that block's per-image treatment tasks and the read of the
 * next block to itself, so one first submission walks the whole scan. newTaskFor wraps each
 * Callable in an InstrumentedRunnableFuture, whose timestamps beforeExecute and afterExecute use
 * for queue-wait and execution times. afterExecute also shuts the pool down after the last
 * position or an empty block, and calls shutdownNow once the image manager reports cancellation.
 * terminated records the end-to-end time, stops the last-task executor and traces metrics in block
 * mode.
 */
package fr.ixsario.fusion.image.deprecated;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.metric.IContextMetric;
import fr.ixsario.data.metric.TaskMetric;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.data.context.TaskCtxUpdateImageViewer;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.manager.IContextManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.fusion.thread.DataReductionThreadConfiguration;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.LoggerFactory;

@Deprecated
public class InstrumentedThreadPoolExecutor extends ThreadPoolExecutor implements IContextMetric {
	private static final String TASKS_INTERRUPTED = "Tasks Interrupted";
	private static final String THREADS_INTERRUPTED = "Threads Interrupted";

	/**
	 * Time the first Callable was wrapped; zero means none since resetAllMetrics, and terminated
	 * then skips the end-to-end metric.
	 */
	private long startFisrtTime = 0;
	private static long NUMBER_ONE = 1;

	private final String applicationId;
	private final int imagesPerBlock;
	private final int[] shape;
	private final IAcquisitionDataManager acquisitionDataManager;
	private final IContextManager contextManager;
	private final ScanData scanData;
	private final IImageRoiManager imageRoiManager;
	private final ImageManager imgManager;
	private final MacroManager macroManager;
	private final ProgressionManager progressionManager;
	/**
	 * Operation index copied into every chained TaskReadImageBlock; stays zero until
	 * setInitialOperationIndex is called, so it must be set before the first block completes.
	 */
	private int initialOperationIndex;
	private final ExecutorService executorLastTask;
	/**
	 * Latched cancellation flag, volatile because afterExecute runs on worker threads; once true
	 * it is never cleared, so every later afterExecute returns early through
	 * shutdownIfInterrupted.
	 */
	private volatile boolean interrupted;

	public InstrumentedThreadPoolExecutor(String applicationId, long taskTimeout, int imagesPerBlock,
			int[] shape, IAcquisitionDataManager acquisitionDataManager,
			IContextManager contextManager, ScanData scanData, IImageRoiManager imageRoiManager,
			ImageManager imgManager, MacroManager macroManager,
			ProgressionManager progressionManager, ExecutorService executorLastTask,
		    DataReductionThreadConfiguration threadConfiguration,
			ThreadFactory threadFactory) {
		// A queue capacity of Integer.MAX_VALUE makes the queue effectively unbounded, so the pool
		// does not grow past corePoolSize (extra threads start only when the queue refuses a
		// task).
		this(applicationId, taskTimeout, imagesPerBlock, shape, acquisitionDataManager, contextManager, scanData,
				imageRoiManager, imgManager, macroManager, progressionManager, executorLastTask,
				threadConfiguration.getCorePoolSize(), threadConfiguration.getMaximumPoolSize(),
				threadConfiguration.getKeepAliveTime(), Integer.MAX_VALUE, threadFactory);
	}

	public InstrumentedThreadPoolExecutor(String applicationId, long taskTimeout, int imagesPerBlock,
			int[] shape, IAcquisitionDataManager acquisitionDataManager,
			IContextManager contextManager, ScanData scanData, IImageRoiManager imageRoiManager,
			ImageManager imgManager, MacroManager macroManager,
			ProgressionManager progressionManager, ExecutorService executorLastTask,
			int corePoolSize, int maximumPoolSize, long keepAliveTime,int capacityQueue,
			ThreadFactory threadFactory) {

		// keepAliveTime is taken in seconds; rejected tasks go to MyRejectedExecutionHandler,
		// which only logs them, so they are not run.
		super(corePoolSize, maximumPoolSize, keepAliveTime, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(capacityQueue), threadFactory,
				new MyRejectedExecutionHandler(applicationId));
		this.imagesPerBlock = imagesPerBlock;
		this.applicationId = applicationId;
		this.shape = shape;
		this.acquisitionDataManager = acquisitionDataManager;
		this.contextManager = contextManager;
		this.scanData = scanData;
		this.imageRoiManager = imageRoiManager;
		this.imgManager = imgManager;
		this.macroManager = macroManager;
		this.progressionManager = progressionManager;
		this.executorLastTask = executorLastTask;
		interrupted = false;
	}

	public int getInitialOperationIndex() {
		return initialOperationIndex;
	}

	public void setInitialOperationIndex(int initialOperationIndex) {
		this.initialOperationIndex = initialOperationIndex;
	}

	/**
	 * Every Callable is wrapped so the hooks can recover its timestamps and original callable; if
	 * wrapping throws, a warning is logged and null is returned.
	 */
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
		RunnableFuture<T> runnableFuture = null;
		try {
			if (startFisrtTime == 0) {
				startFisrtTime = System.currentTimeMillis();
			}
			runnableFuture = taskFor(super.newTaskFor(callable), callable);
		} catch (Exception e) {
			LoggerFactory.getLogger(applicationId).warn(THREADS_INTERRUPTED);
		}
		return runnableFuture;
	}

	/**
	 * Counts every submission in TASK_COUNT before handing it on, including ones the pool then
	 * rejects; exceptions from super.execute are logged and swallowed.
	 */
	@Override
	public void execute(Runnable task) {
		try {
			TaskMetric.TASK_COUNT.update(NUMBER_ONE);
			super.execute(task);
		} catch (Exception e) {
			LoggerFactory.getLogger(applicationId).warn(THREADS_INTERRUPTED);
		}
	}

	/**
	 * Queue wait is now minus the wrapper's submission time; tasks getInstrumentedTask cannot
	 * unwrap, and cancelled ones, are not measured.
	 */
	@Override
	protected void beforeExecute(Thread worker, Runnable task) {
		try {
			final InstrumentedRunnableFuture<Object> instrumentedFutur = getInstrumentedTask(task);
			if ((instrumentedFutur != null) && !instrumentedFutur.isCancelled()) {
				TaskMetric.TASK_QUEUE_WAIT_TIME.update(System.currentTimeMillis()
						- instrumentedFutur.getTaskSubmissionTime());
			}

		} catch (Exception e) {
			LoggerFactory.getLogger(applicationId).warn(THREADS_INTERRUPTED);
		}
	}

	@Override
	protected void afterExecute(Runnable task, Throwable t) {

		try {
			// Cancellation seen by any worker is latched before deciding whether to chain more
			// work.
			interrupted = interrupted || imgManager.isCanceled();
			final InstrumentedRunnableFuture<Object> instrumentedFutur = getInstrumentedTask(task);

			// When interrupted, shutdownIfInterrupted has already called shutdownNow and nothing
			// more is submitted.
			if (!shutdownIfInterrupted()) {
				boolean shouldShutDown = false;
				if ((instrumentedFutur != null) && !instrumentedFutur.isCancelled()) {
					TaskMetric.TASK_EXECUTION_TIME.update(System.currentTimeMillis()
							- instrumentedFutur.getTaskExecutionStartTime());
					final Callable<?> call = instrumentedFutur.getCallableTask();
					// Exact class comparison, so subclasses of TaskReadImageBlock or
					// TaskTreatImage take neither branch.
					if (call.getClass() == TaskReadImageBlock.class) {
						// get() returns at once because the task has already finished; if the read
						// failed it throws, and the outer catch shuts the pool down.
						ASingleImageTreatmentTask[] tasks = (ASingleImageTreatmentTask[]) instrumentedFutur
								.get();
						// purge drops cancelled futures from the work queue before new tasks are
						// queued.
						purge();
						int[] newPos = null;
						// A null or empty block means nothing is left to read: the pool is marked
						// for shutdown and the loop below submits nothing.
						if ((tasks == null) || (tasks.length <= 0)) {
							shouldShutDown = true;
							tasks = new ASingleImageTreatmentTask[0];
						} else {
							ASingleImageTreatmentTask lastTask = tasks[tasks.length - 1];
							// The next block starts after the last image's position; a null last
							// entry or one flagged as last position ends the chain instead.
							if ((lastTask == null) || lastTask.isLastPosition) {
								shouldShutDown = true;
							} else {
								newPos = lastTask.positions.clone();
							}
						}
						// incrementPosition changes position in place within shape; a false return
						// means no position is left, which ends the chain.
						if (newPos != null) {
							int[] position = newPos.clone();
							// chain the reading of the next block, if any
							if (ArrayUtils.incrementPosition(shape, position)) {
								TaskReadImageBlock readBlockTask = new TaskReadImageBlock(
										acquisitionDataManager, contextManager, applicationId,
										scanData, imageRoiManager, imgManager, macroManager,
										progressionManager, shape, position.clone(),
										imagesPerBlock, initialOperationIndex);
								// The next read is queued ahead of this block's treatment tasks,
								// so reading the next block overlaps their treatment.
								submit(readBlockTask);
							} else {
								shouldShutDown = true;
								newPos = null;
							}
						}

						// Submission stops as soon as cancellation is seen; a task flagged as last
						// position or with null positions also marks the pool for shutdown.
						for (ASingleImageTreatmentTask imageTreatmentTask : tasks) {
							if (imgManager.isCanceled()) {
								interrupted = true;
								break;
							}
							submit(imageTreatmentTask);
							if (imageTreatmentTask.isLastPosition || imageTreatmentTask.positions==null){
								shouldShutDown = true;
							}
						}
						if (imgManager.isCanceled()) {
							interrupted = true;
						}
					} else if (call.getClass() == TaskTreatImage.class) {
						// Only the task flagged as last position triggers the viewer update, built
						// from the context it returned and run on the separate last-task executor.
						ASingleImageTreatmentTask treatmentTask = (ASingleImageTreatmentTask) call;
						if (treatmentTask.isLastPosition) {
							IImageContext ctx = (IImageContext) instrumentedFutur.get();
							executorLastTask.submit(new TaskCtxUpdateImageViewer(imgManager, ctx,
									applicationId));
						}
					}
				}

				// Checked again because cancellation may have been latched during the submissions
				// above; otherwise a pending shutdown() lets already queued tasks finish while
				// refusing new ones.
				if (!shutdownIfInterrupted()) {
					if (shouldShutDown) {
						shutdown();
					}
				}

			}
		} catch (Throwable e) {
			// Any failure, including a failed task surfaced by get(), stops the pool from
			// accepting new tasks; queued ones still run.
			e.printStackTrace();
			LoggerFactory.getLogger(applicationId).warn(THREADS_INTERRUPTED);
			shutdown();
		}
	}

	/**
	 * Returns true whenever the flag is set, but calls shutdownNow, which interrupts workers and
	 * drains the queue, only while the pool is neither terminating nor terminated.
	 */
	protected boolean shutdownIfInterrupted() {
		boolean shutdown;
		if (interrupted) {
			shutdown = true;
			if (!isTerminated() && !isTerminating()) {
				LoggerFactory.getLogger(applicationId).warn(TASKS_INTERRUPTED);
				shutdownNow();
			}
		} else {
			shutdown = false;
		}
		return shutdown;
	}

	/**
	 * Called once when the pool has fully stopped; metrics are traced only in block mode, when
	 * imagesPerBlock is above one.
	 */
	@Override
	protected void terminated() {
		try {
			if (startFisrtTime != 0) {
				TaskMetric.TASK_END_TO_END_TIME.update(System.currentTimeMillis() - startFisrtTime);
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(applicationId).warn(THREADS_INTERRUPTED);
		}
		executorLastTask.shutdown();
		boolean traceMetrics = imagesPerBlock > 1;
		 if (traceMetrics) {
			 contextManager.traceMetrics(getAllResultsTasksMetrics(), true);
		 }
	}

	/**
	 * Runnable submissions are not wrapped, so they get no queue-wait or execution metrics.
	 */
	@Override
	protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
		RunnableFuture<T> runnableFuture = null;
		try {
			runnableFuture = super.newTaskFor(runnable, value);
		} catch (Exception e) {
			LoggerFactory.getLogger(applicationId).warn(THREADS_INTERRUPTED);
		}
		return runnableFuture;
	}

	private <T> RunnableFuture<T> taskFor(RunnableFuture<T> future, Callable<T> callable) {
		return new InstrumentedRunnableFuture<T>(future, callable);
	}

	/**
	 * TaskMetric values are enum constants, so this clears them for every user, not just this
	 * pool, and restarts the end-to-end clock.
	 */
	public void resetAllMetrics() {
		startFisrtTime = 0;
		for (TaskMetric metric : TaskMetric.values()) {
			metric.getMetric().reset();
		}
	}

	/**
	 * Finds the wrapper either directly or inside an InstrumentedQueueingFuture; returns null for
	 * anything else, which the hooks treat as unmeasured.
	 */
	private <T> InstrumentedRunnableFuture<T> getInstrumentedTask(Runnable task) {
		final InstrumentedRunnableFuture<T> instrumentedFutur;
		if (task instanceof InstrumentedQueueingFuture) {
			final InstrumentedQueueingFuture<T> instrumentedQFutur = (InstrumentedQueueingFuture<T>) task;
			if (instrumentedQFutur != null) {
				Future<T> instrumentedTask = instrumentedQFutur.getTask();
				if (instrumentedTask instanceof InstrumentedRunnableFuture) {
					instrumentedFutur = (InstrumentedRunnableFuture<T>) instrumentedTask;
				} else {
					instrumentedFutur = null;
				}
			} else {
				instrumentedFutur = null;
			}

		} else if (task instanceof InstrumentedRunnableFuture) {
			instrumentedFutur = (InstrumentedRunnableFuture<T>) task;
		} else {
			instrumentedFutur = null;
		}
		return instrumentedFutur;
	}

	/**
	 * Fixed list of the five metrics this pool reports, in the order they are traced.
	 */
	public List<TaskMetric> getAllResultsTasksMetrics() {
		List<TaskMetric> listTasks = new ArrayList<TaskMetric>();
		listTasks.add(TaskMetric.REJECTED_TASK_COUNT);

		listTasks.add(TaskMetric.TASK_QUEUE_WAIT_TIME);

		listTasks.add(TaskMetric.TASK_EXECUTION_TIME);

		listTasks.add(TaskMetric.TASK_COUNT);

		listTasks.add(TaskMetric.TASK_END_TO_END_TIME);

		return listTasks;
	}


}
