// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro slot that
// holds one element.
package fr.ixsario.ij.macro.interactable;

import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;

/**
 * A macro slot that holds one element.
 * 
 * @param <T> the element type
 */
public class MacroInteractableSingle<T extends DefaultMacroElement<?>> extends MacroInteractable<T> {

    protected T value;

    public MacroInteractableSingle(String description, String displayShortName, String displayName,
            MacroElementType expectedElementType) {
        super(description, displayShortName, displayName, expectedElementType);
    }

    @Override
    public T getValue() {
        return value;
    }

    /**
     * @throws MacroCompatibilityException when the element is not of the expected type
     */
    @Override
    public void setValue(T value) throws MacroCompatibilityException {
        checkCompatibility(value);
        this.value = value;
    }

    @Override
    public MacroInteractableSingle<T> clone() {
        MacroInteractableSingle<T> clone = (MacroInteractableSingle<T>) super.clone();
        clone.value = copyElement(value);
        return clone;
    }

}
