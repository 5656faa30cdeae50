/*
 * Gathers the detector and acquisition inputs of a circle-gathering operation for one stack
 * position. The constructor stores the caller's settings, including whether to apply the bias and
 * whether to split pixels, then calls init. init copies geometry, gain, bias, wavelength and
 * exposure from the acquisition configuration, or uses defaults when there is none. It then reads
 * the exposure at the position and asks the calculator for the intensities of the mis names.
 * Unlike the other two parameter classes here, it holds the calculator strongly and keeps the X
 * binning separate from an unscaled pixel size.
 */
package fr.ixsario.fusion.image.data.operation;

import static fr.ixsario.lib.project.math.MathConst.NAN_FOR_NULL;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.fusion.image.processor.operation.AbstractOperationCalculator;
import fr.ixsario.numericalcomputing.tools.SigmaType;

public class ParametersCircleGathering {

    /**
     * Held strongly and used in init without a null check, so construction requires a non-null
     * calculator.
     */
    private final AbstractOperationCalculator calculator;

    private final int[] position;
    private final int[] stackShape;
    private final int dimX;
    private final int dimY;
    private final boolean useBias;

    private final String[] mis;

    private double poniX;
    private double poniZ;
    private short bias;
    private double detectorBasedUncertainty;
    private double pixelSize;
    private int bin;
    private double distance;
    private Object exposure;
    private double exposureTimeToUse;
    private double gain;
    private double delay;
    private double lambda;

    private double[] misIntensities = null;

    private final float normalizationFactor;

    private final boolean pixelSplit;

    private SigmaType sigmaType;

    public ParametersCircleGathering(final AbstractOperationCalculator operationCalculator,
            final IAcquisitionDataManager operationConfiguration, final int[] position, final int[] stackShape, final boolean useBias,
            final int dimX, final int dimY, final String[] mis, final float normalizationFactor, final boolean pixelSplit,
            SigmaType sigmaType) {
        this.calculator = operationCalculator;
        this.position = position;
        this.stackShape = stackShape;
        this.useBias = useBias;
        this.dimX = dimX;
        this.dimY = dimY;

        this.mis = mis;

        this.normalizationFactor = normalizationFactor;

        this.pixelSplit = pixelSplit;

        // init overwrites both coordinates in either branch, using 0.0 when they are unknown.
        this.poniX = Double.NaN;
        this.poniZ = Double.NaN;

        this.sigmaType = sigmaType;

        // init must run last because it reads useBias, position, stackShape, mis and calculator.
        init(operationConfiguration);
    }

    private void init(final IAcquisitionDataManager operationConfiguration) {
        if (operationConfiguration == null) {
            // Without a configuration the binning is neutral (1), bias and beam center are zero,
            // lambda is Double.NaN, and the other values take the NAN_FOR_NULL constant.
            bin = 1;
            distance = NAN_FOR_NULL;
            exposure = null;
            delay = NAN_FOR_NULL;
            bias = 0;
            detectorBasedUncertainty = NAN_FOR_NULL;
            pixelSize = NAN_FOR_NULL;
            gain = NAN_FOR_NULL;
            lambda = Double.NaN;
            poniX = 0.0;
            poniZ = 0.0;
        } else {
            // The binning is stored on its own; pixelSize below stays the raw value, not
            // multiplied by it.
            bin = operationConfiguration.getXBin().intValue();
            distance = operationConfiguration.getDistance();
            exposure = operationConfiguration.getExposureTime();
            delay = operationConfiguration.getShutterCloseDelay();
            // With useBias false the bias is 0, whatever the detector reports.
            bias = useBias ? operationConfiguration.getDetectorBias().shortValue() : 0;
            detectorBasedUncertainty = operationConfiguration.getDetectorBasedUncertainty();
            pixelSize = operationConfiguration.getPixelSize();
            gain = operationConfiguration.getDetectorGain();
            lambda = operationConfiguration.getWaveLength();
            poniX = operationConfiguration.getX0();
            // A NaN beam-center coordinate counts as 0.0, matching the no-configuration default.
            if (Double.isNaN(poniX)) {
                poniX = 0.0;
            }
            poniZ = operationConfiguration.getZ0();
            if (Double.isNaN(poniZ)) {
                poniZ = 0.0;
            }
        }

        // Reads the exposure at the position; the exposure field itself keeps the full configured
        // source.
        exposureTimeToUse = CDMABoxUtils.getDoubleValueAt(exposure, position);

        // Runs on every construction, and with no null guard, so calculator must be set.
        misIntensities = calculator.getIntensities(mis, position, stackShape);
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

    public boolean isUseBias() {
        return useBias;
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

    public boolean isPixelSplit() {
        return pixelSplit;
    }

    public double getPixelSize() {
        return pixelSize;
    }

    public int getBin() {
        return bin;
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

    public int[] getStackShape() {
        return stackShape;
    }

    public SigmaType getSigmaType() {
        return sigmaType;
    }

}
