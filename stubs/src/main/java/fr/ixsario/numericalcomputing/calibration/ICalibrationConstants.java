// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): names of the
// calibrated geometry parameters.
package fr.ixsario.numericalcomputing.calibration;

/**
 * The calibrated parameters, in their fit order: delta0 and gamma0 (degrees), the PONI column and
 * row (pixels), the distance (mm).
 */
public interface ICalibrationConstants {

    public final static String DELTA_0 = "delta0";
    public final static String GAMMA_0 = "gamma0";
    public final static String PONI_X = "poniX";
    public final static String PONI_Z = "poniZ";
    public final static String DISTANCE = "distance";

    public final static String[] PARAMETER_ORDER = { DELTA_0, GAMMA_0, PONI_X, PONI_Z, DISTANCE };

}
