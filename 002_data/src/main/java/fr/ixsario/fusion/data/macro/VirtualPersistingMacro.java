/*
 * Adds persisting-index lookups to a virtual macro by forwarding each one to a private
 * PersistingIndexesDelegate, which is built from the two maps given to the constructor.
 */
package fr.ixsario.fusion.data.macro;

import fr.ixsario.ij.macro.VirtualMacro;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;

import java.util.Map;

public class VirtualPersistingMacro extends VirtualMacro implements IPersitingRelativeToResultsMacro {

	/**
	 * Only read methods are forwarded, so this class offers no way to register or clear indexes
	 * after construction.
	 */
	private final PersistingIndexesDelegate persistingIndexesDelegate;

	public VirtualPersistingMacro(String macro, String description, Map<String, String> header,
			MacroInteractable<?>[] parameters, MacroInteractable<?>[] results,
			Map<IMacroElement<?>, Integer> persistingIndexes, Map<IMacroElement<?>, Integer> persistingInputIndexes) {
		super(macro, description, header, parameters, results);

		// The delegate copies both maps, so later changes by the caller are not seen here; null
		// maps give empty tables.
		persistingIndexesDelegate = new PersistingIndexesDelegate(persistingIndexes, persistingInputIndexes);
	}

	public boolean isPersistingRelativeToResults() {
		return persistingIndexesDelegate.isPersistingRelativeToResults();
	}

	public int getPersistingIndex(IMacroElement<?> element) {
		return persistingIndexesDelegate.getPersistingIndex(element);
	}

	public int getPersistingInputIndex(IMacroElement<?> element) {
		return persistingIndexesDelegate.getPersistingInputIndex(element);
	}

	public int getPersistingIndexesCount() {
		return persistingIndexesDelegate.getPersistingIndexesCount();
	}

}
