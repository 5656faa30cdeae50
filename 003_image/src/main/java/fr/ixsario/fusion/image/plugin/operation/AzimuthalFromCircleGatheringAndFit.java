/*
 * Parses a macro argument of comma-separated name/value entries, then runs circle gathering, a
 * circle fit and azimuthal intensity in one calculator call. The argument text loses its
 * parentheses and is split on commas, and each entry is turned into a name and a value. Recognised
 * names fill local settings, and the bracketed lists for mi and guesses consume the entries that
 * follow them. The edition mode and fit given at construction go both to the edit panel and to the
 * calculator call. Parse exceptions reset some settings to defaults, and any other failure is
 * logged as severe.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.AzimuthalFromCircleGatheringAndFitCalculator;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.view.panel.AzimuthalFromCGAndFitParametersPanel;
import fr.ixsario.fusion.image.view.panel.EditionMode;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class AzimuthalFromCircleGatheringAndFit extends AbstractOperationPlugin {

    private static final String FACTOR_ERROR = "Failed to parse normalization factor: using %s instead";
    private static final String PIXEL_SPLIT_ERROR = "Failed to parse pixelSplit boolean: guessing %s";
    private static final String USE_BIAS_ERROR = "Failed to parse useBias boolean: using %s instead";
    private static final String Q_MIN_ERROR = "Failed to parse Q Min value: using %s instead";
    private static final String Q_MAX_ERROR = "Failed to parse Q Max value: using %s instead";
    private static final String DELTA_ERROR = "Failed to parse delta: using %s instead";
    private static final String PSI_STEP_ERROR = "Failed to parse ψ step: using %s instead";
    private static final String SIGMA_DELTA_PSI_FACTOR_ERROR = "Failed to parse ψ step: using %s instead";
    private static final String NORMALIZE_ERROR = "Failed to parse normalized boolean: guessing %s";

    protected EditionMode editionMode;
    protected AbstractRunnableFit fit;

    /**
     * Default setup: Q edition mode with a Gaussian sum fit.
     */
    public AzimuthalFromCircleGatheringAndFit() {
        this(EditionMode.Q, new GaussianSumFit());
    }

    public AzimuthalFromCircleGatheringAndFit(EditionMode editionMode, AbstractRunnableFit fit) {
        this.editionMode = editionMode;
        this.fit = fit;
    }

    @Override
    public IOperationCalculator createProcessor() {
        return new AzimuthalFromCircleGatheringAndFitCalculator();
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // A processor of another type throws ClassCastException, which the outer catch logs; a
            // null processor passes the cast and is checked before use.
            AzimuthalFromCircleGatheringAndFitCalculator calculator = (AzimuthalFromCircleGatheringAndFitCalculator) proc;
            // parameters to circle gathering
            boolean useBias = false;
            // The 2θ and Q window values stay NaN: no argument key sets them, so the calculator
            // gets NaN for all four.
            double twoThetaValue = Double.NaN;
            double twoThetaDelta = Double.NaN;
            double qValue = Double.NaN;
            double qDelta = Double.NaN;
            double customDelta = Double.NaN;
            double psiStep = Double.NaN;
            double sigmaDeltaPsiFactor = Double.NaN;
            boolean pixelSplit = true;
            // parameters to azimuthal intensity
            boolean normalize = false;
            // A one-element array holding null, not an empty array, stands for "none" here; the
            // catch block and the empty-guesses branch restore this same shape.
            String[] guessFit = new String[] { null };
            // parameters to circle fit
            String[] mis = new String[] { null };
            // Normalization factor defaults to 1, and useColumns is never changed below, so it is
            // passed as false.
            float factor = 1;
            boolean useColumns = false;
            // parameters both to circle fit and azimuthal intensity
            double[] minMax = new double[] { Double.NaN, Double.NaN };
            if (isValidArgument()) {
                String[] values;
                try {
                    // this supposes that there is no space character before
                    // '('
                    values = argument.replace("(", "").replace(")", "").split(",");
                    if ((values == null) || (values.length <= 0)) {
                        customDelta = Double.NaN;
                        normalize = false;
                        guessFit = new String[] { null };
                        mis = new String[] { null };
                        factor = 1;
                    }
                    else {
                        String[] parameter;
                        String name;
                        String value;
                        List<String> misTemp, guessList;
                        // The list parsing for mi and guesses advances this shared index past the
                        // entries it consumes, so the outer loop resumes after a list's closing
                        // entry.
                        int i = 0;
                        while (i < values.length) {
                            parameter = recoverParameter(values[i++]);
                            // Entries that do not give exactly a name and a value are skipped, as
                            // are names matching no branch. Names match case-insensitively, and a
                            // repeated key overwrites the earlier one.
                            if ((parameter == null) || (parameter.length != 2)) {
                                continue;
                            }
                            name = parameter[0];
                            value = parameter[1];
                            if ("pixelSplit".equalsIgnoreCase(name)) {
                                pixelSplit = parseBoolean(value, pixelSplit, PIXEL_SPLIT_ERROR, imageViewer);
                            }
                            else if ("useBias".equalsIgnoreCase(name)) {
                                useBias = parseBoolean(value, useBias, USE_BIAS_ERROR, imageViewer);
                            }
                            else if ("qMin".equalsIgnoreCase(name)) {
                                // qMin and qMax pass NaN as the second argument, where the other
                                // keys pass their current value.
                                minMax[0] = parseDouble(value, Double.NaN, Q_MIN_ERROR, imageViewer);
                            }
                            else if ("qMax".equalsIgnoreCase(name)) {
                                minMax[1] = parseDouble(value, Double.NaN, Q_MAX_ERROR, imageViewer);
                            }
                            else if ("encoderDelta".equalsIgnoreCase(name)) {
                                customDelta = parseDouble(value, customDelta, DELTA_ERROR, imageViewer);
                            }
                            else if ("psiStep".equalsIgnoreCase(name)) {
                                psiStep = parseDouble(value, psiStep, PSI_STEP_ERROR, imageViewer);
                            }
                            else if ("factor".equalsIgnoreCase(name)) {
                                sigmaDeltaPsiFactor = parseDouble(value, sigmaDeltaPsiFactor, SIGMA_DELTA_PSI_FACTOR_ERROR,
                                        imageViewer);
                            }
                            else if ("normalize".equalsIgnoreCase(name)) {
                                normalize = parseBoolean(value, normalize, NORMALIZE_ERROR, imageViewer);
                            }
                            else if ("normalizationFactor".equalsIgnoreCase(name)) {
                                factor = parseFloat(value, factor, FACTOR_ERROR, imageViewer);
                            }
                            else if ("mi".equalsIgnoreCase(name)) {
                                // A list starts at a value beginning with "[". Example: for the
                                // value "[a" followed by the entries " b" and " c]", the loop adds
                                // "a" and "b" as they are. "c]" then ends the loop, and "c" is
                                // added through parseString. A value of "[a]" adds only
                                // parseString of "a".
                                if (value.startsWith("[")) {
                                    value = value.replace("[", "").trim();
                                    misTemp = new ArrayList<String>();
                                    while ((i < values.length) && !value.endsWith("]")) {
                                        misTemp.add(value);
                                        value = values[i++].trim();
                                    }
                                    // If the entries run out before a closing "]", the last entry
                                    // is added through parseString as it stands.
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
                            else if ("guesses".equalsIgnoreCase(name)) {
                                // Unlike mi, a value without a leading "[" adds nothing, so a bare
                                // guess leaves guessFit as a single null.
                                guessList = new ArrayList<String>();
                                if (value.startsWith("[")) {
                                    value = value.replace("[", "").trim();
                                    while ((i < values.length) && !value.endsWith("]")) {
                                        guessList.add(value);
                                        value = values[i++].trim();
                                    }
                                    if (value.endsWith("]")) {
                                        guessList.add(parseString(value.replace("]", "").trim()));
                                    }
                                    else {
                                        guessList.add(parseString(value));
                                    }
                                }
                                if (guessList.isEmpty()) {
                                    guessFit = new String[] { null };
                                }
                                else {
                                    guessFit = guessList.toArray(new String[guessList.size()]);
                                    guessList.clear();
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // An exception while parsing resets delta to 0 and the guesses, mi names and
                    // factor to their defaults. Settings parsed before the failure, such as
                    // pixelSplit, useBias, qMin, qMax, psiStep, the "factor" value and normalize,
                    // keep what they were given.
                    values = null;
                    customDelta = 0;
                    guessFit = new String[] { null };
                    mis = new String[] { null };
                    factor = 1;
                }
            }
            else {
                // Without a valid argument, a warning is logged through the calculator and the run
                // goes on with every default.
                logOldMacroWarningMessage(calculator);
            }
            if (imageViewer != null && calculator != null) {
                OperationManager operationManager = recoverOperationManager(imageViewer);
                // Both flags are fixed to true, so this plugin always runs all operations in Q
                // mode.
                boolean runAllOperations = true;
                boolean isQmode = true;
                // The argument order must match the calculator's parameter list. The fit object
                // held by this plugin is passed in, with Poisson sigma.
                calculator.circleFitAndAzimuthalIntensity(runAllOperations, operationManager, pixelSplit, useBias, minMax, guessFit, normalize,
                        mis, factor, useColumns, customDelta, isQmode, twoThetaValue, twoThetaDelta, qValue, qDelta, psiStep,
                        sigmaDeltaPsiFactor, fit, SigmaType.POISSON);
            }
        }
        catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " failed", ex);
        }
    }

    @Override
    protected boolean isArgumentMandatory() {
        return true;
    }

    @Override
    public String getCommandName() {
        return "azimuthalQFromCircleGAndFit";
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        // The panel receives the same edition mode and fit instance that doRun passes to the
        // calculator.
        return new AzimuthalFromCGAndFitParametersPanel(applicationId, messageManager, editionMode, fit);
    }

}
