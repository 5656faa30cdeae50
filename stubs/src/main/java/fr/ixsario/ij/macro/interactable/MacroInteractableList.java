// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro slot that
// holds a list of elements.
package fr.ixsario.ij.macro.interactable;

import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;

import java.util.ArrayList;
import java.util.List;

/**
 * A macro slot that holds a list of elements of the same type.
 * 
 * @param <T> the element type
 */
public class MacroInteractableList<T extends DefaultMacroElement<?>> extends MacroInteractable<List<T>> {

    protected List<T> value;

    public MacroInteractableList(String description, String displayShortName, String displayName,
            MacroElementType expectedElementType) {
        super(description, displayShortName, displayName, expectedElementType);
    }

    @Override
    public List<T> getValue() {
        return value;
    }

    /**
     * Sets the list (kept as given). Every element must be null or of the expected type.
     */
    @Override
    public void setValue(List<T> value) throws MacroCompatibilityException {
        if (value != null) {
            for (T element : value) {
                checkCompatibility(element);
            }
        }
        this.value = value;
    }

    @Override
    public MacroInteractableList<T> clone() {
        MacroInteractableList<T> clone = (MacroInteractableList<T>) super.clone();
        if (value != null) {
            clone.value = new ArrayList<T>(value.size());
            for (T element : value) {
                clone.value.add(copyElement(element));
            }
        }
        return clone;
    }

}
