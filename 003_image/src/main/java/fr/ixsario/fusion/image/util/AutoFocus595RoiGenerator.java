/*
 * Extends the 5-95 focus ROI generator so that, after the normal action handling, a five percent
 * contrast is applied over a ROI that covers the whole image. The viewer is held weakly and is
 * used only as a fallback when the action supplies none.
 */
package fr.ixsario.fusion.image.util;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.util.ij.roi.Focus595RoiGenerator;
import fr.ixsario.lib.project.ObjectUtils;

import ij.gui.Roi;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.ImageIcon;

public class AutoFocus595RoiGenerator extends Focus595RoiGenerator {

    /**
     * Null when built without a viewer; being weak, it does not keep the viewer alive on its own.
     */
    protected WeakReference<ImageViewer> reference;

    public AutoFocus595RoiGenerator(ImageViewer viewer, String text, String description) {
        super(text, description);
        reference = viewer == null ? null : new WeakReference<ImageViewer>(viewer);
    }

    protected AutoFocus595RoiGenerator(ImageViewer viewer, String text, String description, ImageIcon icon) {
        super(text, description, icon);
        reference = viewer == null ? null : new WeakReference<ImageViewer>(viewer);
    }

    @Override
    protected void treatData(ActionEvent e, ImageViewer viewer) {
        super.treatData(e, viewer);
        if (viewer == null) {
            // If the action supplies no viewer and the fallback has been collected, nothing
            // further happens.
            viewer = ObjectUtils.recoverObject(reference);
        }
        if (viewer != null) {
            // The ROI spans from (0,0) to the full width and height, so a 1024x512 image gives a
            // 1024x512 rectangle and the contrast is taken from every pixel.
            fivePercentContrast(new Roi(0, 0, viewer.getDimX(), viewer.getDimY()), viewer);
        }
    }

}
