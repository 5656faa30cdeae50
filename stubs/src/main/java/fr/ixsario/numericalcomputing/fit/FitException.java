// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): the checked exception
// of fits.
package fr.ixsario.numericalcomputing.fit;

/**
 * Thrown when a fit can not be prepared or computed. It names the fit macro and the fitted
 * experiment.
 */
public class FitException extends Exception {

    private static final long serialVersionUID = 2336493541962532018L;

    private final String macroName, experimentName;

    public FitException(String message, String macroName, String experimentName) {
        this(message, macroName, experimentName, null);
    }

    public FitException(String message, String macroName, String experimentName, Throwable cause) {
        super(message, cause);
        this.macroName = macroName;
        this.experimentName = experimentName;
    }

    @Override
    public String getMessage() {
        StringBuilder builder = new StringBuilder(String.valueOf(super.getMessage()));
        if (macroName != null) {
            builder.append(" (fit: ").append(macroName);
            if (experimentName != null) {
                builder.append(", data: ").append(experimentName);
            }
            builder.append(')');
        }
        return builder.toString();
    }

}
