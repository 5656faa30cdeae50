// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): a starting value of
// the geometry calibration.
package fr.ixsario.numericalcomputing.calibration;

/**
 * A named starting value of the calibration, that may be kept fixed (ejected from the fit).
 */
public class GuessParameter {

    private final String name;
    private double value;
    private boolean ejectFromCalibration;

    public GuessParameter(double value, boolean ejectFromCalibration, String name) {
        this.value = value;
        this.ejectFromCalibration = ejectFromCalibration;
        this.name = name;
    }

    @Override
    public String toString() {
        return name + "=" + value + (ejectFromCalibration ? " (fixed)" : "");
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    /**
     * @return Whether the value is kept fixed rather than fitted
     */
    public boolean isEjectFromCalibration() {
        return ejectFromCalibration;
    }

    public void setEjectFromCalibration(boolean ejectFromCalibration) {
        this.ejectFromCalibration = ejectFromCalibration;
    }

}
