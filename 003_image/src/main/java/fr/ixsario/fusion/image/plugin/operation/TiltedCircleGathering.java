/*
 * Runs the azimuthalIntegration command. doRun parses the text argument into a step type, abscissa
 * step, normalize flag, normalization factor, x-refined and pixel-split flags, and an mi list,
 * then passes them with POISSON sigma to tiltedCircleGathering. Besides the documented keys, the
 * parser reads stepType, xRefined, pixelSplit and mi. Parsing and the run each have their own
 * catch, so bad input gives defaults or a log entry instead of an exception.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.processor.operation.TiltedCircleGatheringCalculator;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.panel.TiltedCircleGatheringPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;

import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * <p>
 * This operation performs an azimuthal integration of the 2D data
 * </p>
 * <p>
 * The <code>argument</code> must be surrounded by parenthesis and have the following form "(abscissaStep=X, normalizationFactor=Y, normalize=Z)"<br>
 * All parameters are optional.<br>
 * <code>abscissaStep</code> is a double value (can be a floating point value <code>x.y</code>).<br>
 * <code>normalizationFactor</code> is a float value (can be a floating point value <code>x.y</code>).<br>
 * <code>normalize</code> is either <code>true</code> or <code>false</code>.
 * </p>
 * <p>
 * Example: "(abscissaStep=56.5,normalizationFactor=1000.456,normalize=true)"
 * </p>
 */
public class TiltedCircleGathering extends AbstractOperationPlugin {

    /**
     * Messages handed to the parse helpers together with each fallback value. Each one holds a
     * single %s placeholder.
     */
    private static final String FACTOR_ERROR = "Failed to parse normalization factor: using %s instead";
    private static final String NORMALIZE_ERROR = "Failed to parse normalized boolean: guessing %s";
    private static final String STEP_ERROR = "Failed to parse abscissa step: using %s instead";
    private static final String X_REFINED_ERROR = "Failed to parse X refined boolean: guessing %s";
    private static final String PIXEL_SPLIT_ERROR = "Failed to parse pixel split boolean: guessing %s";

    @Override
    public IOperationCalculator createProcessor() {
        return new TiltedCircleGatheringCalculator();
    }

    @Override
    protected boolean isArgumentMandatory() {
        // Even when the argument is required, doRun still runs with defaults if isValidArgument
        // rejects it.
        return true;
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        TiltedCircleGatheringCalculator calculator = null;
        try {
            calculator = (TiltedCircleGatheringCalculator) proc;
            // These are the defaults used when a key is absent: TWOTHETA steps, a NaN step, all
            // three flags false, a factor of 1, and an mi array with one null element.
            AbscissaType stepType = AbscissaType.TWOTHETA;
            double abscissaStep = Double.NaN;
            boolean normalize = false;
            boolean xRefined = false;
            boolean pixelSplit = false;
            String[] mis = new String[] { null };

            float factor = 1f;
            if (isValidArgument()) {
                try {
                    // Every parenthesis is removed wherever it appears before splitting on commas.
                    // For example, "(abscissaStep=56.5,normalize=true)" gives "abscissaStep=56.5"
                    // and "normalize=true". Only a bracketed mi list can therefore span commas.
                    String[] values = argument.replace("(", "")//
                            .replace(")", "")//
                            .split(",");
                    if (values != null && values.length > 0) {
                        int index = 0;
                        // index also moves forward inside the mi branch. Names match
                        // case-insensitively, unknown names and pieces that do not give a
                        // name/value pair are skipped, and a repeated name overwrites the earlier
                        // value.
                        while (index < values.length) {
                            String[] parameter = recoverParameter(values[index++]);
                            if (parameter != null && parameter.length == 2) {
                                String name = parameter[0];
                                String value = parameter[1];
                                if ("stepType".equalsIgnoreCase(name)) {
                                    // Every space becomes " (" and a ")" is appended, so "a b"
                                    // becomes "a (b)". A value that does not parse falls back to
                                    // TWOTHETA.
                                    if ((value != null) && (value.indexOf(' ') > 0)) {
                                        value = value.replace(" ", " (") + ")";
                                    }
                                    stepType = AbscissaType.parseAbscissaType(value, AbscissaType.TWOTHETA);
                                } else if ("abscissaStep".equalsIgnoreCase(name)) {
                                    abscissaStep = parseDouble(value, Double.NaN, STEP_ERROR, imageViewer);
                                } else if ("xRefined".equalsIgnoreCase(name)) {
                                    // The boolean parsers get the current value as fallback, so a
                                    // bad value keeps the earlier one. A bad step or factor, by
                                    // contrast, always falls back to NaN or 1.
                                    xRefined = parseBoolean(value, xRefined, X_REFINED_ERROR, imageViewer);
                                } else if ("pixelSplit".equalsIgnoreCase(name)) {
                                    pixelSplit = parseBoolean(value, pixelSplit, PIXEL_SPLIT_ERROR, imageViewer);
                                } else if ("normalize".equalsIgnoreCase(name)) {
                                    normalize = parseBoolean(value, normalize, NORMALIZE_ERROR, imageViewer);
                                } else if ("normalizationFactor".equalsIgnoreCase(name)) {
                                    factor = parseFloat(value, 1f, FACTOR_ERROR, imageViewer);
                                } else if ("mi".equalsIgnoreCase(name)) {
                                    // Trace for "mi=[a, b, c]": the split gives "mi=[a", " b" and
                                    // " c]". "a" and "b" are collected as trimmed pieces, and "c]"
                                    // ends the loop and goes through parseString without its
                                    // bracket, giving three entries. If no piece ends with "]",
                                    // the loop stops at the last piece. A null value throws here.
                                    if (value.startsWith("[")) {
                                        // a bracketed list spans several comma-separated values
                                        value = value.replace("[", "");
                                        value=value.trim();
                                        List<String> misTemp = new ArrayList<String>();
                                        while (index < values.length && !value.endsWith("]")){
                                            misTemp.add(value);
                                            value = values[index++].trim();
                                        }
                                        if (value.endsWith("]")) {
                                            misTemp.add(parseString(value.replace("]", "").trim()));
                                        } else {
                                            misTemp.add(parseString(value));
                                        }
                                        mis = misTemp.toArray(new String[misTemp.size()]);
                                        misTemp.clear();
                                    } else {
                                        mis = new String[] { value };
                                    }
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parsing failure restores the step type, step, mi list and factor to
                    // their defaults. The three booleans keep whatever was parsed before the
                    // failure.
                    e.printStackTrace();
                    stepType = AbscissaType.TWOTHETA;
                    abscissaStep = Double.NaN;
                    mis = new String[] { null };
                    factor = 1;
                }
            } else {
                // Without a valid argument, the calculator is handed to the old-macro warning and
                // the defaults are used.
                logOldMacroWarningMessage(calculator);
            }
            if (imageViewer != null) {
                if (calculator != null) {
                    // The sigma type is always POISSON and cannot be set through the argument.
                    SigmaType sigmaType = SigmaType.POISSON;
                    calculator.tiltedCircleGathering(stepType, abscissaStep, normalize, mis, factor, sigmaType, xRefined,
                            pixelSplit);
                }
            }
        } catch (Exception ex) {
            // A processor that is not a TiltedCircleGatheringCalculator fails the cast above and
            // ends here.
            log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " failed", ex);
        }
    }


    @Override
    public String getCommandName() {
        return "azimuthalIntegration";
    }

    @Override
    public boolean hasOtherCommandNames() {
        return true;
    }

    @Override
    public String[] getOtherCommandNames() {
        return TiltedCircleGatheringCalculator.OTHER_OPERATION_NAMES;
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return new TiltedCircleGatheringPanel(applicationId, messageManager);
    }

}
