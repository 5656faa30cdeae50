/*
 * Gathers several long scalar macro elements into one list parameter. Each updateParameter call
 * builds one element from a number and appends it to valueList. updateParameterValue stores the
 * whole list in the parameter, computeValue reads it back as a Long array, and clean discards the
 * list.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;

public class ScalarLongListParameterPanel extends AUserInputParameterPanel<MacroInteractableList<LongScalarMacroElement>> {

    private static final long serialVersionUID = 6196919523208350043L;

    /**
     * The list is null before initParameterValue and after clean. Otherwise it keeps elements in
     * the order they were appended.
     */
    protected ArrayList<LongScalarMacroElement> valueList;

    public ScalarLongListParameterPanel(final String applicationId,
	    final MacroInteractableList<LongScalarMacroElement> parameter, final int index,
	    final MessageManager messageManager) {
	super(applicationId, parameter, index, messageManager);
    }

    @Override
    protected void initParameterValue() {
	// The list is created before the superclass initialisation, so any append made from then on
	// finds a list and not null.
	valueList = new ArrayList<LongScalarMacroElement>();
	super.initParameterValue();
    }

    @Override
    public Object computeValue() {
	Long[] result;
	// After clean the result is null. Otherwise each element maps to its value in order: elements
	// holding 3 and 7 give {3, 7}, and a null element gives a null slot.
	if (valueList == null) {
	    result = null;
	} else {
	    result = new Long[valueList.size()];
	    int index = 0;
	    for (final LongScalarMacroElement element : valueList) {
		if (element == null) {
		    result[index++] = null;
		} else {
		    result[index++] = (Long) element.getValue();
		}
	    }
	}
	return result;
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
	    // Each call appends, so repeated calls accumulate entries. A non-Number extractedData
	    // fails the cast and is only logged.
	    valueList.add(ImProUtils.buildLongScalarElement(name, (Number) extractedData));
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

    /**
     * Returns <code>null</code>
     */
    @Override
    protected Object parseStringValue(String value) {
	return null;
    }
}
