/*
 * Runs a circle or tilted-circle gathering over an image, then fits a Gaussian or Lorentzian sum
 * to the gathered profile and stores the fitted values as OperationData. The image comes either
 * from a masked image viewer or, in the notebook case, from a raw double array.
 * azimuthalIntegrationAndFit drives everything in order: it validates the step through the
 * tilted-circle calculator and writes a macro record of its parameters to macroSource. It then
 * picks or creates the OperationData for the current index, calls one of the two
 * createAndCalculateTiltedCircleGatheringOperation overloads, then fitOperation, and copies the
 * fitted values into either a flat result or per-position stacks. The loadedFit field is shared
 * state: fitOperation sets it from the FitManager, and result naming, result sizing and the
 * Gaussian/Lorentzian branch all read it afterwards.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.fusion.image.data.operation.ParametersCircleGathering;
import fr.ixsario.fusion.image.data.operation.ParametersTiltedCircleGathering;
import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.plugin.operation.AzimuthalIntegrationAndFit;
import fr.ixsario.fusion.image.plugin.operation.TiltedCircleGathering;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.fusion.image.view.scale.QScale;
import fr.ixsario.fusion.image.listener.IOperationCalculatorListener;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cdma.interfaces.IGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzimuthalIntegrationAndFitCalculator extends AbstractOperationAroundTiltedCircleGatheringCalculator
        implements IFitOperation {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzimuthalIntegrationAndFitCalculator.class.getName());

    public static final String CENTER_X = "centerX";
    public static final String CENTER_Z = "centerZ";
    public static final String OPERATION_NAME = "azIntFit";
    public static final String NAME_SEPARATOR = "_";
    /**
     * Alternate operation names reported through getOtherOperationNames.
     */
    public static final String[] OTHER_OPERATION_NAMES = { "tiltedCircles", "circles", "rad" };
    public static final String[] STEP_NAMES = { "Px,Q", "2θ" };
    public static final String REFINED_TILTED = "Ref";
    public static final String RADIAL_INTENSITY_RESULT_NAME = "RadialIntensity";
    public static final String SIGMA_RESULT_NAME = "Sigma";
    public static final String COEFFICIENT_RESULT_NAME = "coefficient";
    /**
     * Union of the result names found in both fit label maps (SigmaQ, q0, Imax, a, b, c plus
     * Gamma0, x0, IntL); getTheoricResultRank falls back to it when no fit is loaded.
     */
    public static final String[] KNOWN_RESULTS = { "SigmaQ", "Gamma0", "x0", "IntL", "q0", "Imax", "a", "b", "c" };
    public static final String[] FORMER_KNOWN_RESULTS = { "SigmaQ", "Gamma0", "x0", "IntL", "q0", "Imax", "a", "b",
            "c" };

    public static final String[] EFFECTIVE_RESULTS = { "SigmaQ", "Gamma0", "x0", "IntL", "q0", "Imax", "a", "b", "c" };
    public static final String[] SCALE_RESULTS = { "twoTheta", "Q" };
    public static final String[] HIDDEN_RESULTS = { "coefficient" };

    public static final String[] PROPERTIES_TO_CHECK = { "X0", "Z0", "EncoderDelta", "Delta0", "Gamma0", "PixelSize",
            "XBin", "Distance", "DetectorGain", "DetectorBias", "WaveLength", "ExposureTime", "ShutterCloseDelay",
            "MiList" };
    /**
     * Suffixes that turn a fit parameter symbol into its initial-guess and locked-flag parameter
     * names, e.g. "h" becomes "h_ini" and "h_locked".
     */
    private static final String INI = "_ini";
    private static final String LOCKED = "_locked";
    public static final String X0 = "x0";
    public static final String Z0 = "z0";
    public static final String Q_MIN = "qMin";
    public static final String Q_MAX = "qMax";
    public static final String ENCODER_DELTA = "encoderDelta";
    public static final String DELTA_0 = "delta0";
    public static final String GAMMA_0 = "gamma0";
    public static final String PIXEL_SIZE = "pixelSize";
    public static final String DISTANCE = "distance";
    public static final String GAIN = "gain";
    public static final String BIAS = "bias";
    public static final String DETECTOR_UNCERTAINTY = "detectorBasedUncertainty";
    public static final String LAMBDA = "lambda";
    public static final String EXPOSURE = "exposureTime";
    public static final String DELAY = "shutterCloseDelay";
    public static final String ABSCISSA_STEP = "abscissaStep";
    public static final String STEP_TYPE = "stepType";
    public static final String FIT_NAME = "fit";
    public static final String GUESS_INI = "guess_ini";
    public static final String GUESS_LOCKED = "guess_locked";
    public static final String GAUSSIAN_NAME = "gaussian";
    public static final String LORENTZIAN_NAME = "lorentzian";

    public static final String AUTO_STEP = "autoStep";
    public static final String NORMALIZED = "normalize";
    public static final String MI = "mi";
    public static final String MI_INTENSITY = "miIntensity";
    public static final String NORMALIZATION_FACTOR = "normalizationFactor";
    public static final String NORMALIZATION_COUNT = "normalizationCount";
    public static final String X_REFINED = "xRefined";
    public static final String PIXEL_SPLIT = "pixelSplit";

    public static final double DEFAULT_H = 1;
    public static final double DEFAULT_MU = 1;
    public static final double DEFAULT_SIGMA = 1;
    public static final double DEFAULT_A = 0;
    public static final double DEFAULT_B = 0;
    public static final double DEFAULT_C = 0;

    public static final String H_INI = "h" + INI;
    public static final String H_FIXED = "h" + LOCKED;

    public static final String MU_INI = "\u03bc" + INI;
    public static final String MU_FIXED = "\u03bc" + LOCKED;

    public static final String SIGMA_INI = "\u03c3" + INI;
    public static final String SIGMA_FIXED = "\u03c3" + LOCKED;

    public static final String A_INI = "a" + INI;
    public static final String A_FIXED = "a" + LOCKED;

    public static final String B_INI = "b" + INI;
    public static final String B_FIXED = "b" + LOCKED;

    public static final String C_INI = "c" + INI;
    public static final String C_FIXED = "c" + LOCKED;

    public static final String X0_INI = "x0" + INI;
    public static final String X0_FIXED = "x0" + LOCKED;

    public static final String GAMMA_INI = "\u0393" + INI;
    public static final String GAMMA_FIXED = "\u0393" + LOCKED;

    /**
     * Names of every operation parameter: 21 gathering-side names followed by the 15
     * FIT_PARAMETERS names in the same order, 36 in all.
     */
    public static final String[] PARAMETERS = { X0, Z0, ENCODER_DELTA, DELTA_0, GAMMA_0, PIXEL_SIZE, DISTANCE, GAIN,
            BIAS, DETECTOR_UNCERTAINTY, LAMBDA, EXPOSURE, DELAY, STEP_TYPE, ABSCISSA_STEP, "sigmaType", X_REFINED,
            PIXEL_SPLIT, NORMALIZED, MI, NORMALIZATION_FACTOR, FIT_NAME, Q_MIN, Q_MAX, H_INI, MU_INI, SIGMA_INI, A_INI,
            B_INI, C_INI, H_FIXED, MU_FIXED, SIGMA_FIXED, A_FIXED, B_FIXED, C_FIXED };

    /**
     * 15 names = 3 (fit, qMin, qMax) + 6 initial guesses + 6 locked flags, which is the layout
     * buildFitParameters produces for six guessed values; they name the fit part of the
     * concatenated parameters.
     */
    public static final String[] FIT_PARAMETERS = { FIT_NAME, Q_MIN, Q_MAX, H_INI, MU_INI, SIGMA_INI, A_INI, B_INI,
            C_INI, H_FIXED, MU_FIXED, SIGMA_FIXED, A_FIXED, B_FIXED, C_FIXED };

    /**
     * Held weakly so this calculator does not on its own keep the FitManager reachable; read back
     * through getFitManager.
     */
    private WeakReference<FitManager> fitManagerReference = null;
    /**
     * Horizontal axis scale passed to the FitManager when bounding and preparing fits.
     */
    protected IViewScale defaultScale = new QScale();
    /**
     * Fit last resolved by fitOperation, or a GaussianSumFit set by initForNotebook; its getMacro
     * value keys MAPGUESSFITLABELS for result names and stack sizes, so it must be set before
     * results are stored.
     */
    private AbstractRunnableFit loadedFit = null;

    /**
     * Built once at class initialisation; both maps are wrapped as unmodifiable, so callers can
     * read but not change them.
     */
    public static final Map<String, LinkedHashMap<String, String>> MAPGUESSFITLABELS = initFitLabels();
    public static final Map<String, Map<String, String>> MAPGUESSFITFUNCTIONLABELS = initFitFunctionLabels();

    /**
     * Indicates the operation is thread safe.
     */
    @Override
    public boolean isThreadSafe() {
        // azimuthalIntegrationAndFit is synchronized on this instance, and the shared result
        // stacks are created under the lock of their OperationData.
        return true;
    }

    public void initCalculators() {
        // Calls the superclass setter explicitly, because the override in this class only assigns
        // the field.
        super.setAcquisitionDataManager(getAcquisitionDataManager());
    }

    /**
     * Encodes lock flags as 1 (locked) or 0 (free) so they can be printed into the macro record
     * and tested in buildFitParameters; {true, false} gives {1, 0}, and null gives null.
     */
    protected long[] toLongArray(boolean... valueGuessesLocked) {
        long[] result;
        if (valueGuessesLocked == null) {
            result = null;
        } else {
            result = new long[valueGuessesLocked.length];
            int index = 0;
            for (boolean locked : valueGuessesLocked) {
                result[index++] = locked ? 1 : 0;
            }
        }
        return result;
    }

    /**
     * Main entry point: gathers, fits and stores the result for the current image. Returns null
     * when checkValidRun throws; otherwise returns the OperationData found or created for this
     * run, which is still null when nothing existed and runAllOperations is false. isNotebookCase
     * switches the pixel source from the masked viewer to data and first builds a standalone
     * manager set.
     */
    public synchronized OperationData azimuthalIntegrationAndFit(boolean runAllOperations,
            OperationManager operationManager, boolean pixelSplit, double[] minMax, final double[] guessesInit,
            final boolean[] guessesLocked, boolean normalize, final String[] mis, float normalizationFactor,
            AbstractRunnableFit fit, String macroFit, AbscissaType stepType, double stepValue, SigmaType sigmaType,
            boolean xRefined, boolean isNotebookCase, double[] data) {
        OperationData azIntFitOperationData = null;

        // Recover info for multiple case
        IImageContext imageContext = null;
        int[] position = null;
        int[] stackShape = null;
        int dimX = 0;
        int dimY = 0;
        boolean shouldCreateData = false;
        int globalIndex = -1;
        double[] guessedValues = new double[6]; // h, mu, sigma, a, b, c
        // Stays six zeros unless a fit succeeds with every expected value present, so a failed fit
        // stores zeros at this position.
        double[] result = new double[6];
        guessedValues = guessesInit;
        // Lock flags as 0/1 longs, in the same order as guessedValues; buildFitParameters reads
        // them by guess index.
        long[] lockedGuesses = toLongArray(guessesLocked);
        OperationData operationTiltedCircleGathering = null;
        String[] fitParameters = null;

        // Recover image viewer
        IRoiImageViewer imageViewer = null;

        // Must run first because it installs the FitManager that fitOperation looks up.
        if (isNotebookCase) {
            initForNotebook();
        }

        boolean calculate;

        try {
            // Hands the acquisition manager to the superclass, then rejects an invalid step type
            // or value; any exception is logged and the whole computation is skipped, so the
            // method returns null.
            super.setAcquisitionDataManager(getAcquisitionDataManager());
            tiltedCircleGatheringCalculator.checkValidRun(stepType, stepValue);
            calculate = true;
        } catch (Exception e) {
            LoggerFactory.getLogger(computeApplicationId()).error(e.getMessage(), e);
            calculate = false;
        }
        if (calculate) {
            // Unbounded default: qMin = +∞ and qMax = −∞, rendered by Double.toString as
            // "Infinity" and "-Infinity" in the macro record and in the fit parameters.
            if (minMax == null) {
                minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
            }
            // Transmit parameters data to macroSource
            transmitParametersData(stepType, stepValue, pixelSplit, xRefined, sigmaType, macroFit, minMax,
                    guessedValues, lockedGuesses, normalize, mis, normalizationFactor);
            // Selection of operation handling
            // Case selection
            Integer index;
            // Index selection: in global-result mode one OperationData per index is shared across
            // images, while in per-image mode a new one is always built.
            if (!isNotebookCase) {
                // Recover imageViewer
                imageViewer = getMaskedImageViewer();
                // Without a viewer, the dimensions are -1 and the position comes from the
                // inherited positions field.
                if (imageViewer == null) {
                    dimX = -1;
                    dimY = -1;
                    position = positions;
                    stackShape = getStackShape(position);
                } else {
                    // Get imageviewer info : position, frameStackShape, dimX, dimY
                    dimX = imageViewer.getDimX();
                    dimY = imageViewer.getDimY();
                    if (imageViewer instanceof IImageContext) {
                        imageContext = (IImageContext) imageViewer;
                        position = imageContext.getPositions();
                        stackShape = imageContext.getStackShape();
                        // Only per-image mode reserves a fresh global index from the context; it
                        // is stamped on the new data further down.
                        if (!isMakeGlobalResult()) {
                            globalIndex = imageContext.getNextGlobalOperationIndex();
                        }
                    } else {
                        position = positions;
                        stackShape = getStackShape(position);
                    }
                }

                // Store/recover OperationData
                // Check if this calculator already has this operation
                if (isMakeGlobalResult()) {
                    // Recover operation
                    if (imageContext != null) {
                        // The context supplies the shared index when there is one; otherwise this
                        // calculator's own counter advances by one per call.
                        index = imageContext.getNextOperationIndex();
                    } else {
                        index = operationIndex++;
                    }
                    // An existing entry is reused so each image only fills its own position in the
                    // result stacks.
                    azIntFitOperationData = operationMap.get(index);
                    if (azIntFitOperationData == null) {
                        shouldCreateData = true;
                    }
                } else {
                    // A null index later selects the flat-result branch, where the data is sent
                    // right away.
                    index = null;
                    shouldCreateData = true;
                }
            } else {
                // The notebook path has no context, so global mode always uses the internal
                // counter.
                if (isMakeGlobalResult()) {
                    // Recover operation
                    index = operationIndex++;
                    azIntFitOperationData = operationMap.get(index);
                    if (azIntFitOperationData == null) {
                        shouldCreateData = true;
                    }
                } else {
                    index = null;
                    shouldCreateData = true;
                }
            }

            // When false, no gathering or fit runs: no new data is created, and an existing global
            // entry receives the zero result at this position.
            if (runAllOperations) {
                // Calculate operation data for azimuthal integration
                if (!isNotebookCase) {
                    // Viewer path: gathers over the pixels of the viewer's ROI.
                    operationTiltedCircleGathering = createAndCalculateTiltedCircleGatheringOperation(imageViewer,
                            imageContext, index, position, stackShape, stepType, stepValue, dimX, dimY, normalize,
                            normalizationFactor, mis, pixelSplit, xRefined, sigmaType, false);
                } else {
                    // Notebook path: gathers over the caller's flat data array, with no image
                    // context.
                    operationTiltedCircleGathering = createAndCalculateTiltedCircleGatheringOperation(data, imageContext,
                            index, position, stackShape, stepType, stepValue, dimX, dimY, normalize,
                            normalizationFactor, mis, pixelSplit, xRefined, sigmaType, false);
                }
                // run fit if you can
                try {
                    // Expects guessedValues to be non-null. Otherwise the exception is printed and
                    // fitParameters holds one empty entry per fit parameter name.
                    fitParameters = buildFitParameters(macroFit, minMax, guessedValues, lockedGuesses);
                } catch (MacroCompatibilityException e) {
                    e.printStackTrace();
                    fitParameters = new String[FIT_PARAMETERS.length];
                }
                // Resolves the fit from macroFit and updates loadedFit, so the isGaussian test
                // below reflects this run's fit rather than the fit argument.
                Fit fitProcessing = fitOperation(operationTiltedCircleGathering, fit, macroFit, minMax, guessedValues,
                        lockedGuesses);
                // When no FitManager was available, fitOperation returned before setting
                // loadedFit, so it keeps its earlier value.
                boolean isGaussian = loadedFit instanceof GaussianSumFit;
                // A null fitProcessing (no manager, wrong bounds or a failed fit) leaves result as
                // zeros.
                if (fitProcessing != null) {
                    // Fill result
                    if (isGaussian) {
                        // Reads the macro's parameter symbols; result is filled in σ, μ, h, a, b,
                        // c order, the insertion order of the Gaussian labels, so index k lines up
                        // with result name k.
                        Number numberSigmaValue = FitUtils.getResultValue(fitProcessing.getMacro(), "σ");
                        Number numberMuValue = FitUtils.getResultValue(fitProcessing.getMacro(), "μ");
                        Number numberHValue = FitUtils.getResultValue(fitProcessing.getMacro(), "h");
                        Number numberAValue = FitUtils.getResultValue(fitProcessing.getMacro(), "a");
                        Number numberBValue = FitUtils.getResultValue(fitProcessing.getMacro(), "b");
                        Number numberCValue = FitUtils.getResultValue(fitProcessing.getMacro(), "c");
                        // If any of the six values is missing, result keeps its six zeros.
                        if (numberSigmaValue != null && numberMuValue != null && numberHValue != null
                                && numberAValue != null && numberBValue != null && numberCValue != null) {
                            double sigmaResult = numberSigmaValue.doubleValue();
                            double muResult = numberMuValue.doubleValue();
                            double hResult = numberHValue.doubleValue();
                            double aResult = numberAValue.doubleValue();
                            double bResult = numberBValue.doubleValue();
                            double cResult = numberCValue.doubleValue();
                            System.out.println(
                                    sigmaResult + ", " + hResult + ", " + aResult + ", " + bResult + ", " + cResult);
                            result = new double[] { sigmaResult, muResult, hResult, aResult, bResult, cResult };
                        }
                    } else {
                        // Any fit other than GaussianSumFit is read as a Lorentzian: five values
                        // in Γ, x0, h, a, b order, matching the Lorentzian label order.
                        Number numberGammaValue = FitUtils.getResultValue(fitProcessing.getMacro(), "Γ");
                        Number numberX0Value = FitUtils.getResultValue(fitProcessing.getMacro(), "x0");
                        Number numberHValue = FitUtils.getResultValue(fitProcessing.getMacro(), "h");
                        Number numberAValue = FitUtils.getResultValue(fitProcessing.getMacro(), "a");
                        Number numberBValue = FitUtils.getResultValue(fitProcessing.getMacro(), "b");
                        if (numberGammaValue != null && numberHValue != null && numberAValue != null
                                && numberBValue != null && numberX0Value != null) {
                            double gammaResult = numberGammaValue.doubleValue();
                            double x0Result = numberX0Value.doubleValue();
                            double hResult = numberHValue.doubleValue();
                            double aResult = numberAValue.doubleValue();
                            double bResult = numberBValue.doubleValue();
                            result = new double[] { gammaResult, x0Result, hResult, aResult, bResult };
                        }
                    }
                }
            }

            if (LOGGER.isTraceEnabled()) {
                if (minMax != null) {
                    LOGGER.trace("azimuthalIntegrationAndFit() QMin : " + minMax[0]);
                    LOGGER.trace("azimuthalIntegrationAndFit() QMax : " + minMax[1]);
                }
            }

            // A new OperationData is built only when gathering produced data; its parameters are
            // the gathering parameters followed by the fit ones, e.g. 4 gathering values plus 15
            // fit values give 19 entries.
            if (shouldCreateData && operationTiltedCircleGathering != null) {
                // Initialize operation data
                String origin = getExperimentUri();
                String shortOrigin = createShortOrigin();
                String imagePosition = getImagePosition(position);
                String[] operationParameters = new String[PARAMETERS.length];
                // concat parameters of tiltedCircle and parameters of fit
                operationParameters = concatParametersArray(operationTiltedCircleGathering.getParameters(),
                        fitParameters);
                // Names use the same layout, gathering parameter names then FIT_PARAMETERS, so
                // values and names line up position by position when the fit part has 15 entries.
                String[] operationParametersName = concatParametersArray(
                        operationTiltedCircleGathering.getParameterNames(), FIT_PARAMETERS);
                // register fitName
                azIntFitOperationData = createOperationData(imageContext, OPERATION_NAME + loadedFit.getMacro(), origin,
                        shortOrigin, imagePosition, dimX, dimY, operationParameters, operationParametersName);
                if (azIntFitOperationData != null) {
                    // In per-image mode the data carries the global index reserved earlier, or -1
                    // when there was no image context.
                    if (!isMakeGlobalResult()) {
                        azIntFitOperationData.setIndex(globalIndex);
                    }
                    // Result names come from the loaded fit's labels in insertion order, e.g.
                    // SigmaQ, q0, Imax, a, b, c for the Gaussian macro.
                    String[] resultNames = getResultNamesOfFit(loadedFit);
                    azIntFitOperationData.setResultNames(resultNames);
                    if (index != null) {
                        // putIfAbsent keeps an entry that is already registered for this index,
                        // and the rest of the method then fills that entry instead of the new one.
                        OperationData tmp = operationMap.putIfAbsent(index, azIntFitOperationData);
                        if (tmp != null) {
                            azIntFitOperationData = tmp;
                        }
                    }
                }
            }
            // Store OperationData result
            if (azIntFitOperationData != null) {
                // Global mode keeps one result stack per result name; per-image mode replaces the
                // result with the flat array.
                Object[] azIntFitResult = (Object[]) azIntFitOperationData.getResult();
                if (index == null) {
                    // The flat array is in the same order as the result names set above.
                    azIntFitOperationData.setResult(result);
                    // Transmit it to OperationManager
                    transmitOperationData(azIntFitOperationData);
                } else {
                    if (loadedFit != null) {
                        // Number of stacks, one per result name: 6 for the Gaussian labels and 5
                        // for the Lorentzian ones.
                        int sizeResult = MAPGUESSFITLABELS.get(loadedFit.getMacro()).size();
                        // In case the result was reset to null, recreate it
                        if (azIntFitResult == null) {
                            // Rechecked under the data's own lock so that concurrent calls on the
                            // same shared entry create the stacks only once; creation also needs a
                            // stack shape whose rank equals the position's.
                            synchronized (azIntFitOperationData) {
                                azIntFitResult = (Object[]) azIntFitOperationData.getResult();
                                if ((azIntFitResult == null) && (stackShape != null)
                                        && (position.length == stackShape.length)) {
                                    azIntFitResult = (Object[]) createPointStacks(sizeResult, stackShape);
                                    azIntFitOperationData.setResult(azIntFitResult);
                                }
                            }
                        }
                        // Update result stack
                        if (azIntFitResult != null) {
                            // Each stack is nested Object[] arrays over the leading dimensions,
                            // ending in a double[]; e.g. position {1, 2} in shape {3, 4} walks
                            // stack[k][1] and writes result[k] at index 2.
                            for (int indexResult = 0; indexResult < sizeResult; indexResult++) {
                                Object tmpResult = azIntFitResult[indexResult];
                                // Navigate through stack shape
                                int pos;
                                // The loop stops before the last dimension, whose index then
                                // addresses the innermost double[].
                                for (pos = 0; pos < position.length - 1; pos++) {
                                    tmpResult = ((Object[]) tmpResult)[position[pos]];
                                }
                                if (result != null) {
                                    ((double[]) tmpResult)[position[pos]] = result[indexResult];
                                }
                            }
                            // Continuous send only outside notebook case
                            if (!isNotebookCase && isContinuousSend()) {
                                // Transmit it to OperationManager
                                transmitOperationData(azIntFitOperationData);
                            }
                        }
                    }
                }
            }
        }
        return azIntFitOperationData;
    }

    /**
     * Builds a standalone manager set for notebook runs: a new OperationManager and a FitManager
     * named "jupyter", with this calculator and a fresh TiltedCircleGatheringCalculator registered
     * under their plugin classes. A GaussianSumFit is registered as a macro and preset as
     * loadedFit.
     */
    private void initForNotebook() {
        OperationManager operationManager = new OperationManager();
        MessageManager messageManager = new MessageManager("");
        FitManager fitManager = new FitManager("jupyter", messageManager, operationManager, null, null, null);
        setFitManager(fitManager);
        AzimuthalIntegrationAndFit plugin = new AzimuthalIntegrationAndFit();
        TiltedCircleGatheringCalculator azIntCalculator = new TiltedCircleGatheringCalculator();
        // Initialize dependencies
        operationManager.registerCalculator(plugin.getClass(), this);
        TiltedCircleGathering tiltPlug = new TiltedCircleGathering();
        operationManager.registerCalculator(tiltPlug.getClass(), azIntCalculator);
        AbstractRunnableFit fit = new GaussianSumFit();
        fitManager.getFitSelector().registerMacro(fit);
        loadedFit = fit;
    }

    private String[] getResultNamesOfFit(AbstractRunnableFit loadedFit) {
        // Values of a LinkedHashMap, so they come in insertion order; a macro name missing from
        // the map gives null here and a NullPointerException on values().
        Collection<String> mapFit = MAPGUESSFITLABELS.get(loadedFit.getMacro()).values();
        return mapFit.toArray(new String[mapFit.size()]);
    }

    /**
     * Joins the stringified gathering parameters (a null entry becomes "null") with the fit
     * parameters, copied as they are; e.g. 4 + 15 entries give 19. Both arrays must be non-null.
     */
    private String[] concatParametersArray(Object[] parameters, String[] fitParameters) {
        int size = parameters.length + fitParameters.length;
        String[] resultParameters = new String[size];
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i] != null) {
                resultParameters[i] = parameters[i].toString();
            } else {
                resultParameters[i] = "null";
            }
        }
        for (int j = 0; j < fitParameters.length; j++) {
            resultParameters[j + parameters.length] = fitParameters[j];
        }
        return resultParameters;
    }

    /**
     * Layout for n guesses: [0] macro name, [1] qMin, [2] qMax, [3..n+2] guesses, [n+3..2n+2]
     * locks as "true"/"false"; six guesses give 15 entries, matching FIT_PARAMETERS. lockedGuesses
     * needs at least n entries and minMax two.
     */
    private String[] buildFitParameters(String macroFit, double[] minMax, double[] guessedValues, long[] lockedGuesses)
            throws MacroCompatibilityException {
        String[] fitParameters = null;
        if (guessedValues != null) {
            int size = (guessedValues.length * 2) + 3;
            fitParameters = new String[size];
            fitParameters[0] = macroFit;
            fitParameters[1] = Double.toString(minMax[0]);
            fitParameters[2] = Double.toString(minMax[1]);
            for (int i = 0; i < guessedValues.length; i++) {
                fitParameters[i + 3] = Double.toString(guessedValues[i]);
                // A guess counts as locked only for the value 1, which is the encoding toLongArray
                // produces.
                fitParameters[(i + 3 + guessedValues.length)] = Boolean.toString(lockedGuesses[i] == 1);
            }
        } else {
            // The caller catches this and falls back to an array of nulls.
            throw new MacroCompatibilityException(
                    "Unable to run calculation with this initial guesses, please check your macro ! ");
        }
        return fitParameters;
    }

    /**
     * Writes a one-line macro record of the call into macroSource, shaped like
     * (fit=…,abscissaStep=…,stepType=…,sigmaType=…,…,normalizationFactor=…) and wrapped by
     * plugInFilterToString under the operation name.
     */
    private void transmitParametersData(AbscissaType stepType, double stepValue, boolean pixelSplit, boolean xRefined,
            SigmaType sigmaType, String fitFunction, double[] minMax, double[] guessedValues, long[] lockedGuesses,
            boolean normalize, String[] mis, float normalizationFactor) {
        StringBuilder paramBuilder = new StringBuilder("(");
        addParameter(FIT_NAME, fitFunction, paramBuilder).append(",");
        // A NaN step value is left out of the record, and so is a null step type.
        if (!Double.isNaN(stepValue)) {
            addParameter(ABSCISSA_STEP, stepValue, paramBuilder).append(",");
        }
        if (stepType != null) {
            addParameter(STEP_TYPE, stepType.getName(), paramBuilder).append(",");
        }
        addParameter("sigmaType", sigmaType, paramBuilder).append(",");
        addParameter(X_REFINED, xRefined, paramBuilder).append(",");
        addParameter(PIXEL_SPLIT, pixelSplit, paramBuilder).append(",");
        // minMax must be non-null here; the caller has already replaced null with the infinite
        // bounds.
        addParameter(Q_MIN, minMax[0], paramBuilder).append(",");
        addParameter(Q_MAX, minMax[1], paramBuilder).append(",");
        // Guesses are recorded only when both arrays exist and have equal lengths, e.g. six values
        // and six flags; addGuessParameter ends with its own comma.
        if (guessedValues != null && lockedGuesses != null && guessedValues.length == lockedGuesses.length) {
            addGuessParameter(guessedValues, lockedGuesses, GUESS_INI, GUESS_LOCKED, paramBuilder);
        }
        addParameter(NORMALIZED, normalize, paramBuilder).append(",");
        // Arrays.toString renders the monitors as "[m1, m2]", or as "null" for a null array.
        addParameter(MI, Arrays.toString(mis), paramBuilder).append(",");
        addParameter(NORMALIZATION_FACTOR, normalizationFactor, paramBuilder).append(")");
        // A failure here is logged and does not stop the computation.
        try {
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(OPERATION_NAME, paramBuilder.toString()));
        } catch (Exception e) {
            LoggerFactory.getLogger(computeApplicationId()).error("Could not set macroSource", e);
        }
    }

    /**
     * Constructs and adds new Guess parameters into paramBuilder
     * 
     * @param guessedValues
     * @param valueGuessesLocked
     * @param paramBuilder
     * @return the paramBuilder
     */
    protected StringBuilder addGuessParameter(final double[] guessedValues, final long[] valueGuessesLocked,
            final String guessName, final String lockedGuessName, StringBuilder paramBuilder) {
        // Produces guess_ini=[v0;v1;…],guess_locked=[l0;l1;…], with the trailing comma that the
        // next parameter relies on.
        addArrayParameter(guessName, guessedValues, paramBuilder).append(",");
        return addArrayParameter(lockedGuessName, valueGuessesLocked, paramBuilder).append(",");
    }

    /**
     * Create tiltedCircleGatheringOperation and calculate it
     */
    private OperationData createAndCalculateTiltedCircleGatheringOperation(double[] data, IImageContext imageContext,
            Integer index, int[] position, int[] stackShape, AbscissaType stepType, double stepValue, int dimX,
            int dimY, boolean normalize, float normalizationFactor, String[] mis, boolean pixelSplit,
            boolean xValuesRefined, SigmaType sigma, boolean transmitData) {

        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        ParametersTiltedCircleGathering parametersTiltedCircleGathering = null;
        OperationData tiltedCircleGatheringData = null;
        Object[] result = null;

        // Calculation parameters
        double[] flatMatrix;
        int width;
        int height;
        int matrixOriginX;
        int matrixOriginZ;
        int originalWidth;
        int originalHeight;

        // Without data, the gathering gets a null matrix and zero sizes. With data, the array is
        // the whole image: width and height come from dimX and dimY, the origin is 0,0, and the
        // original size equals the matrix size.
        if (data == null) {
            flatMatrix = null;
            width = 0;
            height = 0;
            matrixOriginX = 0;
            matrixOriginZ = 0;
            originalWidth = 0;
            originalHeight = 0;
        } else {
            flatMatrix = data;
            width = dimX;
            height = dimY;
            matrixOriginX = 0;
            matrixOriginZ = 0;
            originalWidth = width;
            originalHeight = height;
        }
        // Check step
        if (tiltedCircleGatheringCalculator.isCircleCase(stepType, stepValue)) {
            // Create circle operation data
            ParametersCircleGathering parametersCircleGathering = new ParametersCircleGathering(
                    circleGatheringCalculator, acquisitionDataManager, position, stackShape, true, dimX, dimY, mis,
                    normalizationFactor, pixelSplit, sigma);
            // When isCircleCase accepts the step, plain circle gathering is used instead of tilted
            // circles; in this branch the computation runs even if no operation data was created.
            tiltedCircleGatheringData = circleGatheringCalculator.createCircleGatheringOperationData(imageContext,
                    index, parametersCircleGathering, normalize, false);
            try {
                result = circleGatheringCalculator.circleGatheringOnCurrentImage(flatMatrix, width, height,
                        matrixOriginX, matrixOriginZ, originalWidth, originalHeight, parametersCircleGathering,
                        normalize);
            } catch (NumericalComputingException e) {
                // On a numerical failure, result stays null and the data's result is set to null
                // below.
                e.printStackTrace();
            }
        } else {
            // Create operation data
            parametersTiltedCircleGathering = new ParametersTiltedCircleGathering(tiltedCircleGatheringCalculator,
                    acquisitionDataManager, position, stackShape, stepType, stepValue, dimX, dimY, mis,
                    normalizationFactor, xValuesRefined, pixelSplit, sigma);
            tiltedCircleGatheringData = tiltedCircleGatheringCalculator.createOperationData(imageContext,
                    index, parametersTiltedCircleGathering, normalize);
            // The tilted computation runs only when operation data was created.
            if (tiltedCircleGatheringData != null) {
                // Compute operation data
                try {
                    result = tiltedCircleGatheringCalculator.tiltedCircleGatheringOnCurrentImage(flatMatrix, width,
                            height, matrixOriginX, matrixOriginZ, parametersTiltedCircleGathering, normalize, sigma,
                            xValuesRefined, pixelSplit);
                } catch (NumericalComputingException e) {
                    e.printStackTrace();
                }
            }
        }
        // The gathered profile is stored on the gathering data, which is what fitOperation hands
        // to the FitManager.
        if (tiltedCircleGatheringData != null) {
            tiltedCircleGatheringData.setResult(result);
        }
        return tiltedCircleGatheringData;
    }

    /**
     * Create tiltedCircleGatheringOperation and calculate it
     */
    private OperationData createAndCalculateTiltedCircleGatheringOperation(IRoiImageViewer imageViewer,
            IImageContext imageContext, Integer index, int[] position, int[] stackShape, AbscissaType stepType,
            double stepValue, int dimX, int dimY, boolean normalize, float normalizationFactor, String[] mis,
            boolean pixelSplit, boolean xValuesRefined, SigmaType sigma, boolean transmitData) {

        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        ParametersTiltedCircleGathering parametersTiltedCircleGathering = null;
        OperationData tiltedCircleGatheringData = null;
        Object[] result = null;

        // Recover flat matrix
        AbstractNumberMatrix<Double> matrix = CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer);

        // Calculation parameters
        double[] flatMatrix;
        int width;
        int height;
        int matrixOriginX;
        int matrixOriginZ;
        int originalWidth;
        int originalHeight;

        // Matrix values come from the viewer's ROI, and the viewer also supplies the matrix origin
        // and the original image size; a null matrix gives zero sizes.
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
        // Check step
        if (tiltedCircleGatheringCalculator.isCircleCase(stepType, stepValue)) {
            // Create circle operation data
            ParametersCircleGathering parametersCircleGathering = new ParametersCircleGathering(
                    circleGatheringCalculator, acquisitionDataManager, position, stackShape, true, dimX, dimY, mis,
                    normalizationFactor, pixelSplit, sigma);
            // Same circle/tilted choice and error handling as in the data overload.
            tiltedCircleGatheringData = circleGatheringCalculator.createCircleGatheringOperationData(imageContext,
                    index, parametersCircleGathering, normalize, false);
            try {
                result = circleGatheringCalculator.circleGatheringOnCurrentImage(flatMatrix, width, height,
                        matrixOriginX, matrixOriginZ, originalWidth, originalHeight, parametersCircleGathering,
                        normalize);
            } catch (NumericalComputingException e) {
                e.printStackTrace();
            }
        } else {
            // Create operation data
            parametersTiltedCircleGathering = new ParametersTiltedCircleGathering(tiltedCircleGatheringCalculator,
                    acquisitionDataManager, position, stackShape, stepType, stepValue, dimX, dimY, mis,
                    normalizationFactor, xValuesRefined, pixelSplit, sigma);
            tiltedCircleGatheringData = tiltedCircleGatheringCalculator.createOperationData(imageContext,
                    index, parametersTiltedCircleGathering, normalize);
            if (tiltedCircleGatheringData != null) {
                // Compute operation data
                try {
                    result = tiltedCircleGatheringCalculator.tiltedCircleGatheringOnCurrentImage(flatMatrix, width,
                            height, matrixOriginX, matrixOriginZ, parametersTiltedCircleGathering, normalize, sigma,
                            xValuesRefined, pixelSplit);
                } catch (NumericalComputingException e) {
                    e.printStackTrace();
                }
            }
        }
        if (tiltedCircleGatheringData != null) {
            tiltedCircleGatheringData.setResult(result);
        }
        return tiltedCircleGatheringData;
    }

    /**
     * Resolves the fit by macro name, replacing the macro argument, and stores it in loadedFit
     * before fitting. Returns null when there is no operation or FitManager, when the bounds are
     * not two values, or when doFit reports failure.
     */
    protected Fit fitOperation(OperationData operation, AbstractRunnableFit macro, String macroFit, double[] minMax,
            double[] guessedValues, long[] lockedGuesses) {
        Fit fitProcessing = null;
        boolean useGuesses = true;
        boolean fitOk = false;
        if (operation != null) {
            // Process fit
            FitManager fitManager = getFitManager();
            IViewScale scale = getDefaultScale(); // Horizontal axis
            if (fitManager == null) {
                return fitProcessing;
            }
            // loadedFit changes here even if the fit later fails.
            macro = fitManager.getRunFitFromMacro(macroFit);
            loadedFit = macro;
            try {
                // azimuthalIntegrationAndFit always passes a non-null array, so from there this
                // branch is skipped.
                if (minMax == null) {
                    // Recover value
                    fitManager.updateBoundsFromScale(operation, scale, minMax, true);
                }
                // Bounds must be exactly [min, max]; any other length skips preparation and
                // fitting and returns null.
                if (minMax != null && minMax.length == 2) {
                    // Preprocess steps for displays
                    fitProcessing = fitManager.prepareDataForFit(operation, macro, scale, true, minMax[0], minMax[1],
                            false);
                    // perform fit
                    fitOk = fitManager.doFit(operation, fitProcessing, minMax[0], minMax[1], useGuesses, guessedValues,
                            lockedGuesses);
                    // With useGuesses true, doFit receives guessedValues and lockedGuesses as
                    // start values and lock flags.
                    if (!fitOk) {
                        fitProcessing = null;
                    }
                }

            } catch (FitException e) {
                // Fit failures are ignored
            }
        }
        // After a FitException, the return is the prepared Fit if doFit threw and null if
        // preparation threw.
        return fitProcessing;
    }

    protected IViewScale getDefaultScale() {
        return defaultScale;
    }

    @Override
    public String getOperationName() {
        return OPERATION_NAME;
    }

    @Override
    public boolean hasOtherOperationNames() {
        return true;
    }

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
        // Returns POINT_RANK when resultName is among the result names, else null; e.g. with the
        // Lorentzian loaded, "q0" gives null, and "coefficient" matches neither list.
        Integer rank = null;
        // Use result names of the loaded fit when available, KNOWN_RESULTS otherwise
        String[] resultNames = KNOWN_RESULTS;
        if (loadedFit != null) {
            resultNames = getResultNamesOfFit(loadedFit);
        }
        for (String name : resultNames) {
            if (name.equals(resultName)) {
                rank = POINT_RANK;
                break;
            }
        }
        return rank;
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {
        // default action not implemented
    }

    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        // Returns null for every input.
        return null;
    }

    /**
     * Performs azimuthal integration and fit
     * 
     * @param operationManager
     *            : operation manager
     * @param stepType
     *            : abscissa step type
     * @param abscissaStep
     *            : abscissa step value
     * @param normalize
     *            : normalize data
     * @param mis
     *            : Monitor Intensity
     * @param normalizationFactor
     *            : Normalization factor
     * @param sigmaType
     *            : sigma type
     * @param xRefined
     *            : consider data x-values
     * @param pixelSplit
     *            : pixels should be splitted into smaller ones
     * @param fit
     *            : fit to perform
     * @param macroFit
     *            : fitMacro
     * @param minMax
     *            : minimum and maximum values to consider
     * @param guessValues
     *            : initial guess values
     * @param guessLocked
     *            : locked state of guesses
     */
    public void tiltedCircleGatheringAndFit(OperationManager operationManager, AbscissaType stepType,
            double abscissaStep, boolean normalize, String[] mis, float normalizationFactor, SigmaType sigmaType,
            boolean xRefined, boolean pixelSplit, AbstractRunnableFit fit, String macroFit, double[] minMax,
            double[] guessValues, boolean[] guessLocked) {
        // Always runs gathering and fit on the viewer path with no data array, and discards the
        // returned OperationData.
        azimuthalIntegrationAndFit(true, operationManager, pixelSplit, minMax, guessValues, guessLocked, normalize, mis,
                normalizationFactor, fit, macroFit, stepType, abscissaStep, sigmaType, xRefined, false, null);

    }

    @Override
    public FitManager getFitManager() {
        return ObjectUtils.recoverObject(fitManagerReference);
    }

    @Override
    public void setFitManager(FitManager manager) {
        // A null manager clears the reference instead of wrapping null.
        fitManagerReference = manager == null ? null : new WeakReference<FitManager>(manager);
    }

    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acqManager) {
        // Assigns only this class's field; initCalculators and azimuthalIntegrationAndFit call
        // super.setAcquisitionDataManager directly to reach the superclass setter.
        this.acquisitionDataManager = acqManager;
    }

    @Override
    public Collection<FitNode> getAllFitsSelected() {
        // Null when no FitManager is reachable.
        Collection<FitNode> fitNodes = null;
        FitManager fitManager = getFitManager();
        if (fitManager != null) {
            fitNodes = fitManager.getAllFitsSelectedOperationrTree();
        }
        return fitNodes;
    }

    /**
     * Constructs and adds new parameter into builder if the name is not null
     *
     * @param name
     * @param value
     * @param builder
     * @return the builder
     */
    @Override
    protected StringBuilder addParameter(String name, float value, StringBuilder builder) {
        // Appends name=value with float formatting, e.g. 1.5f gives "normalizationFactor=1.5"; a
        // null name leaves the builder unchanged, and a null builder is replaced by a fresh one.
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append("=").append(value);
        }
        return result;
    }

    /**
     * Formats flags as name=[1;0;…]; semicolons keep the elements apart from the commas that
     * separate parameters, and an empty array gives name=[].
     */
    protected StringBuilder addArrayParameter(String name, long[] lockedGuesses, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append("=").append("[");
            for (int i = 0; i < lockedGuesses.length; i++) {
                result.append(lockedGuesses[i]);
                if (i < lockedGuesses.length - 1) {
                    result.append(";");
                }
            }
            result.append("]");
        }
        return result;
    }

    /**
     * Same format for doubles, e.g. {1.0, 0.5} gives guess_ini=[1.0;0.5].
     */
    protected StringBuilder addArrayParameter(String name, double[] values, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append("=").append("[");
            for (int i = 0; i < values.length; i++) {
                result.append(values[i]);
                if (i < values.length - 1) {
                    result.append(";");
                }
            }
            result.append("]");
        }
        return result;
    }

    /**
     * Constructs and adds new parameter into builder if the name is not null
     * 
     * @param name
     * @param value
     * @param builder
     * @return the builder
     */
    @Override
    protected StringBuilder addParameter(String name, double value, StringBuilder builder) {
        // Double formatting, e.g. qMin=Infinity for the unbounded default, while a NaN value
        // prints as NaN.
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append("=").append(value);
        }
        return result;
    }

    /**
     * Return list of azIntFit operation nodes currently selected
     * @return
     */
    public Collection<OperationNode> getOperationNodes() {
        // Asks each OperationController listener for the nodes it has selected for this
        // calculator; when several controllers exist the last one wins, and null is returned when
        // there is none.
        Collection<OperationNode> operationNodes = null;
        for (IOperationCalculatorListener listener : operationCalculatorListeners) {
            if (listener != null && listener instanceof OperationController) {
                operationNodes = ((OperationController) listener).getSelectedOperationNodesInOperationTree(this);
            }
        }
        return operationNodes;
    }

    // Initialize result label from fit name
    private static Map<String, LinkedHashMap<String, String>> initFitLabels() {
        // Insertion order here sets the order of result names and of the per-position result
        // stacks, so it must match the order in which azimuthalIntegrationAndFit fills its result
        // array.
        HashMap<String, LinkedHashMap<String, String>> result = new HashMap<>();
        // Initialize fit-Gaussian-LMA associated labels
        LinkedHashMap<String, String> fitGaussianLabels = new LinkedHashMap<>();
        // Initialize fit-Lorentzian-LMA associated labels
        LinkedHashMap<String, String> fitLorentzianLabels = new LinkedHashMap<>();
        // Keys are the symbols that FitUtils.getResultValue is queried with; values are the stored
        // result names.
        fitGaussianLabels.put("σ", "SigmaQ");
        fitGaussianLabels.put("μ", "q0");
        fitGaussianLabels.put("h", "Imax");
        fitGaussianLabels.put("a", "a");
        fitGaussianLabels.put("b", "b");
        fitGaussianLabels.put("c", "c");
        fitLorentzianLabels.put("Γ", "Gamma0");
        fitLorentzianLabels.put("x0", "x0");
        fitLorentzianLabels.put("h", "IntL");
        fitLorentzianLabels.put("a", "a");
        fitLorentzianLabels.put("b", "b");
        // Keys must equal the loaded fit's getMacro value, because every lookup in this class goes
        // through them.
        result.put("GaussianSum (LMA)", fitGaussianLabels);
        result.put("LorentzianSum (LMA)", fitLorentzianLabels);
        return Collections.unmodifiableMap(result);
    }

    // Initialize guess label from fit name
    private static Map<String, Map<String, String>> initFitFunctionLabels() {
        // Plain HashMaps, so unlike MAPGUESSFITLABELS this map has no defined iteration order and
        // serves lookups only.
        HashMap<String, Map<String, String>> result = new HashMap<>();

        // Initialize fit-Gaussian-LMA associated labels
        HashMap<String, String> fitGaussianLabels = new HashMap<>();
        // Initialize fit-Lorentzian-LMA associated labels
        HashMap<String, String> fitLorentzianLabels = new HashMap<>();

        fitGaussianLabels.put("h", "Imax");
        fitGaussianLabels.put("a", "a");
        fitGaussianLabels.put("b", "b");
        fitGaussianLabels.put("c", "c");
        fitGaussianLabels.put("&mu;", "q0");
        fitGaussianLabels.put("&sigma;", "SigmaQ");

        fitLorentzianLabels.put("h", "IntL");
        fitLorentzianLabels.put("x0", "x0");
        fitLorentzianLabels.put("Γ", "Gamma0");
        fitLorentzianLabels.put("a", "a");
        fitLorentzianLabels.put("b", "b");
        result.put("GaussianSum (LMA)", fitGaussianLabels);
        result.put("LorentzianSum (LMA)", fitLorentzianLabels);
        return Collections.unmodifiableMap(result);
    }

    /**
     * fitKey must be one of the two macro names, otherwise the outer get returns null and the
     * chained get throws NullPointerException; an unknown symbol key just returns null.
     */
    public String getFitGuessLabel(String fitKey, String key) {
        return MAPGUESSFITLABELS.get(fitKey).get(key);
    }

    public String getFitFunctionGuessLabel(String fitKey, String key) {
        // Same precondition as getFitGuessLabel. The Gaussian keys for μ and σ are stored as the
        // HTML entities "&mu;" and "&sigma;".
        return MAPGUESSFITFUNCTIONLABELS.get(fitKey).get(key);
    }

}
