/*
 * Runs a projection for plugins whose processor is a projection calculator. When an image viewer
 * is present, the processor is cast and its projection is computed. Any exception is logged as
 * severe with the plugin's class name, and no macro argument is required.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.AbstractProjectionCalculator;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;

import ij.process.ImageProcessor;

import java.util.logging.Level;

public abstract class AbstractProjectionPlugin extends AbstractOperationPlugin {

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            if (imageViewer != null) {
                // A processor of another type throws ClassCastException here, which the catch
                // below logs; a null processor casts without error and is skipped.
                AbstractProjectionCalculator calculator = (AbstractProjectionCalculator) proc;
                if (calculator != null) {
                    calculator.projection();
                }
            }
        }
        catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " failed", ex);
        }
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

}
