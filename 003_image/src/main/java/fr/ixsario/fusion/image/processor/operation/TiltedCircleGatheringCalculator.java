/*
 * Computes azimuthal integration of an image region: each pixel value is gathered into bins along
 * an abscissa (pixel distance, two-theta or Q) on circles turned by the delta and gamma angles,
 * which yields an intensity spectrum, its sigma and the matching scales. tiltedCircleGathering is
 * the entry point. It resolves the region and stack position from the masked image viewer, checks
 * the step settings with checkValidRun and gets or creates an OperationData whose result array it
 * fills. The spectrum comes either from the plain circle gathering calculator, when isCircleCase
 * holds, or from tiltedCircleGatheringOnCurrentImage, which keeps the costly per-pixel calculator
 * in lastCalculationInfo and rebuilds it under lock only when geometry or step inputs change.
 * recoverParametersAndResults reads stored parameter and result items back from a CDMA group into
 * the same name/value layouts that createOperationData writes.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.data.operation.ParametersCircleGathering;
import fr.ixsario.fusion.image.data.operation.ParametersTiltedCircleGathering;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.FlatMatrixCalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;
import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;
import fr.ixsario.numericalcomputing.tools.abscissa.TiltedCirclesFlatMatrixCalculator;
import fr.ixsario.numericalcomputing.tools.abscissa.TiltedCirclesRepartitor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cdma.interfaces.IGroup;

/**
 * An {@link AbstractOperationAroundCircleGatheringCalculator} managing tilted circle gathering
 */
public class TiltedCircleGatheringCalculator extends AbstractOperationAroundCircleGatheringCalculator {

    public static final String CENTER_X = "centerX";
    public static final String CENTER_Z = "centerZ";

    public static final String OPERATION_NAME = "azimuthalIntegration";
    public static final String[] OTHER_OPERATION_NAMES = { "tiltedCircles", "circles", "rad" };

    public static final String[] STEP_NAMES = { "Px,Q", "2\u03b8" };

    /**
     * Suffix added to the operation data name when refined x values are requested, as in
     * OPERATION_NAME + "_" + step type name + "Ref" in createOperationData.
     */
    public static final String REFINED_TILTED = "Ref";

    public static final String RADIAL_INTENSITY_RESULT_NAME = "RadialIntensity";
    public static final String SIGMA_RESULT_NAME = "Sigma";
    public static final String COEFFICIENT_RESULT_NAME = "coefficient";
    /**
     * Order matters: it is the slot layout of every result array, so slot 0 holds the radial
     * intensity, 1 sigma, 2 twoTheta, 3 Q and 4 the normalization coefficient, and
     * tiltedCircleGathering writes currentResult[4] into slot 4 only when normalizing.
     */
    public static final String[] KNOWN_RESULTS = { RADIAL_INTENSITY_RESULT_NAME, SIGMA_RESULT_NAME, "twoTheta", "Q",
            COEFFICIENT_RESULT_NAME };
    /**
     * Same layout without the coefficient, so result arrays built from it have four slots instead
     * of five.
     */
    public static final String[] KNOWN_RESULTS_NO_NORM = { RADIAL_INTENSITY_RESULT_NAME, SIGMA_RESULT_NAME,
            "twoTheta", "Q" };
    public static final String[] EFFECTIVE_RESULTS = { RADIAL_INTENSITY_RESULT_NAME };
    public static final String[] SCALE_RESULTS = { "twoTheta", "Q" };
    public static final String[] HIDDEN_RESULTS = { COEFFICIENT_RESULT_NAME };
    public static final String[] PROPERTIES_TO_CHECK = { "X0", "Z0", "EncoderDelta", "Delta0", "Gamma0", "PixelSize",
            "XBin", "Distance", "DetectorGain", "DetectorBias", "WaveLength", "ExposureTime", "ShutterCloseDelay",
            "MiList" };

    public static final String X0 = "x0";
    public static final String Z0 = "z0";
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
    public static final String X_REFINED = "xRefined";
    public static final String PIXEL_SPLIT = "pixelSplit";

    /**
     * These 22 names pair by index with the value arrays built in recoverParametersAndResults and
     * in the single-mi branch of createOperationData, with mi at index 19, miIntensity at 20 and
     * normalizationFactor last; reordering one side without the other shifts every value onto the
     * wrong name.
     */
    public static final String[] PARAMETERS = { X0, Z0, ENCODER_DELTA, DELTA_0, GAMMA_0, PIXEL_SIZE, DISTANCE, GAIN,
            BIAS, DETECTOR_UNCERTAINTY, LAMBDA, EXPOSURE, DELAY, STEP_TYPE, ABSCISSA_STEP, "sigmaType", X_REFINED,
            PIXEL_SPLIT, NORMALIZED, MI, MI_INTENSITY, NORMALIZATION_FACTOR };

    protected final AtomicReference<TiltedCirclesFlatMatrixCalculator> aRLastTiltedCirclesCalculator = new AtomicReference<TiltedCirclesFlatMatrixCalculator>();
    protected final AtomicReference<TwoThetaInfo> aRLastTTwoThetaInfo = new AtomicReference<TwoThetaInfo>();
    /**
     * Holds an abscissa binning description and is the monitor of the synchronized block in
     * tiltedCircleGatheringOnCurrentImage.
     */
    protected final AtomicReference<abscissaInfo> aRLastabscissaInfo = new AtomicReference<abscissaInfo>();
    // Last calculation info, shared between threads and recomputed under lock when parameters change
    protected volatile TitledCirclesCalculationInfo lastCalculationInfo = null;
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
    public String[] getHiddenResultNames() {
        return HIDDEN_RESULTS;
    }

    /**
     * Each known result, coefficient included, is reported as a spectrum; any other name gives
     * null. For example "Q" yields SPECTRUM_RANK and "foo" yields null.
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
        return rank;
    }

    @Override
    public Object[][] recoverParametersAndResults(IGroup results, Object q, boolean singleImage) {
        String[] parameterNames, resultNames;
        Object[] resultObjects = null, parametersObjects = null;
        Double x0 = NexusUtils.getDoubleValue(results, X0, ZERO);
        Double z0 = NexusUtils.getDoubleValue(results, Z0, ZERO);
        Object encoderDelta = NexusUtils.extractDoubleOrArrayValue(results, ENCODER_DELTA, false);
        Double delta0 = NexusUtils.getDoubleValue(results, DELTA_0, ZERO);
        Double gamma0 = NexusUtils.getDoubleValue(results, GAMMA_0, ZERO);
        Double pixelSize = NexusUtils.getDoubleValue(results, PIXEL_SIZE, ZERO);
        Double distance = NexusUtils.getDoubleValue(results, DISTANCE, ZERO);
        Double gain = NexusUtils.getDoubleValue(results, GAIN, ZERO);
        Double bias = NexusUtils.getDoubleValue(results, BIAS, ZERO);
        Double detectorBasedUncertainty = NexusUtils.getDoubleValue(results, DETECTOR_UNCERTAINTY, NAN);
        Double lambda = NexusUtils.getDoubleValue(results, LAMBDA, ZERO);
        Object exposure = NexusUtils.extractDoubleOrArrayValue(results, EXPOSURE, false);
        Double delay = NexusUtils.getDoubleValue(results, DELAY, ZERO);
        Double abscissaStep = NexusUtils.getDoubleValue(results, ABSCISSA_STEP, NAN);
        String stepType = NexusUtils.getStringValue(results.getDataItem(STEP_TYPE), null);
        Integer miCount = NexusUtils.getIntValue(results, NORMALIZATION_COUNT, null);
        Boolean normalize = NexusUtils.getBooleanValue(results, NORMALIZED, Boolean.FALSE);
        Boolean refined = NexusUtils.getBooleanValue(results, X_REFINED, Boolean.FALSE);
        Boolean pixelSplit = NexusUtils.getBooleanValue(results, PIXEL_SPLIT, Boolean.FALSE);
        // An absent or unrecognized sigmaType string falls back to SigmaType.POISSON.
        SigmaType sigmaType = SigmaType.fromTypeName(
                NexusUtils.getStringValue(results.getDataItem("sigmaType"), null), SigmaType.POISSON);
        Double normalizationFactor = NexusUtils.getDoubleValue(results, NORMALIZATION_FACTOR, ONE);
        // No count item means a single mi was stored under the plain MI and MI_INTENSITY names, so
        // the fixed 22-entry PARAMETERS layout applies.
        if (miCount == null) {
            parameterNames = PARAMETERS.clone();
            String mi = NexusUtils.getStringValue(results.getDataItem(MI), null);
            Object miIntensities = NexusUtils.extractArrayValue(results, MI_INTENSITY, true);
            parametersObjects = new Object[] { x0, z0, encoderDelta, delta0, gamma0, pixelSize, distance, gain, bias,
                    detectorBasedUncertainty, lambda, exposure, delay, stepType, abscissaStep, sigmaType, refined,
                    pixelSplit, normalize, mi, miIntensities, normalizationFactor };
        } // end if (miCount == null)
        else {
            // Builds the indexed layout that createOperationData writes for several mi. For
            // example a count of 2 gives normalizationCount, the 19 entries from x0 to normalize,
            // mi0, mi1, miIntensity0, miIntensity1 and normalizationFactor, so 25 entries in all.
            if (miCount > -1) {
                int length = miCount.intValue();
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
                nameList.add(STEP_TYPE);
                valueList.add(stepType);
                nameList.add(ABSCISSA_STEP);
                valueList.add(abscissaStep);
                nameList.add("sigmaType");
                valueList.add(sigmaType);
                nameList.add(X_REFINED);
                valueList.add(refined);
                nameList.add(PIXEL_SPLIT);
                valueList.add(pixelSplit);
                nameList.add(NORMALIZED);
                valueList.add(normalize);
                // All mi names are added before all intensity names, the same order in which
                // createOperationData writes them.
                for (int i = 0; i < length; i++) {
                    String miName = MI + i;
                    String mi = NexusUtils.getStringValue(results.getDataItem(miName), null);
                    nameList.add(miName);
                    valueList.add(mi);
                }
                for (int i = 0; i < length; i++) {
                    String miIntensitiesName = MI_INTENSITY + i;
                    Object miIntensities = NexusUtils.extractArrayValue(results, miIntensitiesName, false);
                    nameList.add(miIntensitiesName);
                    valueList.add(miIntensities);
                }
                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(normalizationFactor);
                parameterNames = nameList.toArray(new String[nameList.size()]);
                parametersObjects = valueList.toArray();
                // The arrays were already copied out by toArray, so clearing the lists does not
                // affect the returned values.
                nameList.clear();
                valueList.clear();
            } // end if (miCount > -1)
            else {
                // A negative count keeps the fixed layout but leaves the mi and miIntensity slots
                // null.
                parameterNames = PARAMETERS.clone();
                parametersObjects = new Object[] { x0, z0, encoderDelta, delta0, gamma0, pixelSize, distance, gain,
                        bias, detectorBasedUncertainty, lambda, exposure, delay, stepType, abscissaStep, sigmaType,
                        refined, pixelSplit, normalize, null, null, normalizationFactor };
            }
        } // end else if (miCount == null)

        // The singleImage flag is passed through to the extraction of each spectrum item.
        Object radialIntensity = NexusUtils.extractArrayValue(results, RADIAL_INTENSITY_RESULT_NAME, singleImage);
        Object sigma = NexusUtils.extractArrayValue(results, SIGMA_RESULT_NAME, singleImage);
        Object twoTheta = NexusUtils.extractArrayValue(results, "twoTheta", singleImage);
        Object coeff;
        // One image has a single scalar coefficient; a stack stores one coefficient per image as
        // an array.
        if (singleImage) {
            coeff = NexusUtils.getDoubleValue(results, COEFFICIENT_RESULT_NAME, NAN);
        } // end if (singleImage)
        else {
            coeff = NexusUtils.extractArrayValue(results, COEFFICIENT_RESULT_NAME, false);
        } // end else if (singleImage)
        // The coefficient is only returned when the stored data was normalized, matching the
        // four-slot or five-slot result layouts.
        if (normalize) {
            resultNames = KNOWN_RESULTS;
            resultObjects = new Object[] { radialIntensity, sigma, twoTheta, q, coeff };
        } // end if (normalize)
        else {
            resultNames = KNOWN_RESULTS_NO_NORM;
            resultObjects = new Object[] { radialIntensity, sigma, twoTheta, q };
        } // end else if (normalize)
        return new Object[][] { parameterNames, parametersObjects, resultNames, resultObjects };
    }

    /**
     * There is no default action, so doDefaultAction below is left empty.
     */
    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {
        // do nothing
    }

    /**
     * Computes the gathering of the current image and stores it in an OperationData. In non-global
     * mode each call creates its own data, copies the spectra into it and transmits it. In global
     * mode the data is shared per operation index through operationMap, and each image's spectra
     * are written into nested stacks at that image's stack position. Validation or calculation
     * failures are logged, not thrown, so the data is still created and passed on with empty
     * slots.
     */
    public void tiltedCircleGathering(AbscissaType stepType, double abscissaStep, boolean normalize, String[] mIS,
            float normalizationFactor, SigmaType sigmaType, boolean xRefinedValues, boolean pixelSplitting) {
        IImageContext imageContext = null;
        ParametersTiltedCircleGathering paramTiltedCG = null;
        int[] positions = null;
        int[] shape = null, calculatedShape = null;
        OperationData tiltedCircleGatheringData = null;
        boolean dataToCreate = false;
        int globalIndex = -1;
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        int calculatedWidth, calculatedHeight, calculatedOriginX, calculatedOriginZ, calculatedTotalWidth,
                calculatedTotalHeight;
        // Without a masked viewer the region size is passed as -1, origins and totals as 0, and
        // positions come from this object's field.
        if (imageViewer == null) {
            calculatedWidth = -1;
            calculatedHeight = -1;
            positions = this.positions;
            shape = getStackShape(positions);
            calculatedShape = shape;
            calculatedOriginX = 0;
            calculatedOriginZ = 0;
            calculatedTotalWidth = 0;
            calculatedTotalHeight = 0;
        } // end if (imageViewer == null)
        else {
            calculatedWidth = imageViewer.getDimX();
            calculatedHeight = imageViewer.getDimY();
            calculatedOriginX = imageViewer.getMatrixOriginX();
            calculatedOriginZ = imageViewer.getMatrixOriginZ();
            calculatedTotalWidth = imageViewer.getOriginalWidth();
            calculatedTotalHeight = imageViewer.getOriginalHeight();
            // An image context supplies positions, stack shape and operation indices; in
            // non-global mode it also hands out the global index that is set on the new data
            // later.
            if (imageViewer instanceof IImageContext) {
                imageContext = (IImageContext) imageViewer;
                positions = imageContext.getPositions();
                shape = imageContext.getStackShape();
                calculatedShape = shape;
                if (!isMakeGlobalResult()) {
                    globalIndex = imageContext.getNextGlobalOperationIndex();
                }
            }
            else {
                positions = this.positions;
                shape = getStackShape(positions);
                calculatedShape = shape;
            }
        }
        Integer operationIndex = null;
        boolean runable;
        // A failed check only clears runable: the data object below is still created and may still
        // be transmitted, just without a computed spectrum.
        try {
            checkValidRun(stepType, abscissaStep);
            runable = true;
        }
        catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE, e.getMessage());
            runable = false;
        }
        IAcquisitionDataManager manager = getAcquisitionDataManager();

        paramTiltedCG = new ParametersTiltedCircleGathering(this, manager, positions, calculatedShape, stepType,
                abscissaStep, calculatedWidth, calculatedHeight, mIS, normalizationFactor, xRefinedValues,
                pixelSplitting, sigmaType);
        // Global mode shares one OperationData per operation index in operationMap, so the first
        // call for an index creates it and later calls reuse it; the counter on this object is
        // incremented under synchronized(this) so two threads never get the same value.
        if (isMakeGlobalResult()) {
            if (imageContext == null) {
                synchronized (this) {
                    operationIndex = Integer.valueOf(this.operationIndex++);
                }
                tiltedCircleGatheringData = operationMap.get(operationIndex);
                if (tiltedCircleGatheringData == null) {
                    dataToCreate = true;
                }
            }
            else {
                operationIndex = Integer.valueOf(imageContext.getNextOperationIndex());
                tiltedCircleGatheringData = operationMap.get(operationIndex);
                if (tiltedCircleGatheringData == null) {
                    dataToCreate = true;
                }
            }
        }
        else {
            // Non-global mode always builds a fresh data object; operationIndex stays null, so it
            // is never stored in operationMap.
            dataToCreate = true;
        }
        if (dataToCreate) {
            tiltedCircleGatheringData = createOperationData(imageContext, operationIndex, paramTiltedCG, normalize);
            if (tiltedCircleGatheringData != null) {
                if (!isMakeGlobalResult()) {
                    tiltedCircleGatheringData.setIndex(globalIndex);
                }
                if (operationIndex != null) {
                    // putIfAbsent settles a race between threads that both found no data: the
                    // object stored first wins and this thread switches to it, so all threads
                    // write into the same result array.
                    OperationData tmp = operationMap.putIfAbsent(operationIndex, tiltedCircleGatheringData);
                    if (tmp != null) {
                        tiltedCircleGatheringData = tmp;
                    }
                }
            }
        }
        if (tiltedCircleGatheringData != null) {
            Object[] tiltedCircleResult = (Object[]) tiltedCircleGatheringData.getResult();
            // The region values come from the viewer; a null matrix leads to a null flat matrix
            // with zero width and height.
            AbstractNumberMatrix<Double> matrix = CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer);
            double[] flatMatrix;
            int width, height;
            if (matrix == null) {
                flatMatrix = null;
                width = 0;
                height = 0;
            }
            else {
                flatMatrix = (double[]) matrix.getFlatValue();
                width = matrix.getWidth();
                height = matrix.getHeight();
            }
            Object[] currentResult = null;
            if (runable) {
                try {
                    // Untilted geometry with a pixel step of 1 is handed to the plain circle
                    // gathering calculator with parameters built from the same inputs.
                    if (isCircleCase(stepType, abscissaStep)) {
                        ParametersCircleGathering paramCircle = new ParametersCircleGathering(this, manager, positions,
                                calculatedShape, true, calculatedWidth, calculatedHeight, mIS, normalizationFactor,
                                pixelSplitting, sigmaType);
                        currentResult = circleGatheringCalculator.circleGatheringOnCurrentImage(flatMatrix, width,
                                height, calculatedOriginX, calculatedOriginZ, calculatedTotalWidth, calculatedTotalHeight,
                                paramCircle, normalize);
                    } // end if (isCircleCase(stepType, abscissaStep))
                    else {
                        currentResult = tiltedCircleGatheringOnCurrentImage(flatMatrix, width, height,
                                calculatedOriginX, calculatedOriginZ, paramTiltedCG, normalize, sigmaType,
                                xRefinedValues, pixelSplitting);
                    } // end else if (isCircleCase(stepType, abscissaStep))
                }
                catch (Exception e) {
                    Logger.getLogger(computeApplicationId()).log(Level.SEVERE, e.getMessage(), e);
                }
            }
            // System.arraycopy needs tiltedCircleResult to be at least as long as currentResult,
            // so five entries require the normalized five-slot layout, otherwise it throws
            // IndexOutOfBoundsException.
            if (!isMakeGlobalResult()) {
                if (currentResult != null) {
                    System.arraycopy(currentResult, 0, tiltedCircleResult, 0, currentResult.length);
                }
                if (normalize && currentResult != null) {
                    tiltedCircleResult[4] = currentResult[4];
                }
                transmitOperationData(tiltedCircleGatheringData);
            }
            else {
                // An image is placed only when there is one position per stack dimension; the
                // positions then index each nesting level of the stacks.
                if ((shape != null) && (positions.length == shape.length)) {
                    Object radial;
                    // The radial stack is read under the result array's monitor, then checked
                    // again inside the next synchronized block, so only one thread allocates the
                    // stacks.
                    synchronized (tiltedCircleResult) {
                        radial = tiltedCircleResult[0];
                    }
                    Object sigma, twoTheta, q, coeff;
                    if (radial == null) {
                        synchronized (tiltedCircleResult) {
                            radial = tiltedCircleResult[0];
                            if (radial == null) {
                                // The spectrum length of the stacks is taken from the first
                                // computed radial array, or 0 when this image produced none.
                                int length = (currentResult == null || currentResult[0] == null) ? 0
                                        : Array.getLength(currentResult[0]);
                                // createSpectrumStacks is asked for four stacks, one each for
                                // radial, sigma, twoTheta and Q, shaped by the image stack.
                                Object[] initArray = createSpectrumStacks(4, length, shape);
                                radial = initArray[0];
                                sigma = initArray[1];
                                tiltedCircleResult[1] = sigma;
                                twoTheta = initArray[2];
                                tiltedCircleResult[2] = twoTheta;
                                q = initArray[3];
                                tiltedCircleResult[3] = q;
                                if (normalize) {
                                    // Coefficients form a primitive double array of the stack
                                    // shape, filled with NaN so that images not yet computed stay
                                    // NaN.
                                    coeff = Array.newInstance(double.class, shape);
                                    fillWithNaN(coeff);
                                    tiltedCircleResult[4] = coeff;
                                }
                                else {
                                    coeff = null;
                                }
                                // Slot 0 is filled last, because a non-null radial stack is what
                                // the check above takes as "stacks ready".
                                tiltedCircleResult[0] = radial;
                            }
                            else {
                                // Another thread created the stacks between the two checks, so the
                                // existing ones are reused.
                                sigma = tiltedCircleResult[1];
                                twoTheta = tiltedCircleResult[2];
                                q = tiltedCircleResult[3];
                                if (normalize) {
                                    coeff = tiltedCircleResult[4];
                                }
                                else {
                                    coeff = null;
                                }
                            }
                        }
                    } // end if (radial == null)
                    else {
                        sigma = tiltedCircleResult[1];
                        twoTheta = tiltedCircleResult[2];
                        q = tiltedCircleResult[3];
                        if (normalize) {
                            coeff = tiltedCircleResult[4];
                        }
                        else {
                            coeff = null;
                        }
                    } // end else if (radial == null)
                    // find the current radial position
                    int pos;
                    // The loop descends through all but the last position, choosing nested
                    // sub-arrays; the last position is the slot written below. For shape {3, 5}
                    // and positions {2, 4} the loop runs once, picking radial[2], and radial[2][4]
                    // then receives the spectrum.
                    for (pos = 0; pos < positions.length - 1; pos++) {
                        radial = ((Object[]) radial)[positions[pos]];
                        sigma = ((Object[]) sigma)[positions[pos]];
                        twoTheta = ((Object[]) twoTheta)[positions[pos]];
                        q = ((Object[]) q)[positions[pos]];
                        if (normalize) {
                            coeff = ((Object[]) coeff)[positions[pos]];
                        }
                    }
                    // When nothing was computed, the slots keep their previous contents: null for
                    // the spectra and NaN for a new coefficient stack.
                    if (currentResult != null) {
                        ((Object[]) radial)[positions[pos]] = currentResult[0];
                        ((Object[]) sigma)[positions[pos]] = currentResult[1];
                        ((Object[]) twoTheta)[positions[pos]] = currentResult[2];
                        ((Object[]) q)[positions[pos]] = currentResult[3];
                        // The boxed coefficient at currentResult[4] is the value appended by
                        // tiltedCircleGatheringOnCurrentImage after the gathered rows.
                        if (normalize) {
                            // Once descended, the coefficients form a primitive double array,
                            // so the boxed Double is unwrapped.
                            if (shape.length == 1) {
                                ((double[]) coeff)[positions[pos]] = ((Double) currentResult[4]).doubleValue();
                            }
                            else {
                                ((double[]) coeff)[positions[pos]] = ((Double) currentResult[4]).doubleValue();
                            }
                        }
                    }
                }
                // In global mode the shared data is transmitted after each image only when
                // continuous sending is enabled.
                if (isContinuousSend()) {
                    transmitOperationData(tiltedCircleGatheringData);
                }
            }
        }
    }

    /**
     * Pixel steps are allowed only when delta0, gamma0 and the encoder delta at the current
     * positions are all zero, and then the step must be exactly 1. For example PIXEL with step 2
     * and all angles zero fails on the second check, while any non-pixel step type always passes.
     * The call also overwrites the positions field with getPositions().
     */
    public void checkValidRun(AbscissaType stepType, double abscissaStep) throws CalculationInputException {
        boolean contextualCorrectPixelCase;
        IAcquisitionDataManager manager = getAcquisitionDataManager();

        double delta0 = manager.getDelta0();
        double gamma0 = manager.getGamma0();
        Object encoderDelta = manager.getEncoderDelta();
        positions = getPositions();
        double effectiveDelta = CDMABoxUtils.getDoubleValueAt(encoderDelta, positions);
        contextualCorrectPixelCase = (delta0 != 0) || (gamma0 != 0) || (effectiveDelta != 0);

        if (stepType == AbscissaType.PIXEL && contextualCorrectPixelCase)
            throw new CalculationInputException(
                    "Azimuthal integration operation cannot be performed with pixel step because of incompatible contextual data");

        if (stepType == AbscissaType.PIXEL && !contextualCorrectPixelCase && abscissaStep != 1)
            throw new CalculationInputException(
                    "Azimuthal integration operation cannot be performed with pixel step value different from 1");
    }

    /**
     * Builds the OperationData that holds parameter names and values plus an empty result array
     * sized for the normalize flag, and sets macroSource to a plug-in filter string of the
     * options. It returns null when there is no experiment URI. In non-global mode (null
     * operationIndex) the scalar effective delta is stored; in global mode the whole encoder delta
     * object is stored, since the data spans the stack.
     */
    protected OperationData createOperationData(IImageContext imageContext, Integer operationIndex,
            ParametersTiltedCircleGathering paramTiltedCG, boolean normalize) {
        OperationData tiltedCircleGatheringData = null;
        Object[] tiltedCircleResult = null;

        short bias = paramTiltedCG.getBias();
        double detectorBasedUncertainty = paramTiltedCG.getDetectorBasedUncertainty();
        double pixelSize = paramTiltedCG.getPixelSize();
        double gain = paramTiltedCG.getGain();
        double distance = paramTiltedCG.getDistance();
        Object exposure = paramTiltedCG.getExposure();
        double effectiveExposure = paramTiltedCG.getExposureTimeToUse();
        double delay = paramTiltedCG.getDelay();
        double lambda = paramTiltedCG.getLambda();
        int dimX = paramTiltedCG.getDimX();
        int dimY = paramTiltedCG.getDimY();

        String[] mIS = paramTiltedCG.getMis();
        double[] misIntensities = paramTiltedCG.getMisIntensities();
        float normalizationFactor = paramTiltedCG.getNormalizationFactor();
        double poniX = paramTiltedCG.getPoniX();
        double poniZ = paramTiltedCG.getPoniZ();

        String origin = getExperimentUri();
        String shortOrigin = createShortOrigin();
        int[] currentPositions = paramTiltedCG.getPosition();
        String currentPos = getImagePosition(currentPositions);

        AbscissaType stepType = paramTiltedCG.getStepType();
        double abscissaStep = paramTiltedCG.getAbscissaStep();
        double effectiveDelta = paramTiltedCG.getEffectiveDelta();
        Object encoderDelta = paramTiltedCG.getEncoderDelta();
        double delta0 = paramTiltedCG.getDelta0();
        double gamma0 = paramTiltedCG.getGamma0();
        boolean xRefinedValues = paramTiltedCG.getXValuesRefined();
        SigmaType sigmaType = paramTiltedCG.getSigmaType();
        boolean pixelSplitting = paramTiltedCG.getPixelSplit();
        if (origin != null) {
            StringBuilder paramBuilder = new StringBuilder("(");
            // A NaN step and a null step type are left out of the macro parameter string.
            if (!Double.isNaN(abscissaStep)) {
                addParameter(ABSCISSA_STEP, abscissaStep, paramBuilder).append(",");
            }
            if (stepType != null) {
                addParameter(STEP_TYPE, stepType.getName(), paramBuilder).append(",");
            }
            addParameter("sigmaType", sigmaType, paramBuilder).append(",");
            addParameter(X_REFINED, xRefinedValues, paramBuilder).append(",");
            addParameter(PIXEL_SPLIT, pixelSplitting, paramBuilder).append(",");
            addParameter(NORMALIZED, normalize, paramBuilder).append(",");
            addParameter(MI, Arrays.toString(mIS), paramBuilder).append(",");
            addParameter(NORMALIZATION_FACTOR, normalizationFactor, paramBuilder).append(")");
            try {
                macroSource
                        .setData(RoiAndPluginUtil.plugInFilterToString(OPERATION_NAME, paramBuilder.toString()));
            }
            catch (Exception e) {
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
            }
            // Any mi count other than one, including an empty array, uses the indexed layout that
            // recoverParametersAndResults reads back through normalizationCount; a null array goes
            // to the single layout. For example {"a", "b"} gives mi0, mi1, miIntensity0 and
            // miIntensity1.
            if ((mIS != null) && (mIS.length != 1)) {
                Object miArray;
                List<String> nameList = new ArrayList<String>();
                List<Object> valueList = new ArrayList<Object>();
                nameList.add(NORMALIZATION_COUNT);
                valueList.add(Integer.valueOf(mIS.length));
                nameList.add(X0);
                valueList.add(Double.valueOf(poniX));
                nameList.add(Z0);
                valueList.add(Double.valueOf(poniZ));
                nameList.add(ENCODER_DELTA);
                // In this layout the exposure also follows operationIndex: a scalar effective
                // value for one image, the full exposure object for a stack.
                if (operationIndex == null) {
                    valueList.add(Double.valueOf(effectiveDelta));
                }
                else {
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
                if (operationIndex == null) {
                    valueList.add(Double.valueOf(effectiveExposure));
                }
                else {
                    valueList.add(exposure);
                }
                nameList.add(DELAY);
                valueList.add(Double.valueOf(delay));
                nameList.add(STEP_TYPE);
                valueList.add(stepType);
                nameList.add(ABSCISSA_STEP);
                valueList.add(Double.valueOf(abscissaStep));
                nameList.add("sigmaType");
                valueList.add(sigmaType);
                nameList.add(PIXEL_SPLIT);
                valueList.add(Boolean.valueOf(pixelSplitting));
                nameList.add(X_REFINED);
                valueList.add(Boolean.valueOf(xRefinedValues));
                nameList.add(NORMALIZED);
                valueList.add(Boolean.valueOf(normalize));
                int i = 0;
                for (String mi : mIS) {
                    nameList.add(MI + i++);
                    valueList.add(mi);
                }
                i = 0;
                int length = mIS.length;
                // Intensities are read by index, so the array returned by getMiArray must have at
                // least one entry per mi name.
                miArray = getMiArray(mIS, misIntensities, operationIndex, currentPositions);
                for (i = 0; i < length; i++) {
                    valueList.add(Array.get(miArray, i));
                    nameList.add(MI_INTENSITY + i);
                }
                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(Float.valueOf(normalizationFactor));
                tiltedCircleGatheringData = createOperationData(imageContext,
                        OPERATION_NAME + "_" + stepType.getName(), origin, shortOrigin, currentPos, dimX, dimY,
                        valueList.toArray(), nameList.toArray(new String[nameList.size()]));
            } // end if ((mIS != null) && (mIS.length != 1))
            else {
                // The single layout stores only the first mi name and the first intensity, in the
                // MI and MI_INTENSITY slots of PARAMETERS.
                Object miID = extractFirst(mIS);
                Object miArray = getMiArray(mIS, misIntensities, operationIndex, currentPositions);
                Object miIntensity = extractFirst(miArray);
                Object[] parameters = new Object[] { Double.valueOf(poniX), Double.valueOf(poniZ),
                        (operationIndex == null) ? Double.valueOf(effectiveDelta) : encoderDelta, Double.valueOf(delta0),
                        Double.valueOf(gamma0), Double.valueOf(pixelSize), Double.valueOf(distance), Double.valueOf(gain),
                        Short.valueOf(bias), Double.valueOf(detectorBasedUncertainty), Double.valueOf(lambda), exposure,
                        Double.valueOf(delay), stepType, Double.valueOf(abscissaStep), sigmaType,
                        Boolean.valueOf(xRefinedValues), Boolean.valueOf(pixelSplitting), Boolean.valueOf(normalize),
                        miID, miIntensity, Float.valueOf(normalizationFactor), };
                if (xRefinedValues) {
                    tiltedCircleGatheringData = createOperationData(imageContext,
                            OPERATION_NAME + "_" + stepType.getName() + REFINED_TILTED,
                            origin, shortOrigin, currentPos, dimX, dimY, parameters, PARAMETERS.clone());
                }
                else {
                    tiltedCircleGatheringData = createOperationData(imageContext,
                            OPERATION_NAME + "_" + stepType.getName(), origin,
                            shortOrigin, currentPos, dimX, dimY, parameters, PARAMETERS.clone());
                }
            } // end else if ((mIS != null) && (mIS.length != 1))
            // Result names and the slot count are chosen together, giving five slots with the
            // coefficient or four without it, so that tiltedCircleGathering can copy results by
            // index.
            if (normalize) {
                tiltedCircleGatheringData.setResultNames(KNOWN_RESULTS.clone());
                tiltedCircleResult = new Object[KNOWN_RESULTS.length];
            } // end if (normalize)
            else {
                tiltedCircleGatheringData.setResultNames(KNOWN_RESULTS_NO_NORM.clone());
                tiltedCircleResult = new Object[KNOWN_RESULTS_NO_NORM.length];
            } // end else if (normalize)
            tiltedCircleGatheringData.setResult(tiltedCircleResult);
        }
        return tiltedCircleGatheringData;
    }

    /**
     * Unpacks the parameter object into the full overload, using the delta and gamma values that
     * the parameters pick for the current image.
     */
    protected Object[] tiltedCircleGatheringOnCurrentImage(double[] flatMatrix, int width, int height,
            int matrixOriginX, int matrixOriginZ, ParametersTiltedCircleGathering paramTiltedCG, boolean normalize,
            SigmaType sigmaType, boolean xRefined, boolean pixelSplitting) throws NumericalComputingException {
        Object[] result = tiltedCircleGatheringOnCurrentImage(flatMatrix, width, height, matrixOriginX, matrixOriginZ,
                paramTiltedCG.getPoniX(), paramTiltedCG.getPoniZ(), paramTiltedCG.getDeltaToUse(),
                paramTiltedCG.getGammaToUse(), paramTiltedCG.getPixelSize(), paramTiltedCG.getDistance(),
                paramTiltedCG.getGain(), paramTiltedCG.getBias(), paramTiltedCG.getDetectorBasedUncertainty(),
                paramTiltedCG.getLambda(), paramTiltedCG.getExposureTimeToUse(), paramTiltedCG.getDelay(),
                paramTiltedCG.getStepType(), paramTiltedCG.getAbscissaStep(), normalize,
                paramTiltedCG.getMisIntensities(), paramTiltedCG.getNormalizationFactor(), sigmaType, xRefined,
                pixelSplitting);
        return result;
    }

    /**
     * Decides whether the cached per-pixel calculator can be reused. Any change in region size or
     * origin, center, pixel size, distance, angle cosines and sines, step or step type forces a
     * rebuild, as does a missing calculator. Gain, bias, detector uncertainty and lambda are not
     * part of this comparison, so a change limited to those keeps the cached calculator. Values
     * are compared with isSame, so a NaN input matches a cached NaN.
     */
    protected boolean needToRecomputeCalculationInfo(TitledCirclesCalculationInfo titledCirclesCalculationInfo,
            int width, int height, int matrixOriginX, int matrixOriginZ, double x0, double z0, double pixelSize,
            double distance, double cosDelta, double sinDelta, double cosGamma, double sinGamma, AbscissaType stepType,
            double abscissaStep) {
        return titledCirclesCalculationInfo == null || width != titledCirclesCalculationInfo.getWidth()
                || height != titledCirclesCalculationInfo.getHeight()
                || matrixOriginX != titledCirclesCalculationInfo.getMatrixOriginX()
                || matrixOriginZ != titledCirclesCalculationInfo.getMatrixOriginZ()
                || !isSame(x0, titledCirclesCalculationInfo.getX0())
                || !isSame(z0, titledCirclesCalculationInfo.getZ0())
                || !isSame(pixelSize, titledCirclesCalculationInfo.getPixelSize())
                || !isSame(distance, titledCirclesCalculationInfo.getDistance())
                || !isSame(cosDelta, titledCirclesCalculationInfo.getCosDelta())
                || !isSame(sinDelta, titledCirclesCalculationInfo.getSinDelta())
                || !isSame(cosGamma, titledCirclesCalculationInfo.getCosGamma())
                || !isSame(sinGamma, titledCirclesCalculationInfo.getSinGamma())
                || titledCirclesCalculationInfo.getCalculator() == null
                || !isSame(abscissaStep, titledCirclesCalculationInfo.getAbscissaStep())
                || stepType != titledCirclesCalculationInfo.getStepType();
    }

    /**
     * Same test for a two-theta binning: any difference in step, pixel size, distance, range
     * bounds or lambda, or a null info, means a new one is needed.
     */
    protected boolean needToRecomputeTwoThetaInfo(TwoThetaInfo twoThetaInfo, double twoThetaStep, double pixelSize,
            double distance, double min2Theta, double max2Theta, double lambda) {
        return twoThetaInfo == null || !isSame(twoThetaStep, twoThetaInfo.getTwoThetaStep())
                || !isSame(pixelSize, twoThetaInfo.getPixelSize())
                || !isSame(distance, twoThetaInfo.getDistance())
                || !isSame(min2Theta, twoThetaInfo.getMin2Theta())
                || !isSame(max2Theta, twoThetaInfo.getMax2Theta())
                || !isSame(lambda, twoThetaInfo.getLambda());
    }

    /**
     * Same test for an abscissa binning, also comparing the step type by identity.
     */
    protected boolean needToRecomputeAbscissaInfo(abscissaInfo abscissaInfo, double abscissaStep, double pixelSize,
            double distance, double minAbscissa, double maxAbscissa, double lambda, AbscissaType stepType) {
        return abscissaInfo == null || stepType != abscissaInfo.getStepType()
                || !isSame(abscissaStep, abscissaInfo.getstepAbscissa())
                || !isSame(pixelSize, abscissaInfo.getPixelSize())
                || !isSame(distance, abscissaInfo.getDistance())
                || !isSame(minAbscissa, abscissaInfo.getMinAbscissa())
                || !isSame(maxAbscissa, abscissaInfo.getMaxAbscissa())
                || !isSame(lambda, abscissaInfo.getLambda());
    }

    /**
     * Compares exactly, with no tolerance, except that NaN matches NaN and infinities match when
     * their signs agree. For example isSame(NaN, NaN) is true, and isSame(0.1, 0.1000001) is
     * false.
     */
    protected boolean isSame(double d1, double d2) {
        boolean equals;
        if (d1 == d2) {
            equals = true;
        }
        else {
            if (Double.isNaN(d1)) {
                equals = Double.isNaN(d2);
            }
            else if (Double.isInfinite(d1)) {
                if (Double.isInfinite(d2)) {
                    equals = (d1 > 0 && d2 > 0) || (d1 < 0 && d2 < 0);
                }
                else {
                    equals = false;
                }
            }
            else {
                equals = false;
            }
        }
        return equals;
    }

    /**
     * Runs in three stages. A TiltedCirclesFlatMatrixCalculator, taken from lastCalculationInfo or
     * rebuilt, supplies the per-pixel abscissa matrix and its minimum and maximum. From these an
     * abscissaInfo bin grid is built, and a new TiltedCirclesRepartitor is run over the region
     * values to accumulate them into the bins. With normalize, a coefficient is computed and
     * appended after the gathered rows. Returns null when no calculator or no gathered data is
     * available.
     */
    protected Object[] tiltedCircleGatheringOnCurrentImage(double[] roiValues, int width, int height,
            int matrixOriginX, int matrixOriginZ, double x0, double z0, double delta, double gamma, double pixelSize,
            double distance, double gain, short bias, double detectorBasedUncertainty, double lambda, double exposure,
            double delay, AbscissaType stepType, double abscissaStep, boolean normalize, double[] mIS,
            float normalizationFactor, SigmaType sigmaType, boolean xRefined, boolean pixelSplitting)
            throws NumericalComputingException {
        Object[] result = null;
        TiltedCirclesFlatMatrixCalculator tmpCalculator = null;
        TiltedCirclesRepartitor repartitor = null;
        abscissaInfo tmpAbscissaInfo = null;
        // Angles enter the calculators only as cosines and sines, so they are computed once here
        // and also serve as cache keys.
        double cosDelta = Math.cos(delta);
        double sinDelta = Math.sin(delta);
        double cosGamma = Math.cos(gamma);
        double sinGamma = Math.sin(gamma);
        TitledCirclesCalculationInfo calculationInfo = lastCalculationInfo;
        if (needToRecomputeCalculationInfo(calculationInfo, width, height, matrixOriginX, matrixOriginZ, x0, z0,
                pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma, stepType, abscissaStep)) {
            // Double-checked: the cache is read again under lock so that when several threads see
            // stale info, only the first rebuilds it and the others reuse its result.
            synchronized (lock) {
                calculationInfo = lastCalculationInfo;
                if (needToRecomputeCalculationInfo(calculationInfo, width, height, matrixOriginX, matrixOriginZ,
                        x0, z0, pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma,
                        stepType, abscissaStep)) {
                    tmpCalculator = new TiltedCirclesFlatMatrixCalculator(pixelSize, distance, cosDelta, sinDelta,
                            cosGamma, sinGamma, gain, detectorBasedUncertainty, lambda, width, height);
                    // The calculator is filled by a full pass over the current region values;
                    // later images with the same geometry reuse it without that pass.
                    FlatMatrixCalculationTools.computeAbscissa(roiValues, width, height, matrixOriginX, matrixOriginZ,
                            bias, x0, z0, cosDelta, sinDelta, cosGamma, sinGamma, pixelSize, distance, lambda,
                            (IAbscissaCalculator) tmpCalculator, sigmaType, xRefined, pixelSplitting, stepType);
                    calculationInfo = new TitledCirclesCalculationInfo(width, height, matrixOriginX, matrixOriginZ, x0, z0,
                            pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma, tmpCalculator, stepType,
                            abscissaStep);
                    // The volatile field publishes the finished info, so readers outside the lock
                    // see a fully built calculator.
                    lastCalculationInfo = calculationInfo;
                }
            }
        } // end if (needToRecomputeCalculationInfo(...))
        tmpCalculator = calculationInfo == null ? null : calculationInfo.getCalculator();
        if (tmpCalculator != null) {
            tmpAbscissaInfo = aRLastabscissaInfo.get();
            double minAbscissa, maxAbscissa;
            minAbscissa = tmpCalculator.getMinAbscissa();
            maxAbscissa = tmpCalculator.getMaxAbscissa();
            tmpAbscissaInfo = new abscissaInfo(abscissaStep, pixelSize, distance, minAbscissa, maxAbscissa,
                    lambda, stepType);

            if (needToRecomputeAbscissaInfo(tmpAbscissaInfo, abscissaStep, pixelSize, distance, minAbscissa,
                    maxAbscissa, lambda, stepType)) {
                synchronized (aRLastabscissaInfo) {
                    tmpAbscissaInfo = aRLastabscissaInfo.get();
                    if (needToRecomputeAbscissaInfo(tmpAbscissaInfo, abscissaStep, pixelSize, distance, minAbscissa,
                            maxAbscissa, lambda, stepType)) {
                        tmpAbscissaInfo = new abscissaInfo(abscissaStep, pixelSize, distance, minAbscissa, maxAbscissa, lambda,
                                stepType);
                        aRLastabscissaInfo.set(tmpAbscissaInfo);
                    }
                }
            } // end if (needToRecomputeAbscissaInfo(...))
            // A new repartitor is made for each call, so bin sums from one image never mix with
            // another; it takes the bin grid and the cached per-pixel abscissa matrix and
            // accumulates through a second computeAbscissa pass.
            if (tmpAbscissaInfo != null) {
                double[] valuesFlatMatrix = tmpCalculator.getAbscissaFlatMatrix();
                repartitor = new TiltedCirclesRepartitor(pixelSize, distance, cosDelta, sinDelta, cosGamma, sinGamma,
                        gain, detectorBasedUncertainty, lambda, tmpAbscissaInfo.getabscissaArray(),
                        tmpAbscissaInfo.getEffectiveMinAbscissa(), tmpAbscissaInfo.getStepType(),
                        tmpAbscissaInfo.getEffectiveStepAbscissa(), valuesFlatMatrix, width, height, x0, z0, xRefined);
                FlatMatrixCalculationTools.computeAbscissa(roiValues, width, height, matrixOriginX, matrixOriginZ,
                        bias, x0, z0, cosDelta, sinDelta, cosGamma, sinGamma, pixelSize, distance, lambda,
                        (IAbscissaCalculator) repartitor, sigmaType, xRefined, pixelSplitting, stepType);
            }
        }
        if (repartitor != null) {
            double[][] gathering = repartitor.getData();
            if (gathering != null) {
                if (normalize) {
                    // Row 0 of the gathering is the intensity spectrum and row 1, when present,
                    // its sigma.
                    double[] circleGathering = gathering[0];
                    double[] sigma = null;
                    if (gathering.length > 1) {
                        sigma = gathering[1];
                    }
                    // The result has one more slot than there are rows, and the coefficient is
                    // boxed into the last one; with four rows it lands at index 4, where
                    // tiltedCircleGathering reads it as a Double.
                    result = new Object[gathering.length + 1];
                    System.arraycopy(gathering, 0, result, 0, gathering.length);
                    // Acquisition time is exposure plus shutter delay, so an exposure of 1.0 with
                    // a delay of 0.2 gives 1.2.
                    double acqTime = exposure + delay;
                    double[] misWithIntensity = mIS;
                    // Without mi intensities, a single intensity of 1 is used.
                    if (misWithIntensity == null) {
                        misWithIntensity = new double[] { 1 };
                    }
                    double coefficient = CalculationTools.normalizeMISpectrum(circleGathering, pixelSize, acqTime,
                            normalizationFactor, distance, misWithIntensity);
                    // Sigma is divided by the same coefficient that normalizeMISpectrum returns
                    // for the intensity spectrum.
                    if (sigma != null) {
                        CalculationTools.divideSpectrum(sigma, coefficient);
                    }
                    result[gathering.length] = coefficient;
                }
                else {
                    // Without normalization the gathered rows are returned as they are, with no
                    // coefficient slot.
                    result = gathering;
                }
            }
        }
        return result;
    }

    /**
     * Reports true; the shared cache and the result arrays above are updated under lock,
     * synchronized blocks or putIfAbsent.
     */
    @Override
    public boolean isThreadSafe() {
        return true;
    }

    /**
     * Unchanging record of the inputs a calculator was built from, together with that calculator;
     * lastCalculationInfo holds one, and needToRecomputeCalculationInfo compares its fields with
     * the current inputs.
     */
    protected class TitledCirclesCalculationInfo {
        protected final int width;
        protected final int height;
        protected final int matrixOriginX;
        protected final int matrixOriginZ;
        protected final double x0;
        protected final double z0;
        protected final double pixelSize;
        protected final double distance;
        protected final double cosDelta;
        protected final double sinDelta;
        protected final double cosGamma;
        protected final double sinGamma;
        protected final TiltedCirclesFlatMatrixCalculator calculator;
        protected final AbscissaType stepType;
        protected final double abscissaStep;

        public TitledCirclesCalculationInfo(int width, int height, int matrixOriginX, int matrixOriginZ, double x0,
                double z0, double pixelSize, double distance, double cosDelta, double sinDelta, double cosGamma,
                double sinGamma, TiltedCirclesFlatMatrixCalculator calculator, AbscissaType stepType, double abscissaStep) {
            super();
            this.width = width;
            this.height = height;
            this.matrixOriginX = matrixOriginX;
            this.matrixOriginZ = matrixOriginZ;
            this.x0 = x0;
            this.z0 = z0;
            this.pixelSize = pixelSize;
            this.distance = distance;
            this.cosDelta = cosDelta;
            this.sinDelta = sinDelta;
            this.cosGamma = cosGamma;
            this.sinGamma = sinGamma;
            this.calculator = calculator;
            this.stepType = stepType;
            this.abscissaStep = abscissaStep;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getMatrixOriginX() {
            return matrixOriginX;
        }

        public int getMatrixOriginZ() {
            return matrixOriginZ;
        }

        public double getX0() {
            return x0;
        }

        public double getZ0() {
            return z0;
        }

        public double getPixelSize() {
            return pixelSize;
        }

        public double getDistance() {
            return distance;
        }

        public double getCosDelta() {
            return cosDelta;
        }

        public double getSinDelta() {
            return sinDelta;
        }

        public double getCosGamma() {
            return cosGamma;
        }

        public double getSinGamma() {
            return sinGamma;
        }

        public TiltedCirclesFlatMatrixCalculator getCalculator() {
            return calculator;
        }

        public AbscissaType getStepType() {
            return stepType;
        }

        public double getAbscissaStep() {
            return abscissaStep;
        }
    }

    /**
     * Describes a two-theta bin grid. An invalid step (NaN, infinite or zero) is replaced by the
     * default step from pixel size and distance and kept in radians; a valid step is taken as
     * degrees, and the range is converted to degrees to match.
     */
    protected class TwoThetaInfo {
        protected final boolean stepInDegrees;
        protected final double twoThetaStep;
        protected final double effectiveTwoThetaStep;
        protected final double pixelSize;
        protected final double distance;
        protected final double min2Theta;
        protected final double effectiveMin2Theta;
        protected final double max2Theta;
        protected final double effectiveMax2Theta;
        protected final double lambda;
        protected final double[] twoThetaArray;

        public TwoThetaInfo(double twoThetaStep, double pixelSize, double distance, double min2Theta, double max2Theta,
                double lambda) {
            super();
            this.pixelSize = pixelSize;
            this.distance = distance;
            this.min2Theta = min2Theta;
            this.max2Theta = max2Theta;
            this.twoThetaStep = twoThetaStep;
            if (Double.isNaN(twoThetaStep) || Double.isInfinite(twoThetaStep) || twoThetaStep == 0) {
                this.effectiveTwoThetaStep = CalculationTools.getDefault2ThetaStep(pixelSize, distance);
                this.stepInDegrees = false;
            }
            else {
                this.effectiveTwoThetaStep = twoThetaStep;
                this.stepInDegrees = true;
            }

            this.lambda = lambda;
            double minimum;
            double maximum;
            if (stepInDegrees) {
                // The range bounds arrive in radians, so they are converted when the step is in
                // degrees.
                minimum = Math.toDegrees(min2Theta);
                maximum = Math.toDegrees(max2Theta);
            }
            else {
                minimum = min2Theta;
                maximum = max2Theta;
            }
            // The lower bound is floored to a multiple of the step, so bins line up on step
            // multiples. For example with a 0.5 degree step and 5.73 degrees, floor(11.46) is 11,
            // giving 5.5.
            minimum = (Math.floor(minimum / effectiveTwoThetaStep) * effectiveTwoThetaStep);
            effectiveMin2Theta = minimum;
            effectiveMax2Theta = maximum;
            twoThetaArray = buildTwoThetaArray();
        }

        protected boolean isTwoThetaInDegrees() {
            return stepInDegrees;
        }

        protected double getTwoThetaStep() {
            return twoThetaStep;
        }

        public double getEffectiveTwoThetaStep() {
            return effectiveTwoThetaStep;
        }

        protected double[] getTwoThetaArray() {
            return twoThetaArray;
        }

        protected boolean isStepInDegrees() {
            return stepInDegrees;
        }

        protected double getPixelSize() {
            return pixelSize;
        }

        protected double getDistance() {
            return distance;
        }

        protected double getMin2Theta() {
            return min2Theta;
        }

        public double getEffectiveMin2Theta() {
            return effectiveMin2Theta;
        }

        protected double getMax2Theta() {
            return max2Theta;
        }

        public double getLambda() {
            return lambda;
        }

        /**
         * The value count comes from recoverLength over the effective range; the array spans from
         * the floored minimum to minimum plus count times step, and a count of -1 gives null.
         * Values built with the default radian step are converted to degrees, so the array is
         * always in degrees.
         */
        private double[] buildTwoThetaArray() {
            double[] twoThetaArray = null;
            int length = NumberArrayUtils.recoverLength(effectiveMin2Theta, effectiveMax2Theta, effectiveTwoThetaStep);
            if (length > -1) {
                double effectiveMax = effectiveMin2Theta + length * effectiveTwoThetaStep;
                twoThetaArray = NumberArrayUtils.buildArray(effectiveMin2Theta, effectiveTwoThetaStep, effectiveMax);
                if (!stepInDegrees && twoThetaArray != null) {
                    for (int i = 0; i < twoThetaArray.length; i++) {
                        twoThetaArray[i] = Math.toDegrees(twoThetaArray[i]);
                    }
                }
            }
            else {
                twoThetaArray = null;
            }
            return twoThetaArray;
        }
    }

    /**
     * Describes the abscissa bin grid for the chosen step type. An invalid step (NaN, infinite or
     * zero) is replaced by the default for that type: the default Q step, the default two-theta
     * step in degrees, or the default pixel step. Only an explicit two-theta step sets
     * stepInDegrees.
     */
    protected class abscissaInfo {
        protected final boolean stepInDegrees;
        protected final double abscissaStep;
        protected final double effectiveStepAbscissa;
        protected final double pixelSize;
        protected final double distance;
        protected final double minAbscissa;
        protected final double effectiveMinAbscissa;
        protected final double maxAbscissa;
        protected final double effectiveMaxAbscissa;
        protected final double lambda;
        protected final double[] abscissaArray;
        protected final AbscissaType stepType;

        public abscissaInfo(double abscissaStep, double pixelSize, double distance, double minAbscissa, double maxAbscissa,
                double lambda, AbscissaType stepType) {
            super();
            this.pixelSize = pixelSize;
            this.distance = distance;
            this.minAbscissa = minAbscissa;
            this.maxAbscissa = maxAbscissa;
            this.abscissaStep = abscissaStep;
            this.stepType = stepType;
            // Only the local parameter is replaced, so a null step type still falls into the pixel
            // case while the stored field stays null.
            if (stepType == null) {
                stepType = AbscissaType.PIXEL;
            }
            switch (stepType) {
            case Q:
                stepInDegrees = false;
                if (Double.isNaN(abscissaStep) || Double.isInfinite(abscissaStep) || abscissaStep == 0) {
                    effectiveStepAbscissa = CalculationTools.getDefaultQStep(pixelSize, distance, lambda);
                }
                else {
                    effectiveStepAbscissa = abscissaStep;
                }
                break;

            case TWOTHETA:
                if (Double.isNaN(abscissaStep) || Double.isInfinite(abscissaStep) || abscissaStep == 0) {
                    effectiveStepAbscissa = Math.toDegrees(CalculationTools.getDefault2ThetaStep(pixelSize, distance));
                    stepInDegrees = false;
                }
                else {
                    effectiveStepAbscissa = abscissaStep;
                    stepInDegrees = true;
                }
                break;

            case PIXEL:
            default:
                stepInDegrees = false;
                if (Double.isNaN(abscissaStep) || Double.isInfinite(abscissaStep) || abscissaStep == 0) {
                    effectiveStepAbscissa = CalculationTools.getDefaultPixelStep(pixelSize, distance, lambda);
                }
                else {
                    effectiveStepAbscissa = abscissaStep;
                }
                break;
            }
            this.lambda = lambda;
            // The minimum is floored to a step multiple. For example a minimum of 0.37 with step
            // 0.1 gives floor(3.7) = 3, so about 0.3. The maximum is kept as it is.
            minAbscissa = (Math.floor(minAbscissa / effectiveStepAbscissa) * effectiveStepAbscissa);
            effectiveMinAbscissa = minAbscissa;
            effectiveMaxAbscissa = maxAbscissa;
            abscissaArray = buildAbscissaArray();
        }

        protected boolean isAbscissaInDegrees() {
            return stepInDegrees;
        }

        protected double getstepAbscissa() {
            return abscissaStep;
        }

        public double getEffectiveStepAbscissa() {
            return effectiveStepAbscissa;
        }

        protected double[] getabscissaArray() {
            return abscissaArray;
        }

        protected boolean isStepInDegrees() {
            return stepInDegrees;
        }

        protected double getPixelSize() {
            return pixelSize;
        }

        protected double getDistance() {
            return distance;
        }

        protected double getMinAbscissa() {
            return minAbscissa;
        }

        protected AbscissaType getStepType() {
            return stepType;
        }

        /**
         * @return the effectiveMinAbscissa
         */
        public double getEffectiveMinAbscissa() {
            return effectiveMinAbscissa;
        }

        protected double getMaxAbscissa() {
            return maxAbscissa;
        }

        public double getLambda() {
            return lambda;
        }

        /**
         * The value count comes from recoverLength; the array runs from the floored minimum in
         * steps up to minimum plus count times step, and a count of -1 gives null. The degree
         * conversion is applied only when the stored step type is TWOTHETA and stepInDegrees is
         * false, which happens only with a default step.
         */
        private double[] buildAbscissaArray() {
            double[] abscissaArray = null;
            int length = NumberArrayUtils.recoverLength(effectiveMinAbscissa, effectiveMaxAbscissa, effectiveStepAbscissa);
            if (length > -1) {
                double effectiveMax = effectiveMinAbscissa + length * effectiveStepAbscissa;
                abscissaArray = NumberArrayUtils.buildArray(effectiveMinAbscissa, effectiveStepAbscissa, effectiveMax);
                if (stepType == AbscissaType.TWOTHETA && !stepInDegrees && abscissaArray != null) {
                    for (int i = 0; i < abscissaArray.length; i++) {
                        abscissaArray[i] = Math.toDegrees(abscissaArray[i]);
                    }
                }
            }
            else {
                abscissaArray = null;
            }
            return abscissaArray;
        }
    }

    /**
     * True only when gamma0 and delta0 are zero, the step type is PIXEL, the encoder delta is a
     * Number equal to zero, and the step truncated to int is 1. A non-Number encoder delta keeps
     * deltaToUse at -1, so the result is false. Truncation means a step of 1.9 also counts, though
     * checkValidRun already rejects pixel steps other than exactly 1.
     */
    protected boolean isCircleCase(AbscissaType stepType, double abscissaStep) {
        boolean isCircleCase = false;

        IAcquisitionDataManager manager = getAcquisitionDataManager();
        double gamma0 = manager.getGamma0();
        double delta0 = manager.getDelta0();
        Object encoderDelta = manager.getEncoderDelta();
        double deltaToUse = -1;
        if (encoderDelta instanceof Number) {
            deltaToUse = ((Number) encoderDelta).doubleValue();
        }

        if (gamma0 == 0 && delta0 == 0 && stepType == AbscissaType.PIXEL && deltaToUse == 0 && ((int) abscissaStep) == 1)
            isCircleCase = true;
        return isCircleCase;
    }
	
}
