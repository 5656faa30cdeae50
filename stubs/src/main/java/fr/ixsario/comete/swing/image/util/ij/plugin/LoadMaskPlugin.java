// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): plug-in that loads a mask file.
package fr.ixsario.comete.swing.image.util.ij.plugin;

import fr.ixsario.comete.swing.IMaskedImageViewer;

import ij.process.ImageProcessor;

/**
 * Loads a mask file, whose path is the argument, as the mask of the image: run("loadmask",
 * "path").
 */
public class LoadMaskPlugin extends CometePlugInFilter {

    public static final String COMMAND_NAME = "loadmask";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    /**
     * @return Whether the loaded mask adds to the current one
     */
    protected boolean isAddToCurrentMask() {
        return false;
    }

    @Override
    public void run(ImageProcessor ip) {
        if ((argument != null) && !argument.trim().isEmpty()) {
            IMaskedImageViewer viewer = recoverImageContext();
            if (viewer != null) {
                viewer.loadMask(argument.trim(), isAddToCurrentMask());
            }
        }
    }
}
