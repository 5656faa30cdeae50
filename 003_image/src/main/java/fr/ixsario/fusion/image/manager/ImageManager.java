package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IScanTarget;
import fr.ixsario.data.iterator.CalculationIterator;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.data.target.scalar.INumberTarget;
import fr.ixsario.fusion.image.data.context.TaskCtxUpdateImageViewer;
import fr.ixsario.fusion.image.data.context.TaskGetCtxFlatData;
import fr.ixsario.fusion.image.data.context.ContextThreadFactory;
import fr.ixsario.fusion.image.data.context.IContextExecutor;
import fr.ixsario.fusion.image.iterator.IImageCalculationIteratorProducer;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.target.IStepCheckerTarget;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the images of the current scan and builds their contexts.
 * <p>
 * When it is given a position, the image there is read (within the image ROI), its context is
 * built and the reference macro run on it, then the context is published through
 * {@link #getCtxLastImageSource()}. While a multi-loading runs (it is then selected), every image of
 * each new scan is treated that way, on several threads unless told otherwise, and
 * {@link #getStackLoadingSource()} tells when the stack is done. Its number value is the time to
 * wait between two images, in milliseconds.
 * </p>
 */
public class ImageManager implements IPositionTarget, IScanTarget, IBooleanTarget, INumberTarget,
        IStepCheckerTarget, ICancelable, IThreadedLoader {

    /**
     * A boolean source that tells whether an image is being loaded.
     */
    public static class LoadingSource extends BasicDataSource<Boolean> {
        public LoadingSource() {
            super(null);
            setIgnoreDuplicationTest(true);
        }

        public void setLoading(boolean loading) {
            setData(Boolean.valueOf(loading));
        }
    }

    protected final String applicationId;
    protected final MessageManager messageManager;
    protected final IImageRoiManager imageRoiManager;
    protected final IContextManager contextManager;
    protected final BasicDataSource<FlatData> imageSource;
    protected final BasicDataSource<IImageContext> ctxLastImageSource;
    protected final BasicDataSource<String> imageNameSource;
    protected final LoadingSource imageLoadingSource;
    protected final BasicDataSource<Boolean> stackLoadingSource;
    protected final ExecutorService singleExecutor;
    protected final ThreadFactory threadFactory;
    protected final TargetDelegate targetDelegate;
    protected volatile ScanData scanData;
    protected volatile int[] positions, lastPosition;
    protected volatile boolean multiLoading, canceled, ignoreMultiThread;
    protected volatile IStepChecker stepChecker;
    protected volatile int timeBetweenLoads;

    public ImageManager(String applicationId, MessageManager messageManager, IImageRoiManager imageRoiManager,
            IContextManager contextManager) {
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.imageRoiManager = imageRoiManager;
        this.contextManager = contextManager;
        imageSource = new BasicDataSource<FlatData>(null);
        imageSource.setIgnoreDuplicationTest(true);
        ctxLastImageSource = new BasicDataSource<IImageContext>(null);
        ctxLastImageSource.setIgnoreDuplicationTest(true);
        imageNameSource = new BasicDataSource<String>(null);
        imageLoadingSource = new LoadingSource();
        stackLoadingSource = new BasicDataSource<Boolean>(null);
        stackLoadingSource.setIgnoreDuplicationTest(true);
        threadFactory = new ContextThreadFactory("ImageTreatment-");
        singleExecutor = Executors.newSingleThreadExecutor(threadFactory);
        if (imageRoiManager instanceof ImageRoiManager) {
            ((ImageRoiManager) imageRoiManager).setImageManager(this);
        }
        targetDelegate = new TargetDelegate();
    }

    public AbstractDataSource<FlatData> getImageSource() {
        return imageSource;
    }

    public AbstractDataSource<IImageContext> getCtxLastImageSource() {
        return ctxLastImageSource;
    }

    public AbstractDataSource<String> getImageNameSource() {
        return imageNameSource;
    }

    public LoadingSource getImageLoadingSouce() {
        return imageLoadingSource;
    }

    public AbstractDataSource<Boolean> getStackLoadingSource() {
        return stackLoadingSource;
    }

    public int[] getStackShape() {
        ScanData scan = scanData;
        return scan == null ? null : scan.getStackShape();
    }

    /**
     * @param positions The position of an image in the stack.
     * @return The name of that image.
     */
    public String computeImageName(int... positions) {
        return "Image " + (positions == null ? "[]" : Arrays.toString(positions));
    }

    /**
     * Records the position of the last image of a loading.
     */
    public void setLastPosition(int... positions) {
        lastPosition = positions == null ? null : positions.clone();
    }

    /**
     * Ends a stack loading: the stack is announced as done.
     */
    public void stopMultiLoading() {
        imageLoadingSource.setLoading(false);
        stackLoadingSource.setData(Boolean.FALSE);
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }

    @Override
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    @Override
    public void setIgnoreMultiThread(boolean ignoreMultiThread) {
        this.ignoreMultiThread = ignoreMultiThread;
    }

    @Override
    public void setStepChecker(IStepChecker stepChecker) {
        this.stepChecker = stepChecker;
    }

    @Override
    public Number getNumberValue() {
        return Integer.valueOf(timeBetweenLoads);
    }

    @Override
    public void setNumberValue(Number value) {
        timeBetweenLoads = value == null ? 0 : Math.max(value.intValue(), 0);
    }

    @Override
    public boolean isSelected() {
        return multiLoading;
    }

    /**
     * Told whether a multi-loading runs.
     */
    @Override
    public void setSelected(boolean selected) {
        multiLoading = selected;
        if (!selected) {
            // a loading that ignored the thread settings (Load all images) is over
            ignoreMultiThread = false;
        }
    }

    @Override
    public void setScan(ScanData scan) {
        scanData = scan;
        if ((scan != null) && multiLoading && !canceled) {
            loadStack(scan);
        } else if ((scan != null) && !multiLoading) {
            // a new scan shows its first image, where the position view's new sliders stand, and
            // hands that position on as the slider does
            int[] shape = scan.getStackShape();
            setPositions(new int[shape == null ? 0 : shape.length]);
            targetDelegate.warnMediators(new TargetInformation<int[]>(this, positions.clone()));
        }
    }

    @Override
    public int[] getPositions() {
        return positions;
    }

    @Override
    public void setPositions(int... positions) {
        this.positions = positions;
        final ScanData scan = scanData;
        // While a multi-loading runs, whole stacks are loaded when their scan comes
        if ((scan != null) && (positions != null) && !multiLoading) {
            final int[] pos = positions.clone();
            imageLoadingSource.setLoading(true);
            singleExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        IImageContext ctx = buildTask(scan, pos, getOperationIndex(), true).call();
                        if (ctx != null) {
                            imageSource.setData(ctx.getFlatDataOrigin());
                            new TaskCtxUpdateImageViewer(ImageManager.this, ctx, applicationId).call();
                        }
                    } catch (Exception e) {
                        log("Failed to load image " + Arrays.toString(pos), e);
                    } finally {
                        imageLoadingSource.setLoading(false);
                    }
                }
            });
        }
    }

    @Override
    public void setPositionAt(int shapeIndex, int position) {
        int[] current = positions;
        if ((current != null) && (shapeIndex > -1) && (shapeIndex < current.length)) {
            int[] changed = current.clone();
            changed[shapeIndex] = position;
            setPositions(changed);
        }
    }

    protected TaskGetCtxFlatData buildTask(ScanData scan, int[] pos, int start, boolean last) {
        // The program's own acquisition data (with the user's context data) is preferred to the scan's
        IAcquisitionDataManager dataManager = contextManager instanceof ContextManager
                ? ((ContextManager) contextManager).getAcquisitionDataManager()
                : null;
        if (dataManager == null) {
            dataManager = scan.getAcquisitionDataManager();
        }
        return new TaskGetCtxFlatData(dataManager, contextManager, start, scan, imageRoiManager,
                this, getMacroManagerOrNull(), getProgressionManagerOrNull(), last, applicationId,
                scan.getStackShape(), pos);
    }

    // A run starts at the operation controller's index, which moves past the indexes it receives
    protected int getOperationIndex() {
        return contextManager instanceof ContextManager
                ? ((ContextManager) contextManager).operationController.getIndex() : 0;
    }

    // The context manager holds the managers a task needs
    protected MacroManager getMacroManagerOrNull() {
        return contextManager instanceof ContextManager ? ((ContextManager) contextManager).macroManager : null;
    }

    protected ProgressionManager getProgressionManagerOrNull() {
        return contextManager instanceof ContextManager ? ((ContextManager) contextManager).progressionManager
                : null;
    }

    /**
     * Treats every image of the scan, in the background, then announces the stack as done.
     */
    protected void loadStack(final ScanData scan) {
        final int[] shape = scan.getStackShape();
        stackLoadingSource.setData(Boolean.TRUE);
        Thread loader = new Thread("ImageStackLoading") {
            @Override
            public void run() {
                ExecutorService pool = null;
                try {
                    int count = 1;
                    if (shape != null) {
                        for (int dim : shape) {
                            count *= Math.max(dim, 0);
                        }
                    }
                    // The thread settings chosen by the user (Edit menu), when chosen
                    IContextExecutor settings = contextManager instanceof ContextManager
                            ? ((ContextManager) contextManager).getContextExecutor() : null;
                    int threads = ignoreMultiThread || (timeBetweenLoads > 0)
                            || ((settings != null) && !settings.isUseMultiThread()) ? 1
                            : Math.max(1, settings == null ? Runtime.getRuntime().availableProcessors()
                                    : settings.getNbCorePoolSize());
                    pool = Executors.newFixedThreadPool(threads, threadFactory);
                    List<Future<IImageContext>> futures = new ArrayList<Future<IImageContext>>();
                    int[] pos = new int[shape == null ? 0 : shape.length];
                    int start = getOperationIndex();
                    for (int i = 0; (i < count) && !canceled; i++) {
                        Callable<IImageContext> task = buildTask(scan, pos.clone(), start, i == count - 1);
                        futures.add(pool.submit(task));
                        if (threads == 1) {
                            // one image after the other, with the asked pause
                            futures.get(futures.size() - 1).get();
                            if (timeBetweenLoads > 0) {
                                Thread.sleep(timeBetweenLoads);
                            }
                        }
                        ArrayUtils.incrementPosition(shape, pos);
                    }
                    IImageContext last = null;
                    for (Future<IImageContext> future : futures) {
                        if (!canceled) {
                            IImageContext ctx = future.get();
                            if (ctx != null) {
                                last = ctx;
                            }
                        }
                    }
                    if ((last != null) && !canceled) {
                        new TaskCtxUpdateImageViewer(ImageManager.this, last, applicationId).call();
                        // the slider goes where the image shown stands, as in setScan
                        positions = last.getPositions().clone();
                        targetDelegate.warnMediators(new TargetInformation<int[]>(ImageManager.this, positions.clone()));
                    }
                    // The stack is treated: the calculators that end it (the map) run their final task
                    for (IOperationCalculator calculator : contextManager.getOperationManager().getOperationCalculators()) {
                        if (calculator instanceof IImageCalculationIteratorProducer) {
                            CalculationIterator<?, ?, ?> iterator = ((IImageCalculationIteratorProducer) calculator)
                                    .produceCalculationIterator();
                            try {
                                while (iterator.hasNext() && !canceled) {
                                    iterator.next().call();
                                }
                            } finally {
                                iterator.close();
                            }
                        }
                    }
                } catch (Exception e) {
                    log("Failed to load image stack", e);
                } finally {
                    if (pool != null) {
                        pool.shutdown();
                    }
                    stopMultiLoading();
                }
            }
        };
        loader.setDaemon(true);
        loader.start();
    }

    protected void log(String message, Throwable error) {
        Logger.getLogger(applicationId == null ? ImageManager.class.getName() : applicationId).log(Level.SEVERE,
                message, error);
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

}
