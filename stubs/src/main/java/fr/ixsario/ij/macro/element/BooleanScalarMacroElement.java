// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro element that
// holds one Boolean.
package fr.ixsario.ij.macro.element;

/**
 * A macro element that holds one {@link Boolean}.
 */
public class BooleanScalarMacroElement extends AbstractMacroElement<Boolean> {

    @Override
    public MacroElementType getElementType() {
        return MacroElementType.SCALAR_BOOLEAN;
    }

    /**
     * Reads the end of the text: "true" (any case) or a last word "1" gives true, "false" or "0"
     * false.
     */
    @Override
    protected Boolean parse(String text) {
        String[] words = text.split("[^A-Za-z0-9]+");
        String last = words.length == 0 ? "" : words[words.length - 1].toLowerCase();
        if (last.endsWith("true") || last.endsWith("false")) {
            last = last.endsWith("true") ? "true" : "false";
        }
        Boolean value;
        if ("true".equalsIgnoreCase(last) || "1".equals(last)) {
            value = Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(last) || "0".equals(last)) {
            value = Boolean.FALSE;
        } else {
            throw new IllegalArgumentException("Not a boolean: " + last);
        }
        return value;
    }

    @Override
    public BooleanScalarMacroElement clone() {
        return (BooleanScalarMacroElement) super.clone();
    }

}
