/*
 * Sets up the processing of an image stack by holding the managers, ROI, start positions and image
 * context. It decides how many images each block reads and builds the two tasks the base stack
 * manager runs: a block-management iterator and a single read-and-treat task. scanData,
 * stackShape, messageManager and the other shared fields used by the factory methods come from the
 * base class.
 */
package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.iterator.producer.ICalculationIteratorProducer;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.exception.DataReductionException;
import fr.ixsario.fusion.image.task.ImageBlockTaskManagementIterator;
import fr.ixsario.fusion.image.task.ImageReadAndTreatTask;
import fr.ixsario.fusion.manager.ADataStackTreatmentManager;
import fr.ixsario.fusion.manager.IMacroManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.fusion.task.ABlockTaskManagementIterator;
import fr.ixsario.fusion.task.AStackTreatmentTask;
import fr.ixsario.fusion.thread.DataReductionThreadConfiguration;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.concurrent.Callable;

/**
 * Manager for image stack treatment
 */
public class ImageStackTreatmentManager extends ADataStackTreatmentManager<IImageContext, Callable<IImageContext>> {

    private final DataReductionThreadConfiguration threadConfiguration;
    private final MacroManager macroManager;
    private final ImageManager imageManager;
    private final IImageRoiManager imageRoiManager;
    private final IContextManager contextManager;
    private int[] positions;
    private int index;
    private int positionFlatIndex;
    private int imagesPerBlock;
    private int firstOperationIndex;
    private IImageContext imgContext;
    private boolean isNotebook;

    public ImageStackTreatmentManager(MessageManager messageManager, IAcquisitionDataManager acquisitionDataManager,
            DataReductionThreadConfiguration threadConfiguration, IMacroManager macroManager,
            ImageManager imageManager, IContextManager contextManager, IImageRoiManager imageRoiManager,
            String applicationId, ScanData scanData, ProgressionManager progressionManager, int firstOperationIndex,
            ICancelable cancelable, int imagesPerBlock, int[] positions,
            ICalculationIteratorProducer<IImageContext, Callable<IImageContext>, DataReductionException>[] producers,
            IImageContext imgContext, boolean isNotebook) {
        super(messageManager, acquisitionDataManager, applicationId, scanData, progressionManager, cancelable,
                producers);
        this.threadConfiguration = threadConfiguration;
        // Any other IMacroManager implementation is stored as null, and both generated tasks then
        // receive that null.
        this.macroManager = macroManager instanceof MacroManager ? (MacroManager) macroManager : null;
        this.imageManager = imageManager;
        this.imageRoiManager = imageRoiManager;
        this.imagesPerBlock = imagesPerBlock;
        this.positions = positions;
        this.contextManager = contextManager;
        this.firstOperationIndex = firstOperationIndex;
        this.imgContext = imgContext;
        this.isNotebook = isNotebook;
    }

    @Override
    public String getTaskTitle() {
        return "Macro Task";
    }

    @Override
    protected boolean checkValidity() {
        return true;
    }

    /**
     * Return the referenced context manager
     * 
     * @return an {@link IContextManager}
     */
    public IContextManager getContextManager() {
        return contextManager;
    }

    @Override
    protected int computeBlockSize() {
        // Only when more than one image per block is requested does the thread configuration's
        // block size replace the request; a request of one stays at one.
        int imagesPerBlock = this.imagesPerBlock;
        // A null or empty stack shape forces a block size of one below, whatever was requested or
        // configured.
        int[] shape = scanData.getStackShape();
        // Max operation count, Number of images per block for threading
        int blockSize = threadConfiguration == null ? imagesPerBlock : ((imagesPerBlock > 1)
                ? threadConfiguration.getBlockSize() : imagesPerBlock);
        // Invalid configured block size: falling back to the requested images per block
        if (blockSize < 1) {
            // Reached when the configured block size is zero or negative; imagesPerBlock itself
            // may also be below one, which the final max corrects.
            blockSize = imagesPerBlock;
        }
        // Correcting avoiding to read out of bound.
        blockSize = shape == null || shape.length == 0 ? 1 : Math.min(blockSize, shape[shape.length - 1]);
        // Paranoiac correcting avoiding 0 images per block
        blockSize = Math.max(blockSize, 1);
        // Example: imagesPerBlock 8, configured size 16 and stack shape [3, 10] give 16, then
        // min(16, 10) = 10, so 10 is returned; a configured size of 0 falls back to 8.
        return blockSize;
    }

    @Override
    protected ABlockTaskManagementIterator<IImageContext> generateBlockManagementTask(int blockSize) {
        // Receives the block size from computeBlockSize, along with the first operation index,
        // cancelable, image context and notebook flag.
        return new ImageBlockTaskManagementIterator(macroManager, imageManager, contextManager, imageRoiManager,
                messageManager, acquisitionDataManager, applicationId, scanData, progressionManager,
                firstOperationIndex, stackShape, positions, blockSize, index, positionFlatIndex, cancelable, imgContext,
                isNotebook);
    }

    @Override
    protected AStackTreatmentTask<IImageContext> generateReadAndTreatTaskIterator() {
        // The read-and-treat task takes -1 in the slot where the block iterator takes a block
        // size, and it shares the same stackShape and positions fields.
        return new ImageReadAndTreatTask(messageManager, acquisitionDataManager, imageManager, contextManager,
                imageRoiManager, macroManager, applicationId, scanData, progressionManager, firstOperationIndex,
                stackShape, -1, positions, imageManager);
    }

}
