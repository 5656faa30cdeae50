/*
 * Auto-selecting ROI generator that also marks each ROI it selects as the manager's outer ROI.
 */
package fr.ixsario.fusion.image.util;

import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;

import ij.gui.Roi;

public class AutoSelectOuterRoiGenerator extends AutoSelectRoiGenerator {

    public AutoSelectOuterRoiGenerator(ImProImageViewer viewer, String text, String description) {
        super(text, description);
    }

    @Override
    protected boolean selectRoi(IJRoiManager manager, Roi roi) {
        boolean selection = super.selectRoi(manager, roi);
        if (selection) {
            // Reached only after a successful base selection, so a null manager or a special ROI
            // is never set as outer.
            manager.setOuter(roi);
        }
        return selection;
    }

}
