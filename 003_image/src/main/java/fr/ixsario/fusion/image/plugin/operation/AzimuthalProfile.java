/*
 * Parses a macro argument of comma-separated name/value entries into the settings of an azimuthal
 * intensity profile and hands them to the calculator. The settings are a 2θ value and width, a Q
 * value and width, a qMode flag, an encoder delta, a ψ step, normalization with its factor, and mi
 * names. The argument goes through the same strip, split and match loop as the circle-fit plugin,
 * without gathering or fit keys. Any failure outside parsing is logged as severe.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.AzimuthalProfileCalculator;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.view.panel.AzimuthalProfilePanel;
import fr.ixsario.fusion.image.view.panel.EditionMode;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class AzimuthalProfile extends AbstractOperationPlugin {

    private static final String FACTOR_ERROR = "Failed to parse normalization factor: using %s instead";
    private static final String DELTA_ERROR = "Failed to parse delta: using %s instead";
    private static final String Q_MODE_ERROR = "Failed to q mode boolean: guessing %s";
    private static final String TWO_THETA_VALUE_ERROR = "Failed to parse 2θ value: using %s instead";
    private static final String TWO_THETA_DELTA_ERROR = "Failed to parse Δ2θ: using %s instead";
    private static final String Q_VALUE_ERROR = "Failed to parse Q value: using %s instead";
    private static final String Q_DELTA_ERROR = "Failed to parse ΔQ: using %s instead";
    private static final String PSI_STEP_ERROR = "Failed to parse ψ step: using %s instead";
    private static final String NORMALIZE_ERROR = "Failed to parse normalized boolean: guessing %s";

    protected EditionMode editionMode;

    public AzimuthalProfile() {
        // The default constructor leaves the edition mode null; this class only passes it on to
        // the edit panel.
        this(null);
    }

    public AzimuthalProfile(EditionMode editionMode) {
        this.editionMode = editionMode;
    }

    @Override
    public IOperationCalculator createProcessor() {
        return new AzimuthalProfileCalculator();
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // A processor of another type throws ClassCastException, which the outer catch logs.
            AzimuthalProfileCalculator calculator = (AzimuthalProfileCalculator) proc;
            // Every numeric setting starts as NaN, so a key left out reaches the calculator as
            // NaN.
            double twoThetaValue = Double.NaN, twoThetaDelta = Double.NaN, qValue = Double.NaN, qDelta = Double.NaN,
                    customDelta = Double.NaN, psiStep = Double.NaN;
            // qMode defaults to false here, while the circle-fit plugin always uses true.
            boolean normalize = false, isQmode = false;
            // A one-element array holding null stands for "no mi names", and the catch block
            // restores the same shape.
            String[] mis = new String[] { null };
            float factor = 1;
            if (isValidArgument()) {
                String[] values;
                try {
                    // this supposes that there is no space character before
                    // '('
                    values = argument.replace("(", "").replace(")", "").split(",");
                    if ((values != null) && (values.length > 0)) {
                        String[] parameter;
                        String name, value;
                        List<String> misTemp;
                        // The mi list parsing advances this shared index past the entries it
                        // consumes, so the outer loop resumes after the list.
                        int i = 0;
                        while (i < values.length) {
                            parameter = recoverParameter(values[i++]);
                            // Entries that do not give exactly a name and a value are skipped, and
                            // so are unknown names. Matching is case-insensitive, and a repeated
                            // key overwrites the earlier value.
                            if ((parameter == null) || (parameter.length != 2)) {
                                continue;
                            }
                            name = parameter[0];
                            value = parameter[1];
                            if ("encoderDelta".equalsIgnoreCase(name)) {
                                customDelta = parseDouble(value, customDelta, DELTA_ERROR, imageViewer);
                            }
                            else if ("qMode".equalsIgnoreCase(name)) {
                                isQmode = parseBoolean(value, isQmode, Q_MODE_ERROR, imageViewer);
                            }
                            else if ("twoThetaValue".equalsIgnoreCase(name)) {
                                twoThetaValue = parseDouble(value, twoThetaValue, TWO_THETA_VALUE_ERROR, imageViewer);
                            }
                            else if ("twoThetaDelta".equalsIgnoreCase(name)) {
                                twoThetaDelta = parseDouble(value, twoThetaDelta, TWO_THETA_DELTA_ERROR, imageViewer);
                            }
                            else if ("qValue".equalsIgnoreCase(name)) {
                                qValue = parseDouble(value, qValue, Q_VALUE_ERROR, imageViewer);
                            }
                            else if ("qDelta".equalsIgnoreCase(name)) {
                                qDelta = parseDouble(value, qDelta, Q_DELTA_ERROR, imageViewer);
                            }
                            else if ("psiStep".equalsIgnoreCase(name)) {
                                psiStep = parseDouble(value, psiStep, PSI_STEP_ERROR, imageViewer);
                            }
                            else if ("normalize".equalsIgnoreCase(name)) {
                                normalize = parseBoolean(value, normalize, NORMALIZE_ERROR, imageViewer);
                            }
                            else if ("normalizationFactor".equalsIgnoreCase(name)) {
                                factor = parseFloat(value, factor, FACTOR_ERROR, imageViewer);
                            }
                            else if ("mi".equalsIgnoreCase(name)) {
                                // For the value "[a" followed by " b" and " c]", the loop adds "a"
                                // and "b" as they are, then adds "c" through parseString. A value
                                // of "[a]" adds only parseString of "a".
                                if (value.startsWith("[")) {
                                    value = value.replace("[", "").trim();
                                    misTemp = new ArrayList<String>();
                                    while ((i < values.length) && !value.endsWith("]")) {
                                        misTemp.add(value);
                                        value = values[i++].trim();
                                    }
                                    // When the entries end before a closing "]", the last one is
                                    // added through parseString unchanged.
                                    if (value.endsWith("]")) {
                                        misTemp.add(parseString(value.replace("]", "").trim()));
                                    }
                                    else {
                                        misTemp.add(parseString(value));
                                    }
                                    mis = misTemp.toArray(new String[misTemp.size()]);
                                    misTemp.clear();
                                }
                                else {
                                    mis = new String[] { value };
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // A parse exception resets delta to 0 and the mi names and factor to their
                    // defaults. The 2θ, Q, ψ step, qMode and normalize values parsed before the
                    // failure are kept.
                    values = null;
                    customDelta = 0;
                    mis = new String[] { null };
                    factor = 1;
                }
            }
            else {
                // Without a valid argument, a warning is logged through the calculator and the run
                // continues with all defaults.
                logOldMacroWarningMessage(calculator);
            }
            // When the viewer or calculator is null, nothing runs and nothing is logged.
            if (imageViewer != null && calculator != null) {
                calculator.azimuthalIntensity(customDelta, normalize, twoThetaValue, twoThetaDelta, qValue, qDelta, psiStep, isQmode, mis,
                        factor, SigmaType.POISSON);
            }
        }
        catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " failed", ex);
        }
    }

    @Override
    public String getCommandName() {
        return "azimuthalProfile";
    }

    @Override
    protected boolean isArgumentMandatory() {
        return true;
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        // The panel receives this plugin's edition mode, which is null when the default
        // constructor was used.
        return new AzimuthalProfilePanel(applicationId, messageManager, editionMode);
    }

}
