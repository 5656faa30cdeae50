/*
 * Mirrors a check box into a single boolean macro parameter. The constructor pushes the starting
 * selection once and then registers the panel as the box's change listener, so every later toggle
 * rewrites the parameter. Selected is sent to the element builder as the number 1, and cleared as
 * 0.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.BooleanScalarMacroElement;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class BooleanScalarSingleParameterPanel extends AUserBooleanInputParameterPanel<BooleanScalarMacroElement>
	implements ChangeListener {

    private static final long serialVersionUID = -8066898649241751082L;

    public BooleanScalarSingleParameterPanel(final String applicationId,
	    final MacroInteractableSingle<BooleanScalarMacroElement> parameter, final int index,
	    final MessageManager messageManager, final boolean defaultValue) {
	super(applicationId, parameter, index, messageManager, defaultValue);
	try {
	    // This first push runs before the listener is attached, so the parameter holds the
	    // starting state even if the box is never toggled.
	    updateMacroParameter();
	} catch (MacroCompatibilityException e) {
	    e.printStackTrace();
	}
	checkBox.addChangeListener(this);
    }

    @Override
    protected void updateParameter(String name, Object extractedData) {
	try {
	    // extractedData must be a Number. A failed cast, or any failure to build or set the
	    // element, is logged and not rethrown.
	    parameter.setValue(ImProUtils.buildBooleanScalarElement(name, (Number) extractedData));
	} catch (Exception e) {
	    logParameterUpdateError(e);
	}
    }

    protected void updateMacroParameter() throws MacroCompatibilityException {
	if (checkBox.isSelected()) {
	    // Selected gives 1.0 and cleared gives 0.0. Both use "checkBox" as the element name.
	    updateParameter("checkBox", new Double(1));
	} else {
	    updateParameter("checkBox", new Double(0));
	}
    }

    @Override
    public void stateChanged(ChangeEvent e) {
	try {
	    updateMacroParameter();
	} catch (MacroCompatibilityException e1) {
	    e1.printStackTrace();
	}
    }

}
