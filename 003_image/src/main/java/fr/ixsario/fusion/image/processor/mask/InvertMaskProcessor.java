/*
 * Inverts the viewer's current mask, turning every masked pixel unmasked and every unmasked pixel
 * masked, and sets the result as a new Mask. doDefaultAction records the invertMask macro first.
 * When there is no mask, it treats the image as fully unmasked, so the inversion masks everything.
 * The name toggles the " - inverted" suffix, so inverting twice restores the former name.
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
 * An {@link IMaskProcessor} that inverts masked zone
 * 
 * 
 */
public class InvertMaskProcessor extends AbstractMaskProcessor {

    /**
     * invert mask command name
     */
    public static final String INVERT_MASK_COMMAND_NAME = "invertMask";

    /**
     * Suffix added to or removed from the mask name by each inversion.
     */
    private static final String EXTENSION = " - inverted";

    public InvertMaskProcessor() {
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
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(INVERT_MASK_COMMAND_NAME, null));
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
            // Zero or negative dimensions skip the whole action, even when there is no former
            // mask.
            if ((dimX > 0) && (dimY > 0)) {
                boolean[] formertMaskValue = (formerMask == null ? null : formerMask.getValue());
                // A missing mask or mask value stands for an all-unmasked image of the viewer's
                // size.
                if (formertMaskValue == null) {
                    formertMaskValue = new boolean[dimY * dimX];
                    Arrays.fill(formertMaskValue, true);
                }
                // A former mask of another size is left as it is.
                if (formertMaskValue.length == dimX * dimY) {
                    boolean[] maskedValue = new boolean[dimY * dimX];
                    for (int i = 0; i < formertMaskValue.length; i++) {
                        // Element-wise negation; the length check above keeps the indices of both
                        // arrays aligned.
                        maskedValue[i] = !formertMaskValue[i];
                    }
                    try {
                        String formerMaskName = (formerMask == null ? null : formerMask.getName());
                        String maskName;
                        // Unnamed masks become "mask - inverted".
                        if (formerMaskName == null) {
                            maskName = "mask" + EXTENSION;
                        } else {
                            // Cuts at the last occurrence of the suffix, dropping anything after
                            // it as well. Example: "beam - inverted" gives "beam", and "beam"
                            // gives "beam - inverted".
                            int index = formerMaskName.lastIndexOf(EXTENSION);
                            if (index > -1) {
                                maskName = formerMaskName.substring(0, index);
                            } else {
                                maskName = formerMaskName + EXTENSION;
                            }
                        }
                        Mask mask = new Mask(maskedValue, dimX, dimY, maskName);
                        imageViewer.setMask(mask);
                    } catch (MaskException e) {
                        Logger.getLogger(imageViewer.getApplicationId()).log(Level.SEVERE,
                                "InvertMask failed", e);
                    }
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
        return INVERT_MASK_COMMAND_NAME;
    }

}
