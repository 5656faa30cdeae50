/*
 * Connects a single long spectrum parameter to the tree-selection base with the flag false. Each
 * updateParameter call creates an element from the extracted data and sets it straight on the
 * parameter. The latest call replaces whatever was there.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;

import java.lang.ref.WeakReference;

public class SpectrumLongSingleParameterPanel
	extends ATreeSelectionParameterPanel<MacroInteractableSingle<LongSpectrumMacroElement>> {

    private static final long serialVersionUID = -4033898742094453162L;

    public SpectrumLongSingleParameterPanel(final String applicationId,
	    final WeakReference<OperationTree> operationTreeReference,
	    final WeakReference<OperationManager> operationManagerReference,
	    final MacroInteractableSingle<LongSpectrumMacroElement> parameter, final int index,
	    final MessageManager messageManager) {
	super(applicationId, operationTreeReference, operationManagerReference, parameter, false, index, messageManager);
    }

    @Override
    protected void updateParameterValue() {
	// nothing to do
    }

    @Override
    protected void updateParameter(String name, Object extractedData) {
	try {
	    // This replaces and does not append, so the last successful call wins. Failures are logged
	    // and leave the previous element in place.
	    parameter.setValue(createLongSpectrumElement(name, extractedData));
	} catch (Exception e) {
	    logParameterUpdateError(e);
	}
    }

}
