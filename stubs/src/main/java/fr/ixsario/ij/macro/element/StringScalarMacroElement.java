// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro element that
// holds one String.
package fr.ixsario.ij.macro.element;

/**
 * A macro element that holds one {@link String}.
 */
public class StringScalarMacroElement extends AbstractMacroElement<String> {

    @Override
    public MacroElementType getElementType() {
        return MacroElementType.SCALAR_STRING;
    }

    @Override
    protected String parse(String text) {
        return text;
    }

    @Override
    public StringScalarMacroElement clone() {
        return (StringScalarMacroElement) super.clone();
    }

}
