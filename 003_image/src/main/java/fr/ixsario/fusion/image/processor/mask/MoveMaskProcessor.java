/*
 * Shifts the masked pixels of the viewer's current mask by a pixel offset and sets the result as a
 * new Mask. There is no default action. moveMask(xOffset, zOffset) records the moveMask macro with
 * both offsets, then, in a fresh all-unmasked array, masks the shifted position of each masked
 * pixel. Here z is the vertical axis, taken from the viewer's Y dimension.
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
 * An {@link IMaskProcessor} that moves a mask
 * 
 * 
 */
public class MoveMaskProcessor extends AbstractMaskProcessor {

    /**
     * move mask command name
     */
    public static final String MOVE_MASK_COMMAND_NAME = "moveMask";

    /**
     * Parameter names written into the macro for the two offsets.
     */
    public static final String X_OFFSET = "xOffset";
    public static final String Z_OFFSET = "zOffset";

    public MoveMaskProcessor() {
        super();
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {
        // move mask must be only used with a parameter
    }

    /**
     * Moves image mask by a given offset
     * 
     * @param xOffset The X offset
     * @param zOffset The Z offset
     */
    public void moveMask(int xOffset, int zOffset) {
        // build macro associated to default behavior
        try {
            // The parameter text is wrapped in parentheses, with the offsets in the order x then
            // z, separated by a comma.
            StringBuilder paramBuilder = new StringBuilder("(");
            addParameter(X_OFFSET, xOffset, paramBuilder).append(",");
            addParameter(Z_OFFSET, zOffset, paramBuilder).append(")");
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(MOVE_MASK_COMMAND_NAME, paramBuilder
                    .toString()));
        } catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE,
                    "Could not set macroSource", e);
        }
        // execute default action
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        if (imageViewer != null) {
            int dimX = imageViewer.getDimX();
            int dimZ = imageViewer.getDimY();
            Mask formerMask = imageViewer.getMask();
            boolean[] toAdd = (formerMask == null ? null : formerMask.getValue());
            // Nothing happens without a former mask value, or when its length differs from dimX *
            // dimZ.
            if ((toAdd != null) && (dimX > 0) && (dimZ > 0) && (toAdd.length == dimX * dimZ)) {
                boolean[] maskedValue = new boolean[dimZ * dimX];
                Arrays.fill(maskedValue, true);
                for (int z = 0; z < dimZ; z++) {
                    for (int x = 0; x < dimX; x++) {
                        if (!toAdd[z * dimX + x]) {
                            // Shifted positions that leave the image give -1 and are dropped, so
                            // masked pixels pushed past an edge are lost rather than wrapped.
                            // Example: on a 4x4 image, a masked pixel at (3, 1) moved by (+1, 0)
                            // vanishes, while one at (1, 1) lands at index 1 * 4 + 2 = 6.
                            maskCoordinates(maskedValue,
                                    getCoordinate(x + xOffset, z + zOffset, dimX, dimZ));
                        }
                    }
                }
                try {
                    // The new name appends " - moveMask" to the former mask name.
                    Mask mask = new Mask(maskedValue, dimX, dimZ, formerMask.getName() + " - "
                            + MOVE_MASK_COMMAND_NAME);
                    imageViewer.setMask(mask);
                } catch (MaskException e) {
                    Logger.getLogger(imageViewer.getApplicationId()).log(Level.SEVERE,
                            "MoveMas failed", e);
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
        return MOVE_MASK_COMMAND_NAME;
    }

}
