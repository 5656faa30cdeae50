/*
 * Computes an azimuthal intensity profile (intensity, sigma and psi) over a ring of constant Q or
 * constant 2θ on the current masked image, optionally locating that ring first by running a circle
 * gathering and fitting its profile. circleFitAndAzimuthalIntensity drives the whole path: it
 * resolves fit guesses and image geometry, and when asked it calls
 * createAndCalculateCircleGatheringOperation and then fitOperation to turn the fitted μ and σ into
 * the ring value and delta. It then builds a ParametersAzimuthal, gets or creates the
 * OperationData kept in operationMap under the operation index, and computes through
 * azimuthalIntensityOnCurrentImage. Results go either straight into the data's three result slots
 * or into nested spectrum stacks at the image position. recoverParametersAndResults reads the same
 * parameter layouts back from a NeXus group, and the FitManager is held only through a weak
 * reference.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.data.operation.ParametersAzimuthal;
import fr.ixsario.fusion.image.data.operation.ParametersCircleGathering;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.fit.FitManager;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.fusion.image.view.scale.QScale;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cdma.interfaces.IGroup;

/**
 * Azimuthal calculator that reuses the inherited circle gathering machinery and acts as an
 * IFitOperation, so a FitManager can be attached to drive the fit of the radial profile.
 */
public class AzimuthalFromCircleGatheringAndFitCalculator extends
        AbstractOperationAroundCircleGatheringCalculator implements IFitOperation {

    private static final Logger logger = Logger.getLogger(AzimuthalFromCircleGatheringAndFitCalculator.class.getName());

    /**
     * Main operation name, returned by getOperationName and also written as the plug-in name into
     * the macro string that createOperationData builds.
     */
    public static final String AZIMUTHAL_FROM_CG_FIT_OPERATION_NAME = "azimuthalQFromCircleGAndFit";
    
    /**
     * Alternative names reported through getOtherOperationNames, so this calculator also answers
     * to them.
     */
    public static final String[] OTHER_OPERATION_NAMES = { "azimAt2Theta", "azimAtQ" };

    public static final String CENTER_X = "centerX";
    public static final String CENTER_Z = "centerZ";

    /**
     * Older name of the intensity result; recoverParametersAndResults falls back to it when the
     * current name is absent, and getTheoricResultRank still ranks it as a spectrum.
     */
    private static final String RADIAL_INTENSITY_RESULT_NAME = "RadialIntensity";
    public static final String AZIMUTHAL_INTENSITY_RESULT_NAME = "AzimuthalIntensity";
    public static final String SIGMA_RESULT_NAME = "Sigma";

    /**
     * Order matters: slot 0 is intensity, slot 1 sigma and slot 2 psi, matching the rows of the
     * double[][] computed in azimuthalIntensityOnCurrentImage that are copied or stacked into the
     * same slots.
     */
    public static final String[] KNOWN_RESULTS = { AZIMUTHAL_INTENSITY_RESULT_NAME,
            SIGMA_RESULT_NAME, "psi" };
    /**
     * Same three-slot layout as KNOWN_RESULTS but with the older intensity name, returned by
     * recoverParametersAndResults when the file only holds that name.
     */
    public static final String[] FORMER_KNOWN_RESULTS = { RADIAL_INTENSITY_RESULT_NAME,
            SIGMA_RESULT_NAME, "psi" };
    public static final String[] EFFECTIVE_RESULTS = { AZIMUTHAL_INTENSITY_RESULT_NAME };
    public static final String[] ERROR_RESULTS = { SIGMA_RESULT_NAME };
    public static final String[] SCALE_RESULTS = { "psi" };

    public static final String[] PROPERTIES_TO_CHECK = { "X0", "Z0", "EncoderDelta", "Delta0",
            "Gamma0", "PixelSize", "XBin", "Distance", "DetectorGain", "DetectorBias", "WaveLength",
            "ExposureTime", "ShutterCloseDelay", "MiList" };

    /**
     * Keys of the parameter names stored on OperationData by createOperationData and read back
     * from the NeXus group by recoverParametersAndResults; both sides must use the same strings.
     */
    public static final String X0 = "x0";
    public static final String Z0 = "z0";
    public static final String Q_MIN = "qMin";
    public static final String Q_MAX = "qMax";
    public static final String ENCODER_DELTA = "encoderDelta";
    /**
     * Key under which sigmaDeltaPsiFactor, the multiplier applied to the fitted σ, is written into
     * the macro string.
     */
    public static final String SIGMA_DELTA_PSI_FACTOR = "factor";
    public static final String DELTA_0 = "delta0";
    public static final String GAMMA_0 = "gamma0";
    public static final String TWO_THETA_VALUE = "twoThetaValue";
    public static final String TWO_THETA_DELTA = "twoThetaDelta";
    public static final String Q_VALUE = "qValue";
    public static final String Q_DELTA = "qDelta";
    public static final String PSI_STEP = "psiStep";
    public static final String PIXEL_SIZE = "pixelSize";
    public static final String PIXEL_SPLIT = "pixelSplit";
    public static final String DISTANCE = "distance";
    public static final String GAIN = "gain";
    public static final String BIAS = "bias";
    public static final String USE_BIAS = "useBias";
    public static final String GUESSES = "guesses";
    public static final String DETECTOR_UNCERTAINTY = "detectorBasedUncertainty";
    public static final String LAMBDA = "lambda";
    public static final String EXPOSURE = "exposureTime";
    public static final String DELAY = "shutterCloseDelay";
    public static final String NORMALIZED = "normalize";
    public static final String MI = "mi";
    public static final String MI_INTENSITY = "miIntensity";
    public static final String NORMALIZATION_FACTOR = "normalizationFactor";
    /**
     * Written only when more than one monitor is used; on recovery its presence selects the
     * variable-length layout with numbered mi and miIntensity entries.
     */
    public static final String NORMALIZATION_COUNT = "normalizationCount";

    /**
     * Fixed name layout for zero or one monitor, where a single MI and MI_INTENSITY entry stand in
     * for the numbered ones.
     */
    public static final String[] PARAMETERS = { X0, Z0, ENCODER_DELTA, DELTA_0, GAMMA_0,
            PIXEL_SIZE, DISTANCE, GAIN, BIAS, DETECTOR_UNCERTAINTY, LAMBDA, EXPOSURE, DELAY,
            TWO_THETA_VALUE, TWO_THETA_DELTA, Q_VALUE, Q_DELTA, PSI_STEP, NORMALIZED, MI,
            MI_INTENSITY, NORMALIZATION_FACTOR };

    /**
     * Weak so this calculator does not keep the manager alive; once it is collected getFitManager
     * yields null and fitOperation returns without fitting.
     */
    private WeakReference<FitManager> fitManagerReference = null;

    /**
     * Scale handed to the FitManager when preparing and bounding the fit of the circle gathering
     * profile.
     */
    protected IViewScale defaultScale = new QScale();

    /**
     * Synchronized on the instance, so only one computation per calculator runs at a time.
     * guessParamFit is a flat list of triples (value, locked flag, use-last flag); minMax is the
     * fit range; the Q and 2θ arguments are used as given unless runAllOperations is true and the
     * fit succeeds, in which case they are replaced by fitted values.
     */
    public synchronized void circleFitAndAzimuthalIntensity(boolean runAllOperations,
            OperationManager operationManager,boolean pixelSplit, boolean useBias, double[] minMax,
            String[] guessParamFit, boolean normalize, String[] mis, float normalizationFactor,
            boolean transmitData, double customDelta, boolean isQmode, double twoThetaValue,
            double twoThetaDelta, double qValue, double qDelta, double psiStep,
            double sigmaDeltaPsiFactor, AbstractRunnableFit fit, SigmaType sigmaType) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        ParametersAzimuthal paramAzimuthal = null;
        OperationData azimuthalIntensityData = null;
        IImageContext imageContext = null;
        int[] position = null, stackShape = null;
        boolean shouldCreateData = false;
        int globalIndex = -1;
        double[] guessedValues = null;
        long[] lockedGuessesIndexes = null;
        long[] uselastValueGuessesIndexes = null;
        // A missing range becomes the inverted infinite pair; it is not NaN, so these bounds still
        // reach the fit and the macro string.
        if (minMax == null) {
            minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
        }
        // The triples are split by stride 3 starting at 0, 1 and 2; for
        // {"2.5","1","0","0.1","0","1"} this gives values {2.5, 0.1}, locked {1, 0} and use-last
        // {0, 1}. Unparsable text throws a NumberFormatException that is not caught here.
        if (guessParamFit != null) {
            guessedValues = geGuessedValues(guessParamFit, 0, 3);
            lockedGuessesIndexes = geLockedGuessesIndexes(guessParamFit, 1,3);
            uselastValueGuessesIndexes = geUselastValueGuessesIndexes(guessParamFit, 2,3);
        }
        else {
            // Without guesses, six starting values are used with nothing locked and no last-value
            // reuse.
            guessedValues = new double[] { 1, 1, 1, 0, 0, 0 };
            lockedGuessesIndexes = new long[] { 0, 0, 0, 0, 0, 0 };
            uselastValueGuessesIndexes = new long[] { 0, 0, 0, 0, 0, 0 };
        }
        // Without a viewer, image dimensions are -1 and positions come from the inherited
        // positions field; only a viewer that is also an IImageContext supplies its own positions,
        // stack shape and operation indexes.
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        int dimX, dimY;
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
                // A global operation index is reserved only when each image gets its own result;
                // it is set on the new data further down.
                if (!isMakeGlobalResult()) {
                    globalIndex = imageContext.getNextGlobalOperationIndex();
                }
            } else {
                position = positions;
                stackShape = getStackShape(position);
            }
        }
        // index stays null unless results are made global; when set it keys operationMap so every
        // image of the stack writes into the same OperationData.
        Integer index = null;
        if (isMakeGlobalResult()) {
            if (imageContext != null) {
                index = imageContext.getNextOperationIndex();
            } else {
                // Without an image context the inherited counter supplies the index and is
                // post-incremented, so each call consumes a new one.
                index = Integer.valueOf(operationIndex++);
            }
            // An entry already present under this index is reused, so creation is skipped and the
            // new image only adds its row to the existing stacks.
            azimuthalIntensityData = operationMap.get(index);
            if (azimuthalIntensityData == null) {
                shouldCreateData = true;
            }
        } else {
            shouldCreateData = true;
        }
        // When all operations run, a circle gathering profile is computed and fitted first; if
        // that fit yields nothing, the Q and 2θ values passed in are kept.
        if (runAllOperations) {
            OperationData operationCircleGathering = createAndCalculateCircleGatheringOperation(operationManager,
                    imageViewer, imageContext, index, position, stackShape, useBias, dimX, dimY,
                    normalize, normalizationFactor, mis, pixelSplit, transmitData);
            Fit fitProcessing = fitOperation(operationCircleGathering, fit, minMax, guessedValues, lockedGuessesIndexes, uselastValueGuessesIndexes);
            if (fitProcessing != null)  {
                // The fitted μ becomes the ring position in Q; the fitted σ scaled by
                // sigmaDeltaPsiFactor becomes qDelta, e.g. σ = 0.02 with factor 3 gives qDelta =
                // 0.06.
                Number numberValue = FitUtils.getResultValue(fitProcessing.getMacro(), "\u03bc");
                if (numberValue != null)  {
                    qValue = numberValue.doubleValue();
                }
                numberValue = FitUtils.getResultValue(fitProcessing.getMacro(), "\u03c3");
                if (numberValue != null)  {
                    qDelta = numberValue.doubleValue() * sigmaDeltaPsiFactor;
                }
                // The pair is converted in place using the acquisition wavelength, and the
                // converted entries are then taken as the 2θ value and delta, so both modes see
                // the same fitted ring.
                double refDelta[] = {qValue, qDelta};
                ImProUtils.convertRefAndDelta(refDelta, false, acquisitionDataManager.getWaveLength());
                twoThetaValue = refDelta[0];
                twoThetaDelta = refDelta[1];;
            }
        }
        // The level check keeps the string concatenation from running unless FINE logging is on.
        if (logger.isLoggable(Level.FINE)){
            if (minMax != null) {
                logger.log(Level.FINE, "circleFitAndAzimuthalIntensity() QMin : " + minMax[0]);
                logger.log(Level.FINE, "circleFitAndAzimuthalIntensity() QMax : " + minMax[1]);
            }
            logger.log(Level.FINE, "circleFitAndAzimuthalIntensity() qValue : " + qValue);
            logger.log(Level.FINE, "circleFitAndAzimuthalIntensity() qDelta : " + qDelta);
            logger.log(Level.FINE, "circleFitAndAzimuthalIntensity() twoThetaValue : " + twoThetaValue);
            logger.log(Level.FINE, "circleFitAndAzimuthalIntensity() twoThetaDelta : " + twoThetaDelta);
        }

        // Built after the fit so that the parameters carry the fitted ring value and delta rather
        // than the ones passed in.
        paramAzimuthal = new ParametersAzimuthal(this, acquisitionDataManager, position,
                stackShape, dimX, dimY, customDelta, isQmode, qValue, qDelta, twoThetaValue, 
                twoThetaDelta, mis, normalizationFactor, psiStep, sigmaType);
        // After creation, putIfAbsent returns whatever object is already mapped to the index; the
        // method then continues with that object, so every write for this index goes to one shared
        // entry.
        if (shouldCreateData) {
            azimuthalIntensityData = createOperationData(imageContext, index, paramAzimuthal,
                    normalize, pixelSplit, useBias, sigmaDeltaPsiFactor, minMax, guessedValues, lockedGuessesIndexes, uselastValueGuessesIndexes);
            if (azimuthalIntensityData != null) {
                if (!isMakeGlobalResult()) {
                    azimuthalIntensityData.setIndex(globalIndex);
                }
                if (index != null) {
                    OperationData tmp = operationMap.putIfAbsent(index, azimuthalIntensityData);
                    if (tmp != null) {
                        azimuthalIntensityData = tmp;
                    }
                }
            }
        }
        // Null data, for instance when createOperationData had no experiment origin, means nothing
        // is computed or sent.
        if (azimuthalIntensityData != null) {
            Object[] azimuthalResult = (Object[]) azimuthalIntensityData.getResult();
            double[] flatMatrix;
            int height, width;
            int matrixOriginX;
            int matrixOriginZ;
            // Pixel values come from the viewer's region of interest as a flat matrix; its origin
            // offsets place the ROI pixels in full-image coordinates. Without a matrix the size
            // stays 0, and the computation below then returns null.
            AbstractNumberMatrix<Double> matrix = CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer);
            if (matrix == null) {
                flatMatrix = null;
                height = 0;
                width = 0;
                matrixOriginX = 0;
                matrixOriginZ = 0;
            } else {
                flatMatrix = (double[]) matrix.getFlatValue();
                height = matrix.getHeight();
                width = matrix.getWidth();
                matrixOriginX = imageViewer.getMatrixOriginX();
                matrixOriginZ = imageViewer.getMatrixOriginZ();
            }
            double[][] result;
            // Any failure in the computation is logged as SEVERE on the application logger and
            // leaves result null; the data is still transmitted in the single-image branch.
            try {
                result = azimuthalIntensityOnCurrentImage(flatMatrix, width, height, matrixOriginX,
                        matrixOriginZ, paramAzimuthal, normalize);
            } catch (Exception e) {
                result = null;
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE, e.getMessage(), e);
            }
            // Single-image case: the computed rows are copied into the result slots in
            // KNOWN_RESULTS order and the data is always transmitted.
            if (index == null) {
                if (result != null) {
                    System.arraycopy(result, 0, azimuthalResult, 0, result.length);
                }
                transmitOperationData(azimuthalIntensityData);
            } else {
                // Stacked case: results are placed only when the position has one entry per stack
                // dimension, since the walk below descends one level per dimension.
                if ((stackShape != null) && (position.length == stackShape.length)) {
                    Object firstResult = azimuthalResult[0];
                    Object secondResult, thirdResult;
                    // Double-checked creation: the stacks are made once under the result array's
                    // lock, and slot 0 is filled last because it is the slot the outer check
                    // tests.
                    if (firstResult == null) {
                        synchronized (azimuthalResult) {
                            firstResult = azimuthalResult[0];
                            if (firstResult == null) {
                                Object[] spectrumStacks = createSpectrumStacks(3,
                                        (result == null) || (result[0] == null) ? 0 : result[0].length, stackShape);
                                firstResult = spectrumStacks[0];
                                secondResult = spectrumStacks[1];
                                azimuthalResult[1] = secondResult;
                                thirdResult = spectrumStacks[2];
                                azimuthalResult[2] = thirdResult;
                                azimuthalResult[0] = firstResult;
                            } else {
                                secondResult = azimuthalResult[1];
                                thirdResult = azimuthalResult[2];
                            }
                        }
                    } else {
                        secondResult = azimuthalResult[1];
                        thirdResult = azimuthalResult[2];
                    }
                    // Descends all but the last position index in parallel through the three
                    // stacks; e.g. stack shape {4, 5} and position {2, 3} take element 2 of each
                    // stack, then store the rows at index 3.
                    int pos = 0;
                    for (; pos < position.length - 1; pos++) {
                        firstResult = ((Object[]) firstResult)[position[pos]];
                        secondResult = ((Object[]) secondResult)[position[pos]];
                        thirdResult = ((Object[]) thirdResult)[position[pos]];
                    }
                    if (result != null) {
                        ((Object[]) firstResult)[position[pos]] = result[0];
                        ((Object[]) secondResult)[position[pos]] = result[1];
                        ((Object[]) thirdResult)[position[pos]] = result[2];
                    }
                    // In stacked mode the data is transmitted after each image only when
                    // continuous sending is on; otherwise this method does not transmit it.
                    if (isContinuousSend()) {
                        transmitOperationData(azimuthalIntensityData);
                    }
                }
            }//end if index != null
        }//end if data != null
    }

    /**
     * Builds circle gathering parameters with SigmaType.MAX, whatever sigma type the azimuthal
     * step uses, and delegates creation and computation to the inherited circleGatheringCalculator
     * under the same index. Returns null when that calculator creates no data, in which case
     * nothing is computed.
     */
    protected OperationData createAndCalculateCircleGatheringOperation(
            OperationManager operationManager, IRoiImageViewer imageViewer,
            IImageContext imageContext, Integer index, int[] position, int[] stackShape,
            boolean useBias, int dimX, int dimY, boolean normalize, float normalizationFactor,
            String[] mis, boolean pixelSplit, boolean transmitData) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        ParametersCircleGathering parametersCircleGathering = null;
        OperationData circleGatheringData = null;

        parametersCircleGathering = new ParametersCircleGathering(
                circleGatheringCalculator, acquisitionDataManager, position, stackShape, 
                useBias, dimX, dimY, mis, normalizationFactor, pixelSplit, SigmaType.MAX);
        circleGatheringData = circleGatheringCalculator
                .createCircleGatheringOperationData(imageContext, index,
                        parametersCircleGathering, normalize, transmitData);
        if (circleGatheringData != null) {
            circleGatheringCalculator.calculateCirlceGatheringOnCurrentImage(circleGatheringData,
                    parametersCircleGathering, imageViewer, normalize, transmitData);
        }
        return circleGatheringData;
    }

    /**
     * Fits the circle gathering profile with the FitManager on the default scale. Guesses are
     * always used and lockedGuessesIndexes is passed on. A fit runs only with a two-element range,
     * and a false result from doFit discards the Fit so the caller keeps its own Q values. A
     * FitException is printed and not rethrown.
     */
    protected Fit fitOperation(OperationData operation, AbstractRunnableFit macro, double[] minMax, double[] guessedValues, long[] lockedGuessesIndexes,long[] UselastValueGuessesIndexes)  {
        Fit fitProcessing = null;
        boolean useGuesses = true;
        boolean fitOk = false;
        if(operation != null)  {
            FitManager fitManager = getFitManager();
            IViewScale scale = getDefaultScale();
            if (fitManager == null) {
                return fitProcessing;
            }
            try {
                if (minMax == null)  {
                    fitManager.updateBoundsFromScale(operation, scale, minMax, true);
                }
                if((minMax != null) && minMax.length == 2)  {
                    fitProcessing = fitManager.prepareDataForFit(operation, macro, scale, true, 
                            minMax[0], minMax[1], false);
                    fitOk =  fitManager.doFit(operation, fitProcessing, minMax[0], minMax[1], useGuesses,guessedValues,  lockedGuessesIndexes);
                    if(!fitOk){
                        fitProcessing = null;
                    }
                }
            } catch (FitException e)  {
                e.printStackTrace();
            }
        }
        return fitProcessing;
    }

    /**
     * Overridable hook for the scale the fit works in; QScale unless a subclass or the field says
     * otherwise.
     */
    protected IViewScale getDefaultScale() {
        return defaultScale;
    }

    @Override
    public String getOperationName() {
        return AZIMUTHAL_FROM_CG_FIT_OPERATION_NAME;
    }

    @Override
    public boolean hasOtherOperationNames() {
        return true;
    }

    @Override
    public String[] getOtherOperationNames() {
        return OTHER_OPERATION_NAMES;
    }

    @Override
    public String[] getKnownResultNames() {
        return KNOWN_RESULTS;
    }

    @Override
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

    /**
     * Every known result name and the older intensity name are spectra; any other name gets null.
     */
    @Override
    public Integer getTheoricResultRank(String resultName) {
        Integer rank = null;
        for (String name : KNOWN_RESULTS) {
            if (name.equals(resultName)) {
                rank = SPECTRUM_RANK;
                break;
            }
        }
        if ((rank == null) && (RADIAL_INTENSITY_RESULT_NAME.equals(resultName))) {
            rank = SPECTRUM_RANK;
        }
        return rank;
    }

    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        String[] parameterNames;
        Object[] results = null, parameters = null;
        Double x0 = NexusUtils.getDoubleValue(group, X0, ZERO);
        Double z0 = NexusUtils.getDoubleValue(group, Z0, ZERO);
        Object encoderDelta = NexusUtils
                .extractDoubleOrArrayValue(group, ENCODER_DELTA, false);
        Double delta0 = NexusUtils.getDoubleValue(group, DELTA_0, ZERO);
        Double gamma0 = NexusUtils.getDoubleValue(group, GAMMA_0, ZERO);
        Double pixelSize = NexusUtils.getDoubleValue(group, PIXEL_SIZE, ZERO);
        Double distance = NexusUtils.getDoubleValue(group, DISTANCE, ZERO);
        Double gain = NexusUtils.getDoubleValue(group, GAIN, ZERO);
        Double bias = NexusUtils.getDoubleValue(group, BIAS, ZERO);
        Double detectorBasedUncertainty = NexusUtils.getDoubleValue(group, DETECTOR_UNCERTAINTY,
                NAN);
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
        // The sigma type is read from the sigmaType item, with POISSON passed as the fallback.
        SigmaType sigmaType = SigmaType.fromTypeName(NexusUtils.getStringValue(group.getDataItem("sigmaType"), null),
                SigmaType.POISSON);
        // No normalization count means the single-monitor layout: fixed PARAMETERS names with one
        // mi and one miIntensity entry, plus the sigma type at the end.
        if (count == null) {
            parameterNames = PARAMETERS;
            String mi = NexusUtils.getStringValue(group.getDataItem(MI), null);
            Object miIntensities = NexusUtils.extractArrayValue(group, MI_INTENSITY, true);
            Double normalizationFactor = NexusUtils
                    .getDoubleValue(group, NORMALIZATION_FACTOR, ONE);
            parameters = new Object[]{x0, z0, encoderDelta, delta0, gamma0, pixelSize, distance,
                    gain, bias, detectorBasedUncertainty, lambda, exposure, delay, twoThetaValue,
                    twoThetaDelta, qValue, qDelta, psiStep, normalize, mi, miIntensities, normalizationFactor,
                    sigmaType};
        } else {
            int index;
            int length = count.intValue();
            // A non-negative count rebuilds the numbered layout that createOperationData writes
            // for several monitors; e.g. count 2 yields mi0, mi1, then miIntensity0, miIntensity1,
            // then normalizationFactor and sigmaType.
            if (length > -1) {
                List<String> nameList = new ArrayList<String>();
                List<Object> valueList = new ArrayList<Object>();
                nameList.add(NORMALIZATION_COUNT);              valueList.add(Integer.valueOf(length));
                nameList.add(X0);                               valueList.add(x0);
                nameList.add(Z0);                               valueList.add(z0);
                nameList.add(ENCODER_DELTA);                    valueList.add(encoderDelta);
                nameList.add(DELTA_0);                          valueList.add(delta0);
                nameList.add(GAMMA_0);                          valueList.add(gamma0);
                nameList.add(PIXEL_SIZE);                       valueList.add(pixelSize);
                nameList.add(DISTANCE);                         valueList.add(distance);
                nameList.add(GAIN);                             valueList.add(gain);
                nameList.add(BIAS);                             valueList.add(bias);
                nameList.add(DETECTOR_UNCERTAINTY);             valueList.add(detectorBasedUncertainty);
                nameList.add(LAMBDA);                           valueList.add(lambda);
                nameList.add(EXPOSURE);                         valueList.add(exposure);
                nameList.add(DELAY);                            valueList.add(delay);
                nameList.add(TWO_THETA_VALUE);                  valueList.add(twoThetaValue);
                nameList.add(TWO_THETA_DELTA);                  valueList.add(twoThetaDelta);
                nameList.add(Q_VALUE);                          valueList.add(qValue);
                nameList.add(Q_DELTA);                          valueList.add(qDelta);
                nameList.add(PSI_STEP);                         valueList.add(psiStep);
                nameList.add(NORMALIZED);                       valueList.add(normalize);

                for (index = 0; index < length; index++) {
                    String miName = MI + index;
                    String mi = NexusUtils.getStringValue(group.getDataItem(miName), null);
                    nameList.add(miName);
                    valueList.add(mi);
                }
                for (index = 0; index < length; index++) {
                    String miIntensitiesName = MI_INTENSITY + index;
                    Object miIntensities = NexusUtils.extractArrayValue(group, miIntensitiesName,
                            false);
                    nameList.add(miIntensitiesName);
                    valueList.add(miIntensities);
                }
                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(NexusUtils.getDoubleValue(group, NORMALIZATION_FACTOR,
                        Double.valueOf(1.0D)));

                nameList.add("sigmaType");
                valueList.add(sigmaType);

                parameterNames = nameList.toArray(new String[nameList.size()]);
                parameters = valueList.toArray();
                // toArray copies into new arrays, so clearing the lists afterwards does not touch
                // the returned names or values.
                nameList.clear();
                valueList.clear();
            } else {
                // A negative count keeps the fixed names, with null in place of every monitor and
                // normalization entry.
                parameterNames = PARAMETERS;
                parameters = new Object[]{x0, z0, encoderDelta, delta0, gamma0, pixelSize,
                        distance, gain, bias, detectorBasedUncertainty, lambda, exposure, delay,
                        twoThetaValue, twoThetaDelta, qValue, qDelta, psiStep, normalize, null,
                        null, null, null};
            }
        }
        // The current intensity name is tried first; finding only the older name sets former, so
        // the returned result names match what was actually read.
        Object intensity = NexusUtils.extractArrayValue(group, AZIMUTHAL_INTENSITY_RESULT_NAME,
                singleImage);
        boolean former = false;
        if (intensity == null) {
            intensity = NexusUtils.extractArrayValue(group, RADIAL_INTENSITY_RESULT_NAME,
                    singleImage);
            former = true;
        }
        Object sigma = NexusUtils.extractArrayValue(group, SIGMA_RESULT_NAME, singleImage);
        Object psi = NexusUtils.extractArrayValue(group, "psi", singleImage);
        results = new Object[]{intensity, sigma, psi};

        return new Object[][]{parameterNames, parameters, (former) ? FORMER_KNOWN_RESULTS
                : KNOWN_RESULTS, results};
    }

    @Override
    public FitManager getFitManager() {
        // Recovers the manager from the weak reference; a null result disables fitting in
        // fitOperation.
        return (FitManager) ObjectUtils.recoverObject(fitManagerReference);
    }

    @Override
    public void setFitManager(FitManager manager) {
        // A null manager clears the reference rather than wrapping null.
        this.fitManagerReference = (manager == null ? null : new WeakReference<FitManager>(
                manager));
    }

    @Override
    public Collection<FitNode> getAllFitsSelected() {
        Collection<FitNode> fitNodes = null;
        FitManager fitManager = getFitManager();
        if (fitManager != null) {
            fitNodes = fitManager.getAllFitsSelectedOperationrTree();
        }
        return fitNodes;
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {
        // nothing;
    }

    /**
     * Creates the OperationData only when an experiment origin exists; otherwise it returns null
     * and the caller skips the computation. It records a macro string describing the call, stores
     * parameters in one of two layouts depending on the monitor count, attaches three empty result
     * slots and registers the data in operationMap when an index is given.
     */
    protected OperationData createOperationData(IImageContext imageContext, Integer index,
            ParametersAzimuthal paramAzimuthal, boolean normalize, boolean pixelSplit,
            boolean useBias, double sigmaDeltaPsiFactor, double[] minMax, double[] guessedValues, long[] lockedGuessesIndexes, long[] uselastValueGuessesIndexes) {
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
        // The macro string lists the options in call form; NaN bounds are left out, while the
        // infinite defaults are written.
        if (origin != null) {
            StringBuilder paramBuilder = new StringBuilder("(");
            addParameter(PIXEL_SPLIT, pixelSplit, paramBuilder).append(",");
            addParameter(USE_BIAS, useBias, paramBuilder).append(",");
            if((minMax != null) && (minMax.length == 2))  {
                if (!Double.isNaN(minMax[0])) {
                    addParameter(Q_MIN, minMax[0], paramBuilder).append(",");
                }
                if (!Double.isNaN(minMax[1])) {
                    addParameter(Q_MAX, minMax[1], paramBuilder).append(",");
                }
            }
            // Guesses are written only when all three arrays have the same non-zero length,
            // interleaved back into triples; values {2.5, 0.1}, locked {1, 0}, use-last {0, 1}
            // give "[2.5, 1, 0, 0.1, 0, 1]".
            if(guessedValues != null && lockedGuessesIndexes != null && uselastValueGuessesIndexes != null) {
                if ((guessedValues.length > 0) 
                        && (guessedValues.length == lockedGuessesIndexes.length) 
                        && (guessedValues.length == uselastValueGuessesIndexes.length)) {
                    List<String> paramFit = new ArrayList<>();
                    if((guessedValues != null) && (guessedValues.length > 0)) {
                        for(int i=0; i < guessedValues.length; i++){
                            paramFit.add(String.valueOf(guessedValues[i]));
                            paramFit.add(String.valueOf(lockedGuessesIndexes[i]));
                            paramFit.add(String.valueOf(uselastValueGuessesIndexes[i]));
                        }
                    }
                    else {
                        paramFit.add("null");
                    }
                    String paramStr = Arrays.toString(paramFit.toArray(new String[paramFit.size()]));
                    addParameter(GUESSES, paramStr, paramBuilder).append(",");
                    paramFit.clear();
                }
            }
            if (!Double.isNaN(customDelta)) {
                addParameter(ENCODER_DELTA, customDelta, paramBuilder).append(",");
            }
            if (!Double.isNaN(sigmaDeltaPsiFactor)) {
                addParameter(SIGMA_DELTA_PSI_FACTOR, sigmaDeltaPsiFactor, paramBuilder).append(",");
            }
            addParameter(PSI_STEP, psiStep, paramBuilder).append(",");
            addParameter(NORMALIZED, normalize, paramBuilder).append(",");
            // The monitor list is the last entry, so it closes the parameter list.
            addParameter(MI, Arrays.toString(mis), paramBuilder).append(")");
            try {
                // A failure to record the macro is logged and does not stop data creation.
                macroSource.setData(RoiAndPluginUtil.plugInFilterToString(
                        AZIMUTHAL_FROM_CG_FIT_OPERATION_NAME, paramBuilder.toString()));
            } catch (Exception e) {
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
            }
            // With no monitor or one monitor the fixed PARAMETERS layout is used. For a single
            // image (null index) the effective scalar encoder delta and exposure time are stored;
            // for a stack the raw values, which may be arrays, are kept.
            if ((mis == null) || (mis.length == 1)) {
                Object miArray = getMiArray(mis, misIntensities, index, position);
                Object[] parameters = new Object[] { poniX, poniZ, 
                        (index == null) ? Double.valueOf(effectiveEncoderDelta) : encoderDelta,
                                delta0, gamma0, pixelSize, distance, gain, bias,
                                detectorBasedUncertainty, lambda, (index == null) ? Double.valueOf(effectiveExposureTime)
                                        : exposure, delay, twoThetaValue, twoThetaDelta, qValue, qDelta, psiStep, normalize,
                                extractFirst(mis), extractFirst(miArray), normalizationFactor };
                azimuthalIntensityData = createOperationData(imageContext, operationName, origin,
                        shortOrigin, imagePosition, dimX, dimY, parameters,
                        PARAMETERS.clone());
            } else {
                // Several monitors use a layout led by normalizationCount, followed by mi0..miN-1
                // and miIntensity0..miN-1; recoverParametersAndResults reads the same order back.
                List<String> nameList = new ArrayList<String>();
                List<Object> valueList = new ArrayList<Object>();

                nameList.add(NORMALIZATION_COUNT);
                valueList.add(Integer.valueOf(mis.length));
                nameList.add(X0);                   valueList.add(Double.valueOf(poniX));
                nameList.add(Z0);                   valueList.add(Double.valueOf(poniZ));
                nameList.add(ENCODER_DELTA);        valueList
                .add((index == null) ? Double.valueOf(effectiveEncoderDelta) : encoderDelta);
                nameList.add(DELTA_0);              valueList.add(Double.valueOf(delta0));
                nameList.add(GAMMA_0);              valueList.add(Double.valueOf(gamma0));
                nameList.add(PIXEL_SIZE);           valueList.add(Double.valueOf(pixelSize));
                nameList.add(DISTANCE);             valueList.add(Double.valueOf(distance));
                nameList.add(GAIN);                 valueList.add(Double.valueOf(gain));
                nameList.add(BIAS);                 valueList.add(Short.valueOf(bias));
                nameList.add(DETECTOR_UNCERTAINTY); valueList.add(Double.valueOf(detectorBasedUncertainty));
                nameList.add(LAMBDA);               valueList.add(Double.valueOf(lambda));
                nameList.add(EXPOSURE);             valueList
                .add((index == null) ? Double.valueOf(effectiveExposureTime) : exposure);
                nameList.add(DELAY);                valueList.add(Double.valueOf(delay));
                nameList.add(TWO_THETA_VALUE);      valueList.add(Double.valueOf(twoThetaValue));
                nameList.add(TWO_THETA_DELTA);      valueList.add(Double.valueOf(twoThetaDelta));
                nameList.add(Q_VALUE);              valueList.add(Double.valueOf(qValue));
                nameList.add(Q_DELTA);              valueList.add(Double.valueOf(qDelta));
                nameList.add(PSI_STEP);             valueList.add(Double.valueOf(psiStep));
                nameList.add(NORMALIZED);           valueList.add(Boolean.valueOf(normalize));

                int i = 0;
                for (String mi : mis) {
                    nameList.add(MI + (i++));
                    valueList.add(mi);
                }
                i = 0;
                int length = mis.length;
                // Array.get reads the element reflectively, so miArray may be any array type,
                // primitive or not.
                Object miArray = getMiArray(mis, misIntensities, index, position);
                for (i = 0; i < length; i++) {
                    valueList.add(Array.get(miArray, i));
                    nameList.add(MI_INTENSITY + i);
                }

                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(Float.valueOf(normalizationFactor));

                azimuthalIntensityData = createOperationData(imageContext, operationName, origin,
                        shortOrigin, imagePosition, dimX, dimY, valueList.toArray(),
                        nameList.toArray(new String[nameList.size()]));
                nameList.clear();
                valueList.clear();
            }// end if mis.length
            // azimuthal Intensity Data
            azimuthalIntensityData.setResultNames(KNOWN_RESULTS.clone());
            // One slot per known result, left null until the computation fills it directly or
            // through spectrum stacks.
            azimuthalResult = new Object[KNOWN_RESULTS.length];
            azimuthalIntensityData.setResult(azimuthalResult);
            if (index != null) {
                operationMap.put(index, azimuthalIntensityData);
            }
        }// end if origin != null
        return azimuthalIntensityData;
    }

    /**
     * Unpacks ParametersAzimuthal into the full computation; the delta, gamma and constant value
     * and delta are taken from the parameters' chosen accessors, so the mode has already been
     * decided there.
     */
    protected double[][] azimuthalIntensityOnCurrentImage(double[] flatMatrix, int width,
            int height, int matrixOriginX, int matrixOriginZ,
            ParametersAzimuthal paramAzimuthal, boolean normalize) throws NumericalComputingException {
        double[][] result = azimuthalIntensityOnCurrentImage(flatMatrix, width, height,
                matrixOriginX, matrixOriginZ, paramAzimuthal.getPoniX(), paramAzimuthal.getPoniZ(),
                paramAzimuthal.getDeltaToUse(), paramAzimuthal.getGammaToUse(),
                paramAzimuthal.getPixelSize(), paramAzimuthal.getDistance(),
                paramAzimuthal.getGain(), paramAzimuthal.getBias(),
                paramAzimuthal.getDetectorBasedUncertainty(), paramAzimuthal.getLambda(),
                paramAzimuthal.getExposureTimeToUse(), paramAzimuthal.getDelay(), normalize,
                paramAzimuthal.getConstantValue(), paramAzimuthal.getConstantDelta(),
                paramAzimuthal.getPsiStep(), paramAzimuthal.getIsQmode(), paramAzimuthal.getMisIntensities(),
                paramAzimuthal.getNormalizationFactor(), paramAzimuthal.getSigmaType());
        return result;
    }

    /**
     * Returns {intensity, sigma, psi} rows, or null unless the matrix is present, its length
     * equals width times height (e.g. 100 by 50 needs 5000 values) and an acquisition manager
     * exists. The sines and cosines of the detector angles are computed once and shared by the
     * calculator and the per-pixel pass.
     */
    protected double[][] azimuthalIntensityOnCurrentImage(double[] flatMatrix, int width,
            int height, int matrixOriginX, int matrixOriginZ, double x0, double z0, double delta,
            double gamma, double pixelSize, double distance, double gain, short bias,
            double detectorBasedUncertainty, double lambda, double exposure, double delay,
            boolean normalize, double constantValue, double constantDelta, double psiStep, 
            boolean isQmode, double[] mis, float normalizationFactor, SigmaType sigmaType)
                    throws NumericalComputingException {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[][] result = null;
        if ((flatMatrix != null) && (width > -1) && (height > -1)
                && (flatMatrix.length == width * height) && (acquisitionDataManager != null)) {
            double cosDelta = Math.cos(delta);
            double sinDelta = Math.sin(delta);
            double cosGamma = Math.cos(gamma);
            double sinGamma = Math.sin(gamma);
            // constant Q or constant 2theta, depending on the mode
            IAbscissaCalculator abscissaCalculator;
            // Q mode integrates along constant Q and needs the wavelength; 2θ mode integrates
            // along constant 2θ, and its calculator takes no wavelength.
            if(isQmode){
                abscissaCalculator = new QConstCalculator(
                        constantValue, constantDelta, psiStep,  distance,  cosDelta, sinDelta, cosGamma, 
                        sinGamma,  lambda,  gain,  detectorBasedUncertainty, sigmaType);
            }
            else{
                abscissaCalculator = new TwoThetaConstCalculator(
                        constantValue, constantDelta, psiStep, distance, cosDelta, sinDelta, cosGamma, sinGamma, 
                        gain, detectorBasedUncertainty, sigmaType);
            }
            // Walks every pixel of the matrix, corrected by the bias and placed through its origin
            // offsets, feeding each one to the abscissa calculator; this pass always uses POISSON
            // and the 2θ abscissa type, while the calculator keeps the caller's sigma type.
            FlatMatrixCalculationTools.computeAbscissa(flatMatrix, width, height, matrixOriginX,
                    matrixOriginZ, bias, x0, z0, cosDelta, sinDelta, cosGamma, sinGamma, pixelSize,
                    distance, lambda, abscissaCalculator, SigmaType.POISSON, false, false, AbscissaType.TWOTHETA);
            result = (double[][]) abscissaCalculator.getData();
            // Normalization uses the acquisition time exposure plus delay, e.g. 1.0 s plus 0.05 s
            // gives 1.05 s, and a single unit monitor value when none is given. The coefficient
            // returned for the intensity row also divides the sigma row, so errors scale with the
            // intensity.
            if (normalize) {
                double[] misToUse = mis;
                if (misToUse == null) {
                    misToUse = new double[] { 1.0 };
                }
                double acqTime = exposure + delay;
                double coefficient = CalculationTools.normalizeMISpectrum(result[0], pixelSize,
                        acqTime, normalizationFactor, distance, misToUse);
                if (result[1] != null) {
                    CalculationTools.divideSpectrum(result[1], coefficient);
                }
            }
        }
        return result;
    }

    /**Fit
     * @param guessParamFit : Parameters Fit
     * @param min : index of the first parameter to extract
     * @param increment : increment to extract parameter
     * @return guessedValues : array Parameters Fit
     */
    private double[] geGuessedValues(String[] guessParamFit, int min, int increment) {
        double[] guessedValues = null;
        List<Double> guessList = new ArrayList<>();
        if (guessParamFit != null) {
            for (int i = min; i < guessParamFit.length; i+=increment) {
                String param = guessParamFit[i];
                if (param != null) {
                    double value = Double.parseDouble(param);
                    guessList.add(Double.valueOf(value));
                }
                logger.log(Level.FINE, "geGuessedValues() param : " + param);
            }
        }
        Double[] values = guessList.toArray(new Double[guessList.size()]);
        guessedValues = NumberArrayUtils.extractDoubleArray(values);
        return guessedValues;
    }
    /**Fit
     * @param guessParamFit : Parameters Fit
     * @param min : index of the first parameter to extract
     * @param increment : increment to extract parameter
     * @return lockedGuessesIndexes : array Parameters Fit
     */    
    private long[] geLockedGuessesIndexes(String[] guessParamFit, int min, int increment) {
        long[] lockedGuessesIndexes = null;
        List<Long> guessList = new ArrayList<>();
        if (guessParamFit != null) {
            for (int i = min; i < guessParamFit.length; i+=increment) {
                String param = guessParamFit[i];
                if (param != null) {
                    long value = Long.parseLong(param);
                    guessList.add(Long.valueOf(value));
                }
                logger.log(Level.FINE, "geLockedGuessesIndexes() param : " + param);
            }
        }
        Long[] values = guessList.toArray(new Long[guessList.size()]);
        lockedGuessesIndexes = NumberArrayUtils.extractLongArray(values);
        return lockedGuessesIndexes;
    }
    /**Fit
     * @param guessParamFit : Parameters Fit
     * @param min : index of the first parameter to extract
     * @param increment : increment to extract parameter
     * @return UselastValueGuessesIndexes : array Parameters Fit
     */ 
    private long[] geUselastValueGuessesIndexes(String[] guessParamFit, int min, int increment) {
        long[] UselastValueGuessesIndexes = null;
        List<Long> guessList = new ArrayList<>();
        if (guessParamFit != null) {
            for (int i = min; i < guessParamFit.length; i+=increment) {
                String param = guessParamFit[i];
                if (param != null) {
                    long value = Long.parseLong(param);
                    guessList.add(Long.valueOf(value));
                }
                logger.log(Level.FINE, "geUselastValueGuessesIndexes() param : " + param);
            }
        }
        Long[] values = guessList.toArray(new Long[guessList.size()]);
        UselastValueGuessesIndexes = NumberArrayUtils.extractLongArray(values);
        return UselastValueGuessesIndexes;
    }

    /**
     * Reports true; the main computation entry point is synchronized on the instance.
     */
    @Override
    public boolean isThreadSafe() {
        return true;
    }
}
