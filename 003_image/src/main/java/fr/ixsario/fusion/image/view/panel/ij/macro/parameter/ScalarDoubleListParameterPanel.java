/*
 * Gathers several double scalar macro elements into one list parameter. Each updateParameter call
 * builds one element from a number and appends it to valueList. updateParameterValue then hands
 * the whole list to the parameter, and computeValue reads it back as a Double array. clean
 * discards the list.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;

public class ScalarDoubleListParameterPanel extends AUserInputParameterPanel<MacroInteractableList<DoubleScalarMacroElement>> {

    private static final long serialVersionUID = -4930640885725297720L;

    /**
     * The list is null before initParameterValue runs and after clean. Otherwise it keeps elements
     * in the order they were appended.
     */
    protected ArrayList<DoubleScalarMacroElement> valueList;

    public ScalarDoubleListParameterPanel(final String applicationId,
	    final MacroInteractableList<DoubleScalarMacroElement> parameter, final int index,
	    final MessageManager messageManager) {
	super(applicationId, parameter, index, messageManager);
    }

    @Override
    protected void initParameterValue() {
	// The list is created before the superclass initialisation, so any append made from then on
	// finds a list and not null.
	valueList = new ArrayList<DoubleScalarMacroElement>();
	super.initParameterValue();
    }

    @Override
    public Object computeValue() {
	Double[] result;
	// After clean the result is null. Otherwise each element maps to its value in order: elements
	// holding 1.5 and 2.0 give {1.5, 2.0}, and a null element gives a null slot.
	if (valueList == null) {
	    result = null;
	} else {
	    result = new Double[valueList.size()];
	    int index = 0;
	    for (final DoubleScalarMacroElement element : valueList) {
		if (element == null) {
		    result[index++] = null;
		} else {
		    result[index++] = (Double) element.getValue();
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
	    valueList.add(ImProUtils.buildDoubleScalarElement(name, (Number) extractedData));
	} catch (Exception e) {
	    logParameterUpdateError(e);
	}
    }

    @Override
    public synchronized void clean(boolean fullClean) {
	super.clean(fullClean);
	// Appends after this point hit a null list. The resulting exception is caught and logged in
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
