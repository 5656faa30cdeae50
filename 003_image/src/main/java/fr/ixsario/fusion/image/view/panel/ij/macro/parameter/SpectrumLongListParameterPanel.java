/*
 * Gathers long spectrum elements into one list parameter, on top of the tree-selection base with
 * the flag true (the single-value spectrum panels pass false). Each updateParameter call creates
 * an element from the extracted data and appends it to valueList. updateParameterValue hands the
 * whole list to the parameter, and clean discards it.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.resource.MessageManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpectrumLongListParameterPanel
	extends ATreeSelectionParameterPanel<MacroInteractableList<LongSpectrumMacroElement>> {

    private static final long serialVersionUID = -1134944682901172356L;

    /**
     * The list is null before initParameterValue and after clean. Otherwise it keeps elements in
     * the order they were appended.
     */
    protected ArrayList<LongSpectrumMacroElement> valueList;

    public SpectrumLongListParameterPanel(final String applicationId,
	    final WeakReference<OperationTree> operationTreeReference,
	    final WeakReference<OperationManager> operationManagerReference,
	    final MacroInteractableList<LongSpectrumMacroElement> parameter, final int index,
	    final MessageManager messageManager) {
	super(applicationId, operationTreeReference, operationManagerReference, parameter, true, index, messageManager);
    }

    @Override
    protected void initParameterValue() {
	// The list is created before the superclass initialisation, so any append made from then on
	// finds a list and not null.
	valueList = new ArrayList<LongSpectrumMacroElement>();
	super.initParameterValue();
    }

    @Override
    protected void updateParameterValue() {
	try {
	    // The same list instance is handed over, so later appends happen to the list the parameter
	    // was given.
	    parameter.setValue(valueList);
	} catch (MacroCompatibilityException e) {
	    logParameterInitializationError(e);
	}
    }

    @Override
    protected void updateParameter(String name, Object extractedData) {
	try {
	    // Each call appends one element, and any failure is logged as an update error.
	    valueList.add(createLongSpectrumElement(name, extractedData));
	} catch (Exception e) {
	    logParameterUpdateError(e);
	}
    }

    @Override
    public synchronized void clean(boolean fullClean) {
	super.clean(fullClean);
	// Appends after this point hit a null list. The exception is caught and logged in
	// updateParameter.
	valueList = null;
    }

}
