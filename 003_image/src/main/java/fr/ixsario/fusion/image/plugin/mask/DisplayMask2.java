/*
 * Turns the current image of the application's ROI viewer into its mask by calling setAsMask.
 * recoverImageContext is overridden so the viewer is looked up through ImProUtils.
 */
package fr.ixsario.fusion.image.plugin.mask;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.util.ij.plugin.DisplayMask;
import fr.ixsario.fusion.image.util.ImProUtils;

import ij.process.ImageProcessor;

public class DisplayMask2 extends DisplayMask {

    @Override
    public void run(ImageProcessor ip) {
        IMaskedImageViewer imageViewer = recoverImageContext();
        // Without a viewer, the call does nothing.
        if (imageViewer != null) {
            imageViewer.setAsMask();
        }
    }

    @Override
    public IMaskedImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

}
