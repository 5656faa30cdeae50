// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro element that
// holds one Long.
package fr.ixsario.ij.macro.element;

/**
 * A macro element that holds one {@link Long}.
 */
public class LongScalarMacroElement extends AbstractMacroElement<Long> {

    @Override
    public MacroElementType getElementType() {
        return MacroElementType.SCALAR_INT;
    }

    @Override
    protected Long parse(String text) {
        return text.isEmpty() ? null : Long.valueOf(text);
    }

    @Override
    public LongScalarMacroElement clone() {
        return (LongScalarMacroElement) super.clone();
    }

}
