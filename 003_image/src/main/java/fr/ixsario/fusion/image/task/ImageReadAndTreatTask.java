/*
 * Splits an image stack into per-position subtasks, each of which reads its region of interest
 * from the scan and treats it. The managers, scan data and progression manager given here are
 * handed unchanged to every subtask, so concurrently running subtasks share them. The image
 * subtask serializes its scan reads by locking on the scan data.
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
import fr.ixsario.fusion.task.ASingleDataTreatmentTask;
import fr.ixsario.fusion.task.AStackTreatmentTask;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

public class ImageReadAndTreatTask extends AStackTreatmentTask<IImageContext> {

    private final ImageManager imageManager;
    private final IImageRoiManager imageRoiManager;
    private final MacroManager macroManager;
    private final IContextManager contextManager;
    /**
     * Given to every subtask in its startPosition parameter.
     */
    private int firstOperationIndex;

    public ImageReadAndTreatTask(final MessageManager messageManager,
            final IAcquisitionDataManager acquisitionDataManager, final ImageManager imageManager,
            final IContextManager contextManager, final IImageRoiManager imageRoiManager,
            final MacroManager macroManager, final String applicationId, final ScanData scanData,
            final ProgressionManager progressionManager, final int firstOperationIndex, final int[] stackShape,
            final int stackSize, final int[] positions, final ICancelable cancelable) {

        super(messageManager, acquisitionDataManager, applicationId, scanData, progressionManager, stackShape, stackSize,
                positions, cancelable);

        this.imageManager = imageManager;
        this.imageRoiManager = imageRoiManager;
        this.macroManager = macroManager;
        this.contextManager = contextManager;
        this.firstOperationIndex = firstOperationIndex;
    }

    protected ASingleDataTreatmentTask<IImageContext> generateTreatmentTask(final int... positions) {
        // True only for the position that ArrayUtils.isMaxPosition reports as the last one in
        // stackShape; the subtask receives it as its last-position flag.
        boolean isLastPosition = ArrayUtils.isMaxPosition(stackShape, positions);

        // Argument order differs from this class's constructor: macroManager comes before
        // imageManager and contextManager, and scanData follows imageRoiManager.
        return new ImageSingleTreatmentTask(messageManager, acquisitionDataManager, macroManager, imageManager,
                contextManager, imageRoiManager, scanData, progressionManager, firstOperationIndex, isLastPosition,
                applicationId, stackShape, positions);
    }
}
