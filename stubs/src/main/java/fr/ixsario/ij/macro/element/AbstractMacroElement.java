// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): common base of the
// typed macro elements.
package fr.ixsario.ij.macro.element;

import fr.ixsario.ij.macro.exception.MacroCompatibilityException;

/**
 * Holds the name and the value of a macro element. Elements compare by identity, so they can be
 * used as keys of index maps.
 * 
 * @param <T> the value type
 */
public abstract class AbstractMacroElement<T> implements DefaultMacroElement<T> {

    protected String name;
    protected T value;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public T getValue() {
        return value;
    }

    @Override
    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public void updateFromStringRepresentation(String text) throws MacroCompatibilityException {
        try {
            setValue(text == null ? null : parse(text.trim()));
        } catch (RuntimeException e) {
            throw new MacroCompatibilityException("Cannot read a " + getElementType() + " value from \"" + text + "\"",
                    e);
        }
    }

    /**
     * Reads a value from a (trimmed) text.
     */
    protected abstract T parse(String text);

    /**
     * Splits the numbers of a spectrum text, e.g. "[1, 2.5, 3]" or "1 2.5 3".
     */
    protected static String[] splitNumbers(String text) {
        String cleaned = text.replace("[", " ").replace("]", " ").trim();
        return cleaned.isEmpty() ? new String[0] : cleaned.split("[,;\\s]+");
    }

    /**
     * Copies a value when needed (arrays). Values that cannot change are returned as they are.
     */
    protected T copyValue(T value) {
        return value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public AbstractMacroElement<T> clone() {
        AbstractMacroElement<T> clone;
        try {
            clone = (AbstractMacroElement<T>) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        clone.value = copyValue(value);
        return clone;
    }

    @Override
    public String toString() {
        return name == null ? String.valueOf(value) : name;
    }

}
