/*
 * Reads a macro argument of name/value items into the settings for an azimuthal integration
 * followed by two Gaussian-sum fits: one over the Q range and one over the psi range. The method
 * then passes all of these settings to the calculator. doRun starts from defaults, strips every
 * parenthesis, splits on commas, and overwrites only the settings whose names appear. The run
 * starts only after the tilted calculator's checkValidRun accepts the step type and step. If that
 * check throws, the failure is logged and nothing is launched. The single gaussianFit instance
 * serves as the fit object for both the Q fit and the psi fit.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.AzIntegrationFitAzProfileFitCalculator;
import fr.ixsario.fusion.image.view.panel.AzIntFitAndAzProfFitPanel;
import fr.ixsario.fusion.image.view.panel.EditionMode;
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

public class AzIntegrationFitAzProfileFit extends AbstractOperationPlugin {

    /**
     * Message templates handed to the parse helpers along with a fallback value. Their text
     * reports that the fallback is used when a value cannot be parsed.
     */
    private static final String FACTOR_ERROR = "Failed to parse normalization factor: using %s instead";
    private static final String PIXEL_SPLIT_ERROR = "Failed to parse pixelSplit boolean: guessing %s";
    private static final String STEP_ERROR = "Failed to parse abscissa step: using %s instead";
    private static final String X_REFINED_ERROR = "Failed to parse X refined boolean: guessing %s";
    private static final String Q_MIN_ERROR = "Failed to parse Q Min value: using %s instead";
    private static final String Q_MAX_ERROR = "Failed to parse Q Max value: using %s instead";
    private static final String PSI_MIN_ERROR = "Failed to parse PSI Min value: using %s instead";
    private static final String PSI_MAX_ERROR = "Failed to parse PSI Max value: using %s instead";

    private static final String SIGMAQ_FACTOR_ERROR = "Failed to parse sigmaQFactor: using %s instead";
    private static final String NORMALIZE_ERROR = "Failed to parse normalized boolean: guessing %s";
    private static final String H_INIT_ERROR = "Failed to parse h init value: using %s instead";
    private static final String MU_INIT_ERROR = "Failed to parse μ init value: using %s instead";
    private static final String SIGMA_INIT_ERROR = "Failed to parse σ init value: using %s instead";
    private static final String A_INIT_ERROR = "Failed to parse a init value: using %s instead";
    private static final String B_INIT_ERROR = "Failed to parse b init value: using %s instead";
    private static final String C_INIT_ERROR = "Failed to parse c init value: using %s instead";

    private static final String PSI_STEP_ERROR = "Failed to parse ψ step: using %s instead";

    /**
     * Log text for every failure in doRun, built from the class's simple name, so it reads
     * "AzIntegrationFitAzProfileFit failed".
     */
    private static final String FAILURE = AzIntegrationFitAzProfileFit.class.getSimpleName() + " failed";
    /**
     * Only this exact string counts as true for the one-argument parseBoolean, which reads the
     * lock flags.
     */
    private static final String ONE = "1";

    /**
     * Passed twice to the calculator, as the fit for Q and as the fit for psi.
     */
    protected GaussianSumFit gaussianFit;

    public AzIntegrationFitAzProfileFit() {
	this(new GaussianSumFit());
    }

    /**
     * The cast means any AbstractRunnableFit that is not a GaussianSumFit throws
     * ClassCastException at construction.
     */
    public AzIntegrationFitAzProfileFit(AbstractRunnableFit fit) {
	gaussianFit = (GaussianSumFit) fit;
    }

    @Override
    public IProcessor createProcessor() {
	return new AzIntegrationFitAzProfileFitCalculator();
    }

    @Override
    protected boolean isArgumentMandatory() {
	return true;
    }

    @Override
    public String getCommandName() {
	return "AzIntFitAzProfFit";
    }

    /**
     * Strict match: "1" gives true, while "true", "yes", "0" and null all give false.
     */
    protected boolean parseBoolean(String value) {
	return ONE.equals(value);
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
	return new AzIntFitAndAzProfFitPanel(messageManager, applicationId, EditionMode.BOTH);
    }

    /**
     * Parsing and the launch both sit inside one outer try, so any exception ends up logged as
     * FAILURE instead of propagating to the caller.
     */
    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
	// Declared before the try and set to null, so the outer catch still works if the cast below
	// throws.
	AzIntegrationFitAzProfileFitCalculator calculator = null;
	try {
	    // Throws ClassCastException if proc is not the processor built by createProcessor; the
	    // outer catch logs it.
	    calculator = ((AzIntegrationFitAzProfileFitCalculator) proc);
	    // Default values
	    AbscissaType stepType = AbscissaType.TWOTHETA;
	    SigmaType sigmaType = SigmaType.POISSON;
	    // NaN marks a value that was not supplied; it reaches the calculator unchanged.
	    double abscissaStep = Double.NaN;
	    boolean normalize = false;
	    boolean xRefined = false;
	    boolean pixelSplit = false;
	    // One null entry, not an empty array, stands for "no mi given".
	    String[] mis = new String[] { null };
	    float factor = 1;

	    double psiStep = Double.NaN;
	    double min = Double.NaN;
	    double max = Double.NaN;
	    double psiMin = Double.NaN;
	    double psiMax = Double.NaN;

	    double hInit = Double.NaN;
	    double muInit = Double.NaN;
	    double sigmaInit = Double.NaN;
	    double aInit = Double.NaN;
	    double bInit = Double.NaN;
	    double cInit = Double.NaN;

	    double hPsiInit = Double.NaN;
	    double muPsiInit = Double.NaN;
	    double sigmaPsiInit = Double.NaN;
	    double aPsiInit = Double.NaN;
	    double bPsiInit = Double.NaN;
	    double cPsiInit = Double.NaN;

	    boolean hLocked = false;
	    boolean muLocked = false;
	    boolean sigmaLocked = false;
	    boolean aLocked = false;
	    boolean bLocked = false;
	    boolean cLocked = false;

	    boolean hPsiLocked = false;
	    boolean muPsiLocked = false;
	    boolean sigmaPsiLocked = false;
	    boolean aPsiLocked = false;
	    boolean bPsiLocked = false;
	    boolean cPsiLocked = false;

	    // Default used when the argument has no sigmaQFactor item.
	    double sigmaQFactor = 2.0;

	    if (isValidArgument()) {
		try {
		    // Removing "(" and ")" before splitting on "," means no value can contain either
		    // character as given. The stepType and sigmaType cases put the parentheses back, and
		    // the mi case rejoins a bracketed list across commas.
		    String[] values = argument.replace("(", "").replace(")", "").split(",");
		    if (values != null && values.length > 0) {
			int index = 0;
			while (index < values.length) {
			    // The index also advances inside the mi case, which consumes the following items
			    // of a list.
			    String[] parameter = recoverParameter(values[index++]);
			    // Items that do not give exactly a name and a value are skipped without any
			    // message.
			    if (parameter != null && parameter.length == 2) {
				String name = parameter[0], value = parameter[1];
				switch (name) {
				case "stepType":
				    // Puts back the stripped parentheses: "X Y" becomes "X (Y)". A leading space
				    // (index 0) is left alone. Names that are not recognised fall back to
				    // TWOTHETA.
				    if (value != null && value.indexOf(' ') > 0) {
					value = value.replace(" ", " (") + ")";
				    }
				    stepType = AbscissaType.parseAbscissaType(value, AbscissaType.TWOTHETA);
				    break;
				case "abscissaStep":
				    // The fallback here is always NaN, not the current value.
				    abscissaStep = parseDouble(value, Double.NaN, STEP_ERROR, imageViewer);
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
				case "psiStep":
				    psiStep = parseDouble(value, psiStep, PSI_STEP_ERROR, imageViewer);
				    break;
				case "sigmaType":
				    if (value != null && value.indexOf(' ') > 0) {
					value = value.replace(" ", " (") + ")";
				    }
				    sigmaType = SigmaType.fromTypeName(value, SigmaType.POISSON);
				    break;
                                case "sigmaQFactor":
                                    sigmaQFactor = parseDouble(value, sigmaQFactor, SIGMAQ_FACTOR_ERROR, imageViewer);
                                    break;
                                case "normalizationFactor":
                                    // A value that cannot be parsed gives a factor of 1.
                                    factor = parseFloat(value, 1, FACTOR_ERROR, imageViewer);
                                    break;
				case "mi":
				    // For example, the items "[a", " b" and " c]" give "a", then "b", then the
				    // closing item trimmed to "c", so mis becomes three entries. Only the last
				    // entry goes through parseString. Without a closing "]", the loop consumes
				    // every remaining item.
				    if (value.startsWith("[")) {
					value = value.replace("[", "").trim();
					List<String> misTemp = new ArrayList<String>();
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
					// A value without a bracket becomes a one-element array and is kept as
					// written, without parseString.
					mis = new String[] { value };
				    }
				    break;
				case "qMin":
				    min = parseDouble(value, min, Q_MIN_ERROR, imageViewer);
				    break;
				case "qMax":
				    max = parseDouble(value, max, Q_MAX_ERROR, imageViewer);
				    break;
				case "psiMin":
				    psiMin = parseDouble(value, psiMin, PSI_MIN_ERROR, imageViewer);
				    break;
				case "psiMax":
				    psiMax = parseDouble(value, psiMax, PSI_MAX_ERROR, imageViewer);
				    break;
				case "h_ini":
				    hInit = parseDouble(value, hInit, H_INIT_ERROR, imageViewer);
				    break;
				case "h_locked":
				    // Every *_locked flag uses the strict parseBoolean, so only "1" locks a
				    // parameter.
				    hLocked = parseBoolean(value);
				    break;
				case "mu_ini":
				    muInit = parseDouble(value, muInit, MU_INIT_ERROR, imageViewer);
				    break;
				case "mu_locked":
				    muLocked = parseBoolean(value);
				    break;
				case "sigma_ini":
				    sigmaInit = parseDouble(value, sigmaInit, SIGMA_INIT_ERROR, imageViewer);
				    break;
				case "sigma_locked":
				    sigmaLocked = parseBoolean(value);
				    break;
				case "a_ini":
				    aInit = parseDouble(value, aInit, A_INIT_ERROR, imageViewer);
				    break;
				case "a_locked":
				    aLocked = parseBoolean(value);
				    break;
				case "b_ini":
				    bInit = parseDouble(value, bInit, B_INIT_ERROR, imageViewer);
				    break;
				case "b_locked":
				    bLocked = parseBoolean(value);
				    break;
				case "c_ini":
				    cInit = parseDouble(value, cInit, C_INIT_ERROR, imageViewer);
				    break;
				case "c_locked":
				    cLocked = parseBoolean(value);
				    break;

				// The psi initial values reuse the Q-fit message templates, so a log line does not
				// say which fit it refers to.
				case "h_psi_ini":
				    hPsiInit = parseDouble(value, hPsiInit, H_INIT_ERROR, imageViewer);
				    break;
				case "h_psi_locked":
				    hPsiLocked = parseBoolean(value);
				    break;
				case "mu_psi_ini":
				    muPsiInit = parseDouble(value, muPsiInit, MU_INIT_ERROR, imageViewer);
				    break;
				case "mu_psi_locked":
				    muPsiLocked = parseBoolean(value);
				    break;
				case "sigma_psi_ini":
				    sigmaPsiInit = parseDouble(value, sigmaPsiInit, SIGMA_INIT_ERROR, imageViewer);
				    break;
				case "sigma_psi_locked":
				    sigmaPsiLocked = parseBoolean(value);
				    break;
				case "a_psi_ini":
				    aPsiInit = parseDouble(value, aInit, A_INIT_ERROR, imageViewer);
				    aPsiInit = 0;
				    break;
				case "a_psi_locked":
				    aPsiLocked = parseBoolean(value);
				    aPsiLocked = true;
				    break;
				case "b_psi_ini":
				    bPsiInit = parseDouble(value, bInit, B_INIT_ERROR, imageViewer);
				    bPsiInit = 0;
				    break;
				case "b_psi_locked":
				    bPsiLocked = parseBoolean(value);
				    bPsiLocked = true;
				    break;
				case "c_psi_ini":
				    cPsiInit = parseDouble(value, cPsiInit, C_INIT_ERROR, imageViewer);
				    break;
				case "c_psi_locked":
				    cPsiLocked = parseBoolean(value);
				    break;

				// Names that are not recognised are ignored, so a misspelt parameter silently
				// keeps its default.
				default:
				    break;
				}
			    }
			}
		    }
		} catch (Exception e) {
		    // After a parse exception, step type, step, mi and factor go back to their defaults.
		    // Every other value parsed before the exception is kept, and the launch below still
		    // proceeds.
		    e.printStackTrace();
		    String[] values = null;
		    stepType = AbscissaType.TWOTHETA;
		    abscissaStep = Double.NaN;
		    mis = new String[] { null };
		    factor = 1;
		}
	    } else {
		// Without a valid argument, only a warning is logged, and the run continues with every
		// default.
		logOldMacroWarningMessage(calculator);
	    }
	    // A viewer is required because the operation manager is recovered from it.
	    if (imageViewer != null && calculator != null) {
		OperationManager operationManager = recoverOperationManager(imageViewer);
		boolean canLaunch = true;
		try {
		    // Acts as the gate for the launch. Any exception thrown here is logged, and the launch
		    // is skipped.
		    calculator.getTiltedCalculator().checkValidRun(stepType, abscissaStep);
		} catch (Exception e) {
		    canLaunch = false;
		    log(imageViewer, Level.SEVERE, FAILURE, e);
		}
		if (canLaunch) {
		    // Argument order is: Q fit and [qMin, qMax], psi fit and [psiMin, psiMax],
		    // sigmaQFactor, psiStep, the Q initial values and locks, then the psi initial values
		    // and locks.
		    calculator.azIntFitAndAzProfileFit(operationManager, stepType, abscissaStep, normalize, mis, factor,
			    sigmaType, xRefined, pixelSplit, gaussianFit, new double[] { min, max }, gaussianFit,
			    new double[] { psiMin, psiMax }, sigmaQFactor, psiStep, hInit, muInit, sigmaInit, aInit, bInit,
			    cInit, hLocked, muLocked, sigmaLocked, aLocked, bLocked, cLocked, hPsiInit, muPsiInit,
			    sigmaPsiInit, aPsiInit, bPsiInit, cPsiInit, hPsiLocked, muPsiLocked, sigmaPsiLocked, aPsiLocked,
			    bPsiLocked, cPsiLocked);
		}
	    }
	} catch (Exception ex) {
	    // Also catches exceptions thrown during the launch, so callers never see a failure except
	    // in the log.
	    log(imageViewer, Level.SEVERE, FAILURE, ex);
	}
    }

}
