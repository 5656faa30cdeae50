/*
 * Adds a CircleRoi to the ROI manager of the viewer found for the current thread. The circle is
 * built from the numeric x, y and radius arguments and an optional name.
 */
package fr.ixsario.fusion.image.plugin.roi;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.comete.swing.image.util.ij.roi.CircleRoi;
import fr.ixsario.fusion.image.util.ImProUtils;
import ij.process.ImageProcessor;

/**
 * Adds a circle ROI, from the argument "x=... y=... radius=... [name=...]" (centre and radius in
 * pixels).
 */
public class MakeCirclePlugin2 extends CometePlugInFilter {

    public static final String COMMAND_NAME = "makeCircle";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    /**
     * Missing or unparsable values become NaN, so run can reject them with one check. Surrounding
     * spaces are trimmed before parsing.
     */
    protected double getDouble(String key) {
        double value;
        try {
            String text = getArgumentValue(key);
            value = text == null ? Double.NaN : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            value = Double.NaN;
        }
        return value;
    }

    @Override
    public void run(ImageProcessor ip) {
        IMaskedImageViewer viewer = recoverImageContext();
        IJRoiManager roiManager = viewer == null ? null : viewer.getRoiManager();
        double x = getDouble("x"), y = getDouble("y"), radius = getDouble("radius");
        // A NaN radius fails radius >= 0, so it is rejected like a negative one. A radius of 0
        // passes.
        if ((roiManager != null) && !Double.isNaN(x) && !Double.isNaN(y) && (radius >= 0)) {
            String name = getArgumentValue("name");
            // Without a name argument the label comes from the double value, so radius=5 gives
            // "5.0px".
            roiManager.addRoi(new CircleRoi(x, y, radius, name == null ? radius + "px" : name));
        }
    }

    @Override
    public IMaskedImageViewer recoverImageContext() {
        return ImProUtils.recoverRoiImageViewer(this);
    }

}
