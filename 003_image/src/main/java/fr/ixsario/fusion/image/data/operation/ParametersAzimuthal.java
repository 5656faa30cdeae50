/*
 * Gathers the inputs that an azimuthal profile at a fixed q or 2θ needs for one stack position.
 * The constructor stores the caller's settings and then runs init. init reads detector geometry,
 * gain, bias, wavelength, exposure and encoder data from the acquisition configuration, or uses
 * NaN-style defaults when there is none. It also picks the constant and its width by mode, builds
 * the operation name through computeOperationName and getTrimmedName, reads encoder delta and
 * exposure at the position, converts angles to radians and fetches intensities for the mis names.
 * After construction the object is only read through getters.
 */
package fr.ixsario.fusion.image.data.operation;

import static fr.ixsario.lib.project.math.MathConst.NAN_FOR_NULL;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.fusion.image.processor.operation.AbstractOperationCalculator;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import java.lang.ref.WeakReference;

public class ParametersAzimuthal {

    /**
     * The two operation-name prefixes; computeOperationName appends the trimmed constant to one of
     * them.
     */
    public static final String OPERATION_NAME_QMODE = "azimAtQ";
    public static final String OPERATION_NAME_2THETA = "azimAt2Theta";

    /**
     * Held weakly so these parameters do not keep the calculator alive; init recovers it once
     * through ObjectUtils.recoverObject and copes with getting null.
     */
    private final WeakReference<AbstractOperationCalculator> calculatorReference;

    private final int[] position;
    private final int[] stackShape;
    private final int dimX;
    private final int dimY;

    /**
     * Starts as the configured value, is replaced by customDelta when that is not NaN, and becomes
     * a boxed NaN when still null. It is then reduced to the position's value unless the
     * calculator makes a global result.
     */
    private Object encoderDelta;
    private double pixelSize;
    private double distance;
    private double gain;
    private short bias;
    private double detectorBasedUncertainty;
    private double lambda;
    private Object exposure;
    private double delay;
    private double delta0;
    private double gamma0;

    private double poniX;
    private double poniZ;

    /**
     * NaN means no override; any other value replaces the configured encoder delta and is later
     * treated as degrees.
     */
    private final double customDelta;

    private final boolean isQmode;

    private final double qValue;
    private final double qDelta;
    private final double twoThetaValue;
    private final double twoThetaDelta;
    /**
     * Copied from qValue/qDelta in Q mode or from twoThetaValue/twoThetaDelta otherwise, so
     * readers need not branch on the mode.
     */
    private double constantValue;
    private double constantDelta;

    private String operationName;

    /**
     * Encoder delta at the position plus delta0, in radians; stays NaN when no delta is known.
     */
    private double deltaToUse;
    private double exposureTimeToUse;

    private final String[] mis;
    private double[] misIntensities = null;

    private final double psiStep;

    /**
     * Encoder delta at the position in degrees, taken before delta0 is added and before radian
     * conversion.
     */
    private double effectiveEncoderDelta;

    private double gammaToUse;

    private final float normalizationFactor;

    private SigmaType sigmaType;

    public ParametersAzimuthal(final AbstractOperationCalculator operationCalculator,
            final IAcquisitionDataManager operationConfiguration, final int[] position, final int[] stackShape, final int dimX, final int dimY,
            final double customDelta, final boolean isQmode, final double qValue, final double qDelta, final double twoThetaValue,
            final double twoThetaDelta, final String[] mis, final float normalizationFactor, final double psiStep, SigmaType sigmaType) {

        this.calculatorReference = operationCalculator == null ? null : new WeakReference<>(operationCalculator);
        this.position = position;
        this.stackShape = stackShape;
        this.dimX = dimX;
        this.dimY = dimY;

        // init overwrites both coordinates in either branch, using 0.0 when they are unknown.
        this.poniX = Double.NaN;
        this.poniZ = Double.NaN;

        this.customDelta = customDelta;

        this.isQmode = isQmode;
        this.qValue = qValue;
        this.qDelta = qDelta;
        this.twoThetaValue = twoThetaValue;
        this.twoThetaDelta = twoThetaDelta;

        this.mis = mis;

        this.normalizationFactor = normalizationFactor;

        this.psiStep = psiStep;

        this.sigmaType = sigmaType;

        // init must run last because it reads customDelta, isQmode, the q and 2θ values, position,
        // stackShape and mis set above.
        init(operationConfiguration);
    }

    public SigmaType getSigmaType() {
        return sigmaType;
    }

    private void init(final IAcquisitionDataManager operationConfiguration) {
        if (operationConfiguration == null) {
            pixelSize = NAN_FOR_NULL;
            distance = NAN_FOR_NULL;
            gain = NAN_FOR_NULL;
            bias = 0;
            detectorBasedUncertainty = NAN_FOR_NULL;
            lambda = NAN_FOR_NULL;
            exposure = null;
            delay = NAN_FOR_NULL;
            encoderDelta = null;
            delta0 = 0.0;
            gamma0 = 0.0;
            poniX = 0.0;
            poniZ = 0.0;
        } else {
            // The effective pixel size is the raw size times the X binning, e.g. 0.075 × 2 = 0.15.
            pixelSize = operationConfiguration.getPixelSize() * operationConfiguration.getXBin().intValue();
            distance = operationConfiguration.getDistance();
            gain = operationConfiguration.getDetectorGain();
            bias = operationConfiguration.getDetectorBias().shortValue();
            detectorBasedUncertainty = operationConfiguration.getDetectorBasedUncertainty();
            lambda = operationConfiguration.getWaveLength();
            exposure = operationConfiguration.getExposureTime();
            delay = operationConfiguration.getShutterCloseDelay();
            encoderDelta = operationConfiguration.getEncoderDelta();
            delta0 = operationConfiguration.getDelta0();
            gamma0 = operationConfiguration.getGamma0();
            poniX = operationConfiguration.getX0();
            // A NaN beam-center coordinate counts as 0.0, the same value used when there is no
            // configuration.
            if (Double.isNaN(poniX)) {
                poniX = 0.0;
            }
            poniZ = operationConfiguration.getZ0();
            if (Double.isNaN(poniZ)) {
                poniZ = 0.0;
            }
        }
        // The override is applied after both branches, so it also wins when there is no
        // configuration.
        if (!Double.isNaN(customDelta)) {
            encoderDelta = Double.valueOf(customDelta);
        }
        // From here on encoderDelta is never null.
        if (encoderDelta == null) {
            encoderDelta = Double.valueOf(Double.NaN);
        }

        // delta0 and gamma0 are offsets, so an unknown offset counts as zero.
        if (Double.isNaN(this.delta0)) {
            this.delta0 = 0.0;
        }

        if (Double.isNaN(this.gamma0)) {
            this.gamma0 = 0.0;
        }

        if (isQmode) {
            constantValue = qValue;
            constantDelta = qDelta;
        } else {
            constantValue = twoThetaValue;
            constantDelta = twoThetaDelta;
        }

        // Recovered once; a null result makes the collapse below happen and skips the intensity
        // fetch.
        AbstractOperationCalculator operationCalculator = ObjectUtils.recoverObject(calculatorReference);
        operationName = computeOperationName(isQmode, constantValue);
        // Both values are read before the collapse below, so they come from the full configured
        // sources.
        deltaToUse = CDMABoxUtils.getDoubleValueAt(encoderDelta, position);
        exposureTimeToUse = CDMABoxUtils.getDoubleValueAt(exposure, position);

        // not a global result: keep only the values at the current position
        if ((operationCalculator == null) || !operationCalculator.isMakeGlobalResult()) {
            encoderDelta = Double.valueOf(deltaToUse);
            exposure = Double.valueOf(exposureTimeToUse);
        }

        // Captured before the offset and conversion. For example, encoder 10° with delta0 2° gives
        // effectiveEncoderDelta 10 and deltaToUse toRadians(12) ≈ 0.2094.
        effectiveEncoderDelta = deltaToUse;
        // A NaN delta is left as NaN rather than offset or converted.
        if (!Double.isNaN(deltaToUse)) {
            if (this.delta0 != 0.0) {
                deltaToUse += this.delta0;
            }
            deltaToUse = Math.toRadians(deltaToUse);
        }

        gammaToUse = gamma0;
        if (!Double.isNaN(gammaToUse)) {
            gammaToUse = Math.toRadians(gammaToUse);
        }

        // Without a calculator misIntensities stays null, so readers must handle null.
        if (operationCalculator != null) {
            misIntensities = operationCalculator.getIntensities(mis, position, stackShape);
        }
    }

    public double getPoniX() {
        return poniX;
    }

    public double getPoniZ() {
        return poniZ;
    }

    public int getDimX() {
        return dimX;
    }

    public int getDimY() {
        return dimY;
    }

    public double getCustomDelta() {
        return customDelta;
    }

    public short getBias() {
        return bias;
    }

    public double getDetectorBasedUncertainty() {
        return detectorBasedUncertainty;
    }

    public double getPixelSize() {
        return pixelSize;
    }

    public double getDistance() {
        return distance;
    }

    public Object getExposure() {
        return exposure;
    }

    public double getGain() {
        return gain;
    }

    public double getDelay() {
        return delay;
    }

    public double getLambda() {
        return lambda;
    }

    public boolean getIsQmode() {
        return isQmode;
    }

    public double getTwoThetaValue() {
        return twoThetaValue;
    }

    public double getTwoThetaDelta() {
        return twoThetaDelta;
    }

    public double getQValue() {
        return qValue;
    }

    public double getQDelta() {
        return qDelta;
    }

    public double getPsiStep() {
        return psiStep;
    }

    public String[] getMis() {
        return mis;
    }

    public String getOperationName() {
        return operationName;
    }

    public double getEffectiveEncoderDelta() {
        return effectiveEncoderDelta;
    }

    public Object getEncoderDelta() {
        return encoderDelta;
    }

    public double getDelta0() {
        return delta0;
    }

    public double getGamma0() {
        return gamma0;
    }

    public double[] getMisIntensities() {
        return misIntensities;
    }

    public float getNormalizationFactor() {
        return normalizationFactor;
    }

    public int[] getPosition() {
        return position;
    }

    public double getGammaToUse() {
        return gammaToUse;
    }

    public double getDeltaToUse() {
        return deltaToUse;
    }

    public double getConstantValue() {
        return constantValue;
    }

    public double getConstantDelta() {
        return constantDelta;
    }

    public double getExposureTimeToUse() {
        return exposureTimeToUse;
    }

    /**
     * Strips trailing zeros after the decimal point, and the point itself when no digits remain.
     * For example, "1.2500" becomes "1.25" and "30.000" becomes "30". Text without '.' (such as
     * "100" or "NaN") is returned unchanged, so the zeros of an integer are never stripped; null
     * returns null.
     */
    public static String getTrimmedName(String name) {
        if ((name != null) && name.contains(".")) {
            boolean treated = false;
            int index = name.length() - 1;
            // Walks left over '0' characters from the end; the '.' known to be present stops the
            // walk before the index can go below zero.
            while (name.charAt(index) == '0') {
                index--;
                treated = true;
            }
            if (treated) {
                // Reaching the point means every decimal was zero, so the point is cut too;
                // otherwise the last non-zero digit is kept.
                if (name.charAt(index) == '.') {
                    name = name.substring(0, index);
                } else {
                    name = name.substring(0, index + 1);
                }
            }
        }
        return name;
    }

    /**
     * Appends the mode's prefix, then the constant formatted with four decimals in Q mode or three
     * for 2θ and trimmed. For example, (true, 1.25) gives "azimAtQ1.25" and (false, 30.0) gives
     * "azimAt2Theta30". String.format uses the default locale, and getTrimmedName only trims text
     * that contains '.'.
     */
    public static String computeOperationName(final boolean isQmode, final double constantValue) {
        String operationName = null;

        StringBuilder sb = new StringBuilder(48);
        String format;
        if (isQmode) {
            sb.append(OPERATION_NAME_QMODE);
            format = "%.4f";
        } else {
            sb.append(OPERATION_NAME_2THETA);
            format = "%.3f";
        }
        String constantStr;
        try {
            constantStr = String.format(format, Double.valueOf(constantValue));
        } catch (Exception e) {
            constantStr = "NaN";
        }
        sb.append(getTrimmedName(constantStr));
        operationName = sb.toString();

        return operationName;
    }

}
