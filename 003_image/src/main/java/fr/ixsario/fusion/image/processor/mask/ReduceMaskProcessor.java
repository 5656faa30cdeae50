/*
 * Shrinks the masked zone of the viewer's current mask by one pixel, where masked means false.
 * doDefaultAction records the reduceMask macro, then starts from an all-masked array. It unmasks
 * each unmasked pixel of the former mask together with its eight neighbours. As a result, a masked
 * pixel stays masked only when its whole neighbourhood inside the image was masked.
 */
package fr.ixsario.fusion.image.processor.mask;

import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MaskException;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link IMaskProcessor} that reduces a mask
 * 
 * 
 */
public class ReduceMaskProcessor extends AbstractMaskProcessor {

    /**
     * reduce mask command name
     */
    public static final String REDUCE_MASK_COMMAND_NAME = "reduceMask";

    public ReduceMaskProcessor() {
        super();
    }

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        // build macro associated to default behavior
        try {
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(REDUCE_MASK_COMMAND_NAME, null));
        } catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE,
                    "Could not set macroSource", e);
        }
        // execute default action
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        if (imageViewer != null) {
            int dimX = imageViewer.getDimX();
            int dimY = imageViewer.getDimY();
            Mask formerMask = imageViewer.getMask();
            boolean[] toAdd = (formerMask == null ? null : formerMask.getValue());
            // Nothing happens without a former mask value, or when its length differs from dimX *
            // dimY.
            if ((toAdd != null) && (dimX > 0) && (dimY > 0) && (toAdd.length == dimX * dimY)) {
                boolean[] maskedValue = new boolean[dimY * dimX];
                // Starting all false means a pixel ends up unmasked only when it or one of its
                // neighbours was unmasked before.
                Arrays.fill(maskedValue, false);
                for (int y = 0; y < dimY; y++) {
                    for (int x = 0; x < dimX; x++) {
                        if (toAdd[y * dimX + x]) {
                            // Out-of-image neighbours come back as -1 and are skipped. Example: on
                            // a 3x3 image with only the centre unmasked, every pixel becomes
                            // unmasked; on a fully masked 5x5 image except the corner (0,0), the
                            // masked zone loses (0,0), (1,0), (0,1) and (1,1).
                            unMaskCoordinates(maskedValue, getCoordinate(x, y, dimX, dimY),
                                    getCoordinate(x + 1, y, dimX, dimY),
                                    getCoordinate(x - 1, y, dimX, dimY),
                                    getCoordinate(x, y + 1, dimX, dimY),
                                    getCoordinate(x + 1, y + 1, dimX, dimY),
                                    getCoordinate(x - 1, y + 1, dimX, dimY),
                                    getCoordinate(x, y - 1, dimX, dimY),
                                    getCoordinate(x + 1, y - 1, dimX, dimY),
                                    getCoordinate(x - 1, y - 1, dimX, dimY));
                        }
                    }
                }
                try {
                    // The new name appends " - reduceMask" to the former mask name.
                    Mask mask = new Mask(maskedValue, dimX, dimY, formerMask.getName() + " - "
                            + REDUCE_MASK_COMMAND_NAME);
                    imageViewer.setMask(mask);
                } catch (MaskException e) {
                    Logger.getLogger(imageViewer.getApplicationId()).log(Level.SEVERE,
                            "ReduceMask failed", e);
                }
            }
        }
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    @Override
    public String getCommandName() {
        return REDUCE_MASK_COMMAND_NAME;
    }

}
