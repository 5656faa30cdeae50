/*
 * Replaces the inner ROIs of the viewer found for the current thread with one ROI that covers only
 * the area they all share, and adds that ROI back marked as inner.
 */
package fr.ixsario.fusion.image.plugin.roi;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.fusion.image.util.ImProUtils;
import ij.gui.Roi;
import ij.gui.ShapeRoi;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the inner ROIs by their intersection, which becomes the inner ROI.
 */
public class Intersection2 extends CometePlugInFilter {

    public static final String COMMAND_NAME = "intersection";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public void run(ImageProcessor ip) {
        IMaskedImageViewer viewer = recoverImageContext();
        IJRoiManager roiManager = viewer == null ? null : viewer.getRoiManager();
        if (roiManager != null) {
            List<Roi> rois = new ArrayList<Roi>(roiManager.getInnerRois());
            // With zero or one inner ROI there is nothing to intersect, so the ROIs are left as
            // they are.
            if (rois.size() > 1) {
                ShapeRoi intersection = new ShapeRoi(rois.get(0));
                for (int i = 1; i < rois.size(); i++) {
                    intersection = intersection.and(new ShapeRoi(rois.get(i)));
                }
                // The originals are deleted only after the intersection has been built from the
                // copy taken above.
                for (Roi roi : rois) {
                    roiManager.deleteRoi(roi);
                }
                // trySimplify returns a plainer ImageJ ROI type when the combined shape allows
                // one, and otherwise the shape ROI itself.
                Roi result = intersection.trySimplify();
                roiManager.addRoi(result);
                roiManager.setInner(result);
            }
        }
    }

    @Override
    public IMaskedImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

}
