// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): an input or output
// slot of a macro, which a user or a program fills with typed elements.
package fr.ixsario.ij.macro.interactable;

import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;

/**
 * An input (parameter) or output (result) slot of a macro. It expects elements of one
 * {@link MacroElementType} and has a description and names to show to users.
 * 
 * @param <V> the value type: the element (single slot) or the element list (list slot)
 */
public abstract class MacroInteractable<V> implements Cloneable {

    protected final String description;
    protected final String displayShortName;
    protected final String displayName;
    protected final MacroElementType expectedElementType;

    public MacroInteractable(String description, String displayShortName, String displayName,
            MacroElementType expectedElementType) {
        this.description = description;
        this.displayShortName = displayShortName;
        this.displayName = displayName;
        this.expectedElementType = expectedElementType;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayShortName() {
        return displayShortName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public MacroElementType getExpectedElementType() {
        return expectedElementType;
    }

    /**
     * @return the element (single slot) or the element list (list slot)
     */
    public abstract V getValue();

    /**
     * Sets the element (single slot) or the element list (list slot).
     * 
     * @throws MacroCompatibilityException when an element is not of the expected type
     */
    public abstract void setValue(V value) throws MacroCompatibilityException;

    /**
     * Checks that an element can go in this slot: null, or of the expected type.
     * 
     * @throws MacroCompatibilityException when the element holds another kind of value
     */
    public void checkCompatibility(DefaultMacroElement<?> element) throws MacroCompatibilityException {
        if ((element != null) && (expectedElementType != null) && (element.getElementType() != expectedElementType)) {
            throw new MacroCompatibilityException("Element " + element.getName() + " of type " + element.getElementType()
                    + " is not compatible with " + expectedElementType + " (" + getDisplayName() + ")");
        }
    }

    /**
     * Copies an element, so a copied slot does not share it.
     */
    @SuppressWarnings("unchecked")
    protected static <E extends DefaultMacroElement<?>> E copyElement(E element) {
        return element == null ? null : (E) element.clone();
    }

    /**
     * @return a copy of this slot holding copies of its elements
     */
    @SuppressWarnings("unchecked")
    @Override
    public MacroInteractable<V> clone() {
        try {
            return (MacroInteractable<V>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return displayName == null ? String.valueOf(displayShortName) : displayName;
    }

}
