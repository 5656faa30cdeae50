/*
 * Reads a macro argument of name/value items into the settings for an azimuthal integration
 * followed by a single fit, then launches it through the calculator. The fit object is any
 * AbstractRunnableFit and is shared with the edit panel. The fit name, initial guesses and lock
 * flags come from the argument. Unlike the settings, a parse exception here cancels the run.
 * Before launching, the calculator's sub-calculators are initialised and the tilted calculator
 * validates the step type and step.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.AzimuthalIntegrationAndFitCalculator;
import fr.ixsario.fusion.image.view.panel.AzimuthalIntegrationAndFitPanel;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.processor.IReductionProcessor;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;

import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public class AzimuthalIntegrationAndFit extends AbstractOperationPlugin {

    private static final String FACTOR_ERROR = "Failed to parse normalization factor: using %s instead";
    private static final String PIXEL_SPLIT_ERROR = "Failed to parse pixelSplit boolean: guessing %s";
    private static final String STEP_ERROR = "Failed to parse abscissa step: using %s instead";
    private static final String X_REFINED_ERROR = "Failed to parse X refined boolean: guessing %s";
    private static final String Q_MIN_ERROR = "Failed to parse Q Min value: using %s instead";
    private static final String Q_MAX_ERROR = "Failed to parse Q Max value: using %s instead";
    private static final String NORMALIZE_ERROR = "Failed to parse normalized boolean: guessing %s";

    /**
     * Log text for every failure, reading "AzimuthalIntegrationAndFit failed".
     */
    private static final String FAILURE = AzimuthalIntegrationAndFit.class.getSimpleName() + " failed";
    private static final String ONE = "1";

    /**
     * The same instance goes to the edit panel and to the launch.
     */
    protected AbstractRunnableFit fit;

    public AzimuthalIntegrationAndFit() {
	this(new GaussianSumFit());
    }

    public AzimuthalIntegrationAndFit(AbstractRunnableFit fit) {
	this.fit = fit;
    }

    @Override
    public IProcessor createProcessor() {
	return new AzimuthalIntegrationAndFitCalculator();
    }

    @Override
    protected boolean isArgumentMandatory() {
	return true;
    }

    @Override
    public String getCommandName() {
	return "azIntFit";
    }

    /**
     * Strict match: only "1" gives true.
     */
    protected boolean parseBoolean(String value) {
        return ONE.equals(value);
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
	return new AzimuthalIntegrationAndFitPanel(applicationId, messageManager, fit, true);
    }

    /**
     * Every setting starts at a default and is replaced only when its name appears in the
     * argument. Any exception is logged, not thrown.
     */
    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
	AzimuthalIntegrationAndFitCalculator calculator = null;
	try {
	    // A proc of another type throws here; the outer catch logs it.
	    calculator = ((AzimuthalIntegrationAndFitCalculator) proc);
	    // Default values
	    AbscissaType stepType = AbscissaType.TWOTHETA;
	    SigmaType sigmaType = SigmaType.POISSON;
	    double abscissaStep = Double.NaN;
	    boolean normalize = false;
	    boolean xRefined = false;
	    boolean pixelSplit = false;
	    String[] mis = new String[] { null };
	    float factor = 1;
	    // This fit name is passed on unless a "fit" item replaces it.
	    String macroFit = "GaussianSum (LMA)";
	    double min = Double.NaN;
	    double max = Double.NaN;
	    // Null when no guess_ini or guess_locked item is given, and passed to the calculator as
	    // null.
	    double[] guessInit = null;
	    boolean[] guessLocked = null;

	    if (isValidArgument()) {
		try {
		    String[] values = argument.replace("(", "").replace(")", "").split(",");
		    if (values != null && values.length > 0) {
			int index = 0;
			while (index < values.length) {
			    String[] parameter = recoverParameter(values[index++]);
			    if (parameter != null && parameter.length == 2) {
				String name = parameter[0], value = parameter[1];
				switch (name) {
				case "stepType":
				    if (value != null && value.indexOf(' ') > 0) {
					value = value.replace(" ", " (") + ")";
				    }
				    stepType = AbscissaType.parseAbscissaType(value, AbscissaType.TWOTHETA);
				    break;
				// For example, "GaussianSum (LMA)" arrives as "GaussianSum LMA" after stripping
				// and is turned back into "GaussianSum (LMA)". replaceAll acts on every
				// occurrence.
				case "fit":
				    // restore the parentheses removed from the argument
				    value = value.replaceAll("LMA", "(LMA)");
				    macroFit = value;
				    break;
				case "abscissaStep":
				    abscissaStep = parseDouble(value, Double.NaN, STEP_ERROR, imageViewer);
				    break;
				case "sigmaType":
				    if (value != null && value.indexOf(' ') > 0) {
					value = value.replace(" ", " (") + ")";
				    }
				    sigmaType = SigmaType.fromTypeName(value, SigmaType.POISSON);
				    break;
				case "xRefined":
				    xRefined = parseBoolean(value, xRefined, X_REFINED_ERROR, imageViewer);
				    break;
				case "pixelSplit":
				    pixelSplit = parseBoolean(value, pixelSplit, PIXEL_SPLIT_ERROR, imageViewer);
				    break;
				case "normalize":
				    normalize = parseBoolean(value, normalize, NORMALIZE_ERROR, imageViewer);
				    break;
                                case "normalizationFactor":
                                    factor = parseFloat(value, 1, FACTOR_ERROR, imageViewer);
                                    break;
				// A bracketed list is rejoined across the comma-split items. Only its last entry
				// goes through parseString, and a value without a bracket becomes a single raw
				// entry.
				case "mi":
				    if (value.startsWith("[")) {
					value = value.replace("[", "").trim();
					List<String> misTemp = new ArrayList<>();
					while (index < values.length && !value.endsWith("]")) {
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
				    break;
				// Inside brackets, ";" separates the items because "," already separates
				// parameters. For example, "[1.5;2;0]" gives {1.5, 2.0, 0.0}. A non-numeric item
				// throws, and the catch below logs the failure and skips the run.
				case "guess_ini":
				    if (value.startsWith("[")) {
					value = value.replace("[", "").trim();
					value = value.replace("]", "").trim();
					String[] inits = value.split(";");
					guessInit = new double[inits.length];
					for (int i = 0; i < inits.length; i++) {
					    guessInit[i] = Double.valueOf(inits[i]);
					}
				    } else {
					// A value without brackets becomes a one-element array. A non-numeric value
					// throws and cancels the run.
					guessInit = new double[] { Double.valueOf(value) };
				    }
				    break;
				// In list form, only 1 and 0 are read and any other integer leaves its slot false.
				// The single form gives true for "1" and for "true" in any case.
				case "guess_locked":
				    if (value.startsWith("[")) {
					value = value.replace("[", "").trim();
					value = value.replace("]", "").trim();
					String[] locks = value.split(";");
					guessLocked = new boolean[locks.length];
					for (int i = 0; i < locks.length; i++) {
					    // A non-integer item, such as "true", throws NumberFormatException and
					    // cancels the run through the catch.
					    int tmpValue = Integer.valueOf(locks[i]);
					    if (tmpValue == 1) {
						guessLocked[i] = true;
					    } else if (tmpValue == 0) {
						guessLocked[i] = false;
					    }
					}
				    } else {
					// For example, "1", "true" and "TRUE" give true, while "0" and "yes" give
					// false.
					guessLocked = new boolean[] { parseBoolean(value) || Boolean.valueOf(value) };
				    }
				    break;
				case "qMin":
				    min = parseDouble(value, min, Q_MIN_ERROR, imageViewer);
				    break;
				case "qMax":
				    max = parseDouble(value, max, Q_MAX_ERROR, imageViewer);
				    break;
				default:
				    break;
				}
			    }
			}
		    }
		} catch (Exception e) {
		    // The method returns after logging, so a malformed argument never reaches the launch.
		    log(imageViewer, Level.SEVERE, FAILURE, e);
		    String[] values = null;
		    stepType = AbscissaType.TWOTHETA;
		    abscissaStep = Double.NaN;
		    mis = new String[] { null };
		    factor = 1;
		    return;
		}
	    } else {
		// Without a valid argument, only a warning is logged, and the run continues with every
		// default.
		logOldMacroWarningMessage(calculator);
	    }
	    if (imageViewer != null && calculator != null) {
		OperationManager operationManager = recoverOperationManager(imageViewer);
		boolean canLaunch = true;
		try {
		    // The calculators are initialised before the tilted calculator is fetched. A failure
		    // in either step blocks the launch.
		    calculator.initCalculators();
		    calculator.getTiltedCalculator().checkValidRun(stepType, abscissaStep);
		} catch (Exception e) {
		    canLaunch = false;
		    log(imageViewer, Level.SEVERE, FAILURE, e);
		}
		if (canLaunch) {
		    // The fit object and macroFit name are passed together, along with [qMin, qMax] and
		    // the guess arrays, which may be null.
		    calculator.tiltedCircleGatheringAndFit(operationManager, stepType, abscissaStep, normalize, mis,
			    factor, sigmaType, xRefined, pixelSplit, fit, macroFit, new double[] { min, max }, guessInit,
			    guessLocked);
		}
	    }
	} catch (Exception ex) {
	    // Catches any exception, including one thrown during the launch, and only logs it.
	    log(imageViewer, Level.SEVERE, FAILURE, ex);
	}
    }

}
