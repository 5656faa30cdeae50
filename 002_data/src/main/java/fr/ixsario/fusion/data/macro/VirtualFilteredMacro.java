/*
 * Extends the persisting virtual macro with two filter tables: filteredIndexes holds one int array
 * per parameter, and resultFilter holds one int per result. In resultFilter a negative entry marks
 * a displayable result, while a value of 0 or more is matched against parameter indexes.
 * isResultDisplayable, hasFilteredInputInResults and getFilterResult all read resultFilter under
 * this rule. Both arrays are stored as given, without copying.
 */
package fr.ixsario.fusion.data.macro;

import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;

import java.util.Map;

public class VirtualFilteredMacro extends VirtualPersistingMacro implements IFilteredInputMacro {

	protected final int[][] filteredIndexes;

	protected final int[] resultFilter;

	public VirtualFilteredMacro(String macro, String description, Map<String, String> header,
			MacroInteractable<?>[] parameters, MacroInteractable<?>[] results,
			Map<IMacroElement<?>, Integer> persistingIndexes, Map<IMacroElement<?>, Integer> persistingInputIndexes,
			int[][] filteredIndexes, int[] resultFilter) {
		super(macro, description, header, parameters, results, persistingIndexes, persistingInputIndexes);

		this.filteredIndexes = filteredIndexes;
		this.resultFilter = resultFilter;
	}

	public int[][] getFilteredIndexes() {
		return filteredIndexes;
	}

	public int[] getResultFilter() {
		return resultFilter;
	}

	/**
	 * Returns null for a negative or out-of-range index and when there is no table; otherwise it
	 * returns the row for that parameter, which may itself be null.
	 */
	public int[] getFilteredInput(int parameterIndex) {
		final int[] filter;
		if ((parameterIndex < 0) || (filteredIndexes == null) || (filteredIndexes.length == 0)
				|| (parameterIndex >= filteredIndexes.length)) {
			filter = null;
		} else {
			filter = filteredIndexes[parameterIndex];
		}
		return filter;
	}

	/**
	 * With no filter, every non-negative index is displayable. With a filter, indexes past its end
	 * are not; for example, {-1, 2} makes result 0 displayable but not 1 or 5.
	 */
	public boolean isResultDisplayable(int resultIndex) {
		boolean displayable;
		if (resultIndex < 0) {
			displayable = false;
		} else if ((resultFilter == null) || (resultFilter.length == 0)) {
			// Special case no filter
			displayable = true;
		} else if (resultIndex < resultFilter.length) {
			displayable = resultFilter[resultIndex] < 0;
		} else {
			displayable = false;
		}
		return displayable;
	}

	@Override
	public boolean hasFilteredInputInResults() {
		boolean hasFilter = false;
		if ((resultFilter != null) && (resultFilter.length > 0)) {
			for (int filter : resultFilter) {
				if (filter > -1) {
					hasFilter = true;
					break;
				}
			}
		}
		return hasFilter;
	}

	/**
	 * Finds the first result whose entry equals parameterIndex, so {-1, 2, 2} gives 1 for
	 * parameter 2; it returns -1 when nothing matches.
	 */
	@Override
	public int getFilterResult(int parameterIndex) {
		int index = -1;
		if (parameterIndex > -1 && resultFilter != null && resultFilter.length > 0) {
			for (int i = 0; i < resultFilter.length && index == -1; i++) {
				if (resultFilter[i] == parameterIndex) {
					index = i;
				}
			}
		}
		return index;
	}

	@Override
	public boolean hasScalarResults() {
		// Not implemented
		return false;
	}

	@Override
	public DoubleSpectrumMacroElement[] getScalarResultElements() {
		// Not implemented
		return null;
	}

}
