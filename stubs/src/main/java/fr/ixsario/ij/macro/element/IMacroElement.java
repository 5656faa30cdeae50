// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a named value given
// to or produced by a macro.
package fr.ixsario.ij.macro.element;

import fr.ixsario.ij.macro.exception.MacroCompatibilityException;

/**
 * A named value a macro takes or gives.
 * 
 * @param <T> the value type
 */
public interface IMacroElement<T> extends Cloneable {

    String getName();

    void setName(String name);

    T getValue();

    void setValue(T value);

    /**
     * @return the kind of value this element holds
     */
    MacroElementType getElementType();

    /**
     * Sets the value from a text: a number, a boolean (the last word of the text), a string, or
     * numbers separated by commas or spaces (brackets ignored) for a spectrum.
     * 
     * @throws MacroCompatibilityException when the text does not give a value of this element's type
     */
    void updateFromStringRepresentation(String text) throws MacroCompatibilityException;

    /**
     * @return a copy of this element (arrays are copied too)
     */
    IMacroElement<T> clone();

}
