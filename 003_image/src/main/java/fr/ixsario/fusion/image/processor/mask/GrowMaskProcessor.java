/*
 * Grows the masked zone of the viewer's current mask by one pixel in every direction, where masked
 * means false. doDefaultAction first records the growMask macro, then builds a new all-unmasked
 * array. It masks each masked pixel of the former mask together with its eight neighbours, and
 * sets the result on the viewer as a new Mask named after the former one.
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
 * An {@link IMaskProcessor} that grows masked zones
 * 
 * 
 */
public class GrowMaskProcessor extends AbstractMaskProcessor {

    /**
     * grow mask command name
     */
    public static final String GROW_MASK_COMMAND_NAME = "growMask";

    public GrowMaskProcessor() {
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
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(GROW_MASK_COMMAND_NAME, null));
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
            // dimY, so the index arithmetic below stays inside both arrays.
            if ((toAdd != null) && (dimX > 0) && (dimY > 0) && (toAdd.length == dimX * dimY)) {
                boolean[] maskedValue = new boolean[dimY * dimX];
                // Starting all true means only pixels reached from a masked pixel end up masked.
                Arrays.fill(maskedValue, true);
                for (int y = 0; y < dimY; y++) {
                    for (int x = 0; x < dimX; x++) {
                        if (!toAdd[y * dimX + x]) {
                            // Neighbours off the image come back as -1 and are skipped by
                            // maskCoordinates. Example: on a 3x3 image with only the centre
                            // masked, every pixel becomes masked; with only the corner (0,0)
                            // masked, the pixels (0,0), (1,0), (0,1) and (1,1) become masked.
                            maskCoordinates(maskedValue, getCoordinate(x, y, dimX, dimY),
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
                    // The new name appends " - growMask" to the former mask name.
                    Mask mask = new Mask(maskedValue, dimX, dimY, formerMask.getName() + " - "
                            + GROW_MASK_COMMAND_NAME);
                    imageViewer.setMask(mask);
                } catch (MaskException e) {
                    Logger.getLogger(imageViewer.getApplicationId()).log(Level.SEVERE,
                            "GrowMask failed", e);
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
        return GROW_MASK_COMMAND_NAME;
    }

}
