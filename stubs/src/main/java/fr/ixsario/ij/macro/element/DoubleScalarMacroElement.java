// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro element that
// holds one Double.
package fr.ixsario.ij.macro.element;

/**
 * A macro element that holds one {@link Double}.
 */
public class DoubleScalarMacroElement extends AbstractMacroElement<Double> {

    @Override
    public MacroElementType getElementType() {
        return MacroElementType.SCALAR_FLOAT;
    }

    @Override
    protected Double parse(String text) {
        return text.isEmpty() ? null : Double.valueOf(text);
    }

    @Override
    public DoubleScalarMacroElement clone() {
        return (DoubleScalarMacroElement) super.clone();
    }

}
