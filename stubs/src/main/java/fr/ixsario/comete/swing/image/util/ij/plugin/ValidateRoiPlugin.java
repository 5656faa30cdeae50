// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): plug-in that validates the current ROI as inner.
package fr.ixsario.comete.swing.image.util.ij.plugin;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Validates the handled ROI (the one the last make... line set) as an inner ROI:
 * run("validateInnerRoi").
 */
public class ValidateRoiPlugin extends CometePlugInFilter {

    public static final String COMMAND_NAME = "validateInnerRoi";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    /**
     * Validates the ROI.
     */
    protected void validate(IJRoiManager roiManager, Roi roi) {
        roiManager.setInner(roi);
    }

    @Override
    public void run(ImageProcessor ip) {
        IMaskedImageViewer viewer = recoverImageContext();
        IJRoiManager roiManager = viewer == null ? null : viewer.getRoiManager();
        if ((roiManager != null) && (roiManager.getRoi() != null)) {
            validate(roiManager, roiManager.getRoi());
        }
    }
}
