package fr.ixsario.fusion.data.macro;

import fr.ixsario.ij.macro.element.IMacroElement;

/**
 * A macro whose elements keep a persisting index relative to the results, and to the input they
 * come from.
 */
public interface IPersitingRelativeToResultsMacro {

    /**
     * Returns whether some element has a persisting index.
     * 
     * @return A <code>boolean</code>.
     */
    public boolean isPersistingRelativeToResults();

    /**
     * Returns the persisting index of an element, -1 if it has none.
     * 
     * @param element The element.
     * @return An <code>int</code>.
     */
    public int getPersistingIndex(IMacroElement<?> element);

    /**
     * Returns the index of the input an element comes from, -1 if it has none.
     * 
     * @param element The element.
     * @return An <code>int</code>.
     */
    public int getPersistingInputIndex(IMacroElement<?> element);

    /**
     * Returns how many persisting indexes there are.
     * 
     * @return An <code>int</code>.
     */
    public int getPersistingIndexesCount();

}
