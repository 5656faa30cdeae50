/*
 * Parses the plugin's argument into a ROI and adds it to the ROI manager of the image viewer that
 * recoverImageContext finds.
 */
package fr.ixsario.fusion.image.plugin.roi;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.fusion.image.util.ImProUtils;
import ij.gui.Roi;
import ij.process.ImageProcessor;

/**
 * Adds the ROI described by the argument, written like a macro <code>make</code> line (for example
 * <code>makeRectangle(10, 20, 30, 40)</code>).
 */
public class MakeShapePlugin2 extends CometePlugInFilter {

    public static final String COMMAND_NAME = "makeShape";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public void run(ImageProcessor ip) {
        IMaskedImageViewer viewer = recoverImageContext();
        // With no viewer there is no manager, so run ends without adding anything.
        IJRoiManager roiManager = viewer == null ? null : viewer.getRoiManager();
        // A null argument, or a parse that returns null, leaves roi null, and nothing is added.
        Roi roi = argument == null ? null : RoiAndPluginUtil.parseRoi(argument);
        if ((roiManager != null) && (roi != null)) {
            roiManager.addRoi(roi);
        }
    }

    /**
     * run relies on this lookup to reach the ROI manager.
     */
    @Override
    public IMaskedImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

}
