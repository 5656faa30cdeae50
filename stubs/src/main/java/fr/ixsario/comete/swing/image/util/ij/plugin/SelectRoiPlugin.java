// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): plug-in that selects a ROI by name.
package fr.ixsario.comete.swing.image.util.ij.plugin;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Selects the ROI whose name is the argument: run("selectRoi", "name").
 */
public class SelectRoiPlugin extends CometePlugInFilter {

    public static final String COMMAND_NAME = "selectRoi";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public void run(ImageProcessor ip) {
        IMaskedImageViewer viewer = recoverImageContext();
        IJRoiManager roiManager = viewer == null ? null : viewer.getRoiManager();
        if ((roiManager != null) && (argument != null)) {
            for (Roi roi : roiManager.getAllRois()) {
                if (argument.trim().equals(roi.getName())) {
                    roiManager.selectRoi(roi);
                    break;
                }
            }
        }
    }
}
