package fr.ixsario.fusion.image.plugin.mask;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.util.ij.plugin.LoadMaskAddPlugin;
import fr.ixsario.fusion.image.util.ImProUtils;

/**
 * Loads the mask file given as argument and adds it to the current mask, in the image context of
 * the current thread when there is one.
 */
public class LoadMaskAddPlugin2 extends LoadMaskAddPlugin {

    @Override
    public IMaskedImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

}
