/*
 * Computes the center of mass through its calculator and takes no macro argument. Its menu name
 * and icon are looked up under the same key. Only the calculator is null-checked before running,
 * not the image viewer. A processor of the wrong type, or a calculator failure, is logged as
 * severe.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.CenterOfMassCalculator;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

public class CenterOfMass extends AbstractOperationPlugin {

    @Override
    public IOperationCalculator createProcessor() {
        return new CenterOfMassCalculator();
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            CenterOfMassCalculator calculator = (CenterOfMassCalculator) proc;
            if (calculator != null) {
                calculator.centerOfMass();
            }
        }
        catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " failed", ex);
        }
    }

    @Override
    public String getCommandName() {
        return "centerOfMass";
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        // The same key is resolved here as a message and in getActionIcon as an icon.
        return messageManager.getMessage("ImPro.Operation.CenterOfMass");
    }

    @Override
    public Icon getActionIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.CenterOfMass");
    }

}
