/*
 * Computes an absolute transmission from a numerator monitor, a denominator monitor and an rg
 * value read from an optional macro argument. doRun splits the argument into name=value entries
 * and matches names ignoring case. It calls computeAbsoluteTransmission only while the valid flag
 * stays set, and otherwise logs a failure under the command name.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.processor.operation.MonitorIntensityCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.panel.MonitorIntensityPanel;
import fr.ixsario.fusion.plugin.IPluginConstants;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

public class MonitorIntensityPlugin extends AbstractOperationPlugin implements IPluginConstants {

    public static final String FORMER_NAME = "AbsTrans";
    public static final String RG_ERROR = "Failed to parse rg. Using %s instead";

    @Override
    public IOperationCalculator createProcessor() {
        return new MonitorIntensityCalculator();
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        String[] values;
        String numMi = "";
        String denomMi = "";
        double rg = Double.NaN;
        // Cleared by a failing split, by fewer than two entries, or by an rg that is left as NaN
        // after parsing.
        boolean valid = true;
        MonitorIntensityCalculator processor = (MonitorIntensityCalculator) proc;
        // Without a valid argument, a warning about the older macro form is logged and values
        // stays empty, so the length check below also marks the run invalid and the failure is
        // logged.
        if (isValidArgument()) {
            try {
                values = argument.replace("(", "").replace(")", "").split(",");
            } catch (Exception e) {
                values = new String[0];
                valid = false;
            }
        } else {
            values = new String[0];
            logOldMacroWarningMessage(processor);
        }
        // At least two comma entries are needed: "numerator=m1,denominator=m2" passes, while a
        // lone "rg=1.5" does not. An absent rg stays NaN without clearing valid, so the
        // computation then runs with NaN, and absent monitor names stay empty strings.
        if (values.length > 1) {
            for (String val : values) {
                String[] parameter = recoverParameter(val);
                if (parameter != null) {
                    switch (parameter.length) {
                        case 2:
                            String name = parameter[0];
                            String value = parameter[1];
                            if ("numerator".equalsIgnoreCase(name)) {
                                numMi = value;
                            } else if ("denominator".equalsIgnoreCase(name)) {
                                denomMi = value;
                            } else if ("rg".equalsIgnoreCase(name)) {
                                rg = parseDouble(value, rg, RG_ERROR, imageViewer);
                                if (Double.isNaN(rg)) {
                                    valid = false;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else {
            valid = false;
        }
        if (valid) {
            if (processor != null) {
                processor.computeAbsoluteTransmission(numMi, denomMi, rg);
            }
        } else {
            // The failure is logged against recoverImageContext, not the viewer, and reads
            // "monitorIntensity failed".
            log(recoverImageContext(), Level.SEVERE, getCommandName() + " failed");
        }
    }

    @Override
    public String getCommandName() {
        return "monitorIntensity";
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return new MonitorIntensityPanel(messageManager, applicationId);
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        // The label ignores messageManager and matches the command name.
        return "monitorIntensity";
    }

    @Override
    public Icon getActionIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.AbsoluteTransmission");
    }
}
