/*
 * Auto-selecting ROI generator that also marks each ROI it selects as the manager's inner ROI.
 */
package fr.ixsario.fusion.image.util;

import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;

public class AutoSelectInnerRoiGenerator extends AutoSelectRoiGenerator {

    public AutoSelectInnerRoiGenerator(String text, String description) {
        super(text, description);
    }

    @Override
    protected boolean selectRoi(IJRoiManager manager, Roi roi) {
        boolean selection = super.selectRoi(manager, roi);
        if (selection) {
            // Reached only when the base method selected the ROI, so a null or special ROI is
            // never marked as inner.
            manager.setInner(roi);
        }
        return selection;
    }

}
