/*
 * Supplies the X-direction projection hooks for AbstractProjectionCalculator: the name
 * "projectionX" with the legacy alias "projection", plain and Q result names, the X0 Q centre, and
 * a column-wise profile and sigma that use the detector bias. It makes the same ProfileComputing
 * calls as MeanProjectionCalculator but passes false as the final flag. Both computations return
 * null when the matrix or the acquisition manager is missing.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.profile.ProfileComputing;

public class XProjectionCalculator extends AbstractProjectionCalculator {

    public static final String PROJECTION_OPERATION_NAME = "projectionX";
    public static final String FORMER_PROJECTION_OPERATION_NAME = "projection";
    /**
     * The older name is kept as another operation name so data saved under it maps here.
     */
    public static final String[] OTHER_OPERATION_NAMES = { FORMER_PROJECTION_OPERATION_NAME };
    public static final String PROJECTION_RESULT_NAME = "projection";
    public static final String[] PROJECTION_OPERATION_RESULTS = { PROJECTION_RESULT_NAME };
    public static final String[] PROJECTION_OPERATION_RESULTS_Q;
    static {
        // The Q-suffixed names are derived once, when the class loads.
        PROJECTION_OPERATION_RESULTS_Q = FusionUtils.getResultNamesWithQ(PROJECTION_OPERATION_RESULTS);
    }

    public XProjectionCalculator() {
        super();
    }

    @Override
    public String getOperationName() {
        return PROJECTION_OPERATION_NAME;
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
        // Uses X0 as the centre, or 0 when no acquisition manager is available.
        return acqManager == null ? 0 : acqManager.getX0();
    }

    @Override
    protected double[] projectionOnCurrentImage(double[][] matrix) {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[] result = null;
        if ((matrix != null) && (acquisitionDataManager != null)) {
            // shortValue() makes the bias a whole number within short range before it is widened
            // to double.
            double bias = acquisitionDataManager.getDetectorBias().shortValue();
            // The false flag is what sets this apart from MeanProjectionCalculator's identical
            // column call.
            result = ProfileComputing.sumColumnsProfileComputing(matrix, null, bias, false);
        }
        return result;
    }

    @Override
    protected double[] calculateSigmaOnCurrentImage(double[][] matrix) throws CalculationInputException {
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        double[] result = null;
        if ((matrix != null) && (acquisitionDataManager != null)) {
            // Checks run before detector values are read; a CalculationInputException propagates
            // and no sigma is returned.
            checkInputParameters();
            double gain = acquisitionDataManager.getDetectorGain();
            double detectorBasedUncertainty = acquisitionDataManager.getDetectorBasedUncertainty();
            double bias = acquisitionDataManager.getDetectorBias().shortValue();
            // The X sigma with the false flag mirrors projectionOnCurrentImage, so sigma points
            // match profile points.
            result = ProfileComputing.computeSigmaForProjectionX(matrix, gain, detectorBasedUncertainty, bias, false);
        }
        return result;
    }

}
