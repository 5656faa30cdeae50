/*
 * Computes a circle-gathering (radial) intensity profile from the current ROI image and records
 * it, with the parameters used, in an OperationData whose result is an array of intensity, sigma,
 * twoTheta, Q and, when normalizing, a coefficient. circleGathering resolves the image position
 * and stack shape, then finds or creates the OperationData through
 * createCircleGatheringOperationData. Its result is filled per image, or in a shared stack indexed
 * by image position when global results are made. calculateCirlceGatheringOnCurrentImage extracts
 * the ROI matrix and hands it to circleGatheringOnCurrentImage, which runs the gathering and
 * optional monitor normalization. Pixel-to-center distances are cached in distanceToCenterMap,
 * which setStackShape clears, and recoverParametersAndResults reads a stored group back into the
 * same name and value layout.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.data.CenterCoordinates;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.data.operation.ParametersCircleGathering;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.profile.GatheringCellsComputing;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cdma.interfaces.IGroup;

/**
 * {@link IOperationCalculator} used to perform circle gathering.
 */
public class CircleGatheringCalculator extends AbstractOperationCalculator {

    /**
     * Primary operation name, used in the created OperationData and the macro string; the older
     * name "rad" is still recognized through getOtherOperationNames.
     */
    public static final String CIRCLE_GATHERING_OPERATION_NAME = "circles";
    public static final String CIRCLE_GATHERING_FORMER_OPERATION_NAME = "rad";
    public static final String[] OTHER_OPERATION_NAMES = new String[] { CIRCLE_GATHERING_FORMER_OPERATION_NAME };
    public static final String RADIAL_INTENSITY_RESULT_NAME = "RadialIntensity";
    public static final String SIGMA_RESULT_NAME = "Sigma";
    public static final String COEFFICIENT_RESULT_NAME = "coefficient";
    /**
     * Result order is fixed: index 0 is the radial intensity, 1 sigma, 2 twoTheta, 3 Q and 4 the
     * normalization coefficient; result arrays built in this class follow these indices, and the
     * coefficient slot exists only when normalizing.
     */
    public static final String[] CIRCLE_GATHERING_OPERATION_RESULTS = { RADIAL_INTENSITY_RESULT_NAME,
            SIGMA_RESULT_NAME, "twoTheta", "Q", COEFFICIENT_RESULT_NAME };
    public static final String[] CIRCLE_GATHERING_OPERATION_RESULTS_NO_NORM = { RADIAL_INTENSITY_RESULT_NAME,
            SIGMA_RESULT_NAME, "twoTheta", "Q" };
    /**
     * Classification of the result names for callers: intensity is the effective result, Sigma its
     * error, twoTheta and Q are scales, and the coefficient is hidden.
     */
    public static final String[] EFFECTIVE_RESULTS = { RADIAL_INTENSITY_RESULT_NAME };
    public static final String[] ERROR_RESULTS = { SIGMA_RESULT_NAME };
    public static final String[] HIDDEN_RESULTS = { COEFFICIENT_RESULT_NAME };
    public static final String[] SCALE_RESULTS = { "twoTheta", "Q" };
    public static final String[] PROPERTIES_TO_CHECK = new String[] { "X0", "Z0", "PixelSize", "XBin", "Distance",
            "DetectorGain", "DetectorBias", "WaveLength", "ExposureTime", "ShutterCloseDelay", "MiList" };

    /**
     * Parameter keys shared by writing (createCircleGatheringOperationData) and reading
     * (recoverParametersAndResults), so renaming one breaks reading back stored data.
     */
    public final static String X0 = "x0";
    public final static String Z0 = "z0";
    public final static String NORMALIZED = "normalize";
    public final static String FORMER_NORMALIZED = "isNormalized";
    public final static String NORMALIZATION_COUNT = "normalizationCount";
    public final static String USE_BIAS = "useBias";
    public final static String BIAS = "bias";
    public final static String DETECTOR_UNCERTAINTY = "detectorBasedUncertainty";
    public final static String BIN = "bin";
    public final static String MI = "mi";
    public final static String MI_INTENSITY = "miIntensity";
    public final static String NORMALIZATION_FACTOR = "normalizationFactor";
    public final static String PIXEL_SPLIT = "pixelSplit";
    public final static String PIXEL_SIZE = "pixelSize";
    public final static String DISTANCE = "distance";
    public final static String GAIN = "gain";
    public final static String EXPOSURE = "exposureTime";
    public final static String DELAY = "shutterCloseDelay";
    public final static String LAMBDA = "lambda";

    /**
     * Default parameter layout of 17 names; the value arrays built for the single-monitor case and
     * in recoverParametersAndResults list their values in this same order, and the values are
     * matched to the names by position.
     */
    public final static String[] CIRCLE_GATHERING_PARAMETERS = new String[] { X0, Z0, NORMALIZED, USE_BIAS, BIAS,
            DETECTOR_UNCERTAINTY, PIXEL_SIZE, BIN, DISTANCE, GAIN, EXPOSURE, DELAY, LAMBDA, MI, MI_INTENSITY,
            NORMALIZATION_FACTOR, PIXEL_SPLIT };

    /**
     * Cache of per-pixel distance arrays, keyed on beam center and matrix origin, so repeated
     * images with the same geometry skip recomputing distances; concurrent so several images can
     * be processed at once.
     */
    protected final ConcurrentHashMap<CenterCoordinates, double[]> distanceToCenterMap = new ConcurrentHashMap<CenterCoordinates, double[]>();

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {
        // nothing to do
    }

    @Override
    public String getOperationName() {
        return CIRCLE_GATHERING_OPERATION_NAME;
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
        return CIRCLE_GATHERING_OPERATION_RESULTS;
    }

    @Override
    public String[] getEffectiveResultNames() {
        return EFFECTIVE_RESULTS;
    }

    @Override
    public String[] getErrorResultNames() {
        return ERROR_RESULTS;
    }

    @Override
    public String[] getHiddenResultNames() {
        return HIDDEN_RESULTS;
    }

    @Override
    public String[] getScaleResultNames() {
        return SCALE_RESULTS;
    }

    /**
     * Any known result name yields SPECTRUM_RANK since every result is a one-dimensional profile
     * per image; unknown names yield null.
     */
    @Override
    public Integer getTheoricResultRank(String resultName) {
        Integer rank = null;
        for (String name : CIRCLE_GATHERING_OPERATION_RESULTS) {
            if (name.equals(resultName)) {
                rank = SPECTRUM_RANK;
                break;
            }
        }
        return rank;
    }

    /**
     * A new stack shape invalidates the cached distance arrays, so they are rebuilt on the next
     * computation.
     */
    @Override
    public void setStackShape(int[] shape) {
        super.setStackShape(shape);
        distanceToCenterMap.clear();
    }

    /**
     * Rebuilds, from a stored group, a four-row array: parameter names, parameter values, result
     * names, results. The parameter layout depends on normalizationCount: absent gives the fixed
     * layout, non-negative gives numbered mi entries, and negative gives the fixed layout with
     * monitor entries left null.
     */
    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        String[] resultNames = null;
        Object[] results = null;
        // get parameters used for operation
        Double x0 = NexusUtils.getDoubleValue(group, X0, ZERO);
        Double z0 = NexusUtils.getDoubleValue(group, Z0, ZERO);
        Boolean normalize = NexusUtils.getBooleanValue(group, NORMALIZED, null);
        // Groups written under the older key "isNormalized" are still read; if neither key exists
        // normalize becomes false, so it is never null below.
        if (normalize == null) {
            normalize = NexusUtils.getBooleanValue(group, FORMER_NORMALIZED, Boolean.FALSE);
        }
        Boolean useBias = NexusUtils.getBooleanValue(group, USE_BIAS, Boolean.FALSE);
        Short bias = NexusUtils.getShortValue(group, BIAS, ZERO_S);
        Double detectorBasedUncertainty = NexusUtils.getDoubleValue(group, DETECTOR_UNCERTAINTY, NAN);
        Double pixelSize = NexusUtils.getDoubleValue(group, PIXEL_SIZE, ONE);
        Integer bin = NexusUtils.getIntValue(group, BIN, ONE_I);
        Double distance = NexusUtils.getDoubleValue(group, DISTANCE, NAN);
        Double gain = NexusUtils.getDoubleValue(group, GAIN, NAN);
        Object exposure = NexusUtils.extractDoubleOrArrayValue(group, EXPOSURE, false);
        Double delay = NexusUtils.getDoubleValue(group, DELAY, NAN);
        Boolean pixelSplit = NexusUtils.getBooleanValue(group, PIXEL_SPLIT, Boolean.FALSE);
        Double lambda = NexusUtils.getDoubleValue(group, LAMBDA, NAN);
        Integer count = NexusUtils.getIntValue(group, NORMALIZATION_COUNT, null);
        // SigmaType.POISSON is passed as the fallback used when the sigmaType item yields no
        // usable name.
        SigmaType sigmaType = SigmaType.fromTypeName(
                NexusUtils.getStringValue(group.getDataItem("sigmaType"), null), SigmaType.POISSON);
        // get results
        Double coeff = NexusUtils.getDoubleValue(group, COEFFICIENT_RESULT_NAME, NAN);
        String[] parameterNames;
        Object[] parameters;
        // No count stored: fixed layout of the 17 default names plus sigmaType appended, giving 18
        // names matching the 18 values below.
        if (count == null) {
            parameterNames = Arrays.copyOf(CIRCLE_GATHERING_PARAMETERS, CIRCLE_GATHERING_PARAMETERS.length + 1);
            parameterNames[CIRCLE_GATHERING_PARAMETERS.length] = "sigmaType";
            String mi = NexusUtils.getStringValue(group.getDataItem(MI), null);
            Object miIntensities = NexusUtils.extractArrayValue(group, MI_INTENSITY, true);
            Double normalizationFactor = NexusUtils.getDoubleValue(group, NORMALIZATION_FACTOR, ONE);
            parameters = new Object[] { x0, z0, normalize, useBias, bias, detectorBasedUncertainty, pixelSize, bin,
                    distance, gain, exposure, delay, lambda, mi, miIntensities, normalizationFactor, pixelSplit,
                    sigmaType };
        } else {
            int length = count.intValue();
            // A non-negative count means one mi and one miIntensity entry per monitor, numbered
            // from zero; for example, a count of 2 adds mi0, mi1, then miIntensity0, miIntensity1
            // between lambda and normalizationFactor.
            if (length > -1) {
                List<String> nameList = new ArrayList<String>();
                List<Object> valueList = new ArrayList<Object>();
                nameList.add(NORMALIZATION_COUNT);
                valueList.add(Integer.valueOf(length));
                nameList.add(X0);
                valueList.add(x0);
                nameList.add(Z0);
                valueList.add(z0);
                nameList.add(NORMALIZED);
                valueList.add(normalize);
                nameList.add(USE_BIAS);
                valueList.add(useBias);
                nameList.add(BIAS);
                valueList.add(bias);
                nameList.add(DETECTOR_UNCERTAINTY);
                valueList.add(detectorBasedUncertainty);
                nameList.add(PIXEL_SIZE);
                valueList.add(pixelSize);
                nameList.add(BIN);
                valueList.add(bin);
                nameList.add(DISTANCE);
                valueList.add(distance);
                nameList.add(GAIN);
                valueList.add(gain);
                nameList.add(EXPOSURE);
                valueList.add(exposure);
                nameList.add(DELAY);
                valueList.add(delay);
                nameList.add(LAMBDA);
                valueList.add(lambda);
                String miName, mi;
                for (int index = 0; index < length; index++) {
                    miName = MI + index;
                    mi = NexusUtils.getStringValue(group.getDataItem(miName), null);
                    nameList.add(miName);
                    valueList.add(mi);
                }
                Object miIntensities = null;
                String miIntensitiesName = null;
                for (int index = 0; index < length; index++) {
                    miIntensitiesName = MI_INTENSITY + index;
                    miIntensities = NexusUtils.extractArrayValue(group, miIntensitiesName, false);
                    nameList.add(miIntensitiesName);
                    valueList.add(miIntensities);
                }
                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(NexusUtils.getDoubleValue(group, NORMALIZATION_FACTOR, Double.valueOf(1.0)));
                nameList.add(PIXEL_SPLIT);
                valueList.add(pixelSplit);
                nameList.add("sigmaType");
                valueList.add(sigmaType);
                // Both lists grow in step, so index i of the names always labels index i of the
                // values.
                parameterNames = nameList.toArray(new String[nameList.size()]);
                parameters = valueList.toArray();
                nameList.clear();
                valueList.clear();
            } else {// negative count --> no mi stored
                // Negative count: no monitors were stored, so the coefficient is discarded as NaN
                // and the mi, miIntensity and factor values are null.
                coeff = NAN;
                parameterNames = CIRCLE_GATHERING_PARAMETERS;
                parameters = new Object[] { x0, z0, normalize, useBias, bias, detectorBasedUncertainty, pixelSize,
                        bin, distance, gain, exposure, delay, lambda, null, null, null, pixelSplit, sigmaType };
            }
        }
        // The singleImage flag is forwarded to each array extraction so stored arrays are read for
        // a single image or as a whole stack accordingly.
        Object twoTheta = NexusUtils.extractArrayValue(group, "twoTheta", singleImage);
        Object radialIntensity = NexusUtils.extractArrayValue(group, RADIAL_INTENSITY_RESULT_NAME, singleImage);
        Object sigma = NexusUtils.extractArrayValue(group, SIGMA_RESULT_NAME, singleImage);
        // Result layout follows normalize: the coefficient slot is only exposed when normalization
        // was done; q is supplied by the caller, not read from the group.
        if (normalize.booleanValue()) {
            results = new Object[] { radialIntensity, sigma, twoTheta, q, coeff };
            resultNames = CIRCLE_GATHERING_OPERATION_RESULTS;
        } else {
            results = new Object[] { radialIntensity, sigma, twoTheta, q };
            resultNames = CIRCLE_GATHERING_OPERATION_RESULTS_NO_NORM;
        }
        return new Object[][] { parameterNames, parameters, resultNames, results };
    }

    /**
     * Performs circle gathering on current image and its parameters, according to passed parameters, and displays it, if needed
     * 
     * @param normalize Whether to perform normalization
     * @param useBias Whether to use detector bias
     * @param mis the mis to use for normalization
     * @param normalizationFactor the normalization factor to use for normalization
     * @param pixelSplit whether to split pixels
     * @throws NumericalComputingException If a problem occurred during circle gathering computation
     */
    public void circleGathering(boolean normalize, boolean useBias, String[] mis, float normalizationFactor,
            boolean pixelSplit, SigmaType sigmaType) throws NumericalComputingException {
        // Convenience overload that always transmits the OperationData; its returned value is
        // dropped.
        circleGathering(normalize, useBias, mis, normalizationFactor, pixelSplit, true, sigmaType);
    }

    /**
     * Performs circle gathering on current image and its parameters, according to passed parameters, and displays it, if needed
     * 
     * @param normalize Whether to perform normalization
     * @param useBias Whether to use detector bias
     * @param mis the mis to use for normalization
     * @param normalizationFactor the normalization factor to use for normalization
     * @param pixelSplit whether to split pixels
     * @param transmitData whether to transmit {@link OperationData}
     * @return An {@link OperationData} , or <code>null</code> if there is a problem
     */
    public OperationData circleGathering(boolean normalize, boolean useBias, String[] mis, float normalizationFactor,
            boolean pixelSplit, boolean transmitData, SigmaType sigmaType) {
        // Resolves geometry and position, obtains or creates the OperationData for this image,
        // then fills it. Returns null when no data could be created, for example when there is no
        // experiment URI.
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        OperationData circleGatheringData = null;
        IImageContext imageContext = null;
        int[] position = null;
        int[] stackShape = null;
        ParametersCircleGathering parametersCircleGathering = null;
        boolean shouldCreateData = false;
        int globalIndex = -1;
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        int dimX, dimY;
        // Without a viewer, dimensions are marked -1 and the calculator's own positions field
        // gives the image position.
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
                // In per-image mode each call reserves a distinct global index from the context,
                // later stamped on the new data; without a context globalIndex stays -1.
                if (!isMakeGlobalResult()) {
                    globalIndex = imageContext.getNextGlobalOperationIndex();
                }
            } else {
                position = positions;
                stackShape = getStackShape(position);
            }
        }
        parametersCircleGathering = new ParametersCircleGathering(this, acquisitionDataManager, position, stackShape,
                useBias, dimX, dimY, mis, normalizationFactor, pixelSplit, sigmaType);
        Integer index;
        // try to get operation
        if (imageContext == null) {
            if (isMakeGlobalResult()) {
                // The counter is advanced under lock so concurrent calls never receive the same
                // index.
                synchronized (this) {
                    index = operationIndex++;
                }
                circleGatheringData = operationMap.get(index);
                if (circleGatheringData == null) {
                    shouldCreateData = true;
                }
            } else {
                index = null;
                shouldCreateData = true;
            }
        } else {
            if (isMakeGlobalResult()) {
                index = imageContext.getNextOperationIndex();
                circleGatheringData = operationMap.get(index);
                if (circleGatheringData == null) {
                    shouldCreateData = true;
                }
            } else {
                index = null;
                shouldCreateData = true;
            }
        }
        if (shouldCreateData) {
            // transmitData is passed as true, so the macro source is updated whenever data is
            // created here.
            circleGatheringData = createCircleGatheringOperationData(imageContext, index, parametersCircleGathering,
                    normalize, true);
            if (circleGatheringData != null) {
                if (!isMakeGlobalResult()) {
                    circleGatheringData.setIndex(globalIndex);
                }
                if (index != null) {
                    // Another thread may have created data for the same index first; putIfAbsent
                    // keeps the first one and this call adopts it, so all images write into one
                    // shared structure.
                    OperationData tmp = operationMap.putIfAbsent(index, circleGatheringData);
                    if (tmp != null) {
                        circleGatheringData = tmp;
                    }
                }
            }
        }
        if (circleGatheringData != null) {
            calculateCirlceGatheringOnCurrentImage(circleGatheringData, parametersCircleGathering, imageViewer,
                    normalize, transmitData);
        }
        return circleGatheringData;
    }

    /**
     * Writes one image's computed profile into the OperationData result. In per-image mode it
     * copies the result directly; in global mode it stores it at this image's position in stacks
     * shared by all images.
     */
    protected void calculateCirlceGatheringOnCurrentImage(OperationData circleGatheringData,
            ParametersCircleGathering parametersCircleGathering, IRoiImageViewer imageViewer, boolean normalize,
            boolean transmitData) {
        Object[] result;
        Object[] circleResult = (Object[]) circleGatheringData.getResult();
        int[] position = parametersCircleGathering.getPosition();
        int[] stackShape = parametersCircleGathering.getStackShape();
        // get current matrix
        AbstractNumberMatrix<Double> matrix = CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer);
        int width, height, matrixOriginX, matrixOriginZ, originalWidth, originalHeight;
        double[] flatMatrix;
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
        try {
            result = circleGatheringOnCurrentImage(flatMatrix, width, height, matrixOriginX, matrixOriginZ,
                    originalWidth, originalHeight, parametersCircleGathering, normalize);
        } catch (Exception e) {
            result = null;
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE, e.getMessage(), e);
        }
        if (!isMakeGlobalResult()) {
            if (result != null) {
                // Per-image mode: the result slots are overwritten in place in the array already
                // set on the OperationData.
                System.arraycopy(result, 0, circleResult, 0, result.length);
            }
            if (normalize && result != null) {
                circleResult[4] = result[4];
            }
            if (transmitData) {
                // transmit OperationData
                transmitOperationData(circleGatheringData);
            }
        } else {
            // Stack storage requires a stack shape and a position with one index per stack
            // dimension; otherwise nothing is stored.
            if ((stackShape != null) && (position.length == stackShape.length)) {
                Object firstResult;
                // Fast path: once slot 0 is set the stacks are assumed complete, so later images
                // read them without building anything.
                synchronized (circleResult) {
                    firstResult = circleResult[0];
                }
                Object secondResult, thirdResult, fourthResult, fifthResult;
                // Double-checked creation: only the first thread to find slot 0 empty under the
                // lock builds the stacks; others re-read slot 0 inside the lock and reuse what was
                // built.
                if (firstResult == null) {
                    synchronized (circleResult) {
                        firstResult = circleResult[0];
                        if (firstResult == null) {
                            // Four spectrum stacks of the given shape are built, each spectrum
                            // sized from this image's intensity length, or 0 if this image
                            // produced no result.
                            Object[] spectrumStacks = createSpectrumStacks(4,
                                    result == null || result[0] == null ? 0 : Array.getLength(result[0]), stackShape);
                            firstResult = spectrumStacks[0];
                            secondResult = spectrumStacks[1];
                            circleResult[1] = secondResult;
                            thirdResult = spectrumStacks[2];
                            circleResult[2] = thirdResult;
                            fourthResult = spectrumStacks[3];
                            circleResult[3] = fourthResult;
                            if (normalize) {
                                // The coefficient stack is a plain double array with the stack's
                                // shape, prefilled with NaN so positions never computed stay
                                // distinguishable from a zero coefficient.
                                fifthResult = Array.newInstance(double.class, stackShape);
                                fillWithNaN(fifthResult);
                                circleResult[4] = fifthResult;
                            } else {
                                fifthResult = null;
                            }
                            // only send again firstResult to avoid possible half-built structure to be treated as
                            // complete structure
                            circleResult[0] = firstResult;
                        } else {
                            secondResult = circleResult[1];
                            thirdResult = circleResult[2];
                            fourthResult = circleResult[3];
                            if (normalize) {
                                fifthResult = circleResult[4];
                            } else {
                                fifthResult = null;
                            }
                        }
                    }
                } else {
                    secondResult = circleResult[1];
                    thirdResult = circleResult[2];
                    fourthResult = circleResult[3];
                    if (normalize) {
                        fifthResult = circleResult[4];
                    } else {
                        fifthResult = null;
                    }
                }
                // Walks down the nested stacks using every position index except the last; for
                // example, stack shape {3, 4} and position {1, 2} step once into row 1, leaving
                // index 2 for the write below.
                int pos = 0;
                while (pos < position.length - 1) {
                    firstResult = ((Object[]) firstResult)[position[pos]];
                    secondResult = ((Object[]) secondResult)[position[pos]];
                    thirdResult = ((Object[]) thirdResult)[position[pos]];
                    if (fifthResult != null) {
                        fifthResult = ((Object[]) fifthResult)[position[pos]];
                    }
                    fourthResult = ((Object[]) fourthResult)[position[pos++]];
                }
                // Each leaf slot at the last position index receives this image's array; a null
                // result leaves that slot as it was.
                if (result != null) {
                    ((Object[]) firstResult)[position[pos]] = result[0];
                    ((Object[]) secondResult)[position[pos]] = result[1];
                    ((Object[]) thirdResult)[position[pos]] = result[2];
                    ((Object[]) fourthResult)[position[pos]] = result[3];
                    // At the leaf the coefficient stack is a double[], so the boxed coefficient is
                    // unboxed before storing; both branches do the same write.
                    if (normalize) {
                        // Once descended, the coefficient array is a double[], which needs an
                        // unboxed write.
                        if (stackShape.length == 1) {
                            ((double[]) fifthResult)[position[pos]] = ((Double) result[4]).doubleValue();
                        } else {
                            ((double[]) fifthResult)[position[pos]] = ((Double) result[4]).doubleValue();
                        }
                    }
                }
                // In global mode data is sent after each image only when continuous sending is
                // enabled, as well as requested by the caller.
                if (isContinuousSend() && transmitData) {
                    // transmit OperationData
                    transmitOperationData(circleGatheringData);
                }
            }
        }
    }

    /**
     * Builds an OperationData describing the parameters and an empty result array sized to the
     * result layout. Returns null when the experiment URI is null, since origin is required.
     */
    protected OperationData createCircleGatheringOperationData(IImageContext imageContext, Integer index,
            ParametersCircleGathering parametersCircleGathering, boolean normalize, boolean transmitData) {
        OperationData circleGatheringData = null;
        Object[] circleResult = null;
        // operation parameters
        short bias = parametersCircleGathering.getBias();
        double detectorBasedUncertainty = parametersCircleGathering.getDetectorBasedUncertainty();
        double pixelSize = parametersCircleGathering.getPixelSize();
        double gain = parametersCircleGathering.getGain();
        int bin = parametersCircleGathering.getBin();
        double distance = parametersCircleGathering.getDistance();
        Object exposure = parametersCircleGathering.getExposure();
        double exposureTimeToUse = parametersCircleGathering.getExposureTimeToUse();
        double delay = parametersCircleGathering.getDelay();
        double lambda = parametersCircleGathering.getLambda();
        int dimX = parametersCircleGathering.getDimX();
        int dimY = parametersCircleGathering.getDimY();
        boolean useBias = parametersCircleGathering.isUseBias();
        String[] mis = parametersCircleGathering.getMis();
        double[] misIntensities = parametersCircleGathering.getMisIntensities();
        float normalizationFactor = parametersCircleGathering.getNormalizationFactor();
        boolean pixelSplit = parametersCircleGathering.isPixelSplit();
        double poniX = parametersCircleGathering.getPoniX();
        double poniZ = parametersCircleGathering.getPoniZ();
        String origin = getExperimentUri();
        String shortOrigin = createShortOrigin();
        int[] position = parametersCircleGathering.getPosition();
        String imagePosition = getImagePosition(position);
        if (origin != null) {
            // Builds the parenthesized parameter list that, with the operation name, forms the
            // macro text recorded in macroSource.
            StringBuilder paramBuilder = new StringBuilder();
            paramBuilder.append("(");
            addParameter(PIXEL_SPLIT, pixelSplit, paramBuilder).append(",");
            addParameter(NORMALIZED, normalize, paramBuilder).append(",");
            addParameter(NORMALIZATION_FACTOR, normalizationFactor, paramBuilder).append(",");
            addParameter(USE_BIAS, useBias, paramBuilder).append(",");
            addParameter(MI, Arrays.toString(mis), paramBuilder).append(")");
            if (transmitData) {
                try {
                    macroSource.setData(RoiAndPluginUtil.plugInFilterToString(CIRCLE_GATHERING_OPERATION_NAME,
                            paramBuilder.toString()));
                } catch (Exception e) {
                    Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
                }
            }
            // Zero or one monitor uses the fixed 17-name layout, with only the first monitor name
            // and intensity kept.
            if ((mis == null) || (mis.length == 1)) {
                Object miArray = getMiArray(mis, misIntensities, index, position);
                // Per-image data (null index) stores the single exposure time actually used, while
                // shared data stores the whole exposure value, which may cover every image.
                Object[] parameters = new Object[] { poniX, poniZ, normalize, useBias, bias, detectorBasedUncertainty,
                        pixelSize, bin, distance, gain, (index == null ? exposureTimeToUse : exposure), delay,
                        lambda, extractFirst(mis), extractFirst(miArray), normalizationFactor, pixelSplit };
                circleGatheringData = createOperationData(imageContext, CIRCLE_GATHERING_OPERATION_NAME, origin,
                        shortOrigin, imagePosition, dimX, dimY, parameters, CIRCLE_GATHERING_PARAMETERS);
            } else {
                // Several monitors: the layout starts with normalizationCount equal to the monitor
                // count, followed by numbered mi and miIntensity entries, the order
                // recoverParametersAndResults rebuilds for a non-negative count.
                List<String> nameList = new ArrayList<String>();
                List<Object> valueList = new ArrayList<Object>();
                nameList.add(NORMALIZATION_COUNT);
                valueList.add(Integer.valueOf(mis.length));
                nameList.add(X0);
                valueList.add(Double.valueOf(poniX));
                nameList.add(Z0);
                valueList.add(Double.valueOf(poniZ));
                nameList.add(NORMALIZED);
                valueList.add(Boolean.valueOf(normalize));
                nameList.add(USE_BIAS);
                valueList.add(Boolean.valueOf(useBias));
                nameList.add(BIAS);
                valueList.add(Short.valueOf(bias));
                nameList.add(DETECTOR_UNCERTAINTY);
                valueList.add(Double.valueOf(detectorBasedUncertainty));
                nameList.add(PIXEL_SIZE);
                valueList.add(Double.valueOf(pixelSize));
                nameList.add(BIN);
                valueList.add(Integer.valueOf(bin));
                nameList.add(DISTANCE);
                valueList.add(Double.valueOf(distance));
                nameList.add(GAIN);
                valueList.add(Double.valueOf(gain));
                nameList.add(EXPOSURE);
                if (index == null) {
                    valueList.add(Double.valueOf(exposureTimeToUse));
                } else {
                    valueList.add(exposure);
                }
                nameList.add(DELAY);
                valueList.add(Double.valueOf(delay));
                nameList.add(LAMBDA);
                valueList.add(Double.valueOf(lambda));
                int i = 0;
                for (String mi : mis) {
                    nameList.add(MI + (i++));
                    valueList.add(mi);
                }
                // Monitor intensities are fetched for this index and position, and entry i is
                // paired with name miIntensity i.
                Object miArray = getMiArray(mis, misIntensities, index, position);
                for (i = 0; i < mis.length; i++) {
                    valueList.add(Array.get(miArray, i));
                    nameList.add(MI_INTENSITY + i);
                }
                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(Float.valueOf(normalizationFactor));
                nameList.add(PIXEL_SPLIT);
                valueList.add(Boolean.valueOf(pixelSplit));
                circleGatheringData = createOperationData(imageContext, CIRCLE_GATHERING_OPERATION_NAME, origin,
                        shortOrigin, imagePosition, dimX, dimY, valueList.toArray(), nameList
                                .toArray(new String[nameList.size()]));
                nameList.clear();
                valueList.clear();
            }
            // The empty result array is sized 5 with a coefficient slot or 4 without, matching the
            // result names set here and the indices written later.
            if (normalize) {
                circleGatheringData.setResultNames(CIRCLE_GATHERING_OPERATION_RESULTS);
                circleResult = new Object[5];
            } else {
                circleGatheringData.setResultNames(CIRCLE_GATHERING_OPERATION_RESULTS_NO_NORM);
                circleResult = new Object[4];
            }
            circleGatheringData.setResult(circleResult);
        }
        return circleGatheringData;
    }

    /**
     * Unpacks the parameter object into the primitive overload, using the per-image exposure time
     * rather than the full exposure value.
     */
    protected Object[] circleGatheringOnCurrentImage(double[] flatMatrix, int width, int height, int matrixOriginX,
            int matrixOriginZ, int originalWidth, int originalHeight,
            ParametersCircleGathering parametersCircleGathering, boolean normalize) throws NumericalComputingException {
        return circleGatheringOnCurrentImage(flatMatrix, width, height, matrixOriginX, matrixOriginZ, originalWidth,
                originalHeight, parametersCircleGathering.getPoniX(), parametersCircleGathering.getPoniZ(), normalize,
                parametersCircleGathering.getBias(), parametersCircleGathering.getDetectorBasedUncertainty(),
                parametersCircleGathering.getPixelSize(), parametersCircleGathering.getBin(), parametersCircleGathering
                        .getDistance(), parametersCircleGathering.getGain(), parametersCircleGathering
                        .getExposureTimeToUse(), parametersCircleGathering.getDelay(), parametersCircleGathering
                        .getLambda(), parametersCircleGathering.getMisIntensities(), parametersCircleGathering
                        .getNormalizationFactor(), parametersCircleGathering.isPixelSplit(),
                parametersCircleGathering.getSigmaType());
    }

    /**
     * Runs circle gathering on one flat matrix and, when normalizing, scales by monitor and
     * acquisition time, appending the coefficient. Returns the gathering rows, plus a Double
     * coefficient last, or null when the input is unusable or the gathering yields null.
     */
    protected Object[] circleGatheringOnCurrentImage(double[] flatMatrix, int width, int height, int matrixOriginX,
            int matrixOriginZ, int originalWidth, int originalHeight, double x0, double z0, boolean normalize,
            short bias, double detectorBasedUncertainty, double pixelSize, int bin, double distance, double gain,
            double exposure, double delay, double lambda, double[] mis, float normalizationFactor, boolean pixelSplit,
            SigmaType sigmaType) throws NumericalComputingException {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        Object[] result = null;
        // Input is rejected unless the flat matrix exactly covers width times height, for example
        // 100 by 50 needs 5000 values, and an acquisition data manager is available.
        if (flatMatrix != null && width > -1 && height > -1 && flatMatrix.length == width * height
                && acquisitionDataManager != null) {
            double[] circleGathering = null;
            double[] sigma = null;
            // compute distance to center map
            CenterCoordinates coordinates = new CenterCoordinates(x0, z0, matrixOriginX, matrixOriginZ);
            // get and put are separate steps, so two threads may compute the same entry; the later
            // put replaces the earlier.
            double[] lastDistanceToCenter = distanceToCenterMap.get(coordinates);
            if (lastDistanceToCenter == null) {
                lastDistanceToCenter = CalculationTools.pixelCenterToBeamCenterDistanceCalculation(width, height,
                        matrixOriginX, matrixOriginZ, x0, z0);
                distanceToCenterMap.put(coordinates, lastDistanceToCenter);
            }
            // Effective pixel size scales with binning; for example, a pixel size of 0.1 with bin
            // 2 gives 0.2, and this scaled value is used for both gathering and normalization.
            pixelSize *= bin;
            double[][] gathering = GatheringCellsComputing
                    .circleGatheringCalculationSigmaWithIntegerCrownCenters(flatMatrix, width, height, matrixOriginX,
                            matrixOriginZ, originalWidth, originalHeight, x0, z0, pixelSize, distance, gain, bias,
                            detectorBasedUncertainty, lambda, pixelSplit, true, lastDistanceToCenter, sigmaType);
            if (gathering != null) {
                // Row 0 of the gathering is the intensity profile and row 1, when present, its
                // sigma.
                if (normalize) {
                    circleGathering = gathering[0];
                    if (gathering.length > 1) {
                        sigma = gathering[1];
                    }
                    // The result reuses the gathering row arrays themselves, so any in-place
                    // change made by the calls below is visible through the result.
                    result = new Object[gathering.length + 1];
                    System.arraycopy(gathering, 0, result, 0, gathering.length);
                    // Acquisition time includes the shutter close delay; for example, an exposure
                    // of 1.0 with a delay of 0.05 gives 1.05.
                    double acqTime = exposure + delay;
                    double[] misToUse = mis;
                    // With no monitor intensities a single value of 1 is used, so only time, pixel
                    // size, distance and factor drive the normalization.
                    if (misToUse == null) {
                        misToUse = new double[] { 1 };
                    }
                    double lastCoefficient = CalculationTools.normalizeMISpectrum(circleGathering, pixelSize, acqTime,
                            normalizationFactor, distance, misToUse);
                    if (sigma != null) {
                        CalculationTools.divideSpectrum(sigma, lastCoefficient);
                    }
                    // The coefficient goes after all gathering rows; with four rows it lands at
                    // index 4, matching the coefficient result name.
                    result[gathering.length] = Double.valueOf(lastCoefficient);
                } else {
                    result = gathering;
                }
            }
        }
        return result;
    }

    /**
     * Declared thread-safe: the shared counter, map insertion and stack creation above are guarded
     * by locks or concurrent maps.
     */
    @Override
    public boolean isThreadSafe() {
        return true;
    }

}
