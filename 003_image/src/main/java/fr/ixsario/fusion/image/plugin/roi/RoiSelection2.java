package fr.ixsario.fusion.image.plugin.roi;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.util.ij.plugin.SelectRoiPlugin;
import fr.ixsario.fusion.image.util.ImProUtils;

/**
 * Selects the ROI whose name is the argument, in the image context of the current thread when there
 * is one.
 */
public class RoiSelection2 extends SelectRoiPlugin {

    @Override
    public IMaskedImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

}
