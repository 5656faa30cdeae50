/*
 * Runs an azimuthal profile and fit on the viewed image, driven by a macro argument string. doRun
 * strips parentheses from the argument, splits it on commas into name=value entries and fills
 * local settings. Numeric values start as NaN, weighting as POISSON and the fit label as
 * "GaussianSum (LMA)". It then hands every setting, with the viewer's OperationManager, to the
 * calculator built by createProcessor. The fit object given to the constructor goes to both the
 * edit panel and the calculation, so both work on the same instance.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.AzimuthalProfileAndFitCalculator;
import fr.ixsario.fusion.image.view.panel.AzimuthalProfileAndFitPanel;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.processor.IReductionProcessor;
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

public class AzimuthalProfileAndFit extends AbstractOperationPlugin {

    private static final String DELTA_ERROR = "Failed to parse delta: using %s instead";
    private static final String Q_MODE_ERROR = "Failed to q mode boolean: guessing %s";
    private static final String TWO_THETA_VALUE_ERROR = "Failed to parse 2\u03B8 value: using %s instead";
    private static final String TWO_THETA_DELTA_ERROR = "Failed to parse \u03942\u03B8: using %s instead";
    private static final String Q_VALUE_ERROR = "Failed to parse Q value: using %s instead";
    private static final String Q_DELTA_ERROR = "Failed to parse \u0394Q: using %s instead";
    private static final String PSI_STEP_ERROR = "Failed to parse \u03C8 step: using %s instead";
    private static final String FACTOR_ERROR = "Failed to parse normalization factor: using %s instead";
    private static final String PSI_MIN_ERROR = "Failed to parse PSI Min value: using %s instead";
    private static final String PSI_MAX_ERROR = "Failed to parse PSI Max value: using %s instead";
    private static final String NORMALIZE_ERROR = "Failed to parse normalized boolean: guessing %s";

    /**
     * Message logged at SEVERE when any exception reaches the outer handler of doRun; it reads
     * "AzimuthalProfileAndFit failed".
     */
    private static final String FAILURE = AzimuthalProfileAndFit.class.getSimpleName() + " failed";
    private static final String ONE = "1";

    /**
     * Fit strategy passed unchanged to both AzimuthalProfileAndFitPanel and
     * azProfileAndGaussianFit; the no-argument constructor supplies a new GaussianSumFit.
     */
    protected AbstractRunnableFit fit;

    public AzimuthalProfileAndFit() {
        this(new GaussianSumFit());
    }

    public AzimuthalProfileAndFit(AbstractRunnableFit fit) {
        super();
        this.fit = fit;
    }

    @Override
    public IProcessor createProcessor() {
        return new AzimuthalProfileAndFitCalculator();
    }

    @Override
    protected boolean isArgumentMandatory() {
        return true;
    }

    @Override
    public String getCommandName() {
        return "AzProfileFit";
    }

    /**
     * Strict flag reading: only the exact string "1" gives true, so "true", " 1" or null all give
     * false.
     */
    protected boolean parseBoolean(String value) {
        return ONE.equals(value);
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, final MessageManager messageManager) {
        return new AzimuthalProfileAndFitPanel(applicationId, messageManager, fit, null);
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        AzimuthalProfileAndFitCalculator calculator = null;
        try {
            calculator = (AzimuthalProfileAndFitCalculator) proc;
            double twoThetaValue = Double.NaN;
            double twoThetaDelta = Double.NaN;
            double qValue = Double.NaN;
            double qDelta = Double.NaN;
            double customDelta = Double.NaN;
            double psiStep = Double.NaN;
            boolean normalize = false;
            boolean isQmode = false;
            // Monitor names default to a single empty name when no mi key is given.
            String[] mis = new String[] { "" };
            float factor = 1;
            SigmaType sigmaType = SigmaType.POISSON;
            String macroFit = "GaussianSum (LMA)";

            // Psi range bounds stay NaN unless psiMin or psiMax is given, and are sent together as
            // the two-element array {min, max}.
            double min = Double.NaN;
            double max = Double.NaN;

            // Initial guesses and lock flags are passed as null when their keys are absent.
            double[] guessInit = null;
            boolean[] guessLocked = null;

            if (isValidArgument()) {
                try {
                    // Every parenthesis is removed before the comma split, so
                    // "(psiMin=10,psiMax=80)" becomes the entries "psiMin=10" and "psiMax=80". The
                    // same removal strips parentheses inside values, so the fit and sigmaType
                    // cases put them back.
                    String[] values = argument.replace("(", "").replace(")", "").split(",");
                    if ((values != null) && (values.length > 0)) {
                        int index = 0;
                        // index is shared with the mi case, which advances it past the entries of
                        // a bracketed list, so the outer loop resumes after the closing bracket.
                        while (index < values.length) {
                            String[] parameter = recoverParameter(values[index++]);
                            // Entries that do not split into exactly a name and a value are
                            // skipped, and unknown names fall through the switch without effect.
                            if ((parameter != null) && (parameter.length == 2)) {
                                String name = parameter[0];
                                String value = parameter[1];
                                switch (name) {
                                    case "fit":
                                        // restore the parentheses removed from the argument
                                        macroFit = value.replaceAll("LMA", "(LMA)");
                                        break;
                                    case "psiMin":
                                        // Each numeric case passes the variable's current value to
                                        // parseDouble together with its matching message format.
                                        min = parseDouble(value, min, PSI_MIN_ERROR, imageViewer);
                                        break;
                                    case "psiMax":
                                        max = parseDouble(value, max, PSI_MAX_ERROR, imageViewer);
                                        break;
                                    case "encoderDelta":
                                        customDelta = parseDouble(value, customDelta, DELTA_ERROR, imageViewer);
                                        break;
                                    case "qMode":
                                        isQmode = parseBoolean(value, isQmode, Q_MODE_ERROR, imageViewer);
                                        break;
                                    case "twoThetaValue":
                                        twoThetaValue = parseDouble(value, twoThetaValue, TWO_THETA_VALUE_ERROR,
                                                imageViewer);
                                        break;
                                    case "twoThetaDelta":
                                        twoThetaDelta = parseDouble(value, twoThetaDelta, TWO_THETA_DELTA_ERROR,
                                                imageViewer);
                                        break;
                                    case "qValue":
                                        qValue = parseDouble(value, qValue, Q_VALUE_ERROR, imageViewer);
                                        break;
                                    case "qDelta":
                                        qDelta = parseDouble(value, qDelta, Q_DELTA_ERROR, imageViewer);
                                        break;
                                    case "psiStep":
                                        psiStep = parseDouble(value, psiStep, PSI_STEP_ERROR, imageViewer);
                                        break;
                                    case "sigmaType":
                                        if (value != null) {
                                            // A space after the first character marks a two-word
                                            // type name whose parentheses were stripped, so "A B"
                                            // becomes "A (B)". Every space is replaced, so "A B C"
                                            // becomes "A (B (C)".
                                            if (value.indexOf(' ') > 0) {
                                                value = value.replace(" ", " (") + ")";
                                            }
                                        }
                                        // POISSON is passed to fromTypeName as the default, the
                                        // same value the method starts from.
                                        sigmaType = SigmaType.fromTypeName(value, SigmaType.POISSON);
                                        break;
                                    case "normalize":
                                        normalize = parseBoolean(value, normalize, NORMALIZE_ERROR, imageViewer);
                                        break;
                                    case "normalizationFactor":
                                        // Unlike the other numeric cases, the fallback passed here
                                        // is the constant 1, not the current factor.
                                        factor = parseFloat(value, 1, FACTOR_ERROR, imageViewer);
                                        break;
                                    case "mi":
                                        // A list of monitor names spans several entries because
                                        // the comma split already cut it apart. For example,
                                        // "mi=[m1, m2, m3]" gives the value "[m1" and the entries
                                        // " m2" and " m3]". The loop adds "m1" and "m2" as read
                                        // and passes only the last name through parseString,
                                        // giving {"m1", "m2", "m3"}.
                                        if (value.startsWith("[")) {
                                            value = value.replace("[", "").trim();
                                            List<String> misTemp = new ArrayList<String>();
                                            // If no entry ends with "]", the loop takes every
                                            // remaining entry, later name=value pairs included, as
                                            // a monitor name and stops at the end of the array.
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
                                            // A value without "[" is kept as a single name and
                                            // does not go through parseString.
                                            mis = new String[] { value };
                                        }
                                        break;
                                    case "guess_ini":
                                        // Items are separated by ";" because "," already separates
                                        // entries, so "guess_ini=[1;2.5;0]" gives {1.0, 2.5, 0.0}.
                                        // A non-numeric item makes Double.valueOf throw
                                        // NumberFormatException, which ends parsing through the
                                        // catch below.
                                        if (value.startsWith("[")) {
                                            value = value.replace("[", "").trim();
                                            value = value.replace("]", "").trim();
                                            String[] inits = value.split(";");
                                            guessInit = new double[inits.length];
                                            for (int i = 0; i < inits.length; ++i) {
                                                guessInit[i] = Double.valueOf(inits[i]);
                                            }
                                        } else {
                                            guessInit = new double[] { Double.valueOf(value) };
                                        }
                                        break;
                                    case "guess_locked":
                                        // Inside a list, each lock is an integer. 1 locks the
                                        // parameter, and 0 or any other integer leaves it
                                        // unlocked. A lone value locks when it is 1 or when it is
                                        // "true" in any case.
                                        if (value.startsWith("[")) {
                                            value = value.replace("[", "").trim();
                                            value = value.replace("]", "").trim();
                                            String[] locks = value.split(";");
                                            guessLocked = new boolean[locks.length];
                                            for (int i = 0; i < locks.length; ++i) {
                                                // Integer.valueOf throws on items such as "true" or
                                                // "1.0", which aborts the whole argument through the
                                                // catch below.
                                                int tmpValue = Integer.valueOf(locks[i]);
                                                if (tmpValue == 1) {
                                                    guessLocked[i] = true;
                                                } else if (tmpValue == 0) {
                                                    guessLocked[i] = false;
                                                }
                                            }
                                        } else {
                                            guessLocked = new boolean[] { Boolean.valueOf(value) || parseBoolean(value) };
                                        }
                                        break;
                                }
                            }
                        }

                    }
                } catch (Exception e) {
                    // One bad value stops the parsing of all later keys. The error is passed on to
                    // the outer handler, which logs FAILURE, so the calculation does not run.
                    e.printStackTrace();
                    String[] values = null;
                    mis = new String[] { null };
                    factor = 1;
                    throw e;
                }
            } else {
                // Without a valid argument, a warning about the older macro form is logged and the
                // calculation still runs with every default.
                logOldMacroWarningMessage(calculator);
            }
            // The calculation needs both a viewer, from which recoverOperationManager gets the
            // OperationManager, and a calculator; if either is null, doRun returns without
            // logging.
            if (imageViewer != null) {
                if (calculator != null) {
                    OperationManager operationManager = recoverOperationManager(imageViewer);
                    calculator.azProfileAndGaussianFit(operationManager, customDelta, twoThetaValue, twoThetaDelta,
                            qValue, qDelta, psiStep, isQmode, normalize, mis, factor, sigmaType, fit, macroFit,
                            new double[] { min, max }, guessInit, guessLocked);
                }
            }
        } catch (Exception ex) {
            // Catches the ClassCastException from a processor of another type as well as parse
            // errors rethrown above, and reports them at SEVERE against the viewer.
            log(imageViewer, Level.SEVERE, FAILURE, ex);
        }
    }

}
