/*
 * Gathers the inputs of the tilted circle-gathering operation for one stack position. It adds
 * encoder delta, gamma and an abscissa step to the detector data. The constructor stores the
 * caller's settings and runs init, which reads the acquisition configuration or defaults. init
 * then fills a NaN abscissa step with a default for the requested step type and reduces encoder
 * delta to its value at the position. It also converts delta plus delta0 and gamma0 to radians and
 * fetches intensities for the mis names. The calculator is held weakly and may be absent.
 */
package fr.ixsario.fusion.image.data.operation;

import static fr.ixsario.lib.project.math.MathConst.NAN_FOR_NULL;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.fusion.image.processor.operation.AbstractOperationCalculator;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;

import java.lang.ref.WeakReference;

public class ParametersTiltedCircleGathering {

    /**
     * Weak so these parameters do not keep the calculator alive; init recovers it once through
     * ObjectUtils.recoverObject.
     */
    private final WeakReference<AbstractOperationCalculator> calculatorReference;

    private final int[] position;
    private final int[] stackShape;
    private final int dimX;
    private final int dimY;

    private final String[] mis;

    private double poniX;
    private double poniZ;
    private short bias;
    private double detectorBasedUncertainty;
    private double pixelSize;
    private double distance;
    private Object exposure;
    private double exposureTimeToUse;
    private double gain;
    private double delay;
    private double lambda;

    private double[] misIntensities = null;

    private final float normalizationFactor;

    private Object encoderDelta;
    private double delta0;
    private double gamma0;
    private double gammaToUse;

    /**
     * Encoder delta at the position in degrees, taken before delta0 is added and before radian
     * conversion.
     */
    private double effectiveDelta;
    /**
     * Encoder delta plus delta0 in radians, or NaN when no delta is known.
     */
    private double deltaToUse;

    /**
     * init may replace the step with a default when abscissaStep is NaN; a null type leaves a NaN
     * step unchanged.
     */
    private AbscissaType stepType;
    private double abscissaStep;

    private final boolean xValuesRefined;
    private final boolean pixelSplitting;

    private SigmaType sigmaType;

    public ParametersTiltedCircleGathering(final AbstractOperationCalculator operationCalculator,
            final IAcquisitionDataManager operationConfiguration, final int[] position, final int[] stackShape, final AbscissaType stepType,
            final double abscissaStep, final int dimX, final int dimY, final String[] mis, final float normalizationFactor,
            final boolean xValuesRefined, final boolean pixelSplitting, SigmaType sigmaType) {
        this.calculatorReference = operationCalculator == null ? null : new WeakReference<>(operationCalculator);
        this.position = position;
        this.stackShape = stackShape;

        this.abscissaStep = abscissaStep;
        this.stepType = stepType;
        this.dimX = dimX;
        this.dimY = dimY;

        this.mis = mis;

        this.normalizationFactor = normalizationFactor;

        this.xValuesRefined = xValuesRefined;
        this.pixelSplitting = pixelSplitting;

        this.sigmaType = sigmaType;

        init(operationConfiguration);
    }

    public SigmaType getSigmaType() {
        return sigmaType;
    }

    private void init(final IAcquisitionDataManager operationConfiguration) {
        // Recovered before anything else; a null result keeps the full encoder-delta source and
        // leaves misIntensities null.
        AbstractOperationCalculator operationCalculator = ObjectUtils.recoverObject(calculatorReference);
        if (operationConfiguration == null) {
            pixelSize = NAN_FOR_NULL;
            distance = NAN_FOR_NULL;
            gain = NAN_FOR_NULL;
            bias = 0;
            detectorBasedUncertainty = NAN_FOR_NULL;
            lambda = NAN_FOR_NULL;
            // Here exposure becomes a boxed NAN_FOR_NULL value rather than null, so
            // getDoubleValueAt below receives a number.
            exposure = NAN_FOR_NULL;
            delay = NAN_FOR_NULL;
            encoderDelta = null;
            delta0 = 0.0;
            gamma0 = 0.0;
            poniX = 0.0;
            poniZ = 0.0;
            // Computes the default step from the fallback pixel size, distance and lambda. The
            // same choice is made again below for every configuration, but only while the step is
            // still NaN. Q and PIXEL both use getDefaultPixelStep; TWOTHETA uses
            // getDefault2ThetaStep, which takes no wavelength.
            if (Double.isNaN(abscissaStep) && (stepType != null)) {
                switch (stepType) {
                    case TWOTHETA:
                        this.stepType = AbscissaType.TWOTHETA;
                        abscissaStep = CalculationTools.getDefault2ThetaStep(pixelSize, distance);
                        break;
                    case Q:
                        this.stepType = AbscissaType.Q;
                        abscissaStep = CalculationTools.getDefaultPixelStep(pixelSize, distance, lambda);
                        break;
                    case PIXEL:
                        this.stepType = AbscissaType.PIXEL;
                        abscissaStep = CalculationTools.getDefaultPixelStep(pixelSize, distance, lambda);
                        break;
                }
            }

        } else {
            // The pixel size includes the X binning, e.g. 0.075 × 2 = 0.15, unlike
            // ParametersCircleGathering, which keeps the two apart.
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
            // NaN beam-center coordinates count as 0.0, matching the no-configuration default.
            if (Double.isNaN(poniX)) {
                poniX = 0.0;
            }
            poniZ = operationConfiguration.getZ0();
            if (Double.isNaN(poniZ)) {
                poniZ = 0.0;
            }
        }

        // Read from the full exposure source; the exposure field is never reduced in this class.
        exposureTimeToUse = CDMABoxUtils.getDoubleValueAt(exposure, position);

        // From here on encoderDelta is never null.
        if (encoderDelta == null) {
            encoderDelta = Double.valueOf(Double.NaN);
        }

        // delta0 and gamma0 are offsets, so an unknown offset counts as zero.
        if (Double.isNaN(delta0)) {
            delta0 = 0.0;
        }

        if (Double.isNaN(gamma0)) {
            gamma0 = 0.0;
        }

        // Read before the possible collapse below, so it comes from the full configured source.
        deltaToUse = CDMABoxUtils.getDoubleValueAt(encoderDelta, position);

        // A NaN step with a known type gets a default; e.g. type Q with a NaN step takes
        // getDefaultPixelStep(pixelSize, distance, lambda). With a null type the step stays NaN.
        if (Double.isNaN(abscissaStep) && (stepType != null)) {
            switch (stepType) {
                case TWOTHETA:
                    this.stepType = AbscissaType.TWOTHETA;
                    abscissaStep = CalculationTools.getDefault2ThetaStep(pixelSize, distance);
                    break;
                case Q:
                    this.stepType = AbscissaType.Q;
                    abscissaStep = CalculationTools.getDefaultPixelStep(pixelSize, distance, lambda);
                    break;
                case PIXEL:
                    this.stepType = AbscissaType.PIXEL;
                    abscissaStep = CalculationTools.getDefaultPixelStep(pixelSize, distance, lambda);
                    break;
            }
        }

        // Only a recovered calculator that is not making a global result reduces encoderDelta to
        // the single value. With no calculator the full source is kept, unlike
        // ParametersAzimuthal, which reduces it in that case.
        if ((operationCalculator != null) && !operationCalculator.isMakeGlobalResult()) {
            encoderDelta = Double.valueOf(deltaToUse);
        }

        // For example, encoder 10° with delta0 2° gives effectiveDelta 10 and deltaToUse
        // toRadians(12) ≈ 0.2094; a NaN delta stays NaN.
        effectiveDelta = deltaToUse;
        if (!Double.isNaN(deltaToUse)) {
            if (delta0 != 0.0) {
                deltaToUse += delta0;
            }
            deltaToUse = Math.toRadians(deltaToUse);
        }

        gammaToUse = gamma0;
        if (!Double.isNaN(gammaToUse)) {
            gammaToUse = Math.toRadians(gammaToUse);
        }

        // Null when no calculator is recovered, so readers must handle null.
        misIntensities = operationCalculator == null ? null : operationCalculator.getIntensities(mis, position, stackShape);
    }

    public int[] getPosition() {
        return position;
    }

    public int getDimX() {
        return dimX;
    }

    public int getDimY() {
        return dimY;
    }

    public double getAbscissaStep() {
        return abscissaStep;
    }

    public AbscissaType getStepType() {
        return stepType;
    }

    public String[] getMis() {
        return mis;
    }

    public float getNormalizationFactor() {
        return normalizationFactor;
    }

    public double getPoniX() {
        return poniX;
    }

    public double getPoniZ() {
        return poniZ;
    }

    public short getBias() {
        return bias;
    }

    public double[] getMisIntensities() {
        return misIntensities;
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

    public double getExposureTimeToUse() {
        return exposureTimeToUse;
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

    public double getEffectiveDelta() {
        return effectiveDelta;
    }

    public double getDeltaToUse() {
        return deltaToUse;
    }

    public double getDelta0() {
        return delta0;
    }

    public double getGammaToUse() {
        return gammaToUse;
    }

    public Object getEncoderDelta() {
        return encoderDelta;
    }

    public double getGamma0() {
        return gamma0;
    }

    public boolean getXValuesRefined() {
        return xValuesRefined;
    }

    public boolean getPixelSplit() {
        return pixelSplitting;
    }

}
