package fr.ixsario.fusion.image.plugin.tool;

import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.CalibrationDiagramProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.panel.AngleCalibrationPanel;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

/**
 * The angle calibration tool: its panel records points on the diffraction rings, runs the fit of the
 * detector geometry on the rings' known values (2θ or q) and shows the pixels of the rings. Run as a
 * command, it shows the rings again with the current geometry.
 */
public abstract class AAngleCalibration extends ImProPlugInFilter {

    /**
     * @return Whether the ring values are q values (else 2θ values, in degrees).
     */
    protected abstract boolean isQ();

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            CalibrationDiagramProcessor processor = (CalibrationDiagramProcessor) proc;
            if ((processor != null) && (argument != null) && !argument.trim().isEmpty()) {
                processor.setArgument(argument);
            }
        } catch (Exception e) {
            log(imageViewer, Level.SEVERE, getCommandName() + " failed", e);
        }
    }

    @Override
    public IProcessor createProcessor() {
        return new CalibrationDiagramProcessor(!isQ());
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return new AngleCalibrationPanel(messageManager, applicationId, isQ(), getClass());
    }

    @Override
    public String getActionPath(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Menu.Tools");
    }

    @Override
    public Icon getActionIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Image.Detector.Angle");
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

}
