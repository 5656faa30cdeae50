/*
 * Runs image treatment over every position of a scan shape on an InstrumentedThreadPoolExecutor
 * and returns null. The constructor settles the block size and builds the pool, its completion
 * service and a single-thread executor for the final viewer update. In block mode call submits one
 * TaskReadImageBlock and the pool chains the rest and shuts itself down. Otherwise call walks the
 * positions itself, submits one TaskGetCtxFlatData per position in batches the size of the pool's
 * maximum, waits for each batch, then submits the viewer update for the last position. call
 * changes positions in place and shuts the pool down.
 */
package fr.ixsario.fusion.image.deprecated;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.metric.TaskMetric;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.fusion.image.data.context.TaskCtxUpdateImageViewer;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.manager.IContextManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.fusion.thread.ContextThreadFactory;
import fr.ixsario.fusion.thread.DataReductionThreadConfiguration;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.LoggerFactory;

@Deprecated
public class TaskGetAllImagesPositions implements IContextCallableExecutor<IImageContext, List<TaskMetric>> {

	private static final String IMAGE_TREATMENT = "Image treatment ";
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
	 * The varargs array is stored without copying and advanced in place by mayContinue, so a
	 * caller passing its own array sees the changes.
	 */
	private volatile int[] positions;
	private final int imagesPerBlock;
	private final boolean readByBlock;
	private final InstrumentedThreadPoolExecutor executorPollGetFlatData;
	private final CompletionService completionServTasksGetFlatData;
	private final List<Future> futureList;
	private final long taskTimeout;
	/**
	 * Batch size in per-position mode; stays zero without a configuration, and since size >= 0
	 * always holds, call then waits after every submission.
	 */
	private int nbTaskSumit = 0;
	private final OperationController operationController;
	private final int indexMaxImages;
	private final int indexMaxOperations;
	private final int indexMaxDisplay;
	private final boolean globalResult;
	private ExecutorService executorLastTask;

	public TaskGetAllImagesPositions(IAcquisitionDataManager acquisitionDataManager,
			IContextManager contextManager, String name, String applicationId, ScanData scanData,
			IImageRoiManager imageRoiManager,DataReductionThreadConfiguration threadConfiguration, ImageManager imgManager,
			MacroManager macroManager, ProgressionManager progressionManager,
			OperationController operationController, int indexMaxImages, int indexMaxOperations,
			int indexMaxDisplay, boolean globalResult, int[] shape, int imagesPerBlock, int... pos) {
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
		positions = pos;
		// The configured block size is used only when more than one image per block is requested
		// and it is at least 1; the result is then capped by the last dimension of shape and
		// floored at 1, for example imagesPerBlock 4, configured 10, shape {5, 3} gives min(10, 3)
		// = 3.
		int dataPerBlock;
		if (threadConfiguration == null) {
			dataPerBlock = imagesPerBlock;
		} else if (imagesPerBlock > 1){
			dataPerBlock = threadConfiguration.getBlockSize();
			if (dataPerBlock < 1){
				dataPerBlock = imagesPerBlock;
			}
		} else{
			dataPerBlock = imagesPerBlock;
		}
		int blockSize = dataPerBlock;
		if (shape == null || shape.length == 0) {
			blockSize = 1;
		} else {
			blockSize = Math.min(blockSize, shape[shape.length - 1]);
		}
		this.imagesPerBlock = Math.max(blockSize, 1);
		readByBlock = this.imagesPerBlock > 1;
		this.globalResult = globalResult;
		// Without a configuration the per-result wait in waitForRemainingTasks is Long.MAX_VALUE
		// seconds, in effect unbounded.
		taskTimeout = threadConfiguration == null ? Long.MAX_VALUE : threadConfiguration.getTaskTimeout();
		if (threadConfiguration != null) {
			nbTaskSumit = threadConfiguration.getMaximumPoolSize();
		}

		this.executorLastTask = Executors.newSingleThreadExecutor();
		// A default DataReductionThreadConfiguration sizes the pool when none is given; the pool
		// shares executorLastTask so block mode can submit the final viewer update from
		// afterExecute.
		executorPollGetFlatData = new InstrumentedThreadPoolExecutor(applicationId,
				taskTimeout, this.imagesPerBlock, shape, 
				acquisitionDataManager,  contextManager,scanData, 
				 imageRoiManager, imgManager, macroManager, 
				progressionManager, executorLastTask,threadConfiguration == null ? new DataReductionThreadConfiguration() : threadConfiguration, new ContextThreadFactory(IMAGE_TREATMENT));
		completionServTasksGetFlatData = new InstrumentedExecutorCompletionService(
				executorPollGetFlatData);
		futureList = new ArrayList();

		// Clears the shared TaskMetric values before any task runs.
		executorPollGetFlatData.resetAllMetrics();
	}

	public boolean isReadByBlock() {
		return readByBlock;
	}

	public int getImagesPerBlock() {
		return imagesPerBlock;
	}

	/**
	 * Takes one completed result per tracked future, in completion order, blocking in take and
	 * then waiting up to taskTimeout seconds for each; a context flagged as last position becomes
	 * the viewer update. Stops early on cancellation; a failed task or timeout throws to call.
	 */
	protected Callable<IImageContext> waitForRemainingTasks(Callable<IImageContext> taskLast)
			throws InterruptedException, ExecutionException, TimeoutException {
		for (int i = 0; i < futureList.size() && !imgManager.isCanceled(); i++) {
			Future<IImageContext> res = completionServTasksGetFlatData.take();
			Object data = res.get(taskTimeout, TimeUnit.SECONDS);
			if (data instanceof IImageContext) {
				IImageContext ctx = (IImageContext) data;
				if (ctx.isLastPosition()) {
					taskLast = new TaskCtxUpdateImageViewer(imgManager, ctx, applicationId);
				}
			}
		}
		return taskLast;
	}

	/**
	 * Clearing after the wait restarts the batch count at zero.
	 */
	protected Callable<IImageContext> waitForAllTasksAndClear(Callable<IImageContext> taskLast)
			throws InterruptedException, ExecutionException, TimeoutException {
		taskLast = waitForRemainingTasks(taskLast);
		futureList.clear();
		return taskLast;
	}

	protected boolean isLastPosition() {
		return ArrayUtils.isMaxPosition(shape, positions);
	}

	/**
	 * Does not advance past the last position; otherwise advances positions in place and returns
	 * false when no position remains. Each task was given a clone before this runs, so queued
	 * tasks keep their own position.
	 */
	protected boolean mayContinue(boolean isLastPosition) {
		return isLastPosition ? false : ArrayUtils.incrementPosition(shape, positions);
	}

	@Override
	public IImageContext call() throws Exception {
		Thread.currentThread().setName(name);
		progressionManager.setMaxProcessIfPossible(indexMaxImages, indexMaxDisplay);
		progressionManager.notifyInitDefaultValueAllProgressIfPossible(false, false);
		int index = operationController.getIndex();
		try {

			// Set before the first submission so block reads chained by the pool carry this
			// operation index.
			executorPollGetFlatData.setInitialOperationIndex(index);
			boolean canContinue = true;
			boolean isLastPosition = false;
			Callable<IImageContext> taskLast = null;
			if (readByBlock) {
				// the executor chains the following blocks itself
				Callable<?> task = new TaskReadImageBlock(acquisitionDataManager, contextManager,
						applicationId, scanData, imageRoiManager, imgManager, macroManager,
						progressionManager, shape, positions, imagesPerBlock, index);
				// Only the first read is tracked and call does not wait in block mode; results
				// flow through the pool's afterExecute.
				futureList.add(completionServTasksGetFlatData.submit(task));
			} else {
				while (canContinue && !imgManager.isCanceled()) {
					isLastPosition = isLastPosition();
					Callable<?> task = new TaskGetCtxFlatData(acquisitionDataManager,
							contextManager, index, scanData,imageRoiManager,
							imgManager, macroManager, progressionManager, isLastPosition, applicationId,
							shape, positions.clone());
					futureList.add(completionServTasksGetFlatData.submit(task));
					canContinue = mayContinue(isLastPosition);
					// Waiting once a batch reaches the pool's maximum size bounds the number of
					// outstanding per-position tasks.
					if (futureList.size() >= nbTaskSumit) {
						taskLast = waitForAllTasksAndClear(taskLast);
					}
				}
				// Drains the final partial batch; the viewer update is submitted only if a
				// last-position context was seen and nothing was cancelled.
				taskLast = waitForAllTasksAndClear(taskLast);
				if (taskLast != null && !imgManager.isCanceled()) {
					executorLastTask.submit(taskLast);
				}
				// Unless results are global, the shared operation index moves past this
				// treatment's operations, for example index 5 with indexMaxOperations 3 becomes 8.
				if (!globalResult) {
					operationController.setIndex(index + indexMaxOperations);
				}
			}
		} catch (Exception e) {
			// Any failure cancels tracked futures and ends call with null; the finally block still
			// runs.
			e.printStackTrace();
			LoggerFactory.getLogger(applicationId).error("Error during parallel treatment", e);
			shutdownAllTasks(true);
			return null;
		} finally {
			// On cancellation, tracked futures are cancelled and all progress values are reset.
			if (imgManager.isCanceled()) {
				shutdownAllTasks(true);
				progressionManager.notifyInitDefaultValueAllProgressIfPossible(true, true);
			}
			if (indexMaxDisplay == 0) {
				progressionManager.notifyInitDefaultValueAllProgressIfPossible(true, true);
				imgManager.stopMultiLoading();
			}
			// Block mode leaves shutdown to the pool, which stops itself after the last block;
			// here shutdown lets queued tasks finish but refuses new ones.
			if (!readByBlock) {
				executorPollGetFlatData.shutdown();
			}
			if (futureList != null) {
				futureList.clear();
			}
		}

		return null;
	}

	@Override
	public void shutdownAllTasks(boolean withLog) {
		if (futureList != null) {
			for (Future futur : futureList) {
				futur.cancel(MAY_INTERRUPT_IF_RUNNING);
			}
			executorLastTask.shutdown();
			if (withLog) {
				LoggerFactory.getLogger(applicationId).warn("Tasks Interrupted");
			}
			futureList.clear();
		}
	}

	@Override
	public String getTaskName() {
		return name;
	}

	@Override
	public List<TaskMetric> getAllResultsTasksMetrics() {
		List<TaskMetric> ListMetrics = null;
		try {
			if (executorPollGetFlatData != null) {
				if (executorPollGetFlatData.isTerminated()) {
					ListMetrics = executorPollGetFlatData.getAllResultsTasksMetrics();
				} else if (executorPollGetFlatData.awaitTermination(1, TimeUnit.SECONDS)) {
					ListMetrics = executorPollGetFlatData.getAllResultsTasksMetrics();
				}
			}
		} catch (InterruptedException e) {
			LoggerFactory.getLogger(applicationId).warn("Task Interrupted");
		}
		return ListMetrics;
	}

	@Override
	public int getPositionFlatIndex() {
		return 0;
	}

}
