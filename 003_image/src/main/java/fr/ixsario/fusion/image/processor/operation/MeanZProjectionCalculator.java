/*
 * Supplies the Z-direction mean projection hooks for AbstractProjectionCalculator. The profile is
 * computed over rows instead of columns, and the Q centre comes from the acquisition manager's Z0.
 * "meanProjectionY" is accepted as another name for the operation. The result name
 * "meanProjection" is the same string that MeanProjectionCalculator uses. Profile and sigma are
 * both null when the matrix or the acquisition manager is missing.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.profile.ProfileComputing;

public class MeanZProjectionCalculator extends AbstractProjectionCalculator {

    public static final String MEAN_PROJECTION_Z_OPERATION_NAME = "meanProjectionZ";
    public static final String MEAN_PROJECTION_Y_OPERATION_NAME = "meanProjectionY";
    /**
     * The Y name is declared as an alternative name, so data recorded under it maps to this Z
     * calculator.
     */
    public static final String[] OTHER_OPERATION_NAMES = { MEAN_PROJECTION_Y_OPERATION_NAME };

    public static final String MEAN_PROJECTION_RESULT_NAME = "meanProjection";
    public static final String[] MEAN_PROJECTION_OPERATION_RESULTS = { MEAN_PROJECTION_RESULT_NAME };
    public static final String[] MEAN_PROJECTION_OPERATION_RESULTS_Q;
    static {
        // The Q variants are computed once, at class load.
        MEAN_PROJECTION_OPERATION_RESULTS_Q = FusionUtils.getResultNamesWithQ(MEAN_PROJECTION_OPERATION_RESULTS);
    }

    public MeanZProjectionCalculator() {
        super();
    }

    @Override
    public String getOperationName() {
        return MEAN_PROJECTION_Z_OPERATION_NAME;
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
        return MEAN_PROJECTION_RESULT_NAME;
    }

    @Override
    protected String[] getResultNamesWithQ() {
        return MEAN_PROJECTION_OPERATION_RESULTS_Q;
    }

    @Override
    protected String[] getResultNamesWithoutQ() {
        return MEAN_PROJECTION_OPERATION_RESULTS;
    }

    @Override
    protected double getQCenter(IAcquisitionDataManager acqManager) {
        // Z0 is the centre; with no manager the centre falls back to 0.
        return acqManager == null ? 0 : acqManager.getZ0();
    }

    @Override
    protected double[] projectionOnCurrentImage(double[][] matrix) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[] result = null;
        if ((matrix != null) && (acquisitionDataManager != null)) {
            // The bias is narrowed by shortValue() to a whole short value, then widened to double.
            double bias = acquisitionDataManager.getDetectorBias().shortValue();
            // Sums along rows, where the X calculators sum columns; the final true flag matches
            // MeanProjectionCalculator.
            result = ProfileComputing.sumRowsProfileComputing(matrix, null, bias, true);
        }
        return result;
    }

    @Override
    protected double[] calculateSigmaOnCurrentImage(double[][] matrix) throws CalculationInputException {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[] result = null;
        if ((matrix != null) && (acquisitionDataManager != null)) {
            // Input checks run first; a CalculationInputException leaves the method before any
            // sigma is computed.
            checkInputParameters();
            double gain = acquisitionDataManager.getDetectorGain();
            double detectorBasedUncertainty = acquisitionDataManager.getDetectorBasedUncertainty();
            double bias = acquisitionDataManager.getDetectorBias().shortValue();
            // The Z sigma routine pairs with the row profile above, so each profile point gets one
            // sigma.
            result = ProfileComputing.computeSigmaForProjectionZ(matrix, gain, detectorBasedUncertainty, bias, true);
        }
        return result;
    }

}
