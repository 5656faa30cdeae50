/*
 * Supplies the X-direction mean projection hooks that AbstractProjectionCalculator calls. They
 * give the operation name with one legacy alias, the result names with and without their Q
 * variants, a Q centre from the acquisition manager's X0, and a profile and a sigma computed
 * column-wise with the detector bias. Both computations return null when the matrix or the
 * acquisition manager is missing. The final true flag sent to ProfileComputing is the only
 * difference from XProjectionCalculator's calls.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.profile.ProfileComputing;

public class MeanProjectionCalculator extends AbstractProjectionCalculator {

    public static final String MEAN_PROJECTION_OPERATION_NAME = "meanProjectionX";
    /**
     * The older name is offered as another operation name, so data saved under it is still matched
     * to this calculator.
     */
    public static final String FORMER_MEAN_PROJECTION_OPERATION_NAME = "meanProjection";
    public static final String[] OTHER_OPERATION_NAMES = { FORMER_MEAN_PROJECTION_OPERATION_NAME };

    public static final String MEAN_PROJECTION_RESULT_NAME = "meanProjection";
    public static final String[] MEAN_PROJECTION_OPERATION_RESULTS = { MEAN_PROJECTION_RESULT_NAME };
    public static final String[] MEAN_PROJECTION_OPERATION_RESULTS_Q;
    static {
        // The Q-suffixed names are derived once, at class load, from the plain result list.
        MEAN_PROJECTION_OPERATION_RESULTS_Q = FusionUtils.getResultNamesWithQ(MEAN_PROJECTION_OPERATION_RESULTS);
    }

    public MeanProjectionCalculator() {
        super();
    }

    @Override
    public String getOperationName() {
        return MEAN_PROJECTION_OPERATION_NAME;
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
        // A missing acquisition manager gives a centre of 0.
        return acqManager == null ? 0 : acqManager.getX0(); // FIXME Check
                                                            // if it could be
                                                            // other plane
    }

    @Override
    protected double[] projectionOnCurrentImage(double[][] matrix) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[] result = null;
        if ((matrix != null) && (acquisitionDataManager != null)) {
            // The bias goes through shortValue(), so it is used as a whole number within short
            // range before being widened to double.
            double bias = acquisitionDataManager.getDetectorBias().shortValue();
            result = ProfileComputing.sumColumnsProfileComputing(matrix, null, bias, true);
        }
        return result;
    }

    @Override
    protected double[] calculateSigmaOnCurrentImage(double[][] matrix) throws CalculationInputException {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[] result = null;
        if ((matrix != null) && (acquisitionDataManager != null)) {
            // Validation runs before gain and uncertainty are read, and any
            // CalculationInputException propagates to the caller.
            checkInputParameters();
            double gain = acquisitionDataManager.getDetectorGain();
            double detectorBasedUncertainty = acquisitionDataManager.getDetectorBasedUncertainty();
            double bias = acquisitionDataManager.getDetectorBias().shortValue();
            // Uses the same X orientation and true flag as projectionOnCurrentImage, so sigma and
            // profile have matching lengths.
            result = ProfileComputing.computeSigmaForProjectionX(matrix, gain, detectorBasedUncertainty, bias, true);
        }
        return result;
    }

}
