package fr.ixsario.fusion.data.macro;

import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;

/**
 * A macro whose inputs may be filtered: some parameters only read some indexes of their input, and
 * some results are the filtered copies of a parameter rather than plain results.
 */
public interface IFilteredInputMacro {

    /**
     * Returns the indexes read from a parameter, or <code>null</code> when the parameter is not
     * filtered.
     * 
     * @param parameterIndex The parameter index.
     * @return An <code>int[]</code>.
     */
    public int[] getFilteredInput(int parameterIndex);

    /**
     * Returns whether a result is a plain result, to display.
     * 
     * @param resultIndex The result index.
     * @return A <code>boolean</code>.
     */
    public boolean isResultDisplayable(int resultIndex);

    /**
     * Returns whether at least one result is the filtered copy of a parameter.
     * 
     * @return A <code>boolean</code>.
     */
    public boolean hasFilteredInputInResults();

    /**
     * Returns the index of the result that is the filtered copy of a parameter, or -1.
     * 
     * @param parameterIndex The parameter index.
     * @return An <code>int</code>.
     */
    public int getFilterResult(int parameterIndex);

    /**
     * Returns whether this macro also produces scalar results, given by
     * {@link #getScalarResultElements()}.
     * 
     * @return A <code>boolean</code>.
     */
    public boolean hasScalarResults();

    /**
     * Returns the scalar results, one spectrum a result.
     * 
     * @return A {@link DoubleSpectrumMacroElement} array.
     */
    public DoubleSpectrumMacroElement[] getScalarResultElements();

}
