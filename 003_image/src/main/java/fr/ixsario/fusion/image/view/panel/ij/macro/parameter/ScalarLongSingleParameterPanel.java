/*
 * Binds a text field to a single long macro element. Unlike the double panel, the constructors
 * write the starting text into the element at once through updateParameterValue. A blank field
 * falls back to a Long default instead of clearing the element. The field accepts signed integers
 * only, with no decimals or exponents.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.text.DocumentNumber;

public class ScalarLongSingleParameterPanel extends AUserInputParameterPanel<MacroInteractableSingle<LongScalarMacroElement>> {

    private static final long serialVersionUID = 5261309763372094016L;

    public ScalarLongSingleParameterPanel(final String applicationId,
	    final MacroInteractableSingle<LongScalarMacroElement> parameter, final int index,
	    final MessageManager messageManager) {
	super(applicationId, parameter, index, messageManager);
	if (defaultValue instanceof Long) {
	    textField.setText(defaultValue.toString());
	    // The default is written into the element now, not only shown in the field.
	    updateParameterValue();
	} else if (isIgnorable()) {
	    setTextFieldValid();
	} else {
	    setTextFieldInError();
	}
    }

    public ScalarLongSingleParameterPanel(final String applicationId,
	    final MacroInteractableSingle<LongScalarMacroElement> parameter, final int index, final Long value,
	    final MessageManager messageManager) {
	super(applicationId, parameter, index, messageManager);
	// Priority runs in this order: the explicit value, then a Long default, then an ignorable
	// parameter (valid, empty field), else an error. The first two cases also write the element.
	if (value != null) {
	    textField.setText(value.toString());
	    updateParameterValue();
	} else if (defaultValue instanceof Long) {
	    textField.setText(defaultValue.toString());
	    updateParameterValue();
	} else if (isIgnorable()) {
	    setTextFieldValid();
	} else {
	    setTextFieldInError();
	}
    }

    @Override
    protected void setTextFieldInError() {
	super.setTextFieldInError();
	textField.setToolTipText("Invalid long value!");
    }

    @Override
    public Object computeValue() {
	final String text = textField.getText();
	final Long result;
	try {
	    // "12" gives 12. "1.5", "" or a value beyond the long range gives null.
	    result = Long.valueOf(text);
	} catch (Exception e) {
	    return null;
	}
	return result;
    }

    @Override
    protected void updateParameterValue() {
	final String text = textField.getText();
	try {
	    // If the text parses, it is written to the element and the field is valid. Non-blank text
	    // that does not parse, such as an overflowing number, only marks an error and leaves the
	    // element unchanged.
	    parameter.getValue().setValue(Long.valueOf(text));
	    setTextFieldValid();
	} catch (NumberFormatException e) {
	    if (text != null && !text.trim().isEmpty()) {
		setTextFieldInError();
	    } else {
		if (isIgnorable()) {
		    // Blank text with an ignorable parameter stores null.
		    parameter.getValue().setValue(null);
		    setTextFieldValid();
		} else {
		    if (defaultValue instanceof Long) {
			// The field stays empty while the element holds the default. With a default of 5 and
			// blank text, the element stores 5.
			parameter.getValue().setValue((Long) defaultValue);
			setTextFieldValid();
		    } else {
			setTextFieldInError();
		    }
		}
	    }
	}
    }

    @Override
    protected void updateParameter(String name, Object extractedData) {
	try {
	    parameter.setValue(ImProUtils.buildLongScalarElement(name, (Number) extractedData));
	} catch (Exception e) {
	    logParameterUpdateError(e);
	}
    }

    @Override
    protected void updateTextField() {
	final DocumentNumber doc = new DocumentNumber();
	// Only digits and a sign are allowed, which matches Long.valueOf rejecting "1.5" or "1e3".
	doc.setAllowFloatValues(false);
	doc.setAllowNegativeValues(true);
	doc.setAllowScientificValues(false);
	textField.setDocument(doc);
    }

    @Override
    protected Object parseStringValue(String value) {
	final Long result;
	if (value == null) {
	    result = null;
	} else {
	    try {
		// The text is trimmed before parsing, so " -4 " gives -4. Unparsable text gives null.
		result = Long.valueOf(value.trim());
	    } catch (Exception e) {
		return null;
	    }
	}
	return result;
    }
}
