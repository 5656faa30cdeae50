/*
 * Computes an azimuthal intensity profile from the viewer's ROI, runs a Gaussian-sum or
 * Lorentzian-sum fit on it over a psi window, and stores six fitted values as the operation
 * result. The public entry point records the call as macro text and resolves the image position
 * and stack shape. It builds the profile through the inherited profile calculator and fits it
 * through the weakly held FitManager. It then writes the values either straight into per-call
 * operation data or into nested stacks indexed by image position. A fit manager must be set before
 * a run, and loadedFit, overwritten by each fit, drives result naming; saved parameters and
 * results can also be read back from NeXus groups.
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
import fr.ixsario.fusion.image.data.operation.ParametersAzimuthal;
import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.scale.DefaultScale;
import fr.ixsario.fusion.image.view.scale.IViewScale;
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

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.cdma.interfaces.IGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzimuthalProfileAndFitCalculator extends AbstractOperationAroundAzimuthalProfileCalculator implements IFitOperation {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzimuthalProfileAndFitCalculator.class.getName());

    public static final String CENTER_X = "centerX";
    public static final String CENTER_Z = "centerZ";
    public static final String OPERATION_NAME = "AzProfileFit";
    public static final String NAME_SEPARATOR = "_";
    /**
     * Alternative names under which this operation is also recognised, as returned by
     * getOtherOperationNames.
     */
    public static final String[] OTHER_OPERATION_NAMES = { "AzProfFit", "AzmithalProfileFit" };
    public static final String REFINED_TILTED = "Ref";

    public static final String RADIAL_INTENSITY_RESULT_NAME = "RadialIntensity";
    public static final String SIGMA_RESULT_NAME = "Sigma";
    public static final String COEFFICIENT_RESULT_NAME = "coefficient";
    /**
     * Default result names, used by getTheoricResultRank while no fit has been loaded yet.
     */
    public static final String[] KNOWN_RESULTS = { "Gamma0", "x0", "IntL", "SigmaPsi", "Psi0", "Imax", "a", "b", "c" };
    /**
     * Suffixes appended to "map_AzProfileGaussianFit_" when results are read back from a NeXus
     * group in recoverParametersAndResults.
     */
    public static final String[] FORMER_KNOWN_RESULTS = { "Gamma0", "x0", "IntL", "SigmaPsi", "Psi0", "Imax", "a", "b", "c" };

    public static final String[] EFFECTIVE_RESULTS = { "Gamma0", "x0", "IntL", "SigmaPsi", "Psi0", "Imax", "a", "b", "c" };
    public static final String[] SCALE_RESULTS = { "twoTheta", "Q" };
    public static final String[] HIDDEN_RESULTS = { "coefficient" };

    public static final String[] PROPERTIES_TO_CHECK = { "X0", "Z0", "EncoderDelta", "Delta0", "Gamma0", "PixelSize",
            "XBin", "Distance", "DetectorGain", "DetectorBias", "WaveLength", "ExposureTime", "ShutterCloseDelay",
            "MiList" };

    // macro
    // parameters
    public static final String X0 = "x0";
    public static final String Z0 = "z0";
    public static final String FIT_NAME = "fit";

    /**
     * Names of the lower and upper psi bounds of the fit window, as written into the macro text.
     */
    public static final String PSI_MIN = "psiMin";
    public static final String PSI_MAX = "psiMax";

    // azimuthal
    // parameters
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
    public static final String AUTO_STEP = "autoStep";

    public static final String NORMALIZED = "normalize";
    public static final String MI = "mi";
    public static final String MI_INTENSITY = "miIntensity";
    public static final String NORMALIZATION_FACTOR = "normalizationFactor";
    public static final String NORMALIZATION_COUNT = "normalizationCount";
    public static final String TWO_THETA_VALUE = "twoThetaValue";
    public static final String TWO_THETA_DELTA = "twoThetaDelta";
    public static final String Q_VALUE = "qValue";
    public static final String Q_DELTA = "qDelta";
    public static final String Q_MODE = "qMode";
    public static final String PSI_STEP = "psiStep";
    public static final String STEPS = "steps";

    /**
     * Suffixes that turn a fit symbol into its initial-guess and locked-flag parameter names, e.g.
     * "h_ini" and "h_locked".
     */
    private static final String INI = "_ini";
    private static final String LOCKED = "_locked";

    /**
     * Names under which the whole guess array and the whole lock array are written into the macro
     * text.
     */
    public static final String GUESS_INI = "guess_ini";
    public static final String GUESS_LOCKED = "guess_locked";

    public static final String GAUSSIAN_NAME = "gaussian";
    public static final String LORENTZIAN_NAME = "lorentzian";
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

    /**
     * Names for the parameter layout used when a saved group holds no normalization count; the
     * entry "sigmaType" has no constant of its own.
     */
    public static final String[] PARAMETERS = { X0, Z0, ENCODER_DELTA, DELTA_0, GAMMA_0, PIXEL_SIZE, DISTANCE, GAIN, BIAS,
            DETECTOR_UNCERTAINTY, LAMBDA, EXPOSURE, DELAY, "sigmaType", TWO_THETA_VALUE, TWO_THETA_DELTA, Q_VALUE,
            Q_DELTA, PSI_STEP, NORMALIZED, MI, NORMALIZATION_FACTOR, FIT_NAME, PSI_MIN, PSI_MAX, H_INI, MU_INI, SIGMA_INI, A_INI,
            B_INI, C_INI, H_FIXED, MU_FIXED, SIGMA_FIXED, A_FIXED, B_FIXED, C_FIXED };

    /**
     * Names appended after the profile's own parameter names when the fit operation data is
     * created; for six guesses the 2*6+3 = 15 strings from buildFitParameters line up with these
     * 15 names.
     */
    public static final String[] FIT_PARAMETERS = { FIT_NAME, PSI_MIN, PSI_MAX, H_INI, MU_INI, SIGMA_INI, A_INI, B_INI, C_INI,
            H_FIXED, MU_FIXED, SIGMA_FIXED, A_FIXED, B_FIXED, C_FIXED };

    /**
     * Held weakly so this calculator does not keep the manager reachable; while unset or cleared,
     * fitOperation returns null and no fit runs.
     */
    private WeakReference<FitManager> fitManagerReference = null;

    /**
     * Scale handed to the fit manager both to prepare the data for fitting and to derive bounds
     * when none are given.
     */
    protected IViewScale defaultScale = new DefaultScale();

    /**
     * Fit most recently returned by the fit manager; it decides which result symbols are read, the
     * result names and the operation name, and it persists between calls.
     */
    private AbstractRunnableFit loadedFit;

    /**
     * For each fit macro name, an ordered map from fit symbol to result label; its insertion order
     * matches the order of values in the six-element result array.
     */
    public static final Map<String, LinkedHashMap<String, String>> MAPGUESSFITLABELS = initFitLabels();
    /**
     * Same labels keyed by the symbols used in function display text, with HTML entities for the
     * Gaussian mu and sigma.
     */
    public static final Map<String, Map<String, String>> MAPGUESSFITFUNCTIONLABELS = initFitFunctionLabels();

    /**
     * Reported as true; the main entry point is synchronized on this calculator, and stack
     * creation also locks the shared operation data.
     */
    @Override
    public boolean isThreadSafe() {
        return true;
    }

    /**
     * Converts flags to 0/1 longs for the fit manager and the macro text, e.g. {true, false}
     * becomes {1, 0}; a null input gives null, which leaves the guess arrays out of the macro text
     * and makes every stored lock flag false.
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
     * Runs the whole profile-and-fit sequence for the current image: macro text, position lookup,
     * choice of operation index, profile computation, fit, extraction of six values, then storage.
     * In global mode the result lives in stacks shared under an index in operationMap. Otherwise
     * each call creates fresh operation data tagged with a reserved global index and sends it at
     * once. If the fit fails, the six stored values stay zero.
     */
    public synchronized void azimuthalIntensityAndFit(OperationManager operationManager, double[] minMax, double[] guessesInit,
            boolean[] guessesLoked, boolean normalize, String[] mis, float normalizationFactor, AbstractRunnableFit fit,
            String fitName, double encoderDelta, double twoThetaValue, double twoThetaDelta, double qValue, double qDelta,
            double psiStep, boolean isQmode, SigmaType sigmaType) {

        OperationData azProfileGaussianFitOperationData = null;
        IImageContext imageContext = null;
        int[] position = null;
        int[] stackShape = null;
        boolean shouldCreateData = false;
        int globalIndex = -1;
        // Stays all zeros unless a fit succeeds and every checked symbol is found, so a failed
        // point is stored as six zeros.
        double[] result = new double[6];
        // Guesses
        double[] guessesValues = guessesInit;
        long[] lockedGuesses = toLongArray(guessesLoked);
        String[] fitParameters = null;

        // Missing bounds become the widest possible window, which is written into the macro text
        // as Infinity and -Infinity.
        if (minMax == null) {
            minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        }
        // This default only supplies the macro name for the stored fit parameters; the fit that
        // actually runs is looked up by fitName in fitOperation.
        if (fit == null) {
            fit = new GaussianSumFit();
        }

        // Fill the data for IJ1GUI editor macro
        transmitParametersData(encoderDelta, twoThetaValue, twoThetaDelta, qValue, qDelta, psiStep, isQmode, sigmaType, fitName,
                minMax, guessesValues, lockedGuesses, normalize, mis, normalizationFactor);
        // Update positions context
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        final int dimX;
        final int dimY;
        // Without a viewer the dimensions are marked -1 and the position comes from the inherited
        // positions field.
        if (imageViewer == null) {
            dimX = -1;
            dimY = -1;
            position = positions;
            stackShape = getStackShape(position);
        } else {
            dimX = imageViewer.getDimX();
            dimY = imageViewer.getDimY();
            if (imageViewer instanceof IImageContext) {
                imageContext = (IImageContext) imageViewer;
                position = imageContext.getPositions();
                stackShape = imageContext.getStackShape();
                // A global operation index is reserved only in per-call mode, where it later
                // labels the new operation data.
                if (!isMakeGlobalResult()) {
                    globalIndex = imageContext.getNextGlobalOperationIndex();
                }
            } else {
                position = positions;
                stackShape = getStackShape(position);
            }
        }

        // Check if the azimuthalProfile already exists
        Integer index;
        // Global mode reuses operation data stored under the index, so successive images fill one
        // shared result; the index comes from the image context or, without one, from the
        // incremented operationIndex counter.
        if (isMakeGlobalResult()) {
            if (imageContext != null) {
                index = Integer.valueOf(imageContext.getNextOperationIndex());
            } else {
                index = Integer.valueOf(operationIndex++);
            }
            azProfileGaussianFitOperationData = operationMap.get(index);
            if (azProfileGaussianFitOperationData == null) {
                shouldCreateData = true;
            }
        } else {
            // Per-call mode has no map key, so new operation data is always created.
            index = null;
            shouldCreateData = true;
        }
        // create and calculate the azProfile Operation.
        OperationData operationAzimuthalProfile = createAndCalculateAzProfileOperation(operationManager, imageViewer,
                imageContext, index, position, stackShape, dimX, dimY, normalize, normalizationFactor, mis, encoderDelta, isQmode,
                qValue, qDelta, twoThetaValue, twoThetaDelta, psiStep, sigmaType);
        // Guesses are required. With null guesses the exception is printed and fitParameters holds
        // one empty entry per fit parameter name.
        try {
            fitParameters = buildFitParameters(fit.getMacro(), minMax, guessesValues, lockedGuesses);
        } catch (MacroCompatibilityException e) {
            e.printStackTrace();
            fitParameters = new String[FIT_PARAMETERS.length];
        }

        // Fit on the profile
        Fit fitProcessing = fitOperation(operationAzimuthalProfile, fit, fitName, minMax, guessesValues, lockedGuesses);

        // results calculated
        if (fitProcessing != null) {
            // Branches on the fit the manager actually loaded, not on the fit argument; any fit
            // that is not a Gaussian sum is read with Lorentzian symbols.
            boolean isGaussian = loadedFit instanceof GaussianSumFit;
            if (isGaussian) {
                // Values are read by fit symbol from the fit macro in the order sigma, mu, h, a,
                // b, c, matching the label order in MAPGUESSFITLABELS.
                Number numberSigmaValue = FitUtils.getResultValue(fitProcessing.getMacro(), "\u03c3");
                Number numberMuValue = FitUtils.getResultValue(fitProcessing.getMacro(), "\u03bc");
                Number numberHValue = FitUtils.getResultValue(fitProcessing.getMacro(), "h");
                Number numberAValue = FitUtils.getResultValue(fitProcessing.getMacro(), "a");
                Number numberBValue = FitUtils.getResultValue(fitProcessing.getMacro(), "b");
                Number numberCValue = FitUtils.getResultValue(fitProcessing.getMacro(), "c");

                if (numberSigmaValue != null && numberHValue != null && numberAValue != null && numberBValue != null
                        && numberCValue != null) {
                    double sigmaResult = numberSigmaValue.doubleValue();
                    double muResult = numberMuValue.doubleValue();
                    double hResult = numberHValue.doubleValue();
                    double aResult = numberAValue.doubleValue();
                    double bResult = numberBValue.doubleValue();
                    double cResult = numberCValue.doubleValue();
                    result = new double[] { sigmaResult, muResult, hResult, aResult, bResult, cResult };
                }
            } else {
                // Lorentzian results use gamma, x0, h, a and b; the sixth slot is set to 0 because
                // this fit has no c term.
                Number numberGammaValue = FitUtils.getResultValue(fitProcessing.getMacro(), "\u0393");
                Number numberX0Value = FitUtils.getResultValue(fitProcessing.getMacro(), "x0");
                Number numberHValue = FitUtils.getResultValue(fitProcessing.getMacro(), "h");
                Number numberAValue = FitUtils.getResultValue(fitProcessing.getMacro(), "a");
                Number numberBValue = FitUtils.getResultValue(fitProcessing.getMacro(), "b");
                if (numberGammaValue != null && numberHValue != null && numberAValue != null && numberBValue != null
                        && numberX0Value != null) {
                    double gammaResult = numberGammaValue.doubleValue();
                    double x0Result = numberX0Value.doubleValue();
                    double hResult = numberHValue.doubleValue();
                    double aResult = numberAValue.doubleValue();
                    double bResult = numberBValue.doubleValue();
                    result = new double[] { gammaResult, x0Result, hResult, aResult, bResult, 0 };
                }
            }
        }
        if (LOGGER.isTraceEnabled() && minMax != null) {
            LOGGER.trace("azimuthalProfileAndFit() PSIMin : " + minMax[0]);
            LOGGER.trace("azimuthalProfileAndFit() PSIMax : " + minMax[1]);
        }
        /**
         * Update results.
         */
        if (shouldCreateData && (operationAzimuthalProfile != null)) {
            String origin = getExperimentUri();
            String shortOrigin = createShortOrigin();
            String imagePosition = getImagePosition(position);
            Object[] operationParameters = new Object[PARAMETERS.length];
            // Stored parameters are the profile's parameter values followed by the fit strings,
            // named by the profile's names followed by FIT_PARAMETERS.
            operationParameters = concatParametersArray(operationAzimuthalProfile.getParameters(), fitParameters);
            String[] operationParametersName = concatParametersNameArray(operationAzimuthalProfile.getParameterNames(),
                    FIT_PARAMETERS);

            // The operation is named after the loaded fit, e.g. "AzProfileFit_GaussianSum (LMA)".
            azProfileGaussianFitOperationData = createOperationData(imageContext,
                    OPERATION_NAME + NAME_SEPARATOR + loadedFit.getMacro(), origin, shortOrigin, imagePosition, dimX,
                    dimY, operationParameters, operationParametersName);
            if (azProfileGaussianFitOperationData != null) {
                if (!isMakeGlobalResult()) {
                    azProfileGaussianFitOperationData.setIndex(globalIndex);
                }
                // Result names come from the loaded fit's labels, e.g. SigmaPsi, Psi0, Imax, a, b,
                // c for the Gaussian sum.
                String[] resultNames = getResultNamesOfFit(loadedFit);
                azProfileGaussianFitOperationData.setResultNames(resultNames);
                if (index != null) {
                    // If another caller stored data under the same index first, that data is kept
                    // and used instead, so all results land in one object.
                    OperationData tmp = operationMap.putIfAbsent(index, azProfileGaussianFitOperationData);
                    if (tmp != null) {
                        azProfileGaussianFitOperationData = tmp;
                    }
                }
            }
        }
        if (azProfileGaussianFitOperationData != null) {
            Object[] azProfileGaussianFitResult = (Object[]) azProfileGaussianFitOperationData.getResult();
            // Per-call mode stores the six values directly and sends the data on every call.
            if (index == null) {
                azProfileGaussianFitOperationData.setResult(result);
                transmitOperationData(azProfileGaussianFitOperationData);
            } else {
                // test if the stacks have yet been created
                if (azProfileGaussianFitResult == null) {
                    // The result is read again while holding the data's monitor, so that among
                    // callers locking on it only the first creates the stacks; creation also needs
                    // a stack shape whose rank equals the position's.
                    synchronized (azProfileGaussianFitOperationData) {
                        azProfileGaussianFitResult = (Object[]) azProfileGaussianFitOperationData.getResult();
                        if (azProfileGaussianFitResult == null && stackShape != null && position.length == stackShape.length) {
                            // create an empty stack of fit points
                            azProfileGaussianFitResult = (Object[]) createPointStacks(6, stackShape);
                            azProfileGaussianFitOperationData.setResult(azProfileGaussianFitResult);
                        }
                    }
                }
                if (azProfileGaussianFitResult != null) {
                    // update position of this fitting
                    Object firstResult = azProfileGaussianFitResult[0];
                    Object secondResult = azProfileGaussianFitResult[1];
                    Object thirdResult = azProfileGaussianFitResult[2];
                    Object fourthResult = azProfileGaussianFitResult[3];
                    Object fifthResult = azProfileGaussianFitResult[4];
                    Object sixResult = azProfileGaussianFitResult[5];

                    int pos;
                    // Walks each of the six nested stacks down every position index but the last,
                    // e.g. position {2, 5} selects stack[2], a double array, and then writes index
                    // 5 of it.
                    for (pos = 0; pos < position.length - 1; pos++) {
                        firstResult = ((Object[]) firstResult)[position[pos]];
                        secondResult = ((Object[]) secondResult)[position[pos]];
                        thirdResult = ((Object[]) thirdResult)[position[pos]];
                        fourthResult = ((Object[]) fourthResult)[position[pos]];
                        fifthResult = ((Object[]) fifthResult)[position[pos]];
                        sixResult = ((Object[]) sixResult)[position[pos]];
                    }
                    if (result != null) {
                        ((double[]) firstResult)[position[pos]] = result[0];
                        ((double[]) secondResult)[position[pos]] = result[1];
                        ((double[]) thirdResult)[position[pos]] = result[2];
                        ((double[]) fourthResult)[position[pos]] = result[3];
                        ((double[]) fifthResult)[position[pos]] = result[4];
                        ((double[]) sixResult)[position[pos]] = result[5];
                    }
                    // In global mode the data is sent only when continuous sending is on;
                    // otherwise nothing is sent here.
                    if (isContinuousSend()) {
                        transmitOperationData(azProfileGaussianFitOperationData);
                    }
                }
            }
        }
    }

    // create and calculate the azProfile Operation.
    private OperationData createAndCalculateAzProfileOperation(final OperationManager operationManager,
            final IRoiImageViewer imageViewer, final IImageContext imageContext, Integer index, int[] position, int[] stackShape,
            int dimX, int dimY, boolean normalize, float normalizationFactor, String[] mis, double customDelta, boolean isQmode,
            double qValue, double qDelta, double twoThetaValue, double twoThetaDelta, double psiStep, SigmaType sigmaType) {

        // The profile is built through the inherited azProfileCalculator, and the viewer's ROI
        // supplies the flattened pixel values.
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        ParametersAzimuthal paramAzimuthal = null;
        OperationData azProfileData = null;
        Object[] result = null;

        // When the ROI yields no matrix, a null array with zero width, height and origin is passed
        // to the profile computation.
        AbstractNumberMatrix<Double> matrix = CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer);
        double[] flatMatrix;
        int width;
        int height;
        int matrixOriginX;
        int matrixOriginZ;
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
        // All geometry, Q or two-theta window, normalisation and sigma settings travel in one
        // ParametersAzimuthal, used both to create the data and to compute the profile.
        paramAzimuthal = new ParametersAzimuthal(azProfileCalculator, acquisitionDataManager, position, stackShape, dimX, dimY,
                customDelta, isQmode, qValue, qDelta, twoThetaValue, twoThetaDelta, mis, normalizationFactor, psiStep, sigmaType);
        // A null operation data from the profile calculator makes this method return null, which
        // the caller treats as no profile, so no data is created and no fit runs.
        azProfileData = azProfileCalculator.createOperationData(imageContext, index, paramAzimuthal, normalize);
        if (azProfileData != null) {
            try {
                result = azProfileCalculator.azimuthalIntensityOnCurrentImage(flatMatrix, width, height, matrixOriginX,
                        matrixOriginZ, paramAzimuthal, normalize);
            } catch (NumericalComputingException e) {
                // On a numerical error the result stays null but is still set, so the returned
                // data carries a null result.
                e.printStackTrace();
            }
            azProfileData.setResult(result);
        }

        return azProfileData;
    }

    /**
     * Returns null when there is no profile operation or no fit manager, the bounds are unusable,
     * the fit reports failure or a FitException is caught.
     */
    protected Fit fitOperation(OperationData operation, AbstractRunnableFit macro, String macroFit, double[] minMax,
            double[] guessedValues, long[] lockedGuesses) {
        Fit fitProcessing = null;
        boolean useGuesses = true;
        boolean fitOk = false;
        if (operation != null) {
            FitManager fitManager = getFitManager();
            IViewScale scale = getDefaultScale();
            if (fitManager == null) {
                return fitProcessing;
            }
            // The macro argument is replaced by the manager's fit for the given name, and that fit
            // becomes loadedFit, which the caller uses for reading values and naming results.
            macro = fitManager.getRunFitFromMacro(macroFit);
            loadedFit = macro;
            try {
                // Bounds are derived from the scale only when none were passed in.
                if (minMax == null) {
                    fitManager.updateBoundsFromScale(operation, scale, minMax, true);
                }
                // The fit runs only on exactly two bounds, read as lower then upper psi.
                if (minMax != null && minMax.length == 2) {
                    fitProcessing = fitManager.prepareDataForFit(operation, macro, scale, true, minMax[0], minMax[1], false);
                    // Guesses are always offered to the manager together with their 0/1 lock
                    // flags.
                    fitOk = fitManager.doFit(operation, fitProcessing, minMax[0], minMax[1], useGuesses, guessedValues,
                            lockedGuesses);
                    if (!fitOk) {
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

    /**
     * Returns POINT_RANK when the name is one of the loaded fit's result names, or one of
     * KNOWN_RESULTS while no fit is loaded; any other name gives null.
     */
    @Override
    public Integer getTheoricResultRank(String resultName) {
        Integer rank = null;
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
        // nothing to do
    }

    /**
     * Rebuilds parameter and result arrays from a saved NeXus group, with a layout that depends on
     * the stored normalization count. With no count it uses the fixed PARAMETERS names and one mi
     * string. A count n >= 0 gives a name list ending in mi0..mi(n-1) and normalizationFactor, and
     * a negative count gives PARAMETERS with trailing nulls. The returned rows are names, values,
     * FORMER_KNOWN_RESULTS and results.
     */
    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        Object[] results = null;
        Object[] parameters = null;

        // Parameters
        Double x0 = NexusUtils.getDoubleValue(group, X0, ZERO);
        Double z0 = NexusUtils.getDoubleValue(group, Z0, ZERO);
        // Encoder delta and exposure may be stored either as a single value or as an array, so
        // they are kept as Object.
        Object encoderDelta = NexusUtils.extractDoubleOrArrayValue(group, ENCODER_DELTA, false);
        Double delta0 = NexusUtils.getDoubleValue(group, DELTA_0, ZERO);
        Double gamma0 = NexusUtils.getDoubleValue(group, GAMMA_0, ZERO);
        Double pixelSize = NexusUtils.getDoubleValue(group, PIXEL_SIZE, ZERO);
        Double distance = NexusUtils.getDoubleValue(group, DISTANCE, ZERO);
        Double gain = NexusUtils.getDoubleValue(group, GAIN, ZERO);
        Double bias = NexusUtils.getDoubleValue(group, BIAS, ZERO);
        // Missing scalar values default to zero, except detector uncertainty (NaN), psi step (one)
        // and normalization factor (one).
        Double detectorBasedUncertainty = NexusUtils.getDoubleValue(group, DETECTOR_UNCERTAINTY, NAN);
        Double lambda = NexusUtils.getDoubleValue(group, LAMBDA, ZERO);
        Object exposure = NexusUtils.extractDoubleOrArrayValue(group, EXPOSURE, false);
        Double delay = NexusUtils.getDoubleValue(group, DELAY, ZERO);
        Integer count = NexusUtils.getIntValue(group, NORMALIZATION_COUNT, null);
        Boolean normalize = NexusUtils.getBooleanValue(group, NORMALIZED, Boolean.FALSE);
        Double twoThetaValue = NexusUtils.getDoubleValue(group, TWO_THETA_VALUE, ZERO);
        Double twoThetaDelta = NexusUtils.getDoubleValue(group, TWO_THETA_DELTA, ZERO);
        Double qValue = NexusUtils.getDoubleValue(group, Q_VALUE, ZERO);
        Double qDelta = NexusUtils.getDoubleValue(group, Q_DELTA, ZERO);
        Double psiStep = NexusUtils.getDoubleValue(group, PSI_STEP, ONE);
        Object mapSteps = NexusUtils.extractDoubleOrArrayValue(group, STEPS, true);
        String[] parameterNames;
        if (count == null) {
            parameterNames = PARAMETERS;
            String mi = NexusUtils.getStringValue(group.getDataItem(MI), null);
            Double normalizationFactor = NexusUtils.getDoubleValue(group, NORMALIZATION_FACTOR, 1d);
            String sigmaType = NexusUtils.getStringValue(group.getDataItem("sigmaType"), null);
            parameters = new Object[] { x0, z0, encoderDelta, delta0, gamma0, pixelSize, distance, gain, bias,
                    detectorBasedUncertainty, lambda, exposure, delay, sigmaType, twoThetaValue, twoThetaDelta, qValue,
                    qDelta, psiStep, normalize, mi, normalizationFactor, psiStep, mapSteps };
        } else {
            int length = count.intValue();
            // For count 2 the names run normalizationCount, x0 through normalize, then mi0, mi1
            // and normalizationFactor, with the values in the same order.
            if (length > -1) {
                List<String> nameList = new ArrayList<String>();
                List<Object> valueList = new ArrayList<Object>();
                nameList.add(NORMALIZATION_COUNT);
                valueList.add(Integer.valueOf(length));
                nameList.add(X0);
                valueList.add(x0);
                nameList.add(Z0);
                valueList.add(z0);
                nameList.add(ENCODER_DELTA);
                valueList.add(encoderDelta);
                nameList.add(DELTA_0);
                valueList.add(delta0);
                nameList.add(GAMMA_0);
                valueList.add(gamma0);
                nameList.add(PIXEL_SIZE);
                valueList.add(pixelSize);
                nameList.add(DISTANCE);
                valueList.add(distance);
                nameList.add(GAIN);
                valueList.add(gain);
                nameList.add(BIAS);
                valueList.add(bias);
                nameList.add(DETECTOR_UNCERTAINTY);
                valueList.add(detectorBasedUncertainty);
                nameList.add(LAMBDA);
                valueList.add(lambda);
                nameList.add(EXPOSURE);
                valueList.add(exposure);
                nameList.add(DELAY);
                valueList.add(delay);
                nameList.add(TWO_THETA_VALUE);
                valueList.add(twoThetaValue);
                nameList.add(TWO_THETA_DELTA);
                valueList.add(twoThetaDelta);
                nameList.add(Q_VALUE);
                valueList.add(qValue);
                nameList.add(Q_DELTA);
                valueList.add(qDelta);
                nameList.add(PSI_STEP);
                valueList.add(psiStep);
                nameList.add(NORMALIZED);
                valueList.add(normalize);
                for (int index = 0; index < length; index++) {
                    String miName = MI + index;
                    String mi = NexusUtils.getStringValue(group.getDataItem(miName), null);
                    nameList.add(miName);
                    valueList.add(mi);
                }
                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(NexusUtils.getDoubleValue(group, NORMALIZATION_FACTOR, ONE));
                parameterNames = nameList.toArray(new String[nameList.size()]);
                parameters = valueList.toArray();
                // The temporary lists are cleared only after their contents have been copied into
                // the arrays.
                nameList.clear();
                valueList.clear();
            } else {
                parameterNames = PARAMETERS;
                parameters = new Object[] { x0, z0, encoderDelta, delta0, gamma0, pixelSize, distance, gain, bias,
                        detectorBasedUncertainty, lambda, exposure, delay, twoThetaValue, twoThetaDelta, qValue, qDelta, psiStep,
                        normalize, null, null, null };
            }
        }
        // Only one result slot is filled: each stored map found for a FORMER_KNOWN_RESULTS name
        // replaces the previous one, so the slot ends with the last name present, or null if none
        // is present.
        results = new Object[1];
        for (int i = 0; i < FORMER_KNOWN_RESULTS.length; i++) {
            Object tmpResult = NexusUtils.extractArrayValue(group,
                    "map_AzProfileGaussianFit_" + FORMER_KNOWN_RESULTS[i], false);
            if (tmpResult != null) {
                results[0] = tmpResult;
            }
        }
        return new Object[][] { parameterNames, parameters, FORMER_KNOWN_RESULTS, results };
    }

    /**
     * Looks up labels by the fit's macro string; the map holds only the keys "GaussianSum (LMA)"
     * and "LorentzianSum (LMA)", and the labels come back in insertion order.
     */
    private String[] getResultNamesOfFit(AbstractRunnableFit loadedFit) {
        Collection<String> mapFit = MAPGUESSFITLABELS.get(loadedFit.getMacro()).values();
        return mapFit.toArray(new String[mapFit.size()]);
    }

    /**
     * Appends fitParameters after parameters in one array, e.g. 3 values and 15 strings give 18
     * entries; both inputs must be non-null.
     */
    private Object[] concatParametersArray(Object[] parameters, Object[] fitParameters) {
        List<Object> listParameters = new LinkedList<Object>();
        for (int i = 0; i < parameters.length; i++) {
            listParameters.add(parameters[i]);
        }
        for (int j = 0; j < fitParameters.length; j++) {
            listParameters.add(fitParameters[j]);
        }
        return listParameters.toArray();
    }

    /**
     * Same concatenation for names: lengths 3 and 15 give an 18-element array with the fit names
     * starting at index 3.
     */
    private String[] concatParametersNameArray(String[] parameters, String[] fitParameters) {
        String[] parametersName = new String[parameters.length + fitParameters.length];
        for (int i = 0; i < parameters.length; i++) {
            parametersName[i] = parameters[i];
        }
        for (int j = 0; j < fitParameters.length; j++) {
            parametersName[j + parameters.length] = fitParameters[j];
        }
        return parametersName;
    }

    /**
     * Encodes the fit settings as strings: macro, min, max, each guess, then each lock flag. For
     * example, guesses {1.0, 2.0}, locks {1, 0} and bounds {0, 90} give [macro, "0.0", "90.0",
     * "1.0", "2.0", "true", "false"]. A lock entry missing from a shorter or null lock array reads
     * as false.
     */
    private String[] buildFitParameters(String macroFit, double[] minMax, double[] guessedValues, long[] lockedGuesses)
            throws MacroCompatibilityException {
        String[] fitParameters = null;
        if (guessedValues != null) {
            // fit name, min, max, then all initial guesses followed by all locked flags
            int size = (guessedValues.length * 2) + 3;
            fitParameters = new String[size];
            fitParameters[0] = macroFit;
            fitParameters[1] = Double.toString(minMax[0]);
            fitParameters[2] = Double.toString(minMax[1]);
            for (int i = 3; i < guessedValues.length + 3; i++) {
                fitParameters[i] = Double.toString(guessedValues[i - 3]);
                fitParameters[i + guessedValues.length] = Boolean.toString(
                        lockedGuesses != null && i - 3 < lockedGuesses.length && lockedGuesses[i - 3] == 1);
            }
        } else {
            throw new MacroCompatibilityException(
                    "Unable to run calculation with this initial guesses, please check your macro ! ");
        }

        return fitParameters;
    }

    /**
     * Records the call as macro text in macroSource: OPERATION_NAME applied to a parenthesised,
     * comma-separated list of name/value pairs; failures are logged, not thrown.
     */
    private void transmitParametersData(double encoderDelta, double twoThetaValue, double twoThetaDelta, double qValue,
            double qDelta, double psiStep, boolean isQmode, SigmaType sigmaType, String fitFunction, double[] minMax,
            double[] guessedValues, long[] lockedGuesses, boolean normalize, String[] mis, float normalizationFactor) {

        StringBuilder paramBuilder = new StringBuilder("(");
        addParameter(FIT_NAME, fitFunction, paramBuilder).append(",");
        addParameter(ENCODER_DELTA, encoderDelta, paramBuilder).append(",");
        addParameter(TWO_THETA_VALUE, twoThetaValue, paramBuilder).append(",");
        addParameter(TWO_THETA_DELTA, twoThetaDelta, paramBuilder).append(",");
        addParameter(Q_VALUE, qValue, paramBuilder).append(",");
        addParameter(Q_DELTA, qDelta, paramBuilder).append(",");
        addParameter(PSI_STEP, psiStep, paramBuilder).append(",");
        addParameter(Q_MODE, isQmode, paramBuilder).append(",");
        // Sigma Type
        addParameter("sigmaType", sigmaType, paramBuilder).append(",");
        // Fit bounds
        addParameter(PSI_MIN, minMax[0], paramBuilder).append(",");
        addParameter(PSI_MAX, minMax[1], paramBuilder).append(",");

        // Add initial guesses and their locked flags
        if ((guessedValues != null && lockedGuesses != null) && guessedValues.length == lockedGuesses.length) {
            // Reached only when both arrays exist with equal length, writing e.g.
            // guess_ini=[1.0;2.0],guess_locked=[1;0], and otherwise leaving the guesses out of the
            // macro text entirely.
            addGuessParameter(guessedValues, lockedGuesses, GUESS_INI, GUESS_LOCKED, paramBuilder);
        }
        addParameter(NORMALIZED, normalize, paramBuilder).append(",");
        // Arrays.toString writes the monitor names as "[m1, m2]", or "null" when none are given.
        addParameter(MI, Arrays.toString(mis), paramBuilder).append(",");
        addParameter(NORMALIZATION_FACTOR, normalizationFactor, paramBuilder).append(")");
        try {
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(OPERATION_NAME, paramBuilder.toString()));
        } catch (Exception e) {
            // Logged under a logger named by the application id rather than this class's LOGGER.
            LoggerFactory.getLogger(computeApplicationId()).error("Could not set macroSource", e);
        }
    }

    /**
     * Same run as azimuthalIntensityAndFit with the arguments reordered; it adds no logic of its
     * own.
     */
    public void azProfileAndGaussianFit(OperationManager operationManager, double encoderDelta, double twoThetaValue,
            double twoThetaDelta, double qValue, double qDelta, double psiStep, boolean isQmode, boolean normalize, String[] mis,
            float normalizationFactor, SigmaType sigmaType, AbstractRunnableFit fit, String fitName, double[] minMax,
            double[] guessesInit, boolean[] guessesLocked) {
        // launch the profile and fit operations
        azimuthalIntensityAndFit(operationManager, minMax, guessesInit, guessesLocked, normalize, mis, normalizationFactor, fit,
                fitName, encoderDelta, twoThetaValue, twoThetaDelta, qValue, qDelta, psiStep, isQmode, sigmaType);
    }

    @Override
    public FitManager getFitManager() {
        return ObjectUtils.recoverObject(fitManagerReference);
    }

    @Override
    public void setFitManager(FitManager manager) {
        // Null clears the reference; any other manager is held weakly.
        fitManagerReference = manager == null ? null : new WeakReference<FitManager>(manager);
    }

    @Override
    public Collection<FitNode> getAllFitsSelected() {
        // Stays null when no fit manager is available.
        Collection<FitNode> fitNodes = null;
        FitManager fitManager = getFitManager();
        if (fitManager != null) {
            fitNodes = fitManager.getAllFitsSelectedOperationrTree();
        }
        return fitNodes;
    }

    public Collection<OperationNode> getOperationNodes() {
        Collection<OperationNode> operationNodes = null;
        // When several listeners are operation controllers, the selection of the last one is
        // returned; null if there are none.
        for (IOperationCalculatorListener listener : operationCalculatorListeners) {
            if ((listener != null) && (listener instanceof OperationController)) {
                operationNodes = ((OperationController) listener).getSelectedOperationNodesInOperationTree(this);
            }
        }
        return operationNodes;
    }

    /**
     * Built once at class load with the outer map wrapped unmodifiable; the inner LinkedHashMaps
     * keep symbol order, which fixes the order of result names.
     */
    private static Map<String, LinkedHashMap<String, String>> initFitLabels() {
        HashMap<String, LinkedHashMap<String, String>> result = new HashMap<String, LinkedHashMap<String, String>>();
        LinkedHashMap<String, String> fitGaussianLabels = new LinkedHashMap<String, String>();
        LinkedHashMap<String, String> fitLorentzianLabels = new LinkedHashMap<String, String>();

        fitGaussianLabels.put("\u03c3", "SigmaPsi");
        fitGaussianLabels.put("\u03bc", "Psi0");
        fitGaussianLabels.put("h", "Imax");
        fitGaussianLabels.put("a", "a");
        fitGaussianLabels.put("b", "b");
        fitGaussianLabels.put("c", "c");
        fitLorentzianLabels.put("\u0393", "Gamma0");
        fitLorentzianLabels.put("x0", "x0");
        fitLorentzianLabels.put("h", "IntL");
        fitLorentzianLabels.put("a", "a");
        fitLorentzianLabels.put("b", "b");
        result.put("GaussianSum (LMA)", fitGaussianLabels);
        result.put("LorentzianSum (LMA)", fitLorentzianLabels);

        return Collections.unmodifiableMap(result);
    }

    /**
     * Unlike initFitLabels, the inner maps are plain HashMaps with no fixed iteration order, and
     * the Gaussian mu and sigma keys are the HTML entities "&mu;" and "&sigma;".
     */
    private static Map<String, Map<String, String>> initFitFunctionLabels() {
        HashMap<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        HashMap<String, String> fitGaussianLabels = new HashMap<String, String>();
        HashMap<String, String> fitLorentzianLabels = new HashMap<String, String>();

        fitGaussianLabels.put("h", "Imax");
        fitGaussianLabels.put("a", "a");
        fitGaussianLabels.put("b", "b");
        fitGaussianLabels.put("c", "c");
        fitGaussianLabels.put("&mu;", "Psi0");
        fitGaussianLabels.put("&sigma;", "SigmaPsi");
        fitLorentzianLabels.put("h", "IntL");
        fitLorentzianLabels.put("x0", "x0");
        fitLorentzianLabels.put("\u0393", "Gamma0");
        fitLorentzianLabels.put("a", "a");
        fitLorentzianLabels.put("b", "b");

        result.put("GaussianSum (LMA)", fitGaussianLabels);
        result.put("LorentzianSum (LMA)", fitLorentzianLabels);

        return Collections.unmodifiableMap(result);
    }

    /**
     * fitKey must be one of the two fit names held in the map; key is a fit symbol, e.g. "h" gives
     * "Imax" for the Gaussian sum.
     */
    public String getFitGuessLabel(String fitKey, String key) {
        return MAPGUESSFITLABELS.get(fitKey).get(key);
    }

    /**
     * Expects the function-text symbol form, so the Gaussian mu is looked up here as "&mu;" rather
     * than as the Unicode character.
     */
    public String getFitFunctionGuessLabel(String fitKey, String key) {
        return MAPGUESSFITFUNCTIONLABELS.get(fitKey).get(key);
    }

    /**
     * Both arrays are written with a trailing comma, since more pairs always follow them in the
     * macro text.
     */
    protected StringBuilder addGuessParameter(double[] guessedValues, long[] lockedGuesses, String guessName,
            String lockedGuessName, StringBuilder paramBuilder) {
        addArrayParameter(guessName, guessedValues, paramBuilder).append(",");
        return addArrayParameter(lockedGuessName, lockedGuesses, paramBuilder).append(",");
    }

    /**
     * Writes name=[v0;v1;...], e.g. {1, 0} gives "guess_locked=[1;0]"; an empty array gives
     * name=[]. A null builder is replaced by a new one, and a null name writes nothing.
     */
    protected StringBuilder addArrayParameter(final String name, long[] lockedGuesses, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append("=").append("[");
            for (int i = 0; i < lockedGuesses.length; i++) {
                result.append(lockedGuesses[i]);
                if (i < (lockedGuesses.length - 1)) {
                    result.append(";");
                }
            }
            result.append("]");
        }
        return result;
    }

    /**
     * Double version of the same format, e.g. {1.0, 2.5} gives "guess_ini=[1.0;2.5]".
     */
    protected StringBuilder addArrayParameter(final String name, double[] values, StringBuilder builder) {
        StringBuilder result = builder;
        if (result == null) {
            result = new StringBuilder();
        }
        if (name != null) {
            result.append(name).append("=").append("[");
            for (int i = 0; i < values.length; i++) {
                result.append(values[i]);
                if (i < (values.length - 1)) {
                    result.append(";");
                }

            }
            result.append("]");
        }
        return result;
    }

}
