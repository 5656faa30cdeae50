package fr.ixsario.fusion.image.plugin.roi;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.util.ij.plugin.ValidateOuterRoiPlugin;
import fr.ixsario.fusion.image.util.ImProUtils;

/**
 * Validates the current ROI as an outer ROI, in the image context of the current thread when there
 * is one.
 */
public class OutsideValidation2 extends ValidateOuterRoiPlugin {

    @Override
    public IMaskedImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

}
