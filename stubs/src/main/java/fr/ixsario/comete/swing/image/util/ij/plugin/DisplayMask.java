// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): plug-in that makes the mask from the validated ROIs.
package fr.ixsario.comete.swing.image.util.ij.plugin;

import fr.ixsario.comete.swing.IMaskedImageViewer;

import ij.process.ImageProcessor;

/**
 * Makes the mask of the image from its validated ROIs, and shows it: run("setAsMask").
 */
public class DisplayMask extends CometePlugInFilter {

    public static final String COMMAND_NAME = "setAsMask";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public void run(ImageProcessor ip) {
        IMaskedImageViewer viewer = recoverImageContext();
        if (viewer != null) {
            viewer.setAsMask();
        }
    }
}
