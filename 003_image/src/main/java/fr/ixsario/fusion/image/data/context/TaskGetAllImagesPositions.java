/*
 * Walks every position of a multi-dimensional scan shape. It submits one TaskGetCtxFlatData per
 * position to its own instrumented pool and collects the results in batches through a completion
 * service. The shared positions array is advanced in place after each submission until the last
 * position. A batch is drained once as many tasks are pending as the executor's submit count
 * allows. The context flagged as last is kept and, after all draining, handed to a single-thread
 * executor as a viewer update. Any exception cancels pending futures, and the finally block always
 * shuts both executors down.
 */
package fr.ixsario.fusion.image.data.context;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.fusion.image.manager.IContextManager;
import fr.ixsario.fusion.image.manager.IContextManager.SizeMetric;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.ProgressionManager;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TaskGetAllImagesPositions implements IContextCallableExecutor<IImageContext, List<SizeMetric>> {
	private static final String IMAGE_TREATMENT = "Image treatment ";

	/**
	 * With false, cancelling a future only stops tasks that have not started yet; a task already
	 * running still finishes.
	 */
	private static final boolean MAY_INTERRUPT_IF_RUNNING = false;

	private final IAcquisitionDataManager acquisitionDataManager;
	private final IContextManager contextManager;
	private final String name;
	private final String applicationId;
	private final ScanData scanData;
	private final IImageRoiManager imageRoiManager;
	private final ImageManager imgManager;
	private final MacroManager macroManager;
	private final ProgressionManager progressionManager;
	private final int[] shape;
	/**
	 * Not copied from pos, so call advances the caller's own array in place when one is passed
	 * directly.
	 */
	private volatile int[] positions;

	private final InstrumentedThreadPoolExecutor executorPollGetFlatData;
	private CompletionService<IImageContext> completionServTasksGetFlatData;
	private List<Future<IImageContext>> futureList;
	/**
	 * Both are read once from the context executor in the constructor: taskTimeout is in seconds,
	 * and nbTaskSumit is the batch size at which call drains results.
	 */
	private long taskTimeout = 0;
	private int nbTaskSumit = 0;
	private final OperationController operationController;
	private final int indexMaxImages;
	private final int indexMaxOperations;
	private final int indexMaxDisplay;
	/**
	 * When false, a run that gets through without an exception moves the operation controller's
	 * index forward by indexMaxOperations.
	 */
	private final boolean globalResult;
	private ExecutorService executorLastTask;

	public TaskGetAllImagesPositions(final IAcquisitionDataManager acquisitionDataManager, final IContextManager contextManager,
			final String name, final String applicationId, final ScanData scanData, final IImageRoiManager imageRoiManager, final IContextExecutor contextExecutor,
			final ImageManager imgManager, MacroManager macroManager, ProgressionManager progressionManager, OperationController operationController, int indexMaxImages,
			final int indexMaxOperations, final int indexMaxDisplay, final boolean globalResult, final int[] shape, final int... pos) {
		this.acquisitionDataManager = acquisitionDataManager;
		this.contextManager = contextManager;
		this.name = name;
		this.applicationId = applicationId;
		this.scanData = scanData;
		this.imageRoiManager = imageRoiManager;
		this.imgManager = imgManager;
		this.macroManager = macroManager;
		this.progressionManager = progressionManager;
		this.operationController = operationController;
		this.indexMaxImages = indexMaxImages;
		this.indexMaxOperations = indexMaxOperations;
		this.indexMaxDisplay = indexMaxDisplay;
		this.shape = shape;
		this.positions = pos;
		this.globalResult = globalResult;
		this.taskTimeout = contextExecutor.getTaskTimeout();
		this.nbTaskSumit = contextExecutor.getNbTaskSubmitForRun();
		this.executorPollGetFlatData = new InstrumentedThreadPoolExecutor(applicationId, contextExecutor, new ContextThreadFactory(IMAGE_TREATMENT));
		this.completionServTasksGetFlatData = new InstrumentedExecutorCompletionService<>(this.executorPollGetFlatData);
		this.futureList = new ArrayList<Future<IImageContext>>();
		// Metrics start from zero for this pool; getAllResultsTasksMetrics reads them later.
		this.executorPollGetFlatData.resetAllMetrics();
		this.executorLastTask = Executors.newSingleThreadExecutor();
	}

	@Override
	public IImageContext call() throws Exception {

		Thread.currentThread().setName(this.name);
		this.progressionManager.setMaxProsessIfPossible(this.indexMaxImages, this.indexMaxDisplay);
		this.progressionManager.notifyInitDefaultValueAllProgressIfPossible(false, false);

		// Read once; each TaskGetCtxFlatData offsets its global operation index from this start
		// value.
		final int index = this.operationController.getIndex();
		IImageContext ctx;
		boolean isLastPosition;

		try {
			boolean canContinue = true;
			isLastPosition = false;
			Callable<IImageContext> taskLast = null;

			while (canContinue && !this.imgManager.isCanceled()) {
				isLastPosition = ArrayUtils.isMaxPosition(this.shape, this.positions);
				// The positions are cloned because this.positions is advanced in place below;
				// without the copy, queued tasks could see later positions.
				final IContextCallable<IImageContext> taskGet = new TaskGetCtxFlatData(this.acquisitionDataManager, this.contextManager, index, this.scanData,
						this.imageRoiManager, this.imgManager, this.macroManager, this.progressionManager, isLastPosition, this.applicationId,
						this.shape, this.positions.clone());
				this.futureList.add(this.completionServTasksGetFlatData.submit(taskGet));

				if (!isLastPosition) {
					// A false return from incrementPosition also ends the loop, even before the
					// max position is reached.
					canContinue = ArrayUtils.incrementPosition(this.shape, this.positions);
				} else {
					canContinue = false;
				}

				// Example: shape [2,3] gives 6 positions, and nbTaskSumit 4 drains after the 4th
				// submission. The remaining 2 are drained after the loop. With 0, every submission
				// is drained at once.
				if (this.futureList.size() >= this.nbTaskSumit) {
					for (int i = 0; i < this.futureList.size() && !this.imgManager.isCanceled(); i++) {
						// Completions arrive in finish order, not submission order. A failed task
						// makes get throw into the catch, and a cancel stops draining early.
						ctx = this.completionServTasksGetFlatData.take().get(this.taskTimeout, TimeUnit.SECONDS);
						if (ctx!= null&&ctx.isLastPosition()) {
							//for the last position, we will call after last task , the last task will update image (for visualization).
							taskLast = new TaskCtxUpdateImageViewer(this.imgManager, ctx, this.applicationId);
						}
					}

					// The list is cleared so the next batch counts from zero.
					this.futureList.clear();
				}
			}

			// Drains the final partial batch, such as the last 2 of 6 above.
			for (int i = 0; i < this.futureList.size() && !this.imgManager.isCanceled(); i++) {
				ctx = this.completionServTasksGetFlatData.take().get(taskTimeout, TimeUnit.SECONDS);
				if (ctx!= null&&ctx.isLastPosition()) {
					taskLast = new TaskCtxUpdateImageViewer(this.imgManager, ctx, this.applicationId);
				}
			}
			
			if(taskLast!=null && !this.imgManager.isCanceled()) {
				// The viewer update is queued only after every position's result has been taken,
				// so it runs after all loading tasks.
				this.executorLastTask.submit(taskLast);
			}

			if (!globalResult) {
				operationController.setIndex(index + indexMaxOperations);
			}

		} catch (final Exception e) {
			// Any failure, including a task timeout or a failed task, cancels queued tasks and
			// yields null; the finally block still runs.
			shutdownAllTasks(true);
			return null;
		} finally {
			if (this.imgManager.isCanceled()) {
				shutdownAllTasks(true);
				this.progressionManager.notifyInitDefaultValueAllProgressIfPossible(true, true);
			}

			// An indexMaxDisplay of 0 resets progress and stops multi-loading whatever the
			// outcome.
			if (indexMaxDisplay == 0) {

				this.progressionManager.notifyInitDefaultValueAllProgressIfPossible(true, true);
				this.imgManager.stopMultiLoading();
			}

			this.executorPollGetFlatData.shutdown();
			// shutdown does not drop a viewer update that was already queued.
			this.executorLastTask.shutdown();
			if (futureList != null) {
				futureList.clear();
				// Nulling the list turns a later shutdownAllTasks into a no-op.
				futureList = null;
			}

			this.completionServTasksGetFlatData = null;
		}
		// call yields null on every path; its effect comes from the submitted tasks and the viewer
		// update.
		return null;
	}

	@Override
	public void shutdownAllTasks(final boolean withLog) {
		// The field is read into a local once, since call's finally sets it to null.
		final List<Future<IImageContext>> futureList = this.futureList;
		if (futureList != null) {
			for (final Future<IImageContext> futur : futureList) {
				futur.cancel(MAY_INTERRUPT_IF_RUNNING);
			}
			this.executorLastTask.shutdown();
			if (withLog) {
				Logger.getLogger(applicationId).log(Level.WARNING, "Tasks Interrupted");
			}

			futureList.clear();
		}
	}

	@Override
	public String getTaskName() {
		return this.name;
	}

	@Override
	public List<SizeMetric> getAllResultsTasksMetrics() {
		// The result is null unless the pool has already terminated or terminates within one
		// second. The pool is only shut down at the end of call.
		List<SizeMetric> ListMetrics = null;
		try {
			if (this.executorPollGetFlatData != null) {
				if (this.executorPollGetFlatData.isTerminated()) {
					// shutdown first, all tasks are done.
					ListMetrics = this.executorPollGetFlatData.getAllResultsTasksMetrics();
				} else if (this.executorPollGetFlatData.awaitTermination(1, TimeUnit.SECONDS)) {
					// wait for the tasks to stop.
					ListMetrics = this.executorPollGetFlatData.getAllResultsTasksMetrics();
				}
			}
		} catch (final InterruptedException e) {
			// An interruption while waiting is logged, and the method returns null.
			Logger.getLogger(this.applicationId).log(Level.WARNING, "Task Interrupted");
		}
		return ListMetrics;
	}

	@Override
	public int getPositionFlatIndex() {
		// This aggregate task always returns 0, unlike TaskGetCtxFlatData, which returns its own
		// flat index.
		return 0;
	}
}
