// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro element that
// holds a spectrum of double values.
package fr.ixsario.ij.macro.element;

/**
 * A macro element that holds a spectrum: a double array.
 */
public class DoubleSpectrumMacroElement extends AbstractMacroElement<double[]> {

    @Override
    public MacroElementType getElementType() {
        return MacroElementType.SPECTRUM_FLOAT;
    }

    @Override
    protected double[] copyValue(double[] value) {
        return value == null ? null : value.clone();
    }

    @Override
    protected double[] parse(String text) {
        String[] parts = splitNumbers(text);
        double[] value = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            value[i] = Double.parseDouble(parts[i]);
        }
        return value;
    }

    @Override
    public DoubleSpectrumMacroElement clone() {
        return (DoubleSpectrumMacroElement) super.clone();
    }

}
