/*
 * Runs an image symmetry with the processor that a subclass creates, and needs no argument.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ImageSymmetryProcessor;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;

import ij.process.ImageProcessor;

import java.util.logging.Level;

/**
 * Abstract class of the image symmetry plugin
 * 
 *
 */
public abstract class AbstractImageSymmetryPlugin extends AbstractImagePlugin {

    public AbstractImageSymmetryPlugin() {
        super();
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // A processor of another type makes this cast throw. That error, like any failure in
            // symmetry, is caught and logged as severe on the viewer under the concrete class's
            // simple name. A null processor is skipped.
            ImageSymmetryProcessor processor = (ImageSymmetryProcessor) proc;
            if (processor != null) {
                processor.symmetry();
            }
        } catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " failed", ex);
        }
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

}
