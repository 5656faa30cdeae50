/*
 * Parses a macro argument of comma-separated name/value entries and runs circle gathering with the
 * resulting normalization, bias, mi names, factor, pixel splitting and sigma type. An invalid
 * argument still goes through the parse loop with no entries, so the defaults reach the
 * calculator. The command answers to "circles" and to the calculator's other operation names.
 * Numerical errors are logged with their message only. Anything else thrown, Errors included, is
 * logged with the class name and the throwable.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.CircleGatheringCalculator;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.view.panel.CircleGatheringPanel;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

@Deprecated
public class CircleGathering extends AbstractOperationPlugin {

    private static final String FACTOR_ERROR = "Failed to parse normalization factor: using %s instead";
    private static final String USE_BIAS_ERROR = "Failed to parse useBias boolean: using %s instead";
    private static final String NORMALIZE_ERROR = "Failed to parse normalized boolean: guessing %s";
    private static final String PIXEL_SPLIT_ERROR = "Failed to parse pixelSplit boolean: guessing %s";

    @Override
    public IOperationCalculator createProcessor() {
        return new CircleGatheringCalculator();
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            CircleGatheringCalculator calculator = (CircleGatheringCalculator) proc;
            boolean normalize = false;
            boolean useBias = false;
            float factor = 1;
            // mi names default to null here, not to a one-null array as in the azimuthal plugins;
            // sigma type defaults to MAX.
            String[] mis = null;
            boolean pixelSplit = true;
            SigmaType sigmaType = SigmaType.MAX;
            String[] values;
            int currentIndex;
            String[] parameter;
            String name, value, val;
            List<String> misTemp;
            try {
                if (isValidArgument()) {
                    // this supposes that there is no space character before
                    // '('
                    values = argument.replace("(", "").replace(")", "").split(",");
                }
                else {
                    // An empty array makes the loop below do nothing, so every default is used.
                    values = new String[0];
                    logOldMacroWarningMessage(calculator);
                }
                currentIndex = 0;
                while (currentIndex < values.length) {
                    parameter = recoverParameter(values[currentIndex++]);
                    // Only entries that yield exactly two parts are used. Names match
                    // case-insensitively, unknown names are ignored, and a repeated key overwrites
                    // the earlier value.
                    if (parameter.length == 2) {
                        name = parameter[0];
                        value = parameter[1];
                        if ("pixelSplit".equalsIgnoreCase(name)) {
                            pixelSplit = parseBoolean(parameter[1], pixelSplit, PIXEL_SPLIT_ERROR, imageViewer);
                        }
                        else if ("normalize".equalsIgnoreCase(name)) {
                            normalize = parseBoolean(parameter[1], normalize, NORMALIZE_ERROR, imageViewer);
                        }
                        else if ("useBias".equalsIgnoreCase(name)) {
                            useBias = parseBoolean(parameter[1], useBias, USE_BIAS_ERROR, imageViewer);
                        }
                        else if ("normalizationFactor".equalsIgnoreCase(name)) {
                            factor = parseFloat(parameter[1], factor, FACTOR_ERROR, imageViewer);
                        }
                        else if ("pixelSplit".equalsIgnoreCase(name)) {
                            pixelSplit = parseBoolean(parameter[1], pixelSplit, PIXEL_SPLIT_ERROR,
                                    imageViewer);
                        }
                        else if ("mi".equalsIgnoreCase(name)) {
                            val = parameter[1];
                            // For the value "[a" followed by " b" and " c]", "a" and "b" are added
                            // as they are and "c" through parseString. The shared index then
                            // points past " c]".
                            if (val.startsWith("[")) {
                                val = val.replace("[", "").trim();
                                misTemp = new ArrayList<String>();
                                while ((currentIndex < values.length) && !val.endsWith("]")) {
                                    misTemp.add(val);
                                    val = values[currentIndex++].trim();
                                }
                                // When the entries end before a closing "]", the last entry is
                                // added through parseString unchanged.
                                if (val.endsWith("]")) {
                                    misTemp.add(parseString(val.replace("]", "").trim()));
                                }
                                else {
                                    misTemp.add(parseString(val));
                                }
                                mis = misTemp.toArray(new String[misTemp.size()]);
                                misTemp.clear();
                            }
                            else {
                                mis = new String[] { val };
                            }
                        }
                        else if ("sigmaType".equalsIgnoreCase(name)) {
                            // When the value has a space after its first character, each space
                            // becomes " (" and ")" is appended: "x y" becomes "x (y)", and "x y z"
                            // becomes "x (y (z)". A value without a space, or with a leading
                            // space, is left as is.
                            if (value != null) {
                                int index = value.indexOf(' ');
                                if (index > 0) {
                                    value = value.replace(" ", " (") + ")";
                                }
                            }
                            // The current sigma type is passed as the second argument, alongside
                            // the possibly rewritten name.
                            sigmaType = SigmaType.fromTypeName(value, sigmaType);
                        }
                    }
                }
            }
            catch (Exception e) {
                // A parse exception resets only normalize. pixelSplit, useBias, factor, mi names
                // and sigma type keep whatever was parsed before it.
                values = null;
                normalize = false;
            }
            // A null viewer is logged as severe and nothing runs; a null calculator is skipped
            // without a log.
            if (imageViewer == null) {
                log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " image viewer is null");
            }
            else if (calculator != null) {
                calculator.circleGathering(normalize, useBias, mis, factor, pixelSplit, sigmaType);
            }
        }
        catch (NumericalComputingException e) {
            // Only the message is logged, without the exception itself.
            log(imageViewer, Level.SEVERE, e.getMessage());
        }
        catch (Throwable ex) {
            // Catching Throwable also logs Errors, not only exceptions.
            log(imageViewer, Level.SEVERE, getClass().getSimpleName() + " failed", ex);
        }
    }

    @Override
    public String getCommandName() {
        return "circles";
    }

    @Override
    protected boolean isArgumentMandatory() {
        return true;
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        return new CircleGatheringPanel(applicationId, messageManager);
    }

    @Override
    public boolean hasOtherCommandNames() {
        return true;
    }

    @Override
    public String[] getOtherCommandNames() {
        // The extra command names come from the calculator's constant, so both places share one
        // list.
        return CircleGatheringCalculator.OTHER_OPERATION_NAMES;
    }

}
