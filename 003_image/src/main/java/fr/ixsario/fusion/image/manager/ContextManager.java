/*
 * Holds the managers and the viewer's mask and ROI state that every image context shares, plus the
 * multi-loading flag and the latest thread pool settings. The processor manager, operation
 * controller and acquisition data manager are fixed at construction. The other managers, the mask
 * and ROI state and the executor are set later, through setters or the executor event, and stay
 * null until then. Fields are volatile so that a value set on one thread is seen by the loading
 * and treatment threads that read it. The mediator methods do nothing, so this target only records
 * what it is told.
 */
package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.roi.MaskManager;
import fr.ixsario.comete.swing.util.mask.MaskController;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.fusion.image.data.context.IContextExecutor;
import fr.ixsario.fusion.image.event.ContextExecutorEvent;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * The {@link IContextManager} of the image program: it keeps the managers and the viewer's mask and
 * ROI state that every image context shares.
 */
public class ContextManager implements IContextManager {

    protected final String applicationId;
    protected final MessageManager messageManager;
    protected final ProcessorManager processorManager;
    /**
     * These fields are protected, which also gives package access, so ImageManager in the same
     * package reads the operation controller, macro manager and progression manager directly.
     */
    protected final OperationController operationController;
    protected final IAcquisitionDataManager acquisitionDataManager;
    protected volatile ImageManager imageManager;
    protected volatile OperationManager operationManager;
    protected volatile MacroManager macroManager;
    protected volatile ProgressionManager progressionManager;
    protected volatile MaskController maskController;
    protected volatile IJRoiManager roiManager;
    protected volatile MaskManager maskManager;
    /**
     * Whether a multi-loading is running.
     */
    protected volatile boolean multiLoading;
    /**
     * Each executor change event replaces this. ImageManager reads it once when a stack loading
     * starts, so a change made during a loading applies only to the next one.
     */
    protected volatile IContextExecutor contextExecutor;

    public ContextManager(String applicationId, MessageManager messageManager, ProcessorManager processorManager,
            OperationController operationController, IAcquisitionDataManager acquisitionDataManager) {
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.processorManager = processorManager;
        this.operationController = operationController;
        this.acquisitionDataManager = acquisitionDataManager;
    }

    public IAcquisitionDataManager getAcquisitionDataManager() {
        return acquisitionDataManager;
    }

    @Override
    public void setImageManager(ImageManager imageManager) {
        this.imageManager = imageManager;
    }

    @Override
    public void setOperationManager(OperationManager operationManager) {
        this.operationManager = operationManager;
    }

    @Override
    public OperationManager getOperationManager() {
        return operationManager;
    }

    @Override
    public ProcessorManager getProcessorManager() {
        return processorManager;
    }

    @Override
    public void setMacroManager(MacroManager macroManager) {
        this.macroManager = macroManager;
    }

    @Override
    public void setProgressionManager(ProgressionManager progressionManager) {
        this.progressionManager = progressionManager;
    }

    @Override
    public MaskController getMaskController() {
        return maskController;
    }

    @Override
    public void setMaskController(MaskController maskController) {
        this.maskController = maskController;
    }

    @Override
    public IJRoiManager getRoiManager() {
        return roiManager;
    }

    @Override
    public void setRoiManager(IJRoiManager roiManager) {
        this.roiManager = roiManager;
    }

    @Override
    public MaskManager getMaskManager() {
        return maskManager;
    }

    @Override
    public void setMaskManager(MaskManager maskManager) {
        this.maskManager = maskManager;
    }

    /**
     * An image uses as many operation indexes as its macro increments them, and at least one.
     */
    @Override
    public int getOperationCount() {
        // Reads the volatile field once, so the null check and the call use the same manager even
        // if another thread sets a new one in between.
        MacroManager manager = macroManager;
        int count = manager == null ? 0 : manager.countOperationIndexIncrements();
        // With no macro manager, or a macro that increments no index, the count is 0 and this
        // returns 1. A macro with 3 increments gives 3.
        return Math.max(count, 1);
    }

    /**
     * @return The thread pool settings last chosen by the user, <code>null</code> until chosen.
     */
    public IContextExecutor getContextExecutor() {
        return contextExecutor;
    }

    @Override
    public void imageContextExecutorChanged(ContextExecutorEvent event) {
        contextExecutor = event.getContextExecut();
    }

    @Override
    public boolean isSelected() {
        // The boolean target value is the multi-loading flag, selected while a multi-loading runs
        // and cleared when it ends.
        return multiLoading;
    }

    @Override
    public void setSelected(boolean selected) {
        multiLoading = selected;
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        // nothing to do
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        // nothing to do
    }

}
