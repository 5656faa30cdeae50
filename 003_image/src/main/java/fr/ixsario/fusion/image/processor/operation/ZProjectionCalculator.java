/*
 * Supplies the Z-axis variant of the projection calculation. Operation names, result names and the
 * Q center come from constants and the acquisition manager. The per-image projection and its
 * uncertainty are handed to the ProfileComputing row-sum and Z-sigma routines. Both per-image
 * methods return null when either the matrix or the acquisition manager is missing.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.profile.ProfileComputing;

/**
 * {@link AbstractProjectionCalculator} implementation for Z axis projection
 */
public class ZProjectionCalculator extends AbstractProjectionCalculator {

    public static final String PROJECTION_Z_OPERATION_NAME = "projectionZ";
    public static final String PROJECTION_Y_OPERATION_NAME = "projectionY";
    /**
     * "projectionY" is also reported as an alias of this calculator through
     * getOtherOperationNames, which is why hasOtherOperationNames returns true.
     */
    public static final String[] OTHER_OPERATION_NAMES = { PROJECTION_Y_OPERATION_NAME };
    public static final String PROJECTION_RESULT_NAME = "projection";
    public static final String[] PROJECTION_OPERATION_RESULTS = { PROJECTION_RESULT_NAME };
    /**
     * Q-suffixed variants derived once from the plain result names by FusionUtils and returned by
     * getResultNamesWithQ.
     */
    public static final String[] PROJECTION_OPERATION_RESULTS_Q = FusionUtils
            .getResultNamesWithQ(PROJECTION_OPERATION_RESULTS);

    @Override
    public String getOperationName() {
        return PROJECTION_Z_OPERATION_NAME;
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
    protected String getProjectionResultName() {
        return PROJECTION_RESULT_NAME;
    }

    @Override
    protected String[] getResultNamesWithQ() {
        return PROJECTION_OPERATION_RESULTS_Q;
    }

    @Override
    protected String[] getResultNamesWithoutQ() {
        return PROJECTION_OPERATION_RESULTS;
    }

    @Override
    protected double getQCenter(IAcquisitionDataManager acqManager) {
        // Without an acquisition manager the Q center falls back to 0 instead of failing.
        return acqManager == null ? 0 : acqManager.getZ0();
    }

    @Override
    protected double[] projectionOnCurrentImage(double[][] matrix) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[] result = null;
        if ((matrix != null) && (acquisitionDataManager != null)) {
            // The bias is read through shortValue, so it reaches the row sum as a whole number
            // widened back to double.
            double bias = acquisitionDataManager.getDetectorBias().shortValue();
            result = ProfileComputing.sumRowsProfileComputing(matrix, null, bias, false);
        }
        return result;
    }

    @Override
    protected double[] calculateSigmaOnCurrentImage(double[][] matrix) throws CalculationInputException {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[] result = null;
        if ((matrix != null) && (acquisitionDataManager != null)) {
            // Validation runs only once both inputs are present, so a null matrix simply yields
            // null; otherwise it may throw CalculationInputException before any sigma is computed.
            checkInputParameters();
            double gain = acquisitionDataManager.getDetectorGain();
            double sigma = acquisitionDataManager.getDetectorBasedUncertainty();
            double bias = acquisitionDataManager.getDetectorBias().shortValue();
            // Gain, detector-based uncertainty and bias together drive the Z sigma, with the same
            // trailing false flag as the projection call.
            result = ProfileComputing.computeSigmaForProjectionZ(matrix, gain, sigma, bias, false);
        }
        return result;
    }

}
