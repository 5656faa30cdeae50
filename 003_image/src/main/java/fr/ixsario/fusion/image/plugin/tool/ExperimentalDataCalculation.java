/*
 * Reads the beam centre (beamX, beamZ) and the beam distance from the command argument and passes
 * them to the ExperimentalDataCalculator built by createProcessor, which computes the PONI and the
 * sample-detector distance. All three numbers are needed: a missing or unreadable one leaves NaN,
 * and doRun logs a severe failure instead of computing.
 */
package fr.ixsario.fusion.image.plugin.tool;

import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.ExperimentalDataCalculator;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.panel.ExperimentalDataParametersPanel;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

/**
 * Computes the point of normal incidence (PONI) and the sample-detector distance from the beam
 * centre and the beam distance, given as "beamX=..., beamZ=..., beamDistance=...".
 */
public class ExperimentalDataCalculation extends ImProPlugInFilter {

    /**
     * Keys are compared case-insensitively, so "BEAMX=512" also sets beamX.
     */
    protected static final String BEAM_X = "beamX", BEAM_Z = "beamZ", BEAM_DISTANCE = "beamDistance";

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        ExperimentalDataCalculator processor = (ExperimentalDataCalculator) proc;
        double beamX = Double.NaN, beamZ = Double.NaN, distance = Double.NaN;
        if ((processor != null) && (argument != null)) {
            // Brackets are dropped and the text is split on commas; parts that recoverParameter
            // does not split into exactly two pieces are skipped.
            for (String part : argument.replace("(", "").replace(")", "").split(",")) {
                String[] parameter = recoverParameter(part);
                if ((parameter != null) && (parameter.length == 2)) {
                    try {
                        // The number is parsed before the key is checked, so a bad value logs a
                        // warning even for an unknown key. The earlier value of that key is kept,
                        // and a repeated key keeps its last readable value.
                        double value = Double.parseDouble(parameter[1]);
                        if (BEAM_X.equalsIgnoreCase(parameter[0])) {
                            beamX = value;
                        } else if (BEAM_Z.equalsIgnoreCase(parameter[0])) {
                            beamZ = value;
                        } else if (BEAM_DISTANCE.equalsIgnoreCase(parameter[0])) {
                            distance = value;
                        }
                    } catch (NumberFormatException e) {
                        log(imageViewer, Level.WARNING, getCommandName() + ": bad value " + part);
                    }
                }
            }
        }
        // For example, "beamX=512, beamZ=480" without beamDistance leaves distance NaN, so only
        // the failure is logged.
        if ((processor != null) && !Double.isNaN(beamX) && !Double.isNaN(beamZ) && !Double.isNaN(distance)) {
            processor.calculateData(beamX, beamZ, distance);
        } else {
            log(imageViewer, Level.SEVERE, getCommandName() + " failed");
        }
    }

    @Override
    public IProcessor createProcessor() {
        return new ExperimentalDataCalculator();
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return new ExperimentalDataParametersPanel(messageManager);
    }

    /**
     * The command name comes from the calculator class, so the plugin and its processor share one
     * name.
     */
    @Override
    public String getCommandName() {
        return ExperimentalDataCalculator.COMMAND_NAME;
    }

    @Override
    public String getActionPath(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Menu.Tools");
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Experiment.Data.Calculation.PONI");
    }

    @Override
    public Icon getActionIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Menu.Calculation");
    }

    @Override
    protected boolean isArgumentMandatory() {
        return true;
    }

}
