/*
 * Computes an intensity profile over psi from the pixels inside the region of interest (ROI) of a
 * masked image, at either a constant q or a constant two theta, and can normalize it by MI
 * intensities. Each computation produces three result arrays: intensity, sigma and psi.
 * azimuthalIntensity is the entry point. It builds a ParametersAzimuthal, then gets or creates an
 * OperationData for the current operation index through operationMap, which concurrent callers
 * share. It then has azimuthalIntensityOnCurrentImage run a q or two theta calculator through
 * FlatMatrixCalculationTools. The results are either copied straight into the data and
 * transmitted, or stored into lazily built nested stacks at the image's stack position.
 * recoverParametersAndResults reads the same parameter layouts and results back from a NeXus
 * group.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.data.operation.ParametersAzimuthal;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.FlatMatrixCalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;
import fr.ixsario.numericalcomputing.tools.abscissa.IAbscissaCalculator;
import fr.ixsario.numericalcomputing.tools.abscissa.QConstCalculator;
import fr.ixsario.numericalcomputing.tools.abscissa.TwoThetaConstCalculator;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cdma.interfaces.IGroup;

public class AzimuthalProfileCalculator extends AbstractOperationCalculator {

    public static final String COMMAND_NAME = "azimuthalProfile";
    /**
     * Alternate operation names, returned by getOtherOperationNames because hasOtherOperationNames
     * answers true.
     */
    public static final String[] OTHER_OPERATION_NAMES = new String[] { "azimAt2Theta", "azimAtQ" };

    public static final String CENTER_X = "centerX";
    public static final String CENTER_Z = "centerZ";

    private static final String RADIAL_INTENSITY_RESULT_NAME = "RadialIntensity";
    public static final String AZIMUTHAL_INTENSITY_RESULT_NAME = "AzimuthalIntensity";
    public static final String SIGMA_RESULT_NAME = "Sigma";

    /**
     * The order here (intensity, sigma, psi) is the slot order of every three-element result array
     * in this class: the recovered results, the azimuthalResult array and the spectrum stacks.
     */
    public static final String[] KNOWN_RESULTS = new String[] { AZIMUTHAL_INTENSITY_RESULT_NAME, SIGMA_RESULT_NAME,
            "psi" };
    /**
     * Same order and length as KNOWN_RESULTS, but the first entry is the legacy intensity name; it
     * is returned when the intensity was only found under that name.
     */
    public static final String[] FORMER_KNOWN_RESULTS = new String[] { RADIAL_INTENSITY_RESULT_NAME, SIGMA_RESULT_NAME,
            "psi" };
    public static final String[] EFFECTIVE_RESULTS = new String[] { AZIMUTHAL_INTENSITY_RESULT_NAME };
    public static final String[] ERROR_RESULTS = new String[] { SIGMA_RESULT_NAME };
    public static final String[] SCALE_RESULTS = new String[] { "psi" };

    public static final String[] PROPERTIES_TO_CHECK = new String[] { "X0", "Z0", "EncoderDelta", "Delta0", "Gamma0",
            "PixelSize", "XBin", "Distance", "DetectorGain", "DetectorBias", "WaveLength", "ExposureTime",
            "ShutterCloseDelay", "MiList" };

    public static final String X0 = "x0";

    public static final String Z0 = "z0";

    public static final String ENCODER_DELTA = "encoderDelta";

    public static final String DELTA_0 = "delta0";

    public static final String GAMMA_0 = "gamma0";

    public static final String TWO_THETA_VALUE = "twoThetaValue";

    public static final String TWO_THETA_DELTA = "twoThetaDelta";

    public static final String Q_VALUE = "qValue";

    public static final String Q_DELTA = "qDelta";

    public static final String Q_MODE = "qMode";

    public static final String PSI_STEP = "psiStep";

    public static final String PIXEL_SIZE = "pixelSize";

    public static final String DISTANCE = "distance";

    public static final String GAIN = "gain";

    public static final String BIAS = "bias";

    public static final String DETECTOR_UNCERTAINTY = "detectorBasedUncertainty";

    public static final String LAMBDA = "lambda";

    public static final String EXPOSURE = "exposureTime";

    public static final String DELAY = "shutterCloseDelay";

    public static final String NORMALIZED = "normalize";

    public static final String MI = "mi";

    public static final String MI_INTENSITY = "miIntensity";

    public static final String NORMALIZATION_FACTOR = "normalizationFactor";

    public static final String NORMALIZATION_COUNT = "normalizationCount";

    /**
     * Positional layout of the 23 parameter values used when there is no NORMALIZATION_COUNT. The
     * value arrays in recoverParametersAndResults and in the single-MI branch of
     * createOperationData must follow this order exactly. Q_MODE is not part of it.
     */
    public static final String[] PARAMETERS = new String[] { X0, Z0, ENCODER_DELTA, DELTA_0, GAMMA_0, PIXEL_SIZE,
            DISTANCE, GAIN, BIAS, DETECTOR_UNCERTAINTY, LAMBDA, EXPOSURE, DELAY, TWO_THETA_VALUE, TWO_THETA_DELTA,
            Q_VALUE, Q_DELTA, PSI_STEP, NORMALIZED, MI, MI_INTENSITY, NORMALIZATION_FACTOR,
            "sigmaType"

    };

    @Override
    public String getOperationName() {
        return COMMAND_NAME;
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
     * Any current result name, or the legacy intensity name, is a spectrum (SPECTRUM_RANK); any
     * other name, including null, yields null.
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
        // Reached only when the loop found no match, so legacy files still get a rank for their
        // intensity item.
        if (rank == null && RADIAL_INTENSITY_RESULT_NAME.equals(resultName)) {
            rank = SPECTRUM_RANK;
        }
        return rank;
    }

    /**
     * Returns four parallel arrays: parameter names, parameter values, result names and result
     * values. Scalars missing from the group fall back to ZERO, except detectorBasedUncertainty
     * (NAN), psiStep (ONE) and normalize (FALSE).
     */
    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        Object[] results = null;
        Object[] parameters = null;
        Double x0 = NexusUtils.getDoubleValue(group, X0, ZERO);
        Double z0 = NexusUtils.getDoubleValue(group, Z0, ZERO);
        // The encoder delta may be stored as one value or as an array with one value per image, so
        // it is read as either form; exposure on the next lines is read the same way.
        Object encoderDelta = NexusUtils.extractDoubleOrArrayValue(group, ENCODER_DELTA, false);
        Double delta0 = NexusUtils.getDoubleValue(group, DELTA_0, ZERO);
        Double gamma0 = NexusUtils.getDoubleValue(group, GAMMA_0, ZERO);
        Double pixelSize = NexusUtils.getDoubleValue(group, PIXEL_SIZE, ZERO);
        Double distance = NexusUtils.getDoubleValue(group, DISTANCE, ZERO);
        Double gain = NexusUtils.getDoubleValue(group, GAIN, ZERO);
        Double bias = NexusUtils.getDoubleValue(group, BIAS, ZERO);
        Double detectorBasedUncertainty = NexusUtils.getDoubleValue(group, DETECTOR_UNCERTAINTY, NAN);
        Double lambda = NexusUtils.getDoubleValue(group, LAMBDA, ZERO);
        Object exposure = NexusUtils.extractDoubleOrArrayValue(group, EXPOSURE, false);
        Double delay = NexusUtils.getDoubleValue(group, DELAY, ZERO);
        // The presence of NORMALIZATION_COUNT selects the layout. Without it, the fixed PARAMETERS
        // layout with a single mi applies. With it, each MI has indexed names, matching what
        // createOperationData writes when the MI count is not one.
        Integer count = NexusUtils.getIntValue(group, NORMALIZATION_COUNT, null);
        Boolean normalize = NexusUtils.getBooleanValue(group, NORMALIZED, Boolean.FALSE);
        Double twoThetaValue = NexusUtils.getDoubleValue(group, TWO_THETA_VALUE, ZERO);
        Double twoThetaDelta = NexusUtils.getDoubleValue(group, TWO_THETA_DELTA, ZERO);
        Double qValue = NexusUtils.getDoubleValue(group, Q_VALUE, ZERO);
        Double qDelta = NexusUtils.getDoubleValue(group, Q_DELTA, ZERO);
        Double psiStep = NexusUtils.getDoubleValue(group, PSI_STEP, ONE);
        String[] parameterNames;
        if (count == null) {
            parameterNames = PARAMETERS;
            String mi = NexusUtils.getStringValue(group.getDataItem(MI), null);
            Object miIntensities = NexusUtils.extractArrayValue(group, MI_INTENSITY, true);
            Double normalizationFactor = NexusUtils.getDoubleValue(group, NORMALIZATION_FACTOR, Double.valueOf(1));
            parameters = new Object[] { x0, z0, encoderDelta, delta0, gamma0, pixelSize, distance, gain, bias,
                    detectorBasedUncertainty, lambda, exposure, delay, twoThetaValue, twoThetaDelta, qValue, qDelta,
                    psiStep, normalize, mi, miIntensities, normalizationFactor,
                    NexusUtils.getStringValue(group.getDataItem("sigmaType"), null) };
        } else {
            // A negative count is treated like a malformed layout and handled by the fixed-layout
            // branch below.
            int length = count.intValue();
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
                // All MI names come before all MI intensities, mirroring createOperationData. For
                // example, a count of 2 gives mi0, mi1, then miIntensity0, miIntensity1.
                for (int index = 0; index < length; index++) {
                    String miName = MI + index;
                    String mi = NexusUtils.getStringValue(group.getDataItem(miName), null);
                    nameList.add(miName);
                    valueList.add(mi);
                }
                for (int index = 0; index < length; index++) {
                    String miIntensitiesName = MI_INTENSITY + index;
                    Object miIntensities = NexusUtils.extractArrayValue(group, miIntensitiesName, false);
                    nameList.add(miIntensitiesName);
                    valueList.add(miIntensities);
                }
                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(NexusUtils.getDoubleValue(group, NORMALIZATION_FACTOR, ONE));
                // Names and values are appended in pairs, so both arrays have the same length and
                // index i of one matches index i of the other.
                parameterNames = nameList.toArray(new String[nameList.size()]);
                parameters = valueList.toArray();
                nameList.clear();
                valueList.clear();
            } else {
                // Fixed names with the three MI and normalization slots set to null, since no
                // usable count was stored.
                parameterNames = PARAMETERS;
                parameters = new Object[] { x0, z0, encoderDelta, delta0, gamma0, pixelSize, distance, gain, bias,
                        detectorBasedUncertainty, lambda, exposure, delay, twoThetaValue, twoThetaDelta, qValue, qDelta,
                        psiStep, normalize, null, null, null };
            }
        }
        // The current intensity name is tried first and the legacy name only if that yields null.
        // The former flag then picks the matching result-name list, so callers see the name the
        // data was actually stored under.
        Object intensity = NexusUtils.extractArrayValue(group, AZIMUTHAL_INTENSITY_RESULT_NAME, singleImage);
        boolean former = false;
        if (intensity == null) {
            intensity = NexusUtils.extractArrayValue(group, RADIAL_INTENSITY_RESULT_NAME, singleImage);
            former = true;
        }
        Object sigma = NexusUtils.extractArrayValue(group, SIGMA_RESULT_NAME, singleImage);
        Object psi = NexusUtils.extractArrayValue(group, "psi", singleImage);
        // Slot order follows KNOWN_RESULTS; any item that is absent is left as null.
        results = new Object[] { intensity, sigma, psi };
        return new Object[][] { parameterNames, parameters, former ? FORMER_KNOWN_RESULTS : KNOWN_RESULTS, results };
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    /**
     * No-op, consistent with hasDefaultAction returning false.
     */
    @Override
    public void doDefaultAction() {
        // nothing to do
    }

    /**
     * Computes an azimuthal intensity and sets it as result for the masked image
     * 
     * @param customDelta The custom encoder delta to use
     * @param normalize Whether to normalize the azimuthal intensity
     * @param twoThetaValue The value to use when computing with constant two theta
     * @param twoThetaMargin The delta of 2 theta to use when computing with constant two theta
     * @param qValue The q value to use when computing with constant q
     * @param qMargin The q delta to use when computing with constant q
     * @param psiStep The psi step to use
     * @param isQmode <code>true</code> to compute with const q, <code>false</code> to compute with const 2 theta
     * @param mis The MIs to use
     * @param normalizationFactor The normalization factor to use
     * @param sigmaType The {@link SigmaType} to use
     */
    public void azimuthalIntensity(double customDelta, boolean normalize, double twoThetaValue, double twoThetaMargin,
            double qValue, double qMargin, double psiStep, boolean isQmode, String[] mis, float normalizationFactor,
            SigmaType sigmaType) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        ParametersAzimuthal paramAzimuthal = null;
        OperationData azimuthalIntensityData = null;
        IImageContext imageContext = null;
        int[] position = null;
        int[] stackShape = null;
        boolean shouldCreateData = false;
        int globalIndex = -1;
        // When the viewer is an IImageContext, dimensions, stack position and stack shape come
        // from it. Otherwise, dimensions are -1 and the position comes from the inherited
        // positions field.
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        int dimX, dimY;
        if (imageViewer instanceof IImageContext) {
            imageContext = (IImageContext) imageViewer;
            dimX = imageContext.getDimX();
            dimY = imageContext.getDimY();
            position = imageContext.getPositions();
            stackShape = imageContext.getStackShape();
            // A global operation index is reserved only when results are not merged into a global
            // stack; it is later stamped onto the new data with setIndex.
            if (!isMakeGlobalResult()) {
                globalIndex = imageContext.getNextGlobalOperationIndex();
            }
        } else {
            dimX = -1;
            dimY = -1;
            position = positions;
            stackShape = getStackShape(position);
        }
        paramAzimuthal = new ParametersAzimuthal(this, acquisitionDataManager, position, stackShape, dimX, dimY,
                customDelta, isQmode, qValue, qMargin, twoThetaValue, twoThetaMargin, mis, normalizationFactor,
                psiStep, sigmaType);

        // index stays null unless results are merged globally. A null index means a standalone
        // result that is filled and transmitted at once. A non-null index means one cell in a
        // stack that several image positions share.
        Integer index = null;
        if (isMakeGlobalResult()) {
            if (imageContext != null) {
                index = imageContext.getNextOperationIndex();
            } else {
                // The counter is shared by concurrent callers (isThreadSafe is true), so the
                // increment is locked to give each call a distinct index.
                synchronized (this) {
                    index = operationIndex++;
                }
            }
            // Reuses the data already created for this index by an earlier position, so every
            // position writes into the same result arrays.
            azimuthalIntensityData = operationMap.get(index);
            if (azimuthalIntensityData == null) {
                shouldCreateData = true;
            }
        } else {
            shouldCreateData = true;
        }

        if (shouldCreateData) {
            azimuthalIntensityData = createOperationData(imageContext, index, paramAzimuthal, normalize);
            if (azimuthalIntensityData != null) {
                if (!isMakeGlobalResult()) {
                    azimuthalIntensityData.setIndex(globalIndex);
                }
                if (index != null) {
                    // Another thread may have registered data for the same index first. Keeping
                    // whatever the map holds makes all callers converge on one object. If
                    // createOperationData already stored this very object, tmp is that same
                    // object.
                    OperationData tmp = operationMap.putIfAbsent(index, azimuthalIntensityData);
                    if (tmp != null) {
                        azimuthalIntensityData = tmp;
                    }
                }
            }
        }
        if (azimuthalIntensityData != null) {
            // Three-slot array created in createOperationData, in KNOWN_RESULTS order; slots start
            // as null.
            Object[] azimuthalResult = (Object[]) azimuthalIntensityData.getResult();
            // compute from the current Roi
            AbstractNumberMatrix<Double> matrix = CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer);
            double[] flatMatrix;
            int width;
            int height;
            int matrixOriginX;
            int matrixOriginZ;
            // With no ROI values, a null matrix and zero sizes are passed on; the computation then
            // returns null because flatMatrix is null.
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
            double[][] result;
            try {
                result = azimuthalIntensityOnCurrentImage(flatMatrix, width, height, matrixOriginX, matrixOriginZ,
                        paramAzimuthal, normalize);
            } catch (Exception e) {
                result = null;
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE, e.getMessage(), e);
            }

            // Standalone case: the computed arrays replace the result slots, and the data is
            // transmitted on every call even when result is null.
            if (index == null) {
                if (result != null) {
                    System.arraycopy(result, 0, azimuthalResult, 0, result.length);
                }
                transmitOperationData(azimuthalIntensityData);
            } else if (stackShape != null && position.length == stackShape.length) {
                Object i0;
                // Reads slot 0 under the same lock used for its creation, so the unlocked fast
                // path below sees a published reference.
                synchronized (azimuthalResult) {
                    i0 = azimuthalResult[0];
                }
                Object i1;
                Object i2;
                // This is lazy creation of the stack arrays with a double check. Index 0 is the
                // slot checked first, so it is written last. A caller that finds it
                // non-null will therefore also find slots 1 and 2 filled.
                if (i0 == null) {
                    synchronized (azimuthalResult) {
                        i0 = azimuthalResult[0];
                        if (i0 == null) {
                            Object[] spectrumStacks = createSpectrumStacks(3,
                                    result == null || result[0] == null ? 0 : result[0].length, stackShape);
                            i0 = spectrumStacks[0];
                            i1 = spectrumStacks[1];
                            azimuthalResult[1] = i1;
                            i2 = spectrumStacks[2];
                            azimuthalResult[2] = i2;
                            azimuthalResult[0] = i0;
                        } else {
                            i1 = azimuthalResult[1];
                            i2 = azimuthalResult[2];
                        }
                    }
                } else {
                    i1 = azimuthalResult[1];
                    i2 = azimuthalResult[2];
                }

                int pos;
                // Walks the nested arrays down every coordinate but the last. For example, with
                // stackShape {2,3} and position {1,2}, the loop moves to stack[1], and the results
                // land at index 2 of that row.
                for (pos = 0; pos < position.length - 1; pos++) {
                    i0 = ((Object[]) i0)[position[pos]];
                    i1 = ((Object[]) i1)[position[pos]];
                    i2 = ((Object[]) i2)[position[pos]];
                }
                // On a null result the cell keeps whatever the stacks were created with.
                if (result != null) {
                    ((Object[]) i0)[position[pos]] = result[0];
                    ((Object[]) i1)[position[pos]] = result[1];
                    ((Object[]) i2)[position[pos]] = result[2];
                }
                // In stacked mode, transmission happens per image only when continuous sending is
                // enabled.
                if (isContinuousSend()) {
                    transmitOperationData(azimuthalIntensityData);
                }
            }
        }
    }

    /**
     * Builds the OperationData for one computation: the macro string, the parameter names and
     * values, and an empty three-slot result array. It returns null when getExperimentUri returns
     * null, in which case azimuthalIntensity computes nothing.
     */
    protected OperationData createOperationData(IImageContext imageContext, Integer index,
            ParametersAzimuthal paramAzimuthal, boolean normalize) {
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
        boolean isQmode = paramAzimuthal.getIsQmode();
        double twoThetaValue = paramAzimuthal.getTwoThetaValue();
        double twoThetaDelta = paramAzimuthal.getTwoThetaDelta();
        double qValue = paramAzimuthal.getQValue();
        double qDelta = paramAzimuthal.getQDelta();
        double psiStep = paramAzimuthal.getPsiStep();
        String[] mis = paramAzimuthal.getMis();
        String operationName = paramAzimuthal.getOperationName();
        // The effective delta and exposure time (single values) are stored for a standalone result
        // (null index). With an index, the raw encoderDelta and exposure, which may cover the
        // whole stack, are stored instead.
        double effectiveDelta = paramAzimuthal.getEffectiveEncoderDelta();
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
        SigmaType sigmaType = paramAzimuthal.getSigmaType();

        if (origin != null) {
            StringBuilder paramBuilder = new StringBuilder();
            paramBuilder.append("(");
            // A NaN custom delta is left out of the macro string; every other argument is always
            // appended, comma-separated inside parentheses.
            if (!Double.isNaN(customDelta)) {
                addParameter(ENCODER_DELTA, customDelta, paramBuilder).append(",");
            }
            addParameter(Q_MODE, isQmode, paramBuilder).append(",");
            addParameter(TWO_THETA_VALUE, twoThetaValue, paramBuilder).append(",");
            addParameter(TWO_THETA_DELTA, twoThetaDelta, paramBuilder).append(",");
            addParameter(Q_VALUE, qValue, paramBuilder).append(",");
            addParameter(Q_DELTA, qDelta, paramBuilder).append(",");
            addParameter(PSI_STEP, psiStep, paramBuilder).append(",");
            addParameter("sigmaType", sigmaType, paramBuilder).append(",");
            addParameter(NORMALIZED, normalize, paramBuilder).append(",");
            addParameter(MI, Arrays.toString(mis), paramBuilder).append(",");
            addParameter(NORMALIZATION_FACTOR, normalizationFactor, paramBuilder).append(")");
            try {
                // A failure to record the macro is logged and does not stop the creation of the
                // data.
                macroSource.setData(RoiAndPluginUtil.plugInFilterToString(COMMAND_NAME, paramBuilder.toString()));
            } catch (Exception e) {
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
            }
            // Exactly one MI, or a null array, uses the fixed PARAMETERS layout. Any other count,
            // including zero, uses the counted layout headed by NORMALIZATION_COUNT, which
            // recoverParametersAndResults recognizes.
            if ((mis != null) && (mis.length != 1)) {
                List<String> nameList = new ArrayList<String>();
                List<Object> valueList = new ArrayList<Object>();
                nameList.add(NORMALIZATION_COUNT);
                valueList.add(Integer.valueOf(mis.length));
                nameList.add(X0);
                valueList.add(poniX);
                nameList.add(Z0);
                valueList.add(poniZ);
                nameList.add(ENCODER_DELTA);
                if (index == null)
                    valueList.add(effectiveDelta);
                else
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
                if (index == null)
                    valueList.add(effectiveExposureTime);
                else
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
                int i = 0;
                for (String mi : mis) {
                    nameList.add(MI + i++);
                    valueList.add(mi);
                }
                i = 0;
                int length = mis.length;
                // getMiArray supplies one intensity entry per MI. Its element type is not fixed
                // here, so entries are read reflectively with Array.get, index i pairing with
                // mi<i> above.
                Object miArray = getMiArray(mis, misIntensities, index, position);
                for (i = 0; i < length; i++) {
                    valueList.add(Array.get(miArray, i));
                    nameList.add(MI_INTENSITY + i);
                }
                nameList.add(NORMALIZATION_FACTOR);
                valueList.add(normalizationFactor);
                nameList.add("sigmaType");
                valueList.add(sigmaType);
                azimuthalIntensityData = createOperationData(imageContext, operationName, origin, shortOrigin,
                        imagePosition, dimX, dimY, valueList.toArray(), nameList.toArray(new String[nameList.size()]));
                nameList.clear();
                valueList.clear();
            } else {
                Object miArray = getMiArray(mis, misIntensities, index, position);
                // Values must stay in PARAMETERS order. extractFirst reduces the MI name and MI
                // intensity arrays to their first entries for this single-MI layout.
                Object[] parameters = new Object[] { poniX, poniZ,
                        index == null ? Double.valueOf(effectiveDelta) : encoderDelta, delta0,
                        gamma0, pixelSize, distance, gain, bias, detectorBasedUncertainty, lambda,
                        index == null ? Double.valueOf(effectiveExposureTime) : exposure, delay,
                        twoThetaValue, twoThetaDelta, qValue, qDelta, psiStep, normalize, extractFirst(mis),
                        extractFirst(miArray), normalizationFactor, sigmaType };
                // The name array is cloned so each OperationData owns its names and cannot alter
                // the shared static array.
                azimuthalIntensityData = createOperationData(imageContext, operationName, origin, shortOrigin,
                        imagePosition, dimX, dimY, parameters, PARAMETERS.clone());
            }
            // The result names are cloned for the same reason. The result array has one slot per
            // known result and is filled later by azimuthalIntensity.
            azimuthalIntensityData.setResultNames(KNOWN_RESULTS.clone());
            azimuthalResult = new Object[KNOWN_RESULTS.length];
            azimuthalIntensityData.setResult(azimuthalResult);
            if (index != null) {
                // The data is registered here as well. The caller's own putIfAbsent then finds
                // either this object or one stored first by another thread.
                operationMap.putIfAbsent(index, azimuthalIntensityData);
            }
        }
        return azimuthalIntensityData;
    }

    /**
     * Computes and returns azimuthal intensity
     * 
     * @param flatMatrix The pixel values (as a flat array in image)
     * @param width displayed image width
     * @param height displayed image height
     * @param paramAzimuthal The parameters to use
     * @param normalize Whether to normalize the intensity
     * 
     * @throws NumericalComputingException If a problem occurred while computing the azimuthal intensity
     */
    protected double[][] azimuthalIntensityOnCurrentImage(double[] flatMatrix, int width, int height, int matrixOriginX,
            int matrixOriginZ, ParametersAzimuthal paramAzimuthal, boolean normalize)
            throws NumericalComputingException {
        // Unpacks the parameters into the detailed overload. Delta and gamma are the values
        // ParametersAzimuthal selects for use, and the constant value and margin are those it
        // reports for the chosen mode.
        double[][] result = azimuthalIntensityOnCurrentImage(flatMatrix, width, height, matrixOriginX, matrixOriginZ,
                paramAzimuthal.getPoniX(), paramAzimuthal.getPoniZ(), paramAzimuthal.getDeltaToUse(),
                paramAzimuthal.getGammaToUse(), paramAzimuthal.getPixelSize(), paramAzimuthal.getDistance(),
                paramAzimuthal.getGain(), paramAzimuthal.getBias(), paramAzimuthal.getDetectorBasedUncertainty(),
                paramAzimuthal.getLambda(), paramAzimuthal.getExposureTimeToUse(), paramAzimuthal.getDelay(), normalize,
                paramAzimuthal.getConstantValue(), paramAzimuthal.getConstantDelta(), paramAzimuthal.getPsiStep(),
                paramAzimuthal.getIsQmode(), paramAzimuthal.getMisIntensities(),
                paramAzimuthal.getNormalizationFactor(), paramAzimuthal.getSigmaType());
        return result;
    }

    /**
     * Computes and returns azimuthal intensity
     * 
     * @param flatMatrix The pixel values (as a flat array in image)
     * @param width displayed image width
     * @param height displayed image height
     * @param x0 The x center to use
     * @param z0 they z center to use
     * @param delta The delta value to use
     * @param gamma The gamma value to use
     * @param pixelSize The pixel size to use
     * @param distance The distance value to use
     * @param gain The detector gain to use
     * @param mis The MI intensities to use when normalizing
     * @param sigmaType The {@link SigmaType} to use
     * 
     * @throws NumericalComputingException If a problem occurred while computing the azimuthal intensity
     */
    protected double[][] azimuthalIntensityOnCurrentImage(double[] flatMatrix, int width, int height, int matrixOriginX,
            int matrixOriginZ, double x0, double z0, double delta, double gamma, double pixelSize, double distance,
            double gain, short bias, double detectorBasedUncertainty, double lambda, double exposure, double delay,
            boolean normalize, double constantValue, double constantDelta, double psiStep, boolean isQmode,
            double[] mis, float normalizationFactor, SigmaType sigmaType)
            throws NumericalComputingException {
        // Returns null unless the pixel array is present, has non-negative sizes and exactly
        // width*height values (for example, 4 x 3 needs 12), and an acquisition data manager is
        // available.
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[][] result = null;
        if (flatMatrix != null && width > -1 && height > -1 && flatMatrix.length == width * height
                && acquisitionDataManager != null) {
            // The trigonometric values are computed once and shared by the calculator and
            // computeAbscissa, so both use the same detector angles.
            double cosDelta = Math.cos(delta);
            double sinDelta = Math.sin(delta);
            double cosGamma = Math.cos(gamma);
            double sinGamma = Math.sin(gamma);
            IAbscissaCalculator calculator;
            // In q mode the calculator also receives the wavelength; the two theta calculator is
            // built without it.
            if (isQmode) {
                calculator = new QConstCalculator(constantValue, constantDelta, psiStep, distance, cosDelta, sinDelta,
                        cosGamma, sinGamma, lambda, gain, detectorBasedUncertainty, sigmaType);
            } else {
                calculator = new TwoThetaConstCalculator(constantValue, constantDelta, psiStep, distance, cosDelta,
                        sinDelta, cosGamma, sinGamma, gain, detectorBasedUncertainty, sigmaType);
            }
            // The pixel matrix, its origin, bias, center, geometry and calculator all go to
            // computeAbscissa; the calculator's data afterwards holds the result arrays.
            FlatMatrixCalculationTools.computeAbscissa(flatMatrix, width, height, matrixOriginX, matrixOriginZ, bias,
                    x0, z0, cosDelta, sinDelta, cosGamma, sinGamma, pixelSize, distance, lambda, calculator, sigmaType,
                    false, false, AbscissaType.TWOTHETA);
            // Rows follow KNOWN_RESULTS: 0 is intensity, 1 is sigma and 2 is psi.
            result = (double[][]) calculator.getData();
            if (normalize) {
                double[] misToUse = mis;
                // With no MI intensities, a single factor of 1.0 is used, so normalization still
                // accounts for geometry and time.
                if (misToUse == null) {
                    misToUse = new double[] { 1.0 };
                }
                // The acquisition time includes the shutter delay; for example, an exposure of 1.0
                // and a delay of 0.05 give 1.05.
                double acqTime = exposure + delay;
                // result[0] is not reassigned, so its normalization takes place inside this call.
                // The returned coefficient is then applied to sigma so that the errors stay in the
                // same units as the intensity.
                double coefficient = CalculationTools.normalizeMISpectrum(result[0], pixelSize, acqTime,
                        normalizationFactor, distance, misToUse);
                // Sigma may be absent from the calculator output, in which case only the intensity
                // is normalized.
                if (result[1] != null) {
                    CalculationTools.divideSpectrum(result[1], coefficient);
                }
            }
        }
        return result;
    }

    /**
     * Shared state in this class (operationIndex, operationMap entries and the lazily built
     * stacks) is guarded by locks or putIfAbsent, which is what lets concurrent calls work on one
     * instance.
     */
    @Override
    public boolean isThreadSafe() {
        return true;
    }

}
