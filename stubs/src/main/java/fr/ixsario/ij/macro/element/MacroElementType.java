// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): the kinds of values a
// macro takes and gives.
package fr.ixsario.ij.macro.element;

/**
 * The kinds of values macro elements hold: scalars (one value) and spectra (1D arrays).
 */
public enum MacroElementType {

    /** A whole number, held by {@link LongScalarMacroElement} */
    SCALAR_INT(false),
    /** A floating point number, held by {@link DoubleScalarMacroElement} */
    SCALAR_FLOAT(false),
    /** A text, held by {@link StringScalarMacroElement} */
    SCALAR_STRING(false),
    /** A boolean, held by {@link BooleanScalarMacroElement} */
    SCALAR_BOOLEAN(false),
    /** An array of whole numbers, held by {@link LongSpectrumMacroElement} */
    SPECTRUM_INT(true),
    /** An array of floating point numbers, held by {@link DoubleSpectrumMacroElement} */
    SPECTRUM_FLOAT(true);

    private final boolean spectrum;

    private MacroElementType(boolean spectrum) {
        this.spectrum = spectrum;
    }

    /**
     * @return whether elements of this type hold an array
     */
    public boolean isSpectrum() {
        return spectrum;
    }

    /**
     * @return the name of this type, as written in files (e.g. "SCALAR_FLOAT")
     */
    public String getName() {
        return name();
    }

    /**
     * Reads a type from its name, ignoring case.
     * 
     * @return the type, or null when the name matches none
     */
    public static MacroElementType fromName(String name) {
        MacroElementType result = null;
        if (name != null) {
            for (MacroElementType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    result = type;
                    break;
                }
            }
        }
        return result;
    }

}
