/*
 * Gathers the current image around a circle, fits the resulting spectrum with a six-parameter fit
 * and stores the fitted values. circleGaussianFit drives the work. It calls
 * createAndCalculateCircleGatheringOperation to obtain the gathered spectrum, fitOperation to run
 * the fit through the weakly held FitManager, and then writes the six values either as one array
 * or into per-position stacks of an OperationData kept in operationMap. The other methods serve
 * the same operation from other sides: recovering parameters and results from a data group,
 * building azimuthal operation data together with its macro text, and computing azimuthal
 * intensity with a Q-constant or 2θ-constant abscissa calculator.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.data.operation.ParametersAzimuthal;
import fr.ixsario.fusion.image.data.operation.ParametersCircleGathering;
import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.fusion.image.view.scale.QScale;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.fit.FitException;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.FlatMatrixCalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;
import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;
import fr.ixsario.numericalcomputing.tools.abscissa.QConstCalculator;
import fr.ixsario.numericalcomputing.tools.abscissa.TwoThetaConstCalculator;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.cdma.interfaces.IGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perform an azimuthal gathering of image around a specific point and return a spectrum
 * 
 */
public class CircleGatheringAndGaussianFitCalculator extends AbstractOperationAroundCircleGatheringCalculator
        implements IFitOperation {

    /**
     * Used only for the trace output of the fit range in circleGaussianFit.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CircleGatheringAndGaussianFitCalculator.class
            .getName());

    // Operation Names
    public final static String CG_GAUSSIANFIT_OPERATION_NAME = "circleIntGaussFit";
    /**
     * Returned by getOtherOperationNames, so this calculator also answers to these two names
     * besides CG_GAUSSIANFIT_OPERATION_NAME.
     */
    public final static String[] OTHER_OPERATION_NAMES = new String[] { "azimAt2Theta", "azimAtQ" };

    // Fit macro specific parameters
    private final static String INI = "_ini";
    /**
     * Suffixes joined to a fit parameter symbol to name its initial value and its lock flag in the
     * macro text, for example "h" gives "h_ini" and "h_locked".
     */
    private final static String LOCKED = "_locked";

    /**
     * When an initial guess is NaN, circleGaussianFit substitutes the literals 1, 1, 1, 0, 0, 0
     * for h, mu, sigma, a, b and c, which are the same values as these defaults.
     */
    public final static double DEFAULT_H = 1;
    public final static double DEFAULT_MU = 1;
    public final static double DEFAULT_SIGMA = 1;
    public final static double DEFAULT_A = 0;
    public final static double DEFAULT_B = 0;
    public final static double DEFAULT_C = 0;

    public static final String CENTER_X = "centerX";
    public static final String CENTER_Z = "centerZ";

    // Operation result names
    private final static String RADIAL_INTENSITY_RESULT_NAME = "RadialIntensity";
    /**
     * Equal to the operation name. recoverParametersAndResults first looks up the intensity data
     * item under this name and only then falls back to RADIAL_INTENSITY_RESULT_NAME.
     */
    public final static String CG_GAUSSIANFIT_RESULT_NAME = "circleIntGaussFit";
    public final static String SIGMA_RESULT_NAME = "Sigma";
    /**
     * Index i of this array names slot i of the six-value fit result, whose order is sigma, mu, h,
     * a, b, c. So "sigmaq" holds sigma, "q0" holds mu and "Imax" holds h.
     */
    public final static String[] KNOWN_RESULTS = new String[] { "sigmaq", "q0", "Imax", "a", "b", "c" };
    /**
     * Returned by recoverParametersAndResults instead of KNOWN_RESULTS when the intensity was
     * found only under RADIAL_INTENSITY_RESULT_NAME.
     */
    public final static String[] FORMER_KNOWN_RESULTS = new String[] { "sigmaq", "q0", "Imax", "a", "b", "c" };
    public final static String[] EFFECTIVE_RESULTS = new String[] { "sigmaq", "q0", "Imax", "a", "b", "c" };
    /**
     * The uncertainty result, read back from the item named "Sigma".
     */
    public final static String[] ERROR_RESULTS = new String[] { SIGMA_RESULT_NAME, };
    /**
     * The abscissa result, read back from the item named "psi".
     */
    public final static String[] SCALE_RESULTS = new String[] { "psi", };
    public final static String[] PROPERTIES_TO_CHECK = new String[] { "X0", "Z0", "EncoderDelta", "Delta0", "Gamma0",
            "PixelSize", "XBin", "Distance", "DetectorGain", "DetectorBias", "WaveLength", "ExposureTime",
            "ShutterCloseDelay", "MiList" };

    /**
     * Keys under which parameters are written by createOperationData and read back by
     * recoverParametersAndResults. NORMALIZATION_COUNT appears only in the multi-mi layout, where
     * MI and MI_INTENSITY also receive a numeric suffix per entry.
     */
    public final static String X0 = "x0";
    public final static String Z0 = "z0";
    public final static String Q_MIN = "qMin";
    public final static String Q_MAX = "qMax";
    public final static String ENCODER_DELTA = "encoderDelta";
    public final static String SIGMA_DELTA_PSI_FACTOR = "factor";
    public final static String DELTA_0 = "delta0";
    public final static String GAMMA_0 = "gamma0";
    public final static String TWO_THETA_VALUE = "twoThetaValue";
    public final static String TWO_THETA_DELTA = "twoThetaDelta";
    public final static String Q_VALUE = "qValue";
    public final static String Q_DELTA = "qDelta";
    public final static String PSI_STEP = "psiStep";
    public final static String PIXEL_SIZE = "pixelSize";
    public final static String PIXEL_SPLIT = "pixelSplit";
    public final static String DISTANCE = "distance";
    public final static String GAIN = "gain";
    public final static String BIAS = "bias";
    public final static String USE_BIAS = "useBias";
    public final static String DETECTOR_UNCERTAINTY = "detectorBasedUncertainty";
    public final static String LAMBDA = "lambda";
    public final static String EXPOSURE = "exposureTime";
    public final static String DELAY = "shutterCloseDelay";
    public final static String NORMALIZED = "normalize";
    public final static String MI = "mi";
    public final static String MI_INTENSITY = "miIntensity";
    public final static String NORMALIZATION_FACTOR = "normalizationFactor";
    public final static String NORMALIZATION_COUNT = "normalizationCount";

    // Fit parameters
    public final static String H_INI = "h" + INI;
    public final static String H_FIXED = "h" + LOCKED;
    public final static String MU_INI = "\u03BC" + INI;
    public final static String MU_FIXED = "\u03BC" + LOCKED;
    public final static String SIGMA_INI = "\u03C3" + INI;
    public final static String SIGMA_FIXED = "\u03C3" + LOCKED;
    public final static String A_INI = "a" + INI;
    public final static String A_FIXED = "a" + LOCKED;
    public final static String B_INI = "b" + INI;
    public final static String B_FIXED = "b" + LOCKED;
    public final static String C_INI = "c" + INI;
    public final static String C_FIXED = "c" + LOCKED;

    /**
     * The fixed parameter layout used when there is a single mi or none. The value array built in
     * the single-mi branch of createOperationData lists its 22 values in exactly this order.
     */
    public final static String[] PARAMETERS = new String[] { X0, Z0, ENCODER_DELTA, DELTA_0, GAMMA_0, PIXEL_SIZE,
            DISTANCE, GAIN, BIAS, DETECTOR_UNCERTAINTY, LAMBDA, EXPOSURE, DELAY, TWO_THETA_VALUE, TWO_THETA_DELTA,
            Q_VALUE, Q_DELTA, PSI_STEP, NORMALIZED, MI, MI_INTENSITY, NORMALIZATION_FACTOR };

    /**
     * Held weakly, so this calculator does not keep the manager alive. Every reader goes through
     * getFitManager, and fitOperation and getAllFitsSelected treat a null manager as "no fit
     * available".
     */
    private WeakReference<FitManager> fitManagerReference = null;
    /**
     * The scale handed to FitManager when preparing a fit, returned through getDefaultScale so
     * that subclasses can change it.
     */
    protected IViewScale defaultScale = new QScale();

    /**
     * Returns a primitive long array corresponding to a primitive boolean array
     * 
     * @param values The primitive boolean array
     * @return The primitive long array
     */
    protected long[] toLongArray(final boolean... values) {
        // Maps true to 1 and false to 0 position by position. For example, (true, false, false)
        // gives [1, 0, 0], and a null array gives null. The result carries the lock flags to
        // FitManager.doFit.
        final long[] result;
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
     * Apply Circle Gathering and Gaussian Fit operation on current roi image
     * 
     * @param runAllOperations whether to run all operations (not only circle gathering)
     * @param operationManager the {@link OperationManager} to use
     * @param pixelSplit Whether to use pixel split
     * @param useBias Whether to use bias
     * @param minMax minimum and maximum q (same scale type as circle gathering)
     * @param hInit initial h value
     * @param muInit initial mu value
     * @param sigmaInit initial sigma value
     * @param aInit initial a value
     * @param bInit initial b value
     * @param cInit initial c value
     * @param hLocked whether h value is fixed
     * @param muLocked whether mu value is fixed
     * @param sigmaLocked whether sigma value is fixed
     * @param aLocked whether a value is fixed
     * @param bLocked whether b value is fixed
     * @param cLocked whether c value is fixed
     * @param normalize <code>true</code> if the result has to be divided by count
     * @param mis the mi present in header and their intensities
     * @param normalizationFactor the normalization factor
     * @param transmitData whether to trigger operation data change
     * @param fit the {@link AbstractRunnableFit} to use
     * @param sigmaType the {@link SigmaType} to use for sigma computation
     */
    public synchronized void circleGaussianFit(boolean runAllOperations, OperationManager operationManager,
            boolean pixelSplit, boolean useBias, double[] minMax, double hInit, double muInit, double sigmaInit,
            double aInit, double bInit, double cInit, boolean hLocked, boolean muLocked, boolean sigmaLocked,
            boolean aLocked, boolean bLocked, boolean cLocked, boolean normalize, String[] mis,
            float normalizationFactor, boolean transmitData, AbstractRunnableFit fit, SigmaType sigmaType) {

        // Runs under the instance lock for the whole gathering, fit and store sequence, so two
        // calls on the same calculator cannot interleave their use of operationIndex or of the
        // shared result stacks.
        OperationData circleGaussianFitData = null;
        IImageContext imageContext = null;
        int[] position = null;
        int[] stackShape = null;
        boolean shouldCreateData = false;
        int globalIndex = -1;
        // Guesses are ordered h, mu, sigma, a, b, c. The result below uses a different order
        // (sigma, mu, h, a, b, c) that matches KNOWN_RESULTS.
        double[] guessedValues = new double[6];
        // Starts as six zeros and is replaced only when the fit returns all six values. Skipping
        // the fit, a failed fit or one missing value therefore stores zeros at this position.
        double[] result = new double[6];
        // A NaN guess means "not set", so for example hInit = NaN gives guessedValues[0] = 1, and
        // aInit = NaN gives 0.
        guessedValues[0] = Double.isNaN(hInit) ? 1 : hInit;
        guessedValues[1] = Double.isNaN(muInit) ? 1 : muInit;
        guessedValues[2] = Double.isNaN(sigmaInit) ? 1 : sigmaInit;
        guessedValues[3] = Double.isNaN(aInit) ? 0 : aInit;
        guessedValues[4] = Double.isNaN(bInit) ? 0 : bInit;
        guessedValues[5] = Double.isNaN(cInit) ? 0 : cInit;
        final long[] lockedGuesses = toLongArray(hLocked, muLocked, sigmaLocked, aLocked, bLocked, cLocked);

        // With no range given, the pair +∞, −∞ is used, so fitOperation always receives a
        // two-element array from this method and never takes its null-range branch.
        if (minMax == null) {
            minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        }

        // Without a viewer the dimensions become -1, and the position and stack shape come from
        // the positions field instead of an image context.
        final IRoiImageViewer imageViewer = getMaskedImageViewer();
        int dimX, dimY;
        if (imageViewer == null) {
            dimX = dimY = -1;
            position = positions;
            stackShape = getStackShape(position);
        } else {
            dimX = imageViewer.getDimX();
            dimY = imageViewer.getDimY();

            // An image context supplies its own position and stack shape. When results are not
            // global, it also supplies a global operation index that the new OperationData
            // receives below.
            if (imageViewer instanceof IImageContext) {
                imageContext = (IImageContext) imageViewer;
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

        Integer index;
        // Global results share one OperationData per operation index, taken from the image context
        // or from operationIndex (post-incremented). It is reused when operationMap already holds
        // it. Non-global results leave the index null and always create new data.
        if (isMakeGlobalResult()) {
            if (imageContext != null) {
                index = imageContext.getNextOperationIndex();
            } else {
                index = operationIndex++;
            }
            circleGaussianFitData = operationMap.get(index);
            if (circleGaussianFitData == null) {
                shouldCreateData = true;
            }
        } else {
            index = null;
            shouldCreateData = true;
        }

        // Only in this mode are the gathering and the fit performed. Otherwise the zero result is
        // stored.
        if (runAllOperations) {
            OperationData operationCircleGathering = createAndCalculateCircleGatheringOperation(operationManager,
                    imageViewer, imageContext, index, position, stackShape, useBias, dimX, dimY, normalize,
                    normalizationFactor, mis, pixelSplit, transmitData, sigmaType);
            Fit fitProcessing = fitOperation(operationCircleGathering, fit, minMax, guessedValues, lockedGuesses);
            if (fitProcessing != null) {
                // Get results (ie: sigma, mu, h, a, b and c)
                Number numberSigmaValue = FitUtils.getResultValue(fitProcessing.getMacro(), "\u03c3");
                Number numberMuValue = FitUtils.getResultValue(fitProcessing.getMacro(), "\u03bc");
                Number numberHValue = FitUtils.getResultValue(fitProcessing.getMacro(), "h");
                Number numberAValue = FitUtils.getResultValue(fitProcessing.getMacro(), "a");
                Number numberBValue = FitUtils.getResultValue(fitProcessing.getMacro(), "b");
                Number numberCValue = FitUtils.getResultValue(fitProcessing.getMacro(), "c");

                if ((numberSigmaValue != null) && (numberMuValue != null) && (numberHValue != null)
                        && (numberAValue != null) && (numberBValue != null) && (numberCValue != null)) {
                    double sigmaResult = numberSigmaValue.doubleValue();
                    double muResult = numberMuValue.doubleValue();
                    double hResult = numberHValue.doubleValue();
                    double aResult = numberAValue.doubleValue();
                    double bResult = numberBValue.doubleValue();
                    double cResult = numberCValue.doubleValue();
                    result = new double[] { sigmaResult, muResult, hResult, aResult, bResult, cResult };
                }
            }
        }

        // minMax is never null at this point, because the method replaced a null range above.
        if (LOGGER.isTraceEnabled()) {
            if (minMax != null) {
                LOGGER.trace("circleGatheringAndGaussianFitCalculator circleGaussianFit() QMin : " + minMax[0]);
                LOGGER.trace("circleGatheringAndGaussianFitCalculator circleGaussianFit() QMax : " + minMax[1]);
            }
        }

        if (shouldCreateData) {

            // New data is registered with the PARAMETERS names and no parameter values. Its result
            // names are the six KNOWN_RESULTS.
            String origin = getExperimentUri();
            String shortOrigin = createShortOrigin();
            String imagePosition = getImagePosition(position);

            circleGaussianFitData = createOperationData(imageContext, CG_GAUSSIANFIT_RESULT_NAME, origin, shortOrigin,
                    imagePosition, dimX, dimY, null, PARAMETERS);

            if (circleGaussianFitData != null) {
                // Non-global data takes the index reserved from the image context. It stays -1
                // when there was no image context.
                if (!isMakeGlobalResult()) {
                    circleGaussianFitData.setIndex(globalIndex);
                }
                circleGaussianFitData.setResultNames(getKnownResultNames());
                if (index != null) {
                    // If an entry for this index already exists, that entry is kept and used, so
                    // every write for the index lands in the same OperationData.
                    OperationData tmp = operationMap.putIfAbsent(index, circleGaussianFitData);
                    if (tmp != null) {
                        circleGaussianFitData = tmp;
                    }
                }
            }
        }
        if (circleGaussianFitData != null) {
            // The stored result must be an Object[], or null when the stacks have not been built
            // yet.
            Object[] circleGaussianFitDataResult = (Object[]) circleGaussianFitData.getResult();
            // Without an index the data belongs to this call alone. It receives the flat six-value
            // array and is transmitted at once.
            if (index == null) {
                circleGaussianFitData.setResult(result);

                // transmit circle gathering of gaussian fit
                transmitOperationData(circleGaussianFitData);
            } else {
                if (circleGaussianFitDataResult == null) {
                    // Checked again under the data's own lock, so only one caller builds the
                    // stacks. They are built only when the position has one coordinate per stack
                    // dimension.
                    synchronized (circleGaussianFitData) {
                        circleGaussianFitDataResult = (Object[]) circleGaussianFitData.getResult();
                        if ((circleGaussianFitDataResult == null) && (stackShape != null)
                                && (position.length == stackShape.length)) {
                            circleGaussianFitDataResult = (Object[]) createPointStacks(6, stackShape);
                            circleGaussianFitData.setResult(circleGaussianFitDataResult);
                        }
                    }
                }

                if (circleGaussianFitDataResult != null) {
                    // get arrays for each pixel (avoiding transmitting during synchronization)
                    Object firstResult = circleGaussianFitDataResult[0];
                    Object secondResult = circleGaussianFitDataResult[1];
                    Object thirdResult = circleGaussianFitDataResult[2];
                    Object fourthResult = circleGaussianFitDataResult[3];
                    Object fifthResult = circleGaussianFitDataResult[4];
                    Object sixResult = circleGaussianFitDataResult[5];

                    int pos;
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
                    // Global per-position data is transmitted after each point only in continuous
                    // mode. Otherwise nothing is transmitted from here.
                    if (isContinuousSend()) {
                        transmitOperationData(circleGaussianFitData);
                    }
                }
            }
        }
    }

    /**
     * Creates and calculate circle gathering operation
     * 
     * @param operationManager
     * @param imageViewer
     * @param imageContext
     * @param index
     * @param position
     * @param stackShape
     * @param useBias
     * @param dimX
     * @param dimY
     * @param normalize
     * @param normalizationFactor
     * @param mis
     * @param pixelSplit
     * @param transmitData
     * @param sigmaType
     * @return
     */
    protected OperationData createAndCalculateCircleGatheringOperation(OperationManager operationManager,
            final IRoiImageViewer imageViewer, final IImageContext imageContext, final Integer index,
            final int[] position, final int[] stackShape, final boolean useBias, int dimX, int dimY,
            final boolean normalize, final float normalizationFactor, String[] mis, final boolean pixelSplit,
            final boolean transmitData, final SigmaType sigmaType) {
        // Builds a ParametersCircleGathering from the acquisition manager and the call arguments.
        // It then lets circleGatheringCalculator recover or create the gathering data for this
        // index and compute it on the current image.
        IAcquisitionDataManager acquisitionDataManager;
        acquisitionDataManager = getAcquisitionDataManager();
        ParametersCircleGathering parametersCircleGathering = null;
        OperationData circleGatheringData = null;

        // The same parameter object is given to both the creation step and the calculation step,
        // so the data and its computed values describe the same settings.
        parametersCircleGathering = new ParametersCircleGathering(circleGatheringCalculator, acquisitionDataManager,
                position, stackShape, useBias, dimX, dimY, mis, normalizationFactor, pixelSplit,
                sigmaType);

        // Recover operation data or create it and calculate the result on current
        // image data. That operation data can be displayed
        // if afterwards we click on a pixel inside the image.
        // as it will test if the requested result set on the RHS.
        circleGatheringData = circleGatheringCalculator.createCircleGatheringOperationData(imageContext, index,
                parametersCircleGathering, normalize, transmitData);

        // no image or operation not performed
        if (circleGatheringData != null) {
            // Skipped when no data could be created, in which case null is returned and
            // fitOperation then returns no fit.
            circleGatheringCalculator.calculateCirlceGatheringOnCurrentImage(circleGatheringData,
                    parametersCircleGathering, imageViewer, normalize, transmitData);
        }
        return circleGatheringData;
    }

    /**
     * Performs a gaussian fit on an {@link OperationData} built from a circle gathering operation
     * 
     * @param operation the {@link OperationData} built from a circle gathering operation
     * @param macro The {@link AbstractRunnableFit} to use
     * @param minMax the minimum and maximum q (same scale type as circle gathering)
     * @param guessedValues the initial guessed values (h, mu, sigma, a, b and c)
     * @param lockedGuesses the locked values
     * @return the computed {@link Fit}. <code>null</code> if no fit is performed.
     */
    protected Fit fitOperation(OperationData operation, AbstractRunnableFit macro, double[] minMax,
            double[] guessedValues, long[] lockedGuesses) {
        // Returns null when there is no operation, no fit manager or a range that is not two
        // elements long, and also when doFit reports failure. A FitException is printed rather
        // than propagated.
        Fit fitProcessing = null;
        // Always true, so the guesses and the lock flags are always passed to doFit.
        boolean useGuesses = true;
        boolean fitOk = false;
        if (operation != null) {
            FitManager fitManager = getFitManager();
            IViewScale scale = getDefaultScale();
            if (fitManager == null) {
                return fitProcessing;
            }
            try {
                // Only a null range asks the manager to derive bounds from the scale.
                // circleGaussianFit never passes null.
                if (minMax == null) {
                    fitManager.updateBoundsFromScale(operation, scale, minMax, true);
                }
                if (minMax != null && minMax.length == 2) {
                    // The data is prepared on the default scale and restricted to
                    // minMax[0]..minMax[1]. The same bounds are then given to doFit.
                    fitProcessing = fitManager.prepareDataForFit(operation, macro, scale, true, minMax[0], minMax[1],
                            false);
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

    /**
     * Returns the default scale<br />
     * Overriding classes may need to set a default scale.
     * 
     * @return An {@link IViewScale}.
     */
    protected IViewScale getDefaultScale() {
        // A QScale unless a subclass overrides this method or replaces defaultScale.
        return defaultScale;
    }

    @Override
    public String getOperationName() {
        return CG_GAUSSIANFIT_OPERATION_NAME;
    }

    @Override
    public boolean hasOtherOperationNames() {
        // Always true, pairing with the two names in OTHER_OPERATION_NAMES.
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
    public String[] getErrorResultNames() {
        return ERROR_RESULTS;
    }

    @Override
    public Integer getTheoricResultRank(final String resultName) {
        // Each KNOWN_RESULTS name and the former "RadialIntensity" name map to SPECTRUM_RANK. Any
        // other name, for example "Sigma" or "psi", yields null.
        Integer rank = null;

        for (final String name : KNOWN_RESULTS) {
            if (name.equals(resultName)) {
                rank = SPECTRUM_RANK;
                break;
            }
        }
        if (rank == null) {
            if (RADIAL_INTENSITY_RESULT_NAME.equals(resultName)) {
                rank = SPECTRUM_RANK;
            }
        }

        return rank;
    }

    @Override
    public Object[][] recoverParametersAndResults(final IGroup group, final Object q, final boolean singleImage) {
        // Returns four arrays: parameter names, parameter values, result names and results, with
        // values aligned to names by index.
        Object[] results = null;
        Object[] parameters = null;

        // Missing entries fall back to ZERO, except the detector uncertainty (NAN) and the psi
        // step (ONE).
        final Double x0 = NexusUtils.getDoubleValue(group, X0, ZERO);
        final Double z0 = NexusUtils.getDoubleValue(group, Z0, ZERO);
        final Object encoderDelta = NexusUtils.extractDoubleOrArrayValue(group, ENCODER_DELTA, false);
        final Double delta0 = NexusUtils.getDoubleValue(group, DELTA_0, ZERO);
        final Double gamma0 = NexusUtils.getDoubleValue(group, GAMMA_0, ZERO);
        final Double pixelSize = NexusUtils.getDoubleValue(group, PIXEL_SIZE, ZERO);
        final Double distance = NexusUtils.getDoubleValue(group, DISTANCE, ZERO);
        final Double gain = NexusUtils.getDoubleValue(group, GAIN, ZERO);
        final Double bias = NexusUtils.getDoubleValue(group, BIAS, ZERO);
        final Double detectorBasedUncertainty = NexusUtils.getDoubleValue(group, DETECTOR_UNCERTAINTY, NAN);
        final Double lambda = NexusUtils.getDoubleValue(group, LAMBDA, ZERO);
        final Object exposure = NexusUtils.extractDoubleOrArrayValue(group, EXPOSURE, false);
        final Double delay = NexusUtils.getDoubleValue(group, DELAY, ZERO);
        final Integer count = NexusUtils.getIntValue(group, NORMALIZATION_COUNT, null);
        final Boolean normalize = NexusUtils.getBooleanValue(group, NORMALIZED, Boolean.FALSE);
        final Double twoThetaValue = NexusUtils.getDoubleValue(group, TWO_THETA_VALUE, ZERO);
        final Double twoThetaDelta = NexusUtils.getDoubleValue(group, TWO_THETA_DELTA, ZERO);
        final Double qValue = NexusUtils.getDoubleValue(group, Q_VALUE, ZERO);
        final Double qDelta = NexusUtils.getDoubleValue(group, Q_DELTA, ZERO);
        final Double psiStep = NexusUtils.getDoubleValue(group, PSI_STEP, ONE);
        // The sigma type is read from the "sigmaType" item and defaults to POISSON when the item
        // is absent or unrecognised.
        final SigmaType sigmaType = SigmaType.fromTypeName(NexusUtils.getStringValue(group.getDataItem("sigmaType"),
                null), SigmaType.POISSON);

        final String[] parameterNames;
        // With no normalization count, the fixed PARAMETERS layout applies, holding a single mi
        // and its intensities. The sigma type is appended after the named values.
        if (count == null) {
            parameterNames = PARAMETERS;
            final String mi = NexusUtils.getStringValue(group.getDataItem(MI), null);
            Object miIntensities = NexusUtils.extractArrayValue(group, MI_INTENSITY, true);
            Double normalizationFactor = NexusUtils.getDoubleValue(group, NORMALIZATION_FACTOR, ONE);
            parameters = new Object[] { x0, z0, encoderDelta, delta0, gamma0, pixelSize, distance, gain,
                    bias, detectorBasedUncertainty, lambda, exposure, delay, twoThetaValue, twoThetaDelta, qValue,
                    qDelta, psiStep, normalize, mi, miIntensities, normalizationFactor, sigmaType };
        } else {
            int length = count.intValue();
            // A non-negative count selects the multi-mi layout. With count 2, the names run
            // normalizationCount, x0 … normalize, mi0, mi1, miIntensity0, miIntensity1,
            // normalizationFactor, sigmaType.
            if (length > -1) {
                List<String> nameList = new ArrayList<String>();
                List<Object> valueList = new ArrayList<Object>();
                String miName;
                String mi;
                String miIntensityName;
                Object miIntensities;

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
                    miName = MI + index;
                    mi = NexusUtils.getStringValue(group.getDataItem(miName), null);
                    nameList.add(miName);
                    valueList.add(mi);
                }

                for (int index = 0; index < length; index++) {
                    miIntensityName = MI_INTENSITY + index;
                    miIntensities = NexusUtils.extractArrayValue(group, miIntensityName, false);
                    nameList.add(miIntensityName);
                    valueList.add(miIntensities);
                }

                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(NexusUtils.getDoubleValue(group, NORMALIZATION_FACTOR, Double.valueOf(1)));

                nameList.add("sigmaType");
                valueList.add(sigmaType);

                parameterNames = nameList.toArray(new String[nameList.size()]);
                parameters = valueList.toArray();
                // The arrays were already produced by toArray, so clearing the lists leaves them
                // untouched.
                nameList.clear();
                valueList.clear();
            } else {
                // A negative count falls back to the fixed layout, with null in place of the mi,
                // intensity, normalization factor and sigma type values.
                parameterNames = PARAMETERS;
                parameters = new Object[] { x0, z0, encoderDelta, delta0, gamma0, pixelSize, distance, gain,
                        bias, detectorBasedUncertainty, lambda, exposure, delay, twoThetaValue, twoThetaDelta, qValue,
                        qDelta, psiStep, normalize, null, null, null, null };
            }
        }

        // Data in the older layout stores the intensity under "RadialIntensity". Finding it there
        // switches the returned result names to FORMER_KNOWN_RESULTS.
        Object intensity = NexusUtils.extractArrayValue(group, CG_GAUSSIANFIT_RESULT_NAME, singleImage);
        boolean former = false;
        if (intensity == null) {
            intensity = NexusUtils.extractArrayValue(group, RADIAL_INTENSITY_RESULT_NAME, singleImage);
            former = true;
        }
        final Object sigma = NexusUtils.extractArrayValue(group, SIGMA_RESULT_NAME, singleImage);
        final Object psi = NexusUtils.extractArrayValue(group, "psi", singleImage);
        // Result order is intensity, sigma, psi. Any of them is null when its item is absent.
        results = new Object[] { intensity, sigma, psi };

        return new Object[][] { parameterNames, parameters, former ? FORMER_KNOWN_RESULTS : KNOWN_RESULTS, results };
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
    public Collection<FitNode> getAllFitsSelected() {
        // Returns null, not an empty collection, when no fit manager is reachable.
        Collection<FitNode> fitNodes = null;
        FitManager fitManager = getFitManager();
        if (fitManager != null) {
            fitNodes = fitManager.getAllFitsSelectedOperationrTree();
        }
        return fitNodes;
    }

    @Override
    public boolean hasDefaultAction() {
        // No default action is offered, so doDefaultAction below is left empty.
        return false;
    }

    @Override
    public void doDefaultAction() {
        // does nothing
    }

    /**
     * Adds a guessed parameter and its lock status to a parameter {@link StringBuilder}
     * 
     * @param guessedValues The whole array of guessed values
     * @param lockedGuesses The whole array of lock statuses
     * @param guessName The name of the guessed value to add
     * @param lockedGuessName The name of the lock status to add
     * @param index The index of the value in the guessed and lock status arrays
     * @param paramBuilder The {@link StringBuilder} (see "Recorder" from ImageJ)
     * @return the modified {@link StringBuilder}
     */
    protected StringBuilder addGuessParameter(double[] guessedValues, long[] lockedGuesses, String guessName,
            String lockedGuessName, int index, StringBuilder paramBuilder) {
        // Appends the guess and then its lock flag, each followed by a comma. Index 0 writes h_ini
        // then h_locked, and index 5 writes c_ini then c_locked.
        addParameter(guessName, guessedValues[index], paramBuilder).append(",");
        return addParameter(lockedGuessName, lockedGuesses[index], paramBuilder).append(",");
    }

    protected OperationData createOperationData(final IImageContext imageContext, Integer index,
            ParametersAzimuthal paramAzimuthal, boolean normalize, boolean pixelSplit, boolean useBias,
            double sigmaDeltaPsiFactor, double[] minMax, double[] guessedValues, long[] lockedGuesses) {
        // Builds azimuthal operation data from a ParametersAzimuthal. It records the settings as
        // macro text and as named parameters, gives the data an empty six-slot result, and
        // registers it under the index when there is one. It returns null when there is no
        // experiment URI.
        OperationData azimuthalIntensityData = null;
        Object[] azimuthalResult = null;

        short bias = paramAzimuthal.getBias();
        double detectorBasedUncertainty = paramAzimuthal.getDetectorBasedUncertainty();
        double pixelSize = paramAzimuthal.getPixelSize();
        double gain = paramAzimuthal.getGain();
        double distance = paramAzimuthal.getDistance();
        Object exposure = paramAzimuthal.getExposure();
        double delay = paramAzimuthal.getDelay();
        double lambda = paramAzimuthal.getLambda();
        int dimX = paramAzimuthal.getDimX();
        int dimY = paramAzimuthal.getDimY();
        double poniX = paramAzimuthal.getPoniX();
        double poniZ = paramAzimuthal.getPoniZ();
        double customDelta = paramAzimuthal.getCustomDelta();
        double twoThetaValue = paramAzimuthal.getTwoThetaValue();
        double twoThetaDelta = paramAzimuthal.getTwoThetaDelta();
        double qValue = paramAzimuthal.getQValue();
        double qDelta = paramAzimuthal.getQDelta();
        double psiStep = paramAzimuthal.getPsiStep();
        String[] mis = paramAzimuthal.getMis();
        String operationName = paramAzimuthal.getOperationName();
        double effectiveEncoderDelta = paramAzimuthal.getEffectiveEncoderDelta();
        double effectiveExposureTime = paramAzimuthal.getExposureTimeToUse();
        Object encoderDelta = paramAzimuthal.getEncoderDelta();
        double delta0 = paramAzimuthal.getDelta0();
        double gamma0 = paramAzimuthal.getGamma0();
        double[] misIntensities = paramAzimuthal.getMisIntensities();
        float normalizationFactor = paramAzimuthal.getNormalizationFactor();
        String origin = getExperimentUri();
        String shortOrigin = createShortOrigin();

        int[] position = paramAzimuthal.getPosition();
        String imagePosition = getImagePosition(position);

        // All creation depends on an experiment URI. Without one, nothing is built and null is
        // returned.
        if (origin != null) {

            // The macro text opens with "(". Each entry is followed by a comma, and the mi entry
            // closes it with ")". NaN bounds, NaN custom delta and NaN factor are omitted, and the
            // guesses are written only when both arrays hold six entries.
            StringBuilder paramBuilder = new StringBuilder("(");
            addParameter(PIXEL_SPLIT, pixelSplit, paramBuilder).append(",");
            addParameter(USE_BIAS, useBias, paramBuilder).append(",");
            if (minMax != null && minMax.length == 2) {
                if (!Double.isNaN(minMax[0])) {
                    addParameter(Q_MIN, minMax[0], paramBuilder).append(",");
                }
                if (!Double.isNaN(minMax[1])) {
                    addParameter(Q_MAX, minMax[1], paramBuilder).append(",");
                }
            }
            if (guessedValues != null && lockedGuesses != null && guessedValues.length == 6
                    && guessedValues.length == lockedGuesses.length) {
                addGuessParameter(guessedValues, lockedGuesses, H_INI, H_FIXED, 0, paramBuilder);
                addGuessParameter(guessedValues, lockedGuesses, MU_INI, MU_FIXED, 1, paramBuilder);
                addGuessParameter(guessedValues, lockedGuesses, SIGMA_INI, SIGMA_FIXED, 2, paramBuilder);
                addGuessParameter(guessedValues, lockedGuesses, A_INI, A_FIXED, 3, paramBuilder);
                addGuessParameter(guessedValues, lockedGuesses, B_INI, B_FIXED, 4, paramBuilder);
                addGuessParameter(guessedValues, lockedGuesses, C_INI, C_FIXED, 5, paramBuilder);
            }
            if (!Double.isNaN(customDelta)) {
                addParameter(ENCODER_DELTA, customDelta, paramBuilder).append(",");
            }
            if (!Double.isNaN(sigmaDeltaPsiFactor)) {
                addParameter(SIGMA_DELTA_PSI_FACTOR, sigmaDeltaPsiFactor, paramBuilder).append(",");
            }
            addParameter(PSI_STEP, psiStep, paramBuilder).append(",");
            addParameter(NORMALIZED, normalize, paramBuilder).append(",");
            addParameter(MI, Arrays.toString(mis), paramBuilder).append(")");
            try {
                // A failure while setting the macro source is logged under the application's
                // logger and does not stop the data from being created.
                macroSource.setData(RoiAndPluginUtil.plugInFilterToString(CG_GAUSSIANFIT_OPERATION_NAME,
                        paramBuilder.toString()));
            } catch (Exception e) {
                LoggerFactory.getLogger(computeApplicationId()).error("Could not set macroSource", e);
            }

            // Any mi count other than exactly one (including zero) uses the counted layout with
            // suffixed mi names. A null list or a single mi uses the fixed PARAMETERS layout.
            if (mis != null && mis.length != 1) {
                List<String> nameList = new ArrayList<String>();
                List<Object> valueList = new ArrayList<Object>();
                int i;
                Object miArray;

                nameList.add(NORMALIZATION_COUNT);
                valueList.add(Integer.valueOf(mis.length));
                nameList.add(X0);
                valueList.add(Double.valueOf(poniX));
                nameList.add(Z0);
                valueList.add(Double.valueOf(poniZ));
                nameList.add(ENCODER_DELTA);
                // Without an index, the single effective encoder delta is stored. With an index,
                // the whole encoderDelta object is kept as given.
                if (index == null) {
                    valueList.add(Double.valueOf(effectiveEncoderDelta));
                } else {
                    valueList.add(encoderDelta);
                }
                nameList.add(DELTA_0);
                valueList.add(Double.valueOf(delta0));
                nameList.add(GAMMA_0);
                valueList.add(Double.valueOf(gamma0));
                nameList.add(PIXEL_SIZE);
                valueList.add(Double.valueOf(pixelSize));
                nameList.add(DISTANCE);
                valueList.add(Double.valueOf(distance));
                nameList.add(GAIN);
                valueList.add(Double.valueOf(gain));
                nameList.add(BIAS);
                valueList.add(Short.valueOf(bias));
                nameList.add(DETECTOR_UNCERTAINTY);
                valueList.add(Double.valueOf(detectorBasedUncertainty));
                nameList.add(LAMBDA);
                valueList.add(Double.valueOf(lambda));
                nameList.add(EXPOSURE);
                // Exposure follows the same rule: the exposure time in use for a single image, or
                // the raw exposure object when indexed.
                if (index == null) {
                    valueList.add(Double.valueOf(effectiveExposureTime));
                } else {
                    valueList.add(exposure);
                }
                nameList.add(DELAY);
                valueList.add(Double.valueOf(delay));
                nameList.add(TWO_THETA_VALUE);
                valueList.add(Double.valueOf(twoThetaValue));
                nameList.add(TWO_THETA_DELTA);
                valueList.add(Double.valueOf(twoThetaDelta));
                nameList.add(Q_VALUE);
                valueList.add(Double.valueOf(qValue));
                nameList.add(Q_DELTA);
                valueList.add(Double.valueOf(qDelta));
                nameList.add(PSI_STEP);
                valueList.add(Double.valueOf(psiStep));
                nameList.add(NORMALIZED);
                valueList.add(Boolean.valueOf(normalize));
                i = 0;
                for (String mi : mis) {
                    nameList.add(MI + (i++));
                    valueList.add(mi);
                }
                i = 0;
                int length = mis.length;
                // Prepare intensities
                miArray = getMiArray(mis, misIntensities, index, position);
                // Add intensities (we can't directly add an array for nexus file)
                for (i = 0; i < length; i++) {
                    valueList.add(Array.get(miArray, i));
                    nameList.add(MI_INTENSITY + i);
                }
                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(Float.valueOf(normalizationFactor));
                azimuthalIntensityData = createOperationData(imageContext, operationName, origin, shortOrigin,
                        imagePosition, dimX, dimY, valueList.toArray(), nameList.toArray(new String[nameList.size()]));
                nameList.clear();
                valueList.clear();
            } else {
                // Only the first mi and the first intensity are kept in this layout, through
                // extractFirst.
                Object miArray = getMiArray(mis, misIntensities, index, position);
                Object[] parameters = new Object[] { Double.valueOf(poniX), Double.valueOf(poniZ),
                        (index == null) ? Double.valueOf(effectiveEncoderDelta) : encoderDelta, Double.valueOf(delta0),
                        Double.valueOf(gamma0), Double.valueOf(pixelSize), Double.valueOf(distance),
                        Double.valueOf(gain), Short.valueOf(bias), Double.valueOf(detectorBasedUncertainty),
                        Double.valueOf(lambda), (index == null) ? Double.valueOf(effectiveExposureTime) : exposure,
                        Double.valueOf(delay), Double.valueOf(twoThetaValue), Double.valueOf(twoThetaDelta),
                        Double.valueOf(qValue), Double.valueOf(qDelta), Double.valueOf(psiStep), Boolean.valueOf(normalize),
                        extractFirst(mis), extractFirst(miArray), Float.valueOf(normalizationFactor) };
                // A clone of PARAMETERS is passed, so the data does not hold the shared constant
                // array.
                azimuthalIntensityData = createOperationData(imageContext, operationName, origin, shortOrigin, imagePosition, dimX,
                        dimY, parameters, PARAMETERS.clone());
            }
            // The result names are a copy of KNOWN_RESULTS. The result is a six-slot array of
            // nulls to be filled later.
            azimuthalIntensityData.setResultNames(KNOWN_RESULTS.clone());
            azimuthalResult = new Object[KNOWN_RESULTS.length];
            azimuthalIntensityData.setResult(azimuthalResult);
            if (index != null) {
                // A plain put, so any earlier data registered under the same index is replaced.
                operationMap.put(index, azimuthalIntensityData);
            }
        }
        return azimuthalIntensityData;
    }

    protected double[][] azimuthalIntensityOnCurrentImage(double[] flatMatrix, int width, int height, int matrixOriginX,
            int matrixOriginZ, ParametersAzimuthal paramAzimuthal, boolean normalize) throws NumericalComputingException {
        // Unpacks the parameters into the explicit overload. Delta, gamma and exposure come from
        // the "to use" getters rather than from the raw values.
        double[][] result = azimuthalIntensityOnCurrentImage(flatMatrix, width, height, matrixOriginX, matrixOriginZ,
                paramAzimuthal.getPoniX(), paramAzimuthal.getPoniZ(), paramAzimuthal.getDeltaToUse(),
                paramAzimuthal.getGammaToUse(), paramAzimuthal.getPixelSize(), paramAzimuthal.getDistance(),
                paramAzimuthal.getGain(), paramAzimuthal.getBias(), paramAzimuthal.getDetectorBasedUncertainty(),
                paramAzimuthal.getLambda(), paramAzimuthal.getExposureTimeToUse(), paramAzimuthal.getDelay(), normalize,
                paramAzimuthal.getConstantValue(), paramAzimuthal.getConstantDelta(), paramAzimuthal.getPsiStep(),
                paramAzimuthal.getIsQmode(), paramAzimuthal.getMisIntensities(), paramAzimuthal.getNormalizationFactor(),
                paramAzimuthal.getSigmaType());
        return result;
    }

    protected double[][] azimuthalIntensityOnCurrentImage(double[] flatMatrix, int width, int height, int matrixOriginX,
            int matrixOriginZ, double x0, double z0, double delta, double gamma, double pixelSize, double distance,
            double gain, short bias, double detectorBasedUncertainty, double lambda, double exposure, double delay,
            boolean normalize, double constantValue, double constantDelta, double psiStep, boolean isQmode, double[] mis,
            float normalizationFactor, SigmaType sigmaType)
            throws NumericalComputingException {
        // Returns null unless the matrix, the dimensions and an acquisition manager are all
        // present and the matrix length equals width × height. For example, a 100 × 50 image needs
        // 5000 values.
        IAcquisitionDataManager acquisitionDataManager;
        acquisitionDataManager = getAcquisitionDataManager();
        double[][] result = (double[][]) null;

        if ((flatMatrix != null) && (width > -1) && (height > -1) && (flatMatrix.length == (width * height))
                && (acquisitionDataManager != null)) {
            // The angles go through Math.cos and Math.sin, which take radians. They are computed
            // once and shared by the calculator and computeAbscissa.
            double cosDelta = Math.cos(delta);
            double sinDelta = Math.sin(delta);
            double cosGamma = Math.cos(gamma);
            double sinGamma = Math.sin(gamma);

            IAbscissaCalculator calculator;

            // Q mode builds a QConstCalculator, which also takes lambda. Otherwise a
            // TwoThetaConstCalculator is used. Both receive the constant value, its delta, the psi
            // step and the chosen sigmaType.
            if (isQmode) {
                calculator = new QConstCalculator(constantValue, constantDelta, psiStep, distance, cosDelta, sinDelta,
                        cosGamma, sinGamma, lambda, gain, detectorBasedUncertainty, sigmaType);
            } else {
                calculator = new TwoThetaConstCalculator(constantValue, constantDelta, psiStep, distance, cosDelta,
                        sinDelta, cosGamma, sinGamma, gain, detectorBasedUncertainty, sigmaType);
            }

            // The matrix walk feeds the calculator. This call itself passes POISSON and TWOTHETA,
            // while the sigma type chosen by the caller reaches only the calculator.
            FlatMatrixCalculationTools.computeAbscissa(flatMatrix, width, height, matrixOriginX, matrixOriginZ, bias,
                    x0, z0, cosDelta, sinDelta, cosGamma, sinGamma, pixelSize, distance, lambda, calculator,
                    SigmaType.POISSON, false, false, AbscissaType.TWOTHETA);
            // Rows 0 and 1 of the calculator data are used below. Row 1 is tested for null before
            // it is scaled.
            result = (double[][]) calculator.getData();
            if (normalize) {
                // Without mi intensities, a single intensity of 1 is used.
                double[] misToUse = mis;
                if (misToUse == null) {
                    misToUse = new double[] { 1 };
                }
                // Acquisition time is exposure plus shutter delay. For example, 1.0 s + 0.05 s =
                // 1.05 s.
                double acqTime = exposure + delay;
                double coefficient = CalculationTools.normalizeMISpectrum(result[0], pixelSize, acqTime,
                        normalizationFactor, distance, misToUse);
                // Row 1 is divided by the same coefficient that normalizeMISpectrum returned for
                // row 0, so both rows share one scaling.
                if (result[1] != null) {
                    CalculationTools.divideSpectrum(result[1], coefficient);
                }
            }
        }

        return result;
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }
}
