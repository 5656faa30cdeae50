/*
 * Masks every pixel of the viewer's image whose value falls outside a [min, max] range, and
 * combines the result with the current mask. There is no default action. threshold(min, max)
 * records the thresholdMask macro with both bounds, then reads each value as a double and marks it
 * unmasked when it is inside the range. A pixel stays unmasked only if the former mask also had it
 * unmasked. The result is set on the viewer as a mask named thresholdMask.
 */
package fr.ixsario.fusion.image.processor.mask;

import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MaskException;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.image.processor.IThresholdProcessor;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;

import java.lang.reflect.Array;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link IMaskProcessor} that thresholds an image by masking unwanted pixels
 * 
 * 
 */
public class ThresholdMaskProcessor extends AbstractMaskProcessor implements IThresholdProcessor {

    /**
     * Threshold mask command name
     */
    public static final String THRESHOLD_MASK_COMMAND_NAME = "thresholdMask";

    public ThresholdMaskProcessor() {
        super();
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {
        // Threshold mask must be used with defined min and max
    }

    @Override
    public void threshold(double min, double max) {
        // build macro associated to default behavior
        try {
            StringBuilder paramBuilder = new StringBuilder("(");
            addParameter("minimum", min, paramBuilder).append(",");
            addParameter("maximum", max, paramBuilder).append(")");
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(THRESHOLD_MASK_COMMAND_NAME,
                    paramBuilder.toString()));
        } catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE,
                    "Could not set macroSource", e);
        }
        // execute default action
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        // Both bounds being NaN skips the work; a single NaN bound makes its comparison always
        // false, so that side is left unbounded.
        if (imageViewer != null && !(Double.isNaN(min) && Double.isNaN(max))) {
            int dimX = imageViewer.getDimX();
            int dimY = imageViewer.getDimY();
            Object value = imageViewer.getValue();
            Mask formerMask = imageViewer.getMask();
            boolean[] toAdd = (formerMask == null ? null : formerMask.getValue());
            // The image must be a non-null array of exactly dimX * dimY elements; the former mask
            // is optional.
            if ((value != null) && (dimX > 0) && (dimY > 0)
                    && (Array.getLength(value) == dimX * dimY)) {
                boolean[] maskedValue = new boolean[dimY * dimX];
                double val;
                for (int y = 0; y < dimY; y++) {
                    for (int x = 0; x < dimX; x++) {
                        val = Array.getDouble(value, y * dimX + x);
                        // Example: with min 10 and max 20, the values 9.5 and 21 become masked
                        // while 10, 15 and 20 stay unmasked; a NaN value fails both comparisons
                        // and stays unmasked.
                        if ((val < min) || (val > max)) {
                            maskedValue[y * dimX + x] = false;
                        } else {
                            maskedValue[y * dimX + x] = true;
                        }
                        // The former mask is indexed with its own width and only over the area it
                        // covers, so pixels beyond its width or height keep their threshold
                        // result.
                        if ((toAdd != null) && (y < formerMask.getHeight())
                                && (x < formerMask.getWidth())) {
                            maskedValue[y * dimX + x] = maskedValue[y * dimX + x]
                                    && toAdd[y * formerMask.getWidth() + x];
                        }
                    }
                }
                try {
                    Mask mask = new Mask(maskedValue, dimX, dimY, THRESHOLD_MASK_COMMAND_NAME);
                    imageViewer.setMask(mask);
                } catch (MaskException e) {
                    Logger.getLogger(imageViewer.getApplicationId()).log(Level.SEVERE,
                            "ThresholdMask failed", e);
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
        return THRESHOLD_MASK_COMMAND_NAME;
    }

}
