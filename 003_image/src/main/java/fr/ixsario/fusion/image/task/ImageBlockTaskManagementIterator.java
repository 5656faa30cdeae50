/*
 * Produces the block reader that a block-management iterator uses, choosing between reading from
 * the scan data and splitting an in-memory image context. The managers, first operation index,
 * context and mode flag are stored here and passed into each reader it creates.
 */
package fr.ixsario.fusion.image.task;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.manager.ImageManager;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.manager.IContextManager;
import fr.ixsario.fusion.manager.ProgressionManager;
import fr.ixsario.fusion.task.ABlockTaskManagementIterator;
import fr.ixsario.fusion.task.AReadDataBlockTask;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

public class ImageBlockTaskManagementIterator extends ABlockTaskManagementIterator<IImageContext> {

    private final MacroManager macroManager;

    private final ImageManager imgManager;

    private final IImageRoiManager imageRoiManager;

    private final IContextManager contextManager;

    /**
     * Passed to each reader; the scan-data reader hands it on to its treatment tasks.
     */
    private int firstOperationIndex;

    /**
     * When true, readers split imgContext instead of reading images from scanData.
     */
    private boolean isNotebook;

    /**
     * Only used when isNotebook is true.
     */
    private IImageContext imgContext;

    public ImageBlockTaskManagementIterator(MacroManager macroManager, ImageManager imageManager,
	    IContextManager contextManager, IImageRoiManager imageRoiManager, MessageManager messageManager,
	    IAcquisitionDataManager acquisitionDataManager, String applicationId, ScanData scanData,
	    ProgressionManager progressionManager, int firstOperationIndex, int[] stackShape, int[] positions,
	    int dataPerBlock, int index, int positionFlatIndex, ICancelable cancelable, IImageContext imgContext,
	    boolean isNotebook) {
	// Always initializes; subclasses may use the protected constructor to skip or delay
	// initialization.
	this(macroManager, imageManager, contextManager, imageRoiManager, messageManager, acquisitionDataManager,
		applicationId, scanData, progressionManager, firstOperationIndex, stackShape, positions, dataPerBlock,
		index, positionFlatIndex, cancelable, true, imgContext, isNotebook);
    }

    protected ImageBlockTaskManagementIterator(MacroManager macroManager, ImageManager imageManager,
	    IContextManager contextManager, IImageRoiManager imageRoiManager, MessageManager messageManager,
	    IAcquisitionDataManager acquisitionDataManager, String applicationId, ScanData scanData,
	    ProgressionManager progressionManager, int firstOperationIndex, int[] stackShape, int[] positions,
	    int dataPerBlock, int index, int positionFlatIndex, ICancelable cancelable, boolean initialize,
	    IImageContext imgContext, boolean isNotebook) {
	// The superclass is told not to initialize, so initialization cannot run before the fields
	// below are set.
	super(messageManager, acquisitionDataManager, applicationId, scanData, progressionManager, stackShape,
		positions, dataPerBlock, index, positionFlatIndex, cancelable, false);
	this.macroManager = macroManager;
	imgManager = imageManager;
	this.imageRoiManager = imageRoiManager;
	this.contextManager = contextManager;
	this.firstOperationIndex = firstOperationIndex;
	this.isNotebook = isNotebook;
	this.imgContext = imgContext;

	// Runs last, once every field this class adds has been assigned.
	if (initialize) {
	    initialize();
	}
    }

    @Override
    protected AReadDataBlockTask<IImageContext> generateDataBlockTask() {
	// The first reader's last-position flag comes from the iterator's current positions within
	// stackShape.
	if (isNotebook) {
	    // The notebook reader also receives the image context it splits.
	    return new ImageBlockNotebookReadTask(messageManager, acquisitionDataManager, applicationId, scanData,
		    imageRoiManager, macroManager, imgManager, contextManager, progressionManager,
		    firstOperationIndex, ArrayUtils.isMaxPosition(stackShape, positions), stackShape, stackSize,
		    positions, dataPerBlock, index, cancelable, imgContext);
	}
	// Default path: images are read from the scan data within the ROI.
	return new ImageBlockReadTask(messageManager, acquisitionDataManager, applicationId, scanData,
		imageRoiManager, macroManager, imgManager, contextManager, progressionManager, firstOperationIndex,
		ArrayUtils.isMaxPosition(stackShape, positions), stackShape, stackSize, positions, dataPerBlock,
		index, cancelable);
    }

}
