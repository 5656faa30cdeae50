/*
 * Splits an image stack whose data was already read into per-position subtasks, each an
 * ImageTreatmentTask that treats the given data instead of reading the scan. Every subtask
 * receives the same FlatData reference, together with the shared managers, scan data and
 * progression manager. An ImageTreatmentTask drops only its own reference after running, so the
 * data stays reachable through this task.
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
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

public class ImageStackTreatmentTask extends AStackTreatmentTask<IImageContext> {

    private final IImageRoiManager imgRoiManager;
    private final MacroManager macroManager;
    private final ImageManager imageManager;
    private final IContextManager contextManager;
    /**
     * Handed as-is to every subtask this task generates; no per-position slice is taken.
     */
    private FlatData data;
    private int firstOperationIndex;

    public ImageStackTreatmentTask(final MessageManager messageManager,
            final IAcquisitionDataManager acquisitionDataManager, final IImageRoiManager imgRoiManager,
            final MacroManager macroManager, final ImageManager imageManager, final IContextManager contextManager,
            final String applicationId, final ScanData scanData, final ProgressionManager progressionManager,
            final int firstOperationIndex, final int[] stackShape, final int stackSize, final int[] positions,
            final FlatData data, final ICancelable cancelable) {

        super(messageManager, acquisitionDataManager, applicationId, scanData, progressionManager, stackShape, stackSize,
                positions, cancelable);

        this.imgRoiManager = imgRoiManager;
        this.macroManager = macroManager;
        this.imageManager = imageManager;
        this.contextManager = contextManager;
        this.data = data;
        this.firstOperationIndex = firstOperationIndex;

    }

    protected ASingleDataTreatmentTask<IImageContext> generateTreatmentTask(final int... positions) {
        // Set when ArrayUtils.isMaxPosition finds these positions at the end of stackShape; the
        // subtask gets it as its last-position flag.
        boolean isLastPosition = ArrayUtils.isMaxPosition(stackShape, positions);
        // Argument order follows ImageTreatmentTask: imgRoiManager comes before macroManager and
        // imageManager, firstOperationIndex fills its startPosition slot, and data comes just
        // before the shape.
        return new ImageTreatmentTask(messageManager, acquisitionDataManager, imgRoiManager, macroManager, imageManager,
                contextManager, scanData, progressionManager, firstOperationIndex, isLastPosition, applicationId, data,
                stackShape, positions);
    }

}
