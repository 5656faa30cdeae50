/*
 * Reads two monitor names and an rg number from the command argument, then asks the
 * AbsoluteTransmissionCalculator built by createProcessor to compute the absolute transmission.
 * When any of the three values is missing or unreadable, doRun logs a severe failure instead of
 * computing.
 */
package fr.ixsario.fusion.image.plugin.tool;

import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.AbsoluteTransmissionCalculator;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.panel.AbsoluteTransmissionPanel;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

/**
 * Computes the absolute transmission along the scan from two intensity monitors and rg, given as
 * "numerator=..., denominator=..., rg=...".
 */
public class AbsoluteTransmission extends ImProPlugInFilter {

    public static final String COMMAND_NAME = "absoluteTransmission";

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        AbsoluteTransmissionCalculator processor = (AbsoluteTransmissionCalculator) proc;
        // Each value stays null or NaN until a matching part sets it, and the check below relies
        // on that.
        String numMi = null, denomMi = null;
        double rg = Double.NaN;
        if ((processor != null) && isValidArgument() && (argument != null)) {
            // Brackets are dropped before splitting on commas, so "(numerator=a, denominator=b,
            // rg=2.5)" gives three parts. Keys match case-insensitively, parts that
            // recoverParameter does not split into exactly two pieces are skipped, and a repeated
            // key keeps its last value.
            for (String part : argument.replace("(", "").replace(")", "").split(",")) {
                String[] parameter = recoverParameter(part);
                if ((parameter != null) && (parameter.length == 2)) {
                    if (AbsoluteTransmissionCalculator.NUMERATOR.equalsIgnoreCase(parameter[0])) {
                        numMi = parameter[1];
                    } else if (AbsoluteTransmissionCalculator.DENOMINATOR.equalsIgnoreCase(parameter[0])) {
                        denomMi = parameter[1];
                    } else if (AbsoluteTransmissionCalculator.RG.equalsIgnoreCase(parameter[0])) {
                        try {
                            // Any later rg part replaces the earlier value, so "rg=2, rg=x" ends
                            // with NaN and the command fails.
                            rg = Double.parseDouble(parameter[1]);
                        } catch (NumberFormatException e) {
                            rg = Double.NaN;
                        }
                    }
                }
            }
        }
        // When processor is null the loop never runs and numMi stays null, so processor is never
        // null on this call.
        if ((numMi != null) && (denomMi != null) && !Double.isNaN(rg)) {
            processor.computeAbsoluteTransmission(numMi, denomMi, rg);
        } else {
            log(imageViewer, Level.SEVERE, getCommandName() + " failed");
        }
    }

    @Override
    public IProcessor createProcessor() {
        return new AbsoluteTransmissionCalculator();
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return new AbsoluteTransmissionPanel(applicationId, messageManager);
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public String getActionPath(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Menu.Tools");
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Title");
    }

    @Override
    public Icon getActionIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.AbsoluteTransmission");
    }

    /**
     * Without an argument no monitor names can be found, and doRun could only log a failure.
     */
    @Override
    protected boolean isArgumentMandatory() {
        return true;
    }

}
