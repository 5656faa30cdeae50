// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): base of the viewer plug-in filters.
package fr.ixsario.comete.swing.image.util.ij.plugin;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ImageJManager;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.ImagePlus;
import ij.Macro;
import ij.plugin.filter.PlugInFilter;

/**
 * An ImageJ {@link PlugInFilter} that works on an image viewer rather than on an ImageJ image. It
 * is set up with its macro argument and the viewer's {@link IJRoiManager} (the ImagePlus of the
 * viewer's ROIs), then run. Its macro form is run("command", "argument").
 */
public abstract class CometePlugInFilter implements PlugInFilter {

    /** The macro argument ("key=value key=value ..."), may be <code>null</code>. */
    protected String argument;
    /** The ImagePlus given at setup, usually the viewer's ROI manager. */
    protected ImagePlus imagePlus;

    /**
     * @param arg The argument; when empty, the options of the running ImageJ macro command are
     *            taken
     * @param imp The viewer's ROI manager, or another ImagePlus, may be <code>null</code>
     * @return The plug-in flags: any image or none, and the image is not changed
     */
    @Override
    public int setup(String arg, ImagePlus imp) {
        String options = arg;
        if ((options == null) || options.trim().isEmpty()) {
            options = Macro.getOptions();
        }
        argument = options == null ? null : options.trim();
        imagePlus = imp;
        return DOES_ALL | NO_IMAGE_REQUIRED | NO_CHANGES;
    }

    /**
     * @return The macro command of this plug-in
     */
    public abstract String getCommandName();

    public String getArgument() {
        return argument;
    }

    /**
     * @return The viewer of the ROI manager given at setup, otherwise the viewer activated last in
     *         the ImageJManager; may be <code>null</code>
     */
    public ImageViewer recoverImageViewer() {
        ImageViewer viewer = null;
        if (imagePlus instanceof IJRoiManager) {
            IMaskedImageViewer owner = ((IJRoiManager) imagePlus).getImageViewer();
            if (owner instanceof ImageViewer) {
                viewer = (ImageViewer) owner;
            }
        }
        if (viewer == null) {
            viewer = ImageJManager.getLastActivatedImageViewer();
        }
        return viewer;
    }

    /**
     * @return What this plug-in works on: the owner of the ROI manager given at setup (a viewer or
     *         an image context), otherwise {@link #recoverImageViewer()}
     */
    public IMaskedImageViewer recoverImageContext() {
        IMaskedImageViewer context = null;
        if (imagePlus instanceof IJRoiManager) {
            context = ((IJRoiManager) imagePlus).getImageViewer();
        }
        if (context == null) {
            context = recoverImageViewer();
        }
        return context;
    }

    /**
     * @return The value of a key in the argument ("key=value" or "key=[value with spaces]"), or
     *         <code>null</code>
     */
    protected String getArgumentValue(String key) {
        String value = null;
        if ((argument != null) && (key != null)) {
            value = Macro.getValue(" " + argument + " ", key, null);
        }
        return value;
    }
}
