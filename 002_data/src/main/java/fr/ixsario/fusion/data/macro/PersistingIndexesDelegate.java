/*
 * Keeps two maps from macro elements to integer indexes, a persisting index and a persisting input
 * index. The maps are filled by the constructor or by registerPersistingIndex and read back
 * through lookups that return -1 for null or unknown elements. isPersistingRelativeToResults and
 * getPersistingIndexesCount look only at the persisting map. clearPersistingIndexes empties that
 * map but leaves the input map unchanged.
 */
package fr.ixsario.fusion.data.macro;

import fr.ixsario.ij.macro.element.IMacroElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PersistingIndexesDelegate implements IPersitingRelativeToResultsMacro {
	
	private final Map<IMacroElement<?>, Integer> persistingIndexes = new HashMap<IMacroElement<?>, Integer>();

	private final Map<IMacroElement<?>, Integer> persistingInputIndexes;

	public PersistingIndexesDelegate() {
		this(null, null);
	}

	/**
	 * Either map may be null and then leaves its table empty; entries are copied with putAll, so
	 * later changes to the caller's maps are not seen here.
	 */
	public PersistingIndexesDelegate(Map<IMacroElement<?>, Integer> persistingIndexes,
			Map<IMacroElement<?>, Integer> persistingInputIndexes) {
		super();

		if (persistingIndexes != null) {
			this.persistingIndexes.putAll(persistingIndexes);
		}

		this.persistingInputIndexes = new HashMap<IMacroElement<?>, Integer>();
		if (persistingInputIndexes != null) {
			this.persistingInputIndexes.putAll(persistingInputIndexes);
		}
	}

	public boolean isPersistingRelativeToResults() {
		return !persistingIndexes.isEmpty();
	}

	/**
	 * A null element and an element with no entry both give -1, so callers cannot tell the two
	 * cases apart.
	 */
	protected int getIndex(IMacroElement<?> element, Map<IMacroElement<?>, Integer> indexMap) {
		final int index;
		if (element == null) {
			index = -1;
		} else {
			Integer value = indexMap.get(element);
			if (value == null) {
				index = -1;
			} else {
				index = value;
			}
		}
		return index;
	}

	public int getPersistingIndex(IMacroElement<?> element) {
		return getIndex(element, persistingIndexes);
	}

	public int getPersistingInputIndex(IMacroElement<?> element) {
		return getIndex(element, persistingInputIndexes);
	}

	/**
	 * The count is the highest registered index plus one, not the number of entries; for example,
	 * indexes {0, 3, 3} give 4. An empty map, or a highest value below 0, gives 0.
	 */
	public int getPersistingIndexesCount() {
		int count;
		Set<Integer> counter = new HashSet<Integer>(persistingIndexes.values());
		if (counter.isEmpty()) {
			count = 0;
		} else {
			Integer max = Collections.max(counter);
			if (max == null) {
				count = 0;
			} else {
				int val = max;
				if (val > -1) {
					count = val + 1;
				} else {
					count = 0;
				}
			}
		}
		return count;
	}

	public void clearPersistingIndexes() {
		persistingIndexes.clear();
	}

	/**
	 * Null elements are ignored, and registering an element again replaces both of its indexes.
	 */
	public void registerPersistingIndex(IMacroElement<?> element, int index, int inputIndex) {
		if (element != null) {
			persistingIndexes.put(element, index);
			persistingInputIndexes.put(element, inputIndex);
		}
	}

}
