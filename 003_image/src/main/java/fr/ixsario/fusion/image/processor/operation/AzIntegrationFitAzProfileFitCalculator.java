/*
 * Runs a two-stage analysis on the current image. It first gathers intensity into a radial Q
 * profile, by plain or tilted circle gathering, and fits that profile. It then uses the fitted
 * centre and width to build an azimuthal (psi) profile in a band around that Q value, and fits
 * that profile too. The public entry point forwards to the synchronized main method. That method
 * fills in default guesses, writes the macro parameter string, builds both profiles from one ROI
 * matrix, runs both fits through a weakly held FitManager, and stores eight values per image
 * position. The ROI matrix is captured in a field by the first profile step and read by the
 * second, so the two steps must run in that order. The overridden setters pass shared context on
 * to the inner azimuthal profile calculator.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.fusion.image.data.operation.ParametersAzimuthal;
import fr.ixsario.fusion.image.data.operation.ParametersCircleGathering;
import fr.ixsario.fusion.image.data.operation.ParametersTiltedCircleGathering;
import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.fusion.image.view.scale.PsiScale;
import fr.ixsario.fusion.image.view.scale.QScale;
import fr.ixsario.fusion.image.listener.IOperationCalculatorListener;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.fit.FitException;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;

import org.cdma.interfaces.IGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the operation calculator which allows circle gathering then fit of the X axis then the Z axis fit of
 * Azimuthal Profile
 * <p>
 * Plugin <b> AzIntFitAzProfFit </b>
 */
public class AzIntegrationFitAzProfileFitCalculator extends AbstractOperationAroundTiltedCircleGatheringCalculator implements IFitOperation {

    /**
     * Used only for the trace output of the Q bounds; errors are logged through a logger named by
     * computeApplicationId().
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AzIntegrationFitAzProfileFitCalculator.class.getName());

    public static final String CENTER_X = "centerX";
    public static final String CENTER_Z = "centerZ";

    /**
     * Returned by getOperationName, used as the plugin name in the macro string, and given as the
     * name of the created operation data.
     */
    public static final String OPERATION_NAME = "AzIntFitAzProfFit";
    /**
     * Returned by getOtherOperationNames; its first entry is the primary operation name itself.
     */
    public static final String[] OTHER_OPERATION_NAMES = new String[] { OPERATION_NAME, "circles", "rad" };

    public static final String[] STEP_NAMES = {"Px,Q", "2\u03b8"};

    public static final String REFINED_TILTED = "Ref";
    public static final String RADIAL_INTENSITY_RESULT_NAME = "RadialIntensity";
    public static final String SIGMA_RESULT_NAME = "Sigma";
    public static final String COEFFICIENT_RESULT_NAME = "coefficient";
    /**
     * Order matters
     */
    public static final String[] KNOWN_RESULTS = { "SigmaPsi", "Psi0", "Imax", "a", "b", "c", "q0", "SigmaQ" };
    public static final String[] FORMER_KNOWN_RESULTS = { "SigmaPsi", "Psi0", "Imax", "a", "b", "c", "q0", "SigmaQ" };
    /**
     * Returned by getEffectiveResultNames; it holds the same eight names, in the same order, as
     * the known results.
     */
    public static final String[] EFFECTIVE_RESULTS = { "SigmaPsi", "Psi0", "Imax", "a", "b", "c", "q0", "SigmaQ" };
    /**
     * Returned by getScaleResultNames.
     */
    public static final String[] SCALE_RESULTS = { "twoTheta", "Q" };
    /**
     * Returned by getHiddenResultNames; "coefficient" is not among the known results, so
     * getTheoricResultRank gives it no rank.
     */
    public static final String[] HIDDEN_RESULTS = { "coefficient" };

    public static final String[] PROPERTIES_TO_CHECK = { "X0", "Z0", "EncoderDelta", "Delta0", "Gamma0", "PixelSize", "XBin", "Distance",
            "DetectorGain", "DetectorBias", "WaveLength", "ExposureTime", "ShutterCloseDelay", "MiList" };

    /**
     * "fit"
     */
    public static final String FIT_NAME;
    /**
     * 2nd "fit"
     */
    public static final String SECOND_FIT_NAME;
    /**
     * "x0"
     */
    public static final String X0;
    /**
     * "z0"
     */
    public static final String Z0;
    /**
     * "qMin"
     */
    public static final String Q_MIN;
    /**
     * "qMax"
     */
    public static final String Q_MAX;
    /**
     * "psiMin"
     */
    public static final String PSI_MIN;
    /**
     * "psiMax"
     */
    public static final String PSI_MAX;
    /**
     * "encoderDelta"
     */
    public static final String ENCODER_DELTA;
    /**
     * "delta0"
     */
    public static final String DELTA_0;
    /**
     * "gamma0"
     */
    public static final String GAMMA_0;
    /**
     * "pixelSize"
     */
    public static final String PIXEL_SIZE;
    /**
     * "distance"
     */
    public static final String DISTANCE;
    /**
     * "gain"
     */
    public static final String GAIN;
    /**
     * "bias"
     */
    public static final String BIAS;
    /**
     * "detectorBasedUncertainty"
     */
    public static final String DETECTOR_UNCERTAINTY;
    /**
     * "lambda"
     */
    public static final String LAMBDA;
    /**
     * "exposureTime"
     */
    public static final String EXPOSURE;
    /**
     * "shutterCloseDelay"
     */
    public static final String DELAY;
    /**
     * "abscissaStep"
     */
    public static final String ABSCISSA_STEP;
    /**
     * "stepType"
     */
    public static final String STEP_TYPE;
    /**
     * "autoStep"
     */
    public static final String AUTO_STEP;
    /**
     * "normalize"
     */
    public static final String NORMALIZED;
    /**
     * "mi"
     */
    public static final String MI;
    /**
     * "miIntensity"
     */
    public static final String MI_INTENSITY;
    /**
     * "normalizationFactor"
     */
    public static final String NORMALIZATION_FACTOR;
    /**
     * "normalizationCount"
     */
    public static final String NORMALIZATION_COUNT;
    /**
     * "xRefined"
     */
    public static final String X_REFINED;
    /**
     * "pixelSplit"
     */
    public static final String PIXEL_SPLIT;

    /**
     * Key for the azimuthal step; it appears in both parameter name lists and in the macro string.
     */
    public static final String PSI_STEP;

    /**
     * Key for the multiplier that turns the fitted Q sigma into the qDelta given to the azimuthal
     * profile.
     */
    public static final String SIGMAQ_FACTOR;
    /**
     * "_ini"
     */
    private static final String INI;
    /**
     * "_psi"
     */
    private static final String PSI;
    /**
     * "_locked"
     */
    private static final String LOCKED;

    /**
     * These defaults replace NaN initial guesses in both fits. The order h, mu, sigma, a, b, c
     * matches the indexes of the six-slot guess arrays.
     */
    public static final double DEFAULT_H = 1;
    public static final double DEFAULT_MU = 1;
    public static final double DEFAULT_SIGMA = 1;
    public static final double DEFAULT_A = 0;
    public static final double DEFAULT_B = 0;
    public static final double DEFAULT_C = 0;

    /**
     * Built in the static block from a base name and a suffix, for example "mu" + "_ini" gives
     * "mu_ini" and "mu" + "_locked" gives "mu_locked".
     */
    public static final String H_INI;
    public static final String H_FIXED;
    public static final String MU_INI;
    public static final String MU_FIXED;
    public static final String SIGMA_INI;
    public static final String SIGMA_FIXED;
    public static final String A_INI;
    public static final String A_FIXED;
    public static final String B_INI;
    public static final String B_FIXED;
    public static final String C_INI;
    public static final String C_FIXED;

    /**
     * The psi variants insert "_psi" between the base name and the suffix, for example
     * "sigma_psi_locked".
     */
    public static final String H_PSI_INI;
    public static final String H_PSI_FIXED;
    public static final String MU_PSI_INI;
    public static final String MU_PSI_FIXED;
    public static final String SIGMA_PSI_INI;
    public static final String SIGMA_PSI_FIXED;
    public static final String A_PSI_INI;
    public static final String A_PSI_FIXED;
    public static final String B_PSI_INI;
    public static final String B_PSI_FIXED;
    public static final String C_PSI_INI;
    public static final String C_PSI_FIXED;

    /**
     * PARAMETERS is the full list of parameter names, while FIT_PARAMETERS holds only the fit part
     * that is appended after the circle gathering's own parameter names.
     */
    public static final String[] PARAMETERS;
    public static final String[] FIT_PARAMETERS;

    static {
        // Statement order matters here: the suffixes must be assigned before the combined keys
        // that read them, and the key arrays must come last.
        FIT_NAME = "fit";
        // Holds the same string as FIT_NAME, so "fit" occurs twice in each parameter list and the
        // two entries differ only by position.
        SECOND_FIT_NAME = "fit";
        X0 = "x0";
        Z0 = "z0";
        Q_MIN = "qMin";
        Q_MAX = "qMax";
        PSI_MIN = "psiMin";
        PSI_MAX = "psiMax";
        ENCODER_DELTA = "encoderDelta";
        DELTA_0 = "delta0";
        GAMMA_0 = "gamma0";
        PIXEL_SIZE = "pixelSize";
        DISTANCE = "distance";
        GAIN = "gain";
        BIAS = "bias";
        DETECTOR_UNCERTAINTY = "detectorBasedUncertainty";
        LAMBDA = "lambda";
        EXPOSURE = "exposureTime";
        DELAY = "shutterCloseDelay";
        ABSCISSA_STEP = "abscissaStep";
        STEP_TYPE = "stepType";
        AUTO_STEP = "autoStep";
        NORMALIZED = "normalize";
        MI = "mi";
        MI_INTENSITY = "miIntensity";
        NORMALIZATION_FACTOR = "normalizationFactor";
        NORMALIZATION_COUNT = "normalizationCount";
        X_REFINED = "xRefined";
        PIXEL_SPLIT = "pixelSplit";
        PSI_STEP = "psiStep";
        SIGMAQ_FACTOR = "sigmaQFactor";

        // These suffixes must stay above the concatenations that use them.
        INI = "_ini";
        PSI = "_psi";
        LOCKED = "_locked";

        H_INI = "h" + INI;
        H_FIXED = "h" + LOCKED;
        MU_INI = "mu" + INI;
        MU_FIXED = "mu" + LOCKED;
        SIGMA_INI = "sigma" + INI;
        SIGMA_FIXED = "sigma" + LOCKED;
        A_INI = "a" + INI;
        A_FIXED = "a" + LOCKED;
        B_INI = "b" + INI;
        B_FIXED = "b" + LOCKED;
        C_INI = "c" + INI;
        C_FIXED = "c" + LOCKED;

        H_PSI_INI = "h" + PSI + INI;
        H_PSI_FIXED = "h" + PSI + LOCKED;
        MU_PSI_INI = "mu" + PSI + INI;
        MU_PSI_FIXED = "mu" + PSI + LOCKED;
        SIGMA_PSI_INI = "sigma" + PSI + INI;
        SIGMA_PSI_FIXED = "sigma" + PSI + LOCKED;
        A_PSI_INI = "a" + PSI + INI;
        A_PSI_FIXED = "a" + PSI + LOCKED;
        B_PSI_INI = "b" + PSI + INI;
        B_PSI_FIXED = "b" + PSI + LOCKED;
        C_PSI_INI = "c" + PSI + INI;
        C_PSI_FIXED = "c" + PSI + LOCKED;

        PARAMETERS = new String[] { X0, Z0, ENCODER_DELTA, DELTA_0, GAMMA_0, PIXEL_SIZE, DISTANCE, GAIN, BIAS, DETECTOR_UNCERTAINTY, LAMBDA,
                EXPOSURE, DELAY, STEP_TYPE, ABSCISSA_STEP, "sigmaType", X_REFINED, PIXEL_SPLIT, NORMALIZED, MI, MI_INTENSITY, NORMALIZATION_FACTOR,
                FIT_NAME, Q_MIN, Q_MAX, H_INI, MU_INI, SIGMA_INI, A_INI, B_INI, C_INI, H_FIXED, MU_FIXED, SIGMA_FIXED, A_FIXED, B_FIXED, C_FIXED,
                SECOND_FIT_NAME, PSI_MIN, PSI_MAX, H_PSI_INI, MU_PSI_INI, SIGMA_PSI_INI, A_PSI_INI, B_PSI_INI, C_PSI_INI, H_PSI_FIXED, MU_PSI_FIXED,
                SIGMA_PSI_FIXED, A_PSI_FIXED, B_PSI_FIXED, C_PSI_FIXED, PSI_STEP, SIGMAQ_FACTOR };

        // Its order must match the values built in the main method. That is 15 entries from
        // buildFitParameters for the Q fit (macro, min, max, six guesses, six locks), 15 for the
        // psi fit, then psiStep and sigmaQFactor, for 32 in all.
        FIT_PARAMETERS = new String[] { FIT_NAME, Q_MIN, Q_MAX, H_INI, MU_INI, SIGMA_INI, A_INI, B_INI, C_INI, H_FIXED, MU_FIXED, SIGMA_FIXED,
                A_FIXED, B_FIXED, C_FIXED, SECOND_FIT_NAME, PSI_MIN, PSI_MAX, H_PSI_INI, MU_PSI_INI, SIGMA_PSI_INI, A_PSI_INI, B_PSI_INI, C_PSI_INI,
                H_PSI_FIXED, MU_PSI_FIXED, SIGMA_PSI_FIXED, A_PSI_FIXED, B_PSI_FIXED, C_PSI_FIXED, PSI_STEP, SIGMAQ_FACTOR };
    }

    /**
     * A weak reference, so this calculator does not keep the manager alive. When it is unset or
     * collected, fitOperation returns no fit and getAllFitsSelected returns null.
     */
    private WeakReference<FitManager> fitManagerReference;
    /**
     * Inner calculator for the psi profile. The overridden setters give it the same acquisition
     * manager, stack shape, positions, scan and URI handler as this calculator.
     */
    protected final AzimuthalProfileCalculator azProfileCalculator;
    /**
     * The scale that fitOperation reads. The main method sets a QScale before the first fit and a
     * PsiScale before the second, so the field changes state during each run.
     */
    protected IViewScale defaultScale;

    /**
     * The ROI values captured by the circle gathering step and read again by the azimuthal profile
     * step of the same run.
     */
    private AbstractNumberMatrix<Double> matrix;

    /**
     * The fit manager starts unset; setFitManager must be called before any fit can run.
     */
    public AzIntegrationFitAzProfileFitCalculator() {
        super();
        azProfileCalculator = new AzimuthalProfileCalculator();
        fitManagerReference = null;
        defaultScale = new QScale();
    }

    @Override
    public boolean isThreadSafe() {
        // The main computation is synchronized on this instance, which orders the writes to
        // defaultScale, matrix and operationIndex between concurrent calls.
        return true;
    }

    /**
     * Turns flags into 1/0 values, for example (true, false, true) gives [1, 0, 1]; a null varargs
     * array gives null. buildFitParameters reads each flag back by comparing it with 1.
     */
    protected long[] toLongArray(boolean... values) {
        long[] result;
        if (values == null) {
            result = null;
        } else {
            result = new long[values.length];
            int index = 0;
            for (boolean value : values) {
                result[index++] = value ? 1 : 0;
            }
        }
        return result;
    }

    /**
     * Runs the whole pipeline for the current image: validates the step, records parameters,
     * builds and fits the Q profile, derives the psi guesses, builds and fits the psi profile,
     * then stores or transmits the eight results.
     */
    public synchronized void azimuthalIntegrationFitAndAzimuthalProfileFit(OperationManager operationManager, boolean pixelSplit,
            double[] minMax, double[] psiMinMax, double sigmaQFactor, double psiStep, double hInit, double muInit, double sigmaInit, double aInit,
            double bInit, double cInit, boolean hLocked, boolean muLocked, boolean sigmaLocked, boolean aLocked, boolean bLocked, boolean cLocked,
            double hPsiInit, double muPsiInit, double sigmaPsiInit, double aPsiInit, double bPsiInit, double cPsiInit, boolean hPsiLocked,
            boolean muPsiLocked, boolean sigmaPsiLocked, boolean aPsiLocked, boolean bPsiLocked, boolean cPsiLocked, boolean normalize, String[] mis,
            float normalizationFactor, AbstractRunnableFit fit, AbstractRunnableFit secondFit, AbscissaType stepType, double stepValue,
            SigmaType sigmaType, boolean xRefined) {

        OperationData azIntFitAndAzProFitOperationData = null;

        IImageContext imageContext = null;
        int[] position = null;
        int[] stackShape = null;
        boolean shouldCreateData = false;
        int globalIndex = -1;
        // Six-slot arrays in the order h, mu, sigma, a, b, c, the same order as the DEFAULT
        // constants and the indexes used by addGuessParameter.
        double[] guessedValues = new double[6];
        double[] secondGuessedValues = new double[6];

        // Stays at eight zeros unless the psi fit succeeds with every looked-up value present, so
        // a failed run still stores zeros at its position.
        double[] result = new double[8];
        // Stays NaN when the Q fit fails; the NaN then flows into qValue and qDelta for the psi
        // profile.
        double muResult = Double.NaN;
        double sigmaResult = Double.NaN;
        double muPsiResult = Double.NaN;
        double sigmaPsiResult = Double.NaN;
        // A NaN input means no guess was given, for example sigmaInit = NaN gives the guess 1.
        guessedValues[0] = Double.isNaN(hInit) ? DEFAULT_H : hInit;
        guessedValues[1] = Double.isNaN(muInit) ? DEFAULT_MU : muInit;
        guessedValues[2] = Double.isNaN(sigmaInit) ? DEFAULT_SIGMA : sigmaInit;
        guessedValues[3] = Double.isNaN(aInit) ? DEFAULT_A : aInit;
        guessedValues[4] = Double.isNaN(bInit) ? DEFAULT_B : bInit;
        guessedValues[5] = Double.isNaN(cInit) ? DEFAULT_C : cInit;

        secondGuessedValues[0] = Double.isNaN(hPsiInit) ? DEFAULT_H : hPsiInit;
        secondGuessedValues[1] = Double.isNaN(muPsiInit) ? DEFAULT_MU : muPsiInit;
        secondGuessedValues[2] = Double.isNaN(sigmaPsiInit) ? DEFAULT_SIGMA : sigmaPsiInit;
        secondGuessedValues[3] = Double.isNaN(aPsiInit) ? DEFAULT_A : aPsiInit;
        secondGuessedValues[4] = Double.isNaN(bPsiInit) ? DEFAULT_B : bPsiInit;
        secondGuessedValues[5] = Double.isNaN(cPsiInit) ? DEFAULT_C : cPsiInit;

        // The lock flags become 1/0 arrays in the same h, mu, sigma, a, b, c order as the guesses.
        long[] lockedGuesses = toLongArray(hLocked, muLocked, sigmaLocked, aLocked, bLocked, cLocked);
        long[] secondLockedGuesses = toLongArray(hPsiLocked, muPsiLocked, sigmaPsiLocked, aPsiLocked, bPsiLocked, cPsiLocked);

        boolean calculate;
        try {
            // An invalid step type or value makes this throw. The error is logged and the run does
            // nothing further: no profile, fit or operation data.
            tiltedCircleGatheringCalculator.checkValidRun(stepType, stepValue);
            calculate = true;
        } catch (Exception e) {
            LoggerFactory.getLogger(computeApplicationId()).error(e.getMessage(), e);
            calculate = false;
        }
        if (calculate) {
            // if minimum and maximum are not defined, we consider than all
            // image must be used
            if (minMax == null) {
                // These infinities are also what gets recorded as qMin and qMax in the parameter
                // string and in the fit parameters.
                minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
            }

            if (fit == null) {
                // Only the first fit gets a default; the second fit is used as given.
                fit = new GaussianSumFit();
            }

            // parameters calculation
            transmitParametersData(stepType, stepValue, pixelSplit, xRefined, sigmaType, fit.getMacro(), minMax, secondFit.getMacro(), psiMinMax,
                    psiStep, sigmaQFactor, guessedValues, lockedGuesses, secondGuessedValues, secondLockedGuesses, normalize, mis,
                    normalizationFactor);
            // get image viewer
            IRoiImageViewer imageViewer = getMaskedImageViewer();
            // Set to -1 when there is no viewer.
            int dimX;
            int dimY;
            if (imageViewer == null) {
                dimX = -1;
                dimY = -1;
                // Without a viewer, the positions and stack shape come from this calculator's own
                // fields, set through setPositions and setStackShape.
                position = positions;
                stackShape = getStackShape(position);
            } else {
                dimX = imageViewer.getDimX();
                dimY = imageViewer.getDimY();
                if (imageViewer instanceof IImageContext) {
                    imageContext = IImageContext.class.cast(imageViewer);
                    // An image context supplies the positions, the stack shape and, for per-image
                    // results, the next global operation index.
                    position = imageContext.getPositions();
                    stackShape = imageContext.getStackShape();
                    if (!isMakeGlobalResult()) {
                        globalIndex = imageContext.getNextGlobalOperationIndex();
                    }
                } else {
                    position = positions;
                    stackShape = getStackShape(position);
                }
            }

            // get operation data
            // index is null if there is no global result
            // if global index, we find corresponding operation data
            Integer index;
            // For a global result, each image gets an index, from the context or from the internal
            // counter. An existing map entry for that index is reused so that all positions write
            // into one stacked result; otherwise new data is created for each image.
            if (isMakeGlobalResult()) {
                if (imageContext != null) {
                    index = Integer.valueOf(imageContext.getNextOperationIndex());
                } else {
                    // The post-increment runs inside the synchronized method, so concurrent calls
                    // never read the same counter value.
                    index = Integer.valueOf(operationIndex++);
                }
                azIntFitAndAzProFitOperationData = operationMap.get(index);
                if (azIntFitAndAzProFitOperationData == null) {
                    shouldCreateData = true;
                }
            } else {
                index = null;
                shouldCreateData = true;
            }

            // Tilted data
            OperationData operationTiltedCircleGathering = createAndCalculateTiltedCircleGatheringOperation(operationManager, imageViewer,
                    imageContext, index, position, stackShape, stepType, stepValue, dimX, dimY, normalize, normalizationFactor, mis, pixelSplit,
                    xRefined, sigmaType, false);

            // Set before the first fit because fitOperation reads the scale through
            // getDefaultScale.
            defaultScale = new QScale();
            // Each of these stays null if building its parameter strings throws.
            String[] fitParameters = null;
            String[] secondFitParameters = null;
            String[] secondFitParam = null;
            try {
                // buildFitParameters throws only for null guesses, and guessedValues is always
                // allocated above, so this call does not reach its catch.
                fitParameters = buildFitParameters(fit.getMacro(), minMax, guessedValues, lockedGuesses);
            } catch (MacroCompatibilityException e) {
                e.printStackTrace();
            }

            // x fit
            Fit fitProcessing = fitOperation(operationTiltedCircleGathering, fit, minMax, guessedValues, lockedGuesses);
            // Q fit results
            if (fitProcessing != null) {
                // Fit results are looked up by symbol: the Greek sigma and mu, and the letters h,
                // b and c.
                Number numberSigmaValue = FitUtils.getResultValue(fitProcessing.getMacro(), "\u03c3");
                Number numberMuValue = FitUtils.getResultValue(fitProcessing.getMacro(), "\u03bc");
                Number numberHValue = FitUtils.getResultValue(fitProcessing.getMacro(), "h");
                Number numberBValue = FitUtils.getResultValue(fitProcessing.getMacro(), "b");
                Number numberCValue = FitUtils.getResultValue(fitProcessing.getMacro(), "c");

                // Sigma, h, b and c must all be present; otherwise the psi guesses keep their
                // input or default values.
                if (numberSigmaValue != null && numberHValue != null && numberBValue != null && numberCValue != null) {
                    sigmaResult = numberSigmaValue.doubleValue();
                    muResult = numberMuValue.doubleValue();
                    double hResult = numberHValue.doubleValue();
                    double bResult = numberBValue.doubleValue();
                    double cResult = numberCValue.doubleValue();
                    // half height will be mu +- resultOfQSigma
                    // so, for the profile, the height is half the maximum
                    hPsiInit = hResult / 2;
                    // c parameter is the center for X profile, mu Q the one for Y profile
                    // and the b factor is a dependance depending on X so here
                    // we apply b*X + c where X is the muQ value
                    cPsiInit = bResult * muResult + cResult;
                    // a and b parameters can be 0
                    aPsiInit = 0d;
                    // Example: with h = 100, b = 0.5, mu = 2 and c = 10, the psi fit starts with h
                    // = 50, c = 0.5 × 2 + 10 = 11, and a = b = 0.
                    bPsiInit = 0d;

                    // update values if new guess has been calculated
                    secondGuessedValues[0] = hPsiInit;
                    // Only slots 0, 3, 4 and 5 are overwritten. The psi mu and sigma guesses and
                    // all psi lock flags keep their input or default values.
                    secondGuessedValues[3] = aPsiInit;
                    secondGuessedValues[4] = bPsiInit;
                    secondGuessedValues[5] = cPsiInit;

                }
            }
            // Switched before the psi fit so that fitOperation prepares the second fit on the psi
            // axis.
            defaultScale = new PsiScale();

            // Example: with sigmaQFactor = 2 and a fitted sigma of 0.05, qDelta is 0.1 around
            // qValue = mu. Both values are NaN when the Q fit gave no result.
            double qDelta = sigmaQFactor * sigmaResult;
            double qValue = muResult;

            // Q mode is on and the custom delta and 2θ values are NaN, so the profile is taken
            // around qValue with width qDelta, stepped by psiStep.
            OperationData operationAzimuthalProfile = createAndCalculateAzProfileOperation(operationManager, imageViewer, imageContext, index,
                    position, stackShape, dimX, dimY, normalize, normalizationFactor, mis, Double.NaN, true, qValue, qDelta, Double.NaN,
                    Double.NaN, psiStep, sigmaType);

            try {
                // The 15 psi fit entries are extended to 17 by appending psiStep and sigmaQFactor,
                // which match the last two names in FIT_PARAMETERS.
                secondFitParameters = buildFitParameters(secondFit.getMacro(), psiMinMax, secondGuessedValues, secondLockedGuesses);

                int length = secondFitParameters.length;
                secondFitParam = new String[length + 2];
                System.arraycopy(secondFitParameters, 0, secondFitParam, 0, length);
                secondFitParam[length] = Double.toString(psiStep);
                secondFitParam[length + 1] = Double.toString(sigmaQFactor);
            } catch (MacroCompatibilityException e) {
                e.printStackTrace();
            }

            // The psi fit runs on the azimuthal profile within psiMinMax, starting from the
            // guesses derived above.
            Fit secondFitProcessing = fitOperation(operationAzimuthalProfile, secondFit, psiMinMax, secondGuessedValues, secondLockedGuesses);
            if (secondFitProcessing != null) {

                Number numberSigmaValue = FitUtils.getResultValue(secondFitProcessing.getMacro(), "\u03c3");
                Number numberMuValue = FitUtils.getResultValue(secondFitProcessing.getMacro(), "\u03bc");
                Number numberHValue = FitUtils.getResultValue(secondFitProcessing.getMacro(), "h");
                Number numberAValue = FitUtils.getResultValue(secondFitProcessing.getMacro(), "a");
                Number numberBValue = FitUtils.getResultValue(secondFitProcessing.getMacro(), "b");
                Number numberCValue = FitUtils.getResultValue(secondFitProcessing.getMacro(), "c");

                // All five values must be present. The array order then follows KNOWN_RESULTS:
                // SigmaPsi, Psi0, Imax (the psi h), a, b, c, q0 (the Q mu) and SigmaQ.
                if (numberSigmaValue != null && numberHValue != null && numberAValue != null && numberBValue != null && numberCValue != null) {
                    sigmaPsiResult = numberSigmaValue.doubleValue();
                    muPsiResult = numberMuValue.doubleValue();
                    double hPsiResult = numberHValue.doubleValue();
                    double aPsiResult = numberAValue.doubleValue();
                    double bPsiResult = numberBValue.doubleValue();
                    double cPsiResult = numberCValue.doubleValue();
                    result = new double[] { sigmaPsiResult, muPsiResult, hPsiResult, aPsiResult, bPsiResult, cPsiResult, muResult, sigmaResult };
                }
            }

            // Traces the Q bounds that were used.
            if (LOGGER.isTraceEnabled() && minMax != null) {
                LOGGER.trace("azimuthalIntegrationAndAzProfileFit() QMin : " + minMax[0]);
                LOGGER.trace("azimuthalIntegrationAndAzProfileFit() QMax : " + minMax[1]);
            }
            // Operation data is created only when no reusable entry exists and the circle
            // gathering produced data.
            if (shouldCreateData && (operationTiltedCircleGathering != null)) {
                String origin = getExperimentUri();
                String shortOrigin = createShortOrigin();
                String imagePosition = getImagePosition(position);
                String[] operationParameters = new String[PARAMETERS.length];

                // The names are the circle gathering names followed by FIT_PARAMETERS, and the
                // values below follow the same order, so the two arrays line up by position.
                String[] operationParametersName = concatParametersArray(operationTiltedCircleGathering.getParameterNames(), FIT_PARAMETERS);
                operationParameters = concatParametersArray(operationTiltedCircleGathering.getParameters(), fitParameters);
                operationParameters = concatParametersArray(operationParameters, secondFitParam);
                azIntFitAndAzProFitOperationData = createOperationData(imageContext, OPERATION_NAME, origin, shortOrigin, imagePosition, dimX, dimY,
                        operationParameters, operationParametersName);
                if (azIntFitAndAzProFitOperationData != null) {
                    if (!isMakeGlobalResult()) {
                        // Per-image data takes the global index from the context, or -1 when there
                        // is none.
                        azIntFitAndAzProFitOperationData.setIndex(globalIndex);
                    }
                    azIntFitAndAzProFitOperationData.setResultNames(getKnownResultNames());
                    if (index != null) {
                        // If another entry was registered for this index first, that entry is kept
                        // and used, so every position writes into a single data object.
                        OperationData tmp = operationMap.putIfAbsent(index, azIntFitAndAzProFitOperationData);
                        if (tmp != null) {
                            azIntFitAndAzProFitOperationData = tmp;
                        }
                    }
                }
            }
            // manage result arrays
            if (azIntFitAndAzProFitOperationData != null) {
                Object[] azIntFitAndAzProFitResult = Object[].class.cast(azIntFitAndAzProFitOperationData.getResult());
                if (index == null) {
                    // Per-image data holds the flat array of eight values as its result and is
                    // transmitted at once.
                    azIntFitAndAzProFitOperationData.setResult(result);
                    transmitOperationData(azIntFitAndAzProFitOperationData);
                } else {
                    if (azIntFitAndAzProFitResult == null) {
                        // Checks again under the data object's lock so that only one set of stacks
                        // is created per entry. Stacks are created only when the position and the
                        // stack shape have the same length.
                        synchronized (azIntFitAndAzProFitOperationData) {
                            azIntFitAndAzProFitResult = Object[].class.cast(azIntFitAndAzProFitOperationData.getResult());
                            if ((azIntFitAndAzProFitResult == null) && (stackShape != null) && (position.length == stackShape.length)) {
                                // One stack is created per known result name, eight in all, shaped
                                // by stackShape.
                                azIntFitAndAzProFitResult = Object[].class.cast(createPointStacks(KNOWN_RESULTS.length, stackShape));
                                azIntFitAndAzProFitOperationData.setResult(azIntFitAndAzProFitResult);
                            }
                        }
                    }
                    if (azIntFitAndAzProFitResult != null) {
                        // Each stack is walked as nested Object[] arrays down to a final double[]
                        // row.
                        Object firstResult = azIntFitAndAzProFitResult[0];
                        Object secondResult = azIntFitAndAzProFitResult[1];
                        Object thirdResult = azIntFitAndAzProFitResult[2];
                        Object fourthResult = azIntFitAndAzProFitResult[3];
                        Object fifthResult = azIntFitAndAzProFitResult[4];
                        Object sixResult = azIntFitAndAzProFitResult[5];
                        Object sevenResult = azIntFitAndAzProFitResult[6];
                        Object eightResult = azIntFitAndAzProFitResult[7];
                        int pos = 0;

                        // Descends through every position index except the last one. For example,
                        // position [1, 2] selects element 1 of each stack, and index 2 is then
                        // written in the row below.
                        for (; pos < position.length - 1; pos++) {
                            firstResult = Object[].class.cast(firstResult)[position[pos]];
                            secondResult = Object[].class.cast(secondResult)[position[pos]];
                            thirdResult = Object[].class.cast(thirdResult)[position[pos]];
                            fourthResult = Object[].class.cast(fourthResult)[position[pos]];
                            fifthResult = Object[].class.cast(fifthResult)[position[pos]];
                            sixResult = Object[].class.cast(sixResult)[position[pos]];
                            sevenResult = Object[].class.cast(sevenResult)[position[pos]];
                            eightResult = Object[].class.cast(eightResult)[position[pos]];
                        }

                        if (result != null) {
                            // Writes the eight values at the last position index of their matching
                            // stacks.
                            double[].class.cast(firstResult)[position[pos]] = result[0];
                            double[].class.cast(secondResult)[position[pos]] = result[1];
                            double[].class.cast(thirdResult)[position[pos]] = result[2];
                            double[].class.cast(fourthResult)[position[pos]] = result[3];
                            double[].class.cast(fifthResult)[position[pos]] = result[4];
                            double[].class.cast(sixResult)[position[pos]] = result[5];
                            double[].class.cast(sevenResult)[position[pos]] = result[6];
                            double[].class.cast(eightResult)[position[pos]] = result[7];
                        }

                        // Stacked results are sent after each image only when continuous sending
                        // is on.
                        if (isContinuousSend()) {
                            // transmit operation data
                            transmitOperationData(azIntFitAndAzProFitOperationData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the Q profile operation. As a side effect it stores the ROI matrix in the matrix
     * field for the later azimuthal profile step. When there is no matrix, it passes null data and
     * zero sizes and origins.
     */
    private OperationData createAndCalculateTiltedCircleGatheringOperation(OperationManager operationManager, IRoiImageViewer imageViewer,
            IImageContext imageContext, Integer index, int[] position, int[] stackShape, AbscissaType stepType, double stepValue, int dimX, int dimY,
            boolean normalize, float normalizationFactor, String[] mis, boolean pixelSplit, boolean xValuesRefined, SigmaType sigma,
            boolean transmitData) {

        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        ParametersTiltedCircleGathering parametersTiltedCircleGathering = null;
        OperationData tiltedCircleGatheringData = null;
        Object[] result = null;

        // The field is overwritten on every call, so the azimuthal step must follow within the
        // same synchronized run.
        this.matrix = CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer);

        double[] flatMatrix;
        final int width, height;
        final int matrixOriginX, matrixOriginZ, originalWidth, originalHeight;
        if (matrix == null) {
            flatMatrix = null;
            width = 0;
            height = 0;
            matrixOriginX = 0;
            matrixOriginZ = 0;
            originalWidth = 0;
            originalHeight = 0;
        } else {
            flatMatrix = (double[]) matrix.getFlatValue();
            width = matrix.getWidth();
            height = matrix.getHeight();
            matrixOriginX = imageViewer.getMatrixOriginX();
            matrixOriginZ = imageViewer.getMatrixOriginZ();
            originalWidth = imageViewer.getOriginalWidth();
            originalHeight = imageViewer.getOriginalHeight();
        }

        // The step type and value decide the path: plain circle gathering, which also receives the
        // original image size, or tilted circle gathering.
        if (tiltedCircleGatheringCalculator.isCircleCase(stepType, stepValue)) {
            ParametersCircleGathering parametersCircleGathering = new ParametersCircleGathering(circleGatheringCalculator, acquisitionDataManager,
                    position, stackShape, true, dimX, dimY, mis, normalizationFactor, pixelSplit, sigma);

            tiltedCircleGatheringData = circleGatheringCalculator.createCircleGatheringOperationData(imageContext, index,
                    parametersCircleGathering, normalize, transmitData);

            try {
                // If this throws, the stack trace is printed and result stays null.
                result = circleGatheringCalculator.circleGatheringOnCurrentImage(flatMatrix, width, height, matrixOriginX, matrixOriginZ,
                        originalWidth, originalHeight, parametersCircleGathering, normalize);
            } catch (NumericalComputingException e) {
                e.printStackTrace();
            }

        } else {
            // In the tilted branch the computation runs only when operation data was created.
            parametersTiltedCircleGathering = new ParametersTiltedCircleGathering(tiltedCircleGatheringCalculator, acquisitionDataManager,
                    position, stackShape, stepType, stepValue, dimX, dimY, mis, normalizationFactor, xValuesRefined, pixelSplit, sigma);

            tiltedCircleGatheringData = tiltedCircleGatheringCalculator.createOperationData(imageContext, index,
                    parametersTiltedCircleGathering, normalize);
            if (tiltedCircleGatheringData != null) {
                try {
                    result = tiltedCircleGatheringCalculator.tiltedCircleGatheringOnCurrentImage(flatMatrix, width, height, matrixOriginX,
                            matrixOriginZ, parametersTiltedCircleGathering, normalize, sigma, xValuesRefined, pixelSplit);

                } catch (NumericalComputingException e) {
                    e.printStackTrace();
                }
            }

        }

        if (tiltedCircleGatheringData != null) {
            // The result is set even when it is null after a failed computation.
            tiltedCircleGatheringData.setResult(result);
        }

        return tiltedCircleGatheringData;
    }

    /**
     * Launch fit.
     *
     * @param operation
     *            The {@link OperationData} on which to perform fit
     * @param macro
     *            The macro to compute fit
     * @param minMax
     *            Minimum and maximum of the fit.
     * @param guessedValues
     *            Initial guesses of the fit.
     * @param lockedGuesses
     *            Locked (if final fit) guesses of the fit.
     * @return The fit
     */
    protected Fit fitOperation(OperationData operation, AbstractRunnableFit macro, double[] minMax, double[] guessedValues, long[] lockedGuesses) {
        // Guesses are always passed to the fit manager.
        Fit fitProcessing = null;
        boolean useGuesses = true;

        boolean fitOk = false;
        if (operation != null) {
            FitManager fitManager = getFitManager();
            IViewScale scale = getDefaultScale();
            if (fitManager == null) {
                // Without a fit manager there is no fit, and callers keep their default result
                // values.
                return fitProcessing;
            }
            try {
                if (minMax == null) {
                    fitManager.updateBoundsFromScale(operation, scale, minMax, true);
                }
                // A fit runs only when a range of exactly two values (min, max) is given.
                if ((minMax != null) && (minMax.length == 2)) {
                    fitProcessing = fitManager.prepareDataForFit(operation, macro, scale, true, minMax[0], minMax[1], false);
                    // Fit is done here !!
                    synchronized (fitProcessing) {
                        // The prepared Fit object is locked while the fit runs on it.
                        fitOk = fitManager.doFit(operation, fitProcessing, minMax[0], minMax[1], useGuesses, guessedValues, lockedGuesses);
                    }
                    if (!fitOk) {
                        // A failed fit returns null, so callers skip reading results and keep NaN
                        // or zero values.
                        fitProcessing = null;
                    }
                }
            } catch (FitException e) {
                e.printStackTrace();
            }
        }
        return fitProcessing;
    }

    protected IViewScale getDefaultScale() {
        // Returns QScale or PsiScale, depending on which stage of the main method last set it.
        return defaultScale;
    }

    /**
     * @see fr.ixsario.fusion.image.processor.AbstractOperationCalculator#getOperationName()
     */
    @Override
    public String getOperationName() {
        return OPERATION_NAME;
    }

    /**
     * @see fr.ixsario.fusion.image.processor.AbstractOperationCalculator#hasOtherOperationNames()
     */
    @Override
    public boolean hasOtherOperationNames() {
        return true;
    }

    /**
     * @see fr.ixsario.fusion.image.processor.AbstractOperationCalculator#getOtherOperationNames()
     */
    @Override
    public String[] getOtherOperationNames() {
        return OTHER_OPERATION_NAMES;
    }

    public String[] getKnownResultNames() {
        return KNOWN_RESULTS;
    }

    public String[] getEffectiveResultNames() {
        return EFFECTIVE_RESULTS;
    }

    @Override
    public String[] getScaleResultNames() {
        return SCALE_RESULTS;
    }

    @Override
    public String[] getHiddenResultNames() {
        return HIDDEN_RESULTS;
    }

    @Override
    public Integer getTheoricResultRank(String resultName) {
        Integer rank = null;
        for (String name : KNOWN_RESULTS) {
            if (name.equals(resultName)) {
                rank = POINT_RANK;
                break;
            }
        }
        return rank;
    }

    @Override
    public boolean hasDefaultAction() {
        // There is no default action, so doDefaultAction below does nothing.
        return false;
    }

    @Override
    public void doDefaultAction() {

    }

    /**
     * Should not be used.
     *
     * @return <code>null</code>
     * @see fr.ixsario.fusion.image.processor.AbstractOperationCalculator#recoverParametersAndResults(org.cdma.interfaces.IGroup, java.lang.Object, boolean)
     */
    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        // Always returns null, whatever the group or flags.
        return null;
    }

    /**
     * Reorders its arguments into the order of the synchronized main method, to which it forwards
     * them unchanged.
     */
    public void azIntFitAndAzProfileFit(OperationManager operationManager, AbscissaType stepType, double abscissaStep, boolean normalize,
            String[] mis, float normalizationFactor, SigmaType sigmaType, boolean xRefined, boolean pixelSplit, AbstractRunnableFit fit,
            double[] minMax, AbstractRunnableFit secondFit, double[] psiMinMax, double sigmaQFactor, double psiStep, double hInit, double muInit,
            double sigmaInit, double aInit, double bInit, double cInit, boolean hLocked, boolean muLocked, boolean sigmaLocked, boolean aLocked,
            boolean bLocked, boolean cLocked, double hPsiInit, double muPsiInit, double sigmaPsiInit, double aPsiInit, double bPsiInit,
            double cPsiInit, boolean hPsiLocked, boolean muPsiLocked, boolean sigmaPsiLocked, boolean aPsiLocked, boolean bPsiLocked,
            boolean cPsiLocked) {
        azimuthalIntegrationFitAndAzimuthalProfileFit(operationManager, pixelSplit, minMax, psiMinMax, sigmaQFactor, psiStep, hInit, muInit,
                sigmaInit, aInit, bInit, cInit, hLocked, muLocked, sigmaLocked, aLocked, bLocked, cLocked, hPsiInit, muPsiInit, sigmaPsiInit,
                aPsiInit, bPsiInit, cPsiInit, hPsiLocked, muPsiLocked, sigmaPsiLocked, aPsiLocked, bPsiLocked, cPsiLocked, normalize, mis,
                normalizationFactor, fit, secondFit, stepType, abscissaStep, sigmaType, xRefined);

    }

    /**
     * Builds the psi profile from the ROI matrix captured by the circle gathering step of the same
     * run, and uses that viewer's matrix origin. When there is no matrix, it passes null data and
     * zero sizes and origins.
     */
    private OperationData createAndCalculateAzProfileOperation(OperationManager operationManager, IRoiImageViewer imageViewer,
            IImageContext imageContext, Integer index, int[] position, int[] stackShape, int dimX, int dimY, boolean normalize,
            float normalizationFactor, String[] mis, double customDelta, boolean isQmode, double qValue, double qDelta, double twoThetaValue,
            double twoThetaDelta, double psiStep, SigmaType sigmaType) {

        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        ParametersAzimuthal paramAzimuthal = null;
        OperationData azProfileData = null;
        Object[] result = null;

        double[] flatMatrix;
        int width, height;
        int matrixOriginX, matrixOriginZ;
        if (matrix == null) {
            flatMatrix = null;
            width = 0;
            height = 0;
            matrixOriginX = 0;
            matrixOriginZ = 0;
        } else {
            flatMatrix = (double[]) matrix.getFlatValue();
            width = matrix.getWidth();
            height = matrix.getHeight();
            matrixOriginX = imageViewer.getMatrixOriginX();
            matrixOriginZ = imageViewer.getMatrixOriginZ();
        }

        // Carries the Q or 2θ band, the psi step, the normalization settings and the sigma type to
        // the inner calculator.
        paramAzimuthal = new ParametersAzimuthal(azProfileCalculator, acquisitionDataManager, position, stackShape, dimX, dimY, customDelta,
                isQmode, qValue, qDelta, twoThetaValue, twoThetaDelta, mis, normalizationFactor, psiStep, sigmaType);

        azProfileData = azProfileCalculator.createOperationData(imageContext, index, paramAzimuthal, normalize);

        if (azProfileData != null) {
            try {
                // Computation runs only when operation data was created; an exception is printed
                // and leaves result null.
                result = azProfileCalculator.azimuthalIntensityOnCurrentImage(flatMatrix, width, height, matrixOriginX, matrixOriginZ,
                        paramAzimuthal, normalize);
            } catch (NumericalComputingException e) {
                e.printStackTrace();
            }

        }
        if (azProfileData != null) {
            azProfileData.setResult(result);
        }

        return azProfileData;
    }

    @Override
    public FitManager getFitManager() {
        // Returns the manager from the weak reference, or null when it is unset.
        return (FitManager) ObjectUtils.recoverObject(fitManagerReference);
    }

    @Override
    public void setFitManager(final FitManager manager) {
        // Passing null clears the reference; a new weak reference is made for any other manager.
        fitManagerReference = manager == null ? null : new WeakReference<>(manager);
    }

    @Override
    public Collection<FitNode> getAllFitsSelected() {
        // Returns null when no fit manager is set.
        Collection<FitNode> fitNodes = null;
        FitManager fitManager = getFitManager();
        if (fitManager != null) {
            fitNodes = fitManager.getAllFitsSelectedOperationrTree();
        }
        return fitNodes;
    }

    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        // This setter and the four below forward the same value to the inner calculator, so both
        // profiles are built from the same context.
        super.setAcquisitionDataManager(acquisitionDataManager);
        azProfileCalculator.setAcquisitionDataManager(acquisitionDataManager);
    }

    @Override
    public synchronized void setStackShape(int[] shape) {
        super.setStackShape(shape);
        azProfileCalculator.setStackShape(shape);
    }

    @Override
    public void setPositions(int... positions) {
        super.setPositions(positions);
        azProfileCalculator.setPositions(positions);
    }

    @Override
    public void setScan(ScanData scan) {
        super.setScan(scan);
        azProfileCalculator.setScan(scan);
    }

    /**
     * @see fr.ixsario.fusion.image.processor.AbstractOperationCalculator#setUriHandler(fr.ixsario.cdma.box.target.IUriTarget)
     */
    @Override
    public void setUriHandler(IUriTarget uriManager) {
        super.setUriHandler(uriManager);
        azProfileCalculator.setUriHandler(uriManager);
    }

    public Collection<OperationNode> getOperationNodes() {
        Collection<OperationNode> operationNodes = null;
        // Every listener is checked, so when more than one is an OperationController the last
        // one's selection wins; with none, the result is null.
        for (IOperationCalculatorListener listener : operationCalculatorListeners) {
            if ((listener != null) && (listener instanceof OperationController)) {
                operationNodes = OperationController.class.cast(listener).getSelectedOperationNodesInOperationTree(this);
            }
        }

        return operationNodes;
    }

    protected StringBuilder addGuessParameter(double[] guessedValues, long[] lockedGuesses, String guessName, String lockedGuessName, int index,
            StringBuilder paramBuilder) {
        // Appends the guess and its lock flag (as a 1/0 long), each entry followed by a comma.
        addParameter(guessName, guessedValues[index], paramBuilder).append(",");
        return addParameter(lockedGuessName, lockedGuesses[index], paramBuilder).append(",");
    }

    private String[] concatParametersArray(Object[] parameters, String[] fitParameters) {

        // Example: 18 circle gathering parameters plus 15 fit strings give 33 entries.
        // String.valueOf turns null entries into "null".
        int size = parameters.length + fitParameters.length;
        String[] resultParameters = new String[size];

        for (int i = 0; i < parameters.length; i++) {
            resultParameters[i] = String.valueOf(parameters[i]);
        }

        for (int j = 0; j < fitParameters.length; j++) {
            resultParameters[j + parameters.length] = fitParameters[j];
        }

        return resultParameters;
    }

    /**
     * Layout: [macro, min, max, six guesses, six lock flags], so six guesses give 6 × 2 + 3 = 15
     * entries. A lock value of 1 becomes "true" and any other value becomes "false".
     */
    private String[] buildFitParameters(String macroFit, double[] minMax, double[] guessedValues, long[] lockedGuesses)
            throws MacroCompatibilityException {
        String[] fitParameters = null;
        if (guessedValues != null) {
            int size = guessedValues.length * 2 + 3;
            fitParameters = new String[size];
            fitParameters[0] = macroFit;
            fitParameters[1] = Double.toString(minMax[0]);
            fitParameters[2] = Double.toString(minMax[1]);
            for (int i = 0; i < guessedValues.length; i++) {
                fitParameters[i + 3] = Double.toString(guessedValues[i]);
                fitParameters[i + 3 + guessedValues.length] = Boolean.toString(lockedGuesses[i] == 1);
            }
        } else {
            // The only exception thrown, and it is thrown only for null guesses.
            throw new MacroCompatibilityException("Unable to run calculation with this initial guesses, please check your macro ! ");
        }

        return fitParameters;

    }

    /**
     * Writes a "(name=value,…)" argument list for the plugin into macroSource; a failure there is
     * logged and not rethrown.
     */
    private void transmitParametersData(AbscissaType stepType, double stepValue, boolean pixelSplit, boolean xRefined, SigmaType sigmaType,
            String fitFunction, double[] minMax, String secondFitFunction, double[] psiMinMax, double psiStep, double sigmaQFactor,
            double[] guessedValues, long[] lockedGuesses, double[] secondGuessedValues, long[] secondLockedGuesses, boolean normalize, String[] mis,
            float normalizationFactor) {
        // parameters calculation
        StringBuilder paramBuilder = new StringBuilder("(");
        // for now only get the considered parameters
        addParameter(FIT_NAME, fitFunction, paramBuilder).append(",");
        // The abscissa step is omitted when it is NaN, and the step type when it is null.
        if (!Double.isNaN(stepValue)) {
            addParameter(ABSCISSA_STEP, stepValue, paramBuilder).append(",");
        }
        if (stepType != null) {
            addParameter(STEP_TYPE, stepType.getName(), paramBuilder).append(",");
        }
        addParameter("sigmaType", sigmaType, paramBuilder).append(",");
        addParameter(X_REFINED, xRefined, paramBuilder).append(",");
        addParameter(PIXEL_SPLIT, pixelSplit, paramBuilder).append(",");
        addParameter(Q_MIN, minMax[0], paramBuilder).append(",");
        addParameter(Q_MAX, minMax[1], paramBuilder).append(",");

        addParameter(SECOND_FIT_NAME, secondFitFunction, paramBuilder).append(",");
        addParameter(PSI_MIN, psiMinMax[0], paramBuilder).append(",");
        addParameter(PSI_MAX, psiMinMax[1], paramBuilder).append(",");
        addParameter(PSI_STEP, psiStep, paramBuilder).append(",");
        addParameter("sigmaType", sigmaType, paramBuilder).append(",");
        addParameter(SIGMAQ_FACTOR, sigmaQFactor, paramBuilder).append(",");

        // The guesses are written only when the first guess array has six entries and matches its
        // lock array in length; the psi arrays are read with the same indexes without their own
        // check.
        if ((guessedValues != null) && (lockedGuesses != null) && (guessedValues.length == 6) && (guessedValues.length == lockedGuesses.length)) {
            addGuessParameter(guessedValues, lockedGuesses, H_INI, H_FIXED, 0, paramBuilder);
            addGuessParameter(guessedValues, lockedGuesses, MU_INI, MU_FIXED, 1, paramBuilder);
            addGuessParameter(guessedValues, lockedGuesses, SIGMA_INI, SIGMA_FIXED, 2, paramBuilder);
            addGuessParameter(guessedValues, lockedGuesses, A_INI, A_FIXED, 3, paramBuilder);
            addGuessParameter(guessedValues, lockedGuesses, B_INI, B_FIXED, 4, paramBuilder);
            addGuessParameter(guessedValues, lockedGuesses, C_INI, C_FIXED, 5, paramBuilder);

            addGuessParameter(secondGuessedValues, secondLockedGuesses, H_PSI_INI, H_PSI_FIXED, 0, paramBuilder);
            addGuessParameter(secondGuessedValues, secondLockedGuesses, MU_PSI_INI, MU_PSI_FIXED, 1, paramBuilder);
            addGuessParameter(secondGuessedValues, secondLockedGuesses, SIGMA_PSI_INI, SIGMA_PSI_FIXED, 2, paramBuilder);
            addGuessParameter(secondGuessedValues, secondLockedGuesses, A_PSI_INI, A_PSI_FIXED, 3, paramBuilder);
            addGuessParameter(secondGuessedValues, secondLockedGuesses, B_PSI_INI, B_PSI_FIXED, 4, paramBuilder);
            addGuessParameter(secondGuessedValues, secondLockedGuesses, C_PSI_INI, C_PSI_FIXED, 5, paramBuilder);

        }
        addParameter(NORMALIZED, normalize, paramBuilder).append(",");
        // The monitor list is written in the form produced by Arrays.toString, for example "[m1,
        // m2]", or "null" for a null array.
        addParameter(MI, Arrays.toString(mis), paramBuilder).append(",");
        // The last entry closes the parenthesis opened when the builder was created.
        addParameter(NORMALIZATION_FACTOR, normalizationFactor, paramBuilder).append(")");

        try {
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(OPERATION_NAME, paramBuilder.toString()));
        } catch (Exception e) {
            LoggerFactory.getLogger(computeApplicationId()).error("Could not set macroSource", e);
        }

    }
}
