// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro element that
// holds a spectrum of long values.
package fr.ixsario.ij.macro.element;

/**
 * A macro element that holds a spectrum: a long array.
 */
public class LongSpectrumMacroElement extends AbstractMacroElement<long[]> {

    @Override
    public MacroElementType getElementType() {
        return MacroElementType.SPECTRUM_INT;
    }

    @Override
    protected long[] copyValue(long[] value) {
        return value == null ? null : value.clone();
    }

    @Override
    protected long[] parse(String text) {
        String[] parts = splitNumbers(text);
        long[] value = new long[parts.length];
        for (int i = 0; i < parts.length; i++) {
            value[i] = Long.parseLong(parts[i]);
        }
        return value;
    }

    @Override
    public LongSpectrumMacroElement clone() {
        return (LongSpectrumMacroElement) super.clone();
    }

}
