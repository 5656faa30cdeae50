/*
 * Runs circle gathering with a Gaussian fit on the viewed image, driven by a macro argument of
 * comma-separated name=value entries. doRun reads options for pixel splitting, bias, the q range,
 * normalization, monitor names and weighting. It also reads an initial value and a lock flag for
 * each of the six fit parameters h, μ, σ, a, b and c. It then calls circleGaussianFit on the
 * calculator from createProcessor, together with the viewer's OperationManager. The fit given to
 * the constructor is shared with the edit panel. Unlike AzimuthalProfileAndFit, a parse error here
 * is swallowed and the calculation still runs with whatever was read before it.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.operation.CircleGatheringAndGaussianFitCalculator;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.view.panel.CircleGatheringAndFitParametersPanel;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.processor.IProcessor;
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

public class CircleGatheringAndFit extends AbstractOperationPlugin {

    private static final String FACTOR_ERROR = "Failed to parse normalization factor: using %s instead";
    private static final String PIXEL_SPLIT_ERROR = "Failed to parse pixelSplit boolean: guessing %s";
    private static final String USE_BIAS_ERROR = "Failed to parse useBias boolean: using %s instead";
    private static final String Q_MIN_ERROR = "Failed to parse Q Min value: using %s instead";
    private static final String Q_MAX_ERROR = "Failed to parse Q Max value: using %s instead";
    private static final String NORMALIZE_ERROR = "Failed to parse normalized boolean: guessing %s";
    private static final String H_INIT_ERROR = "Failed to parse h init value: using %s instead";
    private static final String MU_INIT_ERROR = "Failed to parse \u03BC init value: using %s instead";
    private static final String SIGMA_INIT_ERROR = "Failed to parse \u03C3 init value: using %s instead";
    private static final String A_INIT_ERROR = "Failed to parse a init value: using %s instead";
    private static final String B_INIT_ERROR = "Failed to parse b init value: using %s instead";
    private static final String C_INIT_ERROR = "Failed to parse c init value: using %s instead";

    private static final String FAILURE = AzimuthalFromCircleGatheringAndFit.class.getSimpleName() + " failed";
    private static final String ONE = "1";

    /**
     * Fit strategy handed to both CircleGatheringAndFitParametersPanel and circleGaussianFit; the
     * no-argument constructor supplies a new GaussianSumFit.
     */
    protected AbstractRunnableFit fit;

    public CircleGatheringAndFit() {
        this(new GaussianSumFit());
    }

    public CircleGatheringAndFit(AbstractRunnableFit fit) {
        super();
        this.fit = fit;
    }

    @Override
    public IOperationCalculator createProcessor() {
        return new CircleGatheringAndGaussianFitCalculator();
    }

    /**
     * Used for every _locked key: only the exact string "1" locks, so "true" leaves the parameter
     * free, unlike a lone guess_locked value in AzimuthalProfileAndFit.
     */
    protected boolean parseBoolean(String value) {
        return ONE.equals(value);
    }

    @Override
    protected boolean isArgumentMandatory() {
        return true;
    }

    @Override
    public String getCommandName() {
        return "circleIntGaussFit";
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // The cast sits outside the parsing try, so a processor of another type reaches the
            // outer catch and is logged instead of computed.
            CircleGatheringAndGaussianFitCalculator calculator = (CircleGatheringAndGaussianFitCalculator) proc;
            boolean useBias = false;
            // Pixel splitting stays on unless the argument turns it off.
            boolean pixelSplit = true;
            boolean normalize = false;
            // The default monitor list holds one null name, not the empty string used by
            // AzimuthalProfileAndFit.
            String[] mis = new String[] { null };
            float factor = 1;
            double min = Double.NaN;
            double max = Double.NaN;
            // NaN initial values and false locks are passed unchanged when the matching keys are
            // absent.
            double hInit = Double.NaN;
            double muInit = Double.NaN;
            double sigmaInit = Double.NaN;
            double aInit = Double.NaN;
            double bInit = Double.NaN;
            double cInit = Double.NaN;
            boolean hLocked = false;
            boolean muLocked = false;
            boolean sigmaLocked = false;
            boolean aLocked = false;
            boolean bLocked = false;
            boolean cLocked = false;
            SigmaType sigmaType = SigmaType.POISSON;
            if (isValidArgument()) {
                try {
                    // Parentheses are removed everywhere before the comma split, so
                    // "(qMin=0.1,qMax=2)" yields "qMin=0.1" and "qMax=2"; the sigmaType case
                    // rebuilds the parentheses its name needs.
                    String[] values = argument.replace("(", "").replace(")", "").split(",");
                    if ((values != null) && (values.length > 0)) {
                        int index = 0;
                        // index is also advanced by the mi case, so entries consumed by a
                        // bracketed list are not read again as keys.
                        while (index < values.length) {
                            String[] parameter = recoverParameter(values[index++]);
                            if ((parameter != null) && (parameter.length == 2)) {
                                String name = parameter[0];
                                String value = parameter[1];
                                switch (name) {
                                    case "pixelSplit":
                                        pixelSplit = parseBoolean(value, pixelSplit, PIXEL_SPLIT_ERROR, imageViewer);
                                        break;
                                    case "sigmaType":
                                        if (value != null) {
                                            // A space after the first character is replaced by "
                                            // (" and a ")" is appended, so "A B" is looked up as
                                            // "A (B)". POISSON is passed to fromTypeName as the
                                            // default.
                                            if (value.indexOf(' ') > 0) {
                                                value = value.replace(" ", " (") + ")";
                                            }
                                        }
                                        sigmaType = SigmaType.fromTypeName(value, SigmaType.POISSON);
                                        break;
                                    case "useBias":
                                        useBias = parseBoolean(value, useBias, USE_BIAS_ERROR, imageViewer);
                                        break;
                                    case "qMin":
                                        // These two cases pass NaN as the fallback instead of the
                                        // current bound.
                                        min = parseDouble(value, Double.NaN, Q_MIN_ERROR, imageViewer);
                                        break;
                                    case "qMax":
                                        max = parseDouble(value, Double.NaN, Q_MAX_ERROR, imageViewer);
                                        break;
                                    case "normalize":
                                        normalize = parseBoolean(value, normalize, NORMALIZE_ERROR, imageViewer);
                                        break;
                                    case "normalizationFactor":
                                        factor = parseFloat(value, factor, FACTOR_ERROR, imageViewer);
                                        break;
                                    case "mi":
                                        // A bracketed monitor list is gathered across comma
                                        // entries. For example, "mi=[m1, m2]" yields "[m1" then "
                                        // m2]", giving {"m1", "m2"}, and only the last name goes
                                        // through parseString. Without a closing "]", every later
                                        // entry, key pairs included, is taken as a name.
                                        if (value.startsWith("[")) {
                                            value = value.replace("[", "").trim();
                                            List<String> misTemp = new ArrayList<String>();
                                            while ((index < values.length) && (!value.endsWith("]"))) {
                                                misTemp.add(value);
                                                value = values[index++].trim();
                                            }
                                            if ((value.endsWith("]"))) {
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
                                    // Each of the six parameters takes an _ini value parsed with
                                    // parseDouble and an _locked flag read by the strict
                                    // one-argument parseBoolean. The μ and σ keys use the Greek
                                    // letters themselves.
                                    case "h_ini":
                                        hInit = parseDouble(value, hInit, H_INIT_ERROR, imageViewer);
                                        break;
                                    case "h_locked":
                                        hLocked = parseBoolean(value);
                                        break;
                                    case "\u03BC_ini":
                                        muInit = parseDouble(value, muInit, MU_INIT_ERROR, imageViewer);
                                        break;
                                    case "\u03BC_locked":
                                        muLocked = parseBoolean(value);
                                        break;
                                    case "\u03C3_ini":
                                        sigmaInit = parseDouble(value, sigmaInit, SIGMA_INIT_ERROR, imageViewer);
                                        break;
                                    case "\u03C3_locked":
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
                                }
                            }
                        }

                    } else {
                        normalize = false;
                        mis = new String[] { null };
                        factor = 1;
                    }
                } catch (Exception e) {
                    String[] values = null;
                    mis = new String[] { null };
                    factor = 1;
                }
            } else {
                // Without a valid argument, a warning about the older macro form is logged and the
                // fit runs with all defaults.
                logOldMacroWarningMessage(calculator);
            }
            // Nothing is computed and nothing is logged when either the viewer or the calculator
            // is null.
            if (imageViewer != null) {
                if (calculator != null) {
                    OperationManager operationManager = recoverOperationManager(imageViewer);
                    boolean runAllOperations = true;
                    calculator.circleGaussianFit(runAllOperations, operationManager, pixelSplit, useBias,
                            new double[] { min, max }, hInit, muInit, sigmaInit, aInit, bInit, cInit, hLocked,
                            muLocked, sigmaLocked, aLocked, bLocked, cLocked, normalize, mis, factor, true,
                            fit, sigmaType);
                }
            }
        } catch (Exception ex) {
            // Reports at SEVERE, against the viewer, exceptions raised outside the parsing block,
            // such as from the cast or the fit call itself.
            log(imageViewer, Level.SEVERE, FAILURE, ex);
        }
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, final MessageManager messageManager) {
        return new CircleGatheringAndFitParametersPanel(applicationId, messageManager, fit);
    }

}
