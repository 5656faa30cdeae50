/*
 * Adds 2D integration to the operation framework. createProcessor supplies a new
 * IntegrationCalculator, and doRun gets that processor back and calls integration on it. The other
 * overrides give the command name, the localized label and the icon (both looked up under the same
 * resource key), and state that no argument is needed.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.processor.operation.IntegrationCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

/**
 * 2D integration operation
 */
public class Integration2D extends AbstractOperationPlugin {

    @Override
    public IOperationCalculator createProcessor() {
        return new IntegrationCalculator();
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // Nothing is computed when no viewer is given, even if a processor is present.
            if (imageViewer != null) {
                // A processor of any other type makes this cast throw, and the catch below logs
                // the failure at SEVERE level instead of letting it propagate.
                IntegrationCalculator calculator = (IntegrationCalculator) proc;
                if (calculator != null) {
                    calculator.integration();
                }
            }
        } catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " failed", ex);
        }
    }

    @Override
    public String getCommandName() {
        return "integral2D";
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Operation.Integration2D");
    }

    @Override
    public Icon getActionIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.Integration2D");
    }

}
