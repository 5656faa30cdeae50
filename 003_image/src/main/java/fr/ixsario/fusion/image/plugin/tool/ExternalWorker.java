/*
 * Runs the default action of its ExternalWorkerProcessor, if that processor has one. The
 * ExternalWorkerPanel from createEditPanel is where the external program's command line is built.
 */
package fr.ixsario.fusion.image.plugin.tool;

import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.ExternalWorkerProcessor;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.panel.external.ExternalWorkerPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import ij.process.ImageProcessor;

/**
 * Hands work to an external program: its panel builds the program's command line (program, fixed,
 * dynamic and URI arguments) and runs it. As a command it does nothing by itself.
 */
public class ExternalWorker extends ImProPlugInFilter {

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        // Without a processor, or with one that has no default action, the command does nothing.
        if ((proc != null) && proc.hasDefaultAction()) {
            proc.doDefaultAction();
        }
    }

    @Override
    public IProcessor createProcessor() {
        return new ExternalWorkerProcessor();
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return new ExternalWorkerPanel(applicationId, messageManager);
    }

    @Override
    public String getCommandName() {
        // The name comes from the processor class, so both use the same command name.
        return ExternalWorkerProcessor.COMMAND_NAME;
    }

    @Override
    public String getActionPath(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Menu.Tools");
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.External.Worker");
    }

    /**
     * doRun never reads the argument, so it is optional.
     */
    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

}
