/*
 * Binds a text field to a single string macro element. The constructors write the starting text
 * into the element at once through updateParameterValue. Blank text stores null if the parameter
 * is ignorable, else a String default, else the field is marked in error. Non-blank text is stored
 * exactly as typed. updateParameter instead builds the element from a number through the builder.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.StringScalarMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;

public class ScalarStringSingleParameterPanel extends AUserInputParameterPanel<MacroInteractableSingle<StringScalarMacroElement>> {

    private static final long serialVersionUID = 9058362782229834184L;

    public ScalarStringSingleParameterPanel(final String applicationId,
	    final MacroInteractableSingle<StringScalarMacroElement> parameter, final int index,
	    final MessageManager messageManager) {
	super(applicationId, parameter, index, messageManager);
	if (defaultValue instanceof String) {
	    textField.setText((String) defaultValue);
	    updateParameterValue();
	} else if (isIgnorable()) {
	    setTextFieldValid();
	} else {
	    setTextFieldInError();
	}
    }

    public ScalarStringSingleParameterPanel(final String applicationId,
	    final MacroInteractableSingle<StringScalarMacroElement> parameter, final int index, final String value,
	    final MessageManager messageManager) {
	super(applicationId, parameter, index, messageManager);
	if (value != null) {
	    // Priority runs in this order: the explicit value, then a String default, then an
	    // ignorable parameter (valid, empty field), else an error.
	    textField.setText(value.toString());
	    updateParameterValue();
	} else if (defaultValue instanceof String) {
	    textField.setText((String) defaultValue);
	    updateParameterValue();
	} else if (isIgnorable()) {
	    setTextFieldValid();
	} else {
	    setTextFieldInError();
	}
    }

    @Override
    public Object computeValue() {
	// This returns the raw text, including surrounding spaces and the empty string.
	return textField.getText();
    }

    @Override
    protected void updateParameterValue() {
	try {
	    final String text = textField.getText();
	    // Text made only of spaces counts as blank, so "  " is treated like "".
	    if (text == null || text.trim().isEmpty()) {
		if (isIgnorable()) {
		    parameter.getValue().setValue(null);
		    setTextFieldValid();
		} else {
		    if (defaultValue instanceof String) {
			// The element takes the default while the field itself stays blank.
			parameter.getValue().setValue((String) defaultValue);
			setTextFieldValid();
		    } else {
			setTextFieldInError();
		    }
		}
	    } else {
		// The text is stored untrimmed, so " a " stays " a ".
		parameter.getValue().setValue(text);
		setTextFieldValid();
	    }
	} catch (Exception e) {
	    // Any failure, such as the parameter holding no element, is logged as an initialisation
	    // error.
	    logParameterInitializationError(e);
	}
    }

    @Override
    protected void updateParameter(String name, Object extractedData) {
	try {
	    // extractedData must be a Number. A failed cast is caught and logged.
	    parameter.setValue(ImProUtils.buildStringScalarElement(name, (Number) extractedData));
	} catch (Exception e) {
	    logParameterUpdateError(e);
	}
    }

    /**
     * Returns <code>value</code> as is
     */
    @Override
    protected Object parseStringValue(String value) {
	return value;
    }

}
