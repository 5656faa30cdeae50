/*
 * Macro command "clearLogArea" that takes no argument and triggers the default action of a
 * ClearLogProcessor.
 */
package fr.ixsario.fusion.image.plugin;

import fr.ixsario.fusion.image.processor.ClearLogProcessor;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;

import ij.process.ImageProcessor;

public class ClearLog extends ImProPlugInFilter {

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        // proc must be a ClearLogProcessor or null; a null processor makes the run a no-op.
        ClearLogProcessor processor = (ClearLogProcessor) proc;
        if (processor != null) {
            processor.doDefaultAction();
        }
    }

    @Override
    public IProcessor createProcessor() {
        return new ClearLogProcessor();
    }

    @Override
    public String getCommandName() {
        return "clearLogArea";
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

}
