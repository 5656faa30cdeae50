// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): the kinds of error bar
// computed for averaged pixel intensities.
package fr.ixsario.numericalcomputing.tools;

/**
 * How the error (sigma) of a mean of pixel intensities is computed.
 * <ul>
 * <li>{@link #POISSON}: from the counting statistics of each pixel, <code>variance = gain * I + u&sup2;</code>
 * (I bias-corrected intensity, u detector based uncertainty), propagated to the mean.</li>
 * <li>{@link #VARIANCE}: from the scatter of the pixel values, standard deviation / sqrt(n).</li>
 * <li>{@link #MAX}: the larger of both.</li>
 * </ul>
 */
public enum SigmaType {
    POISSON("poisson"), VARIANCE("variance"), MAX("max");

    private final String typeName;

    private SigmaType(String typeName) {
        this.typeName = typeName;
    }

    /**
     * Combines both error estimates of a mean.
     * 
     * @param poissonSigma The sigma from counting statistics
     * @param varianceSigma The sigma from the scatter of values
     * @return The sigma of this type
     */
    public double combine(double poissonSigma, double varianceSigma) {
        double sigma;
        switch (this) {
            case VARIANCE:
                sigma = varianceSigma;
                break;
            case MAX:
                sigma = Double.isNaN(varianceSigma) ? poissonSigma
                        : (Double.isNaN(poissonSigma) ? varianceSigma : Math.max(poissonSigma, varianceSigma));
                break;
            default:
                sigma = poissonSigma;
                break;
        }
        return sigma;
    }

    /**
     * Returns the type of the given name (type name or constant name, case ignored), or
     * <code>defaultType</code> when none matches.
     */
    public static SigmaType fromTypeName(String name, SigmaType defaultType) {
        SigmaType result = defaultType;
        if (name != null) {
            String trimmed = name.trim();
            for (SigmaType type : values()) {
                if (type.typeName.equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
                    result = type;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return typeName;
    }

}
