/*
 * Subtracts the acquisition's dark frame from the current image, pixel by pixel, as this
 * processor's default action. It first records its command in the macro source, then reads the
 * dark array from the acquisition manager and the current image data. A corrected copy is
 * published through notifyChangeImageData only when at least one pixel changed.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.lib.project.data.FlatData;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DarkCorrectionProcessor extends AbstractImageProcessor implements
        IAcquisitionDataTarget {

    public final static String DARK_CORRECTION_COMMAND_NAME = "ImageDarkCorrection";

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        darkCorrection();
    }

    public void darkCorrection() {

        // set MacroSource
        try {
            macroSource
                    .setData(RoiAndPluginUtil.plugInFilterToString(DARK_CORRECTION_COMMAND_NAME,
                            null));
        } catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE,
                    "Could not set macroSource", e);
        }

        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[] dark = null;
        if (acquisitionDataManager != null) {
            dark = acquisitionDataManager.getDark();
        }
        // Nothing happens without a manager, a dark array or image data, or when the dark and
        // image lengths differ.
        if (dark != null) {
            FlatData imageData = safelyExtractImageData();
            if (imageData != null) {
                double[] imageValue = (double[]) imageData.getValue();
                if ((imageValue != null) && (imageValue.length == dark.length)) {
                    // Works on a copy, so the source image array is left untouched.
                    imageValue = imageValue.clone();
                    boolean changed = false;
                    for (int i = 0; i < imageValue.length; i++) {
                        // Pixels below their dark value keep their value rather than going
                        // negative; e.g. image 10 with dark 3 gives 7, while image 2 with dark 3
                        // stays 2.
                        if (imageValue[i] >= dark[i]) {
                            changed = true;
                            imageValue[i] = imageValue[i] - dark[i];
                        }
                    }
                    // If no pixel reached its dark value, no notification is sent.
                    if (changed) {
                        imageData = new FlatData(imageData.getRealShape(), imageValue);
                        notifyChangeImageData(imageData);
                    }
                }
            }
        }

    }

    @Override
    public String getCommandName() {
        return DARK_CORRECTION_COMMAND_NAME;
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

}
