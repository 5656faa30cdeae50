// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): the abscissa units of
// radial integrations.
package fr.ixsario.numericalcomputing.tools.abscissa;

/**
 * Abscissa of a radial integration: distance to the centre in pixels, scattering angle 2&theta; in
 * degrees or momentum transfer Q in inverse &aring;ngstr&ouml;ms.
 */
public enum AbscissaType {
    PIXEL("Pixel"), TWOTHETA("2Theta"), Q("Q");

    private final String name;

    private AbscissaType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Parses a name, as given by {@link #getName()} or the constant name, case ignored, with an
     * optional unit in brackets ("2Theta (deg)"). Returns <code>defaultType</code> when none matches.
     */
    public static AbscissaType parseAbscissaType(String value, AbscissaType defaultType) {
        AbscissaType result = defaultType;
        if (value != null) {
            String trimmed = value.trim();
            int bracket = trimmed.indexOf('(');
            if (bracket > 0) {
                trimmed = trimmed.substring(0, bracket).trim();
            }
            for (AbscissaType type : values()) {
                if (type.name.equalsIgnoreCase(trimmed) || type.name().equalsIgnoreCase(trimmed)) {
                    result = type;
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }

}
