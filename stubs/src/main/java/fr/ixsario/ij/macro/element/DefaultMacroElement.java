// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): the macro element
// the typed elements (scalars and spectra) are.
package fr.ixsario.ij.macro.element;

/**
 * The macro element that typed elements (scalars, spectra) are, and that macro slots hold.
 * 
 * @param <T> the value type
 */
public interface DefaultMacroElement<T> extends IMacroElement<T> {

    @Override
    DefaultMacroElement<T> clone();

}
