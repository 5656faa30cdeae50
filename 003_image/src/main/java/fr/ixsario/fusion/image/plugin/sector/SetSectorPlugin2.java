package fr.ixsario.fusion.image.plugin.sector;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.util.ij.plugin.SetSectorPlugin;
import fr.ixsario.fusion.image.util.ImProUtils;

/**
 * Sets the sector described by the argument, in the image context of the current thread when there
 * is one.
 */
public class SetSectorPlugin2 extends SetSectorPlugin {

    @Override
    public IMaskedImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

}
