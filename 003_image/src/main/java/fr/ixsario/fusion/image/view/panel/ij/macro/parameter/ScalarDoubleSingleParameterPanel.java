/*
 * Binds a text field to a single double macro element and reports committed values to a chart
 * manager. The constructors seed the field from an explicit value, else from a Double default.
 * With neither, they only mark the field valid or in error, depending on whether the parameter may
 * be ignored. updateParameterValue parses the text into the element and notifies listeners under
 * the display name. updateJtextfieldWithParameterValue goes the other way, from the element to the
 * field. The field accepts signed decimal and scientific numbers.
 */
package fr.ixsario.fusion.image.view.panel.ij.macro.parameter;

import fr.ixsario.fusion.image.manager.chart.ChartManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.text.DocumentNumber;

import java.lang.ref.WeakReference;

public class ScalarDoubleSingleParameterPanel
	extends AUserInputParameterPanel<MacroInteractableSingle<DoubleScalarMacroElement>> {

    private static final long serialVersionUID = 8253454398918520977L;

    /**
     * The chart manager is held weakly. getChartManager recovers it through
     * ObjectUtils.recoverObject each time it is needed.
     */
    protected final WeakReference<ChartManager> chartManagerReference;

    public ScalarDoubleSingleParameterPanel(final String applicationId,
	    final MacroInteractableSingle<DoubleScalarMacroElement> parameter, final int index,
	    final MessageManager messageManager, final WeakReference<ChartManager> chartManagerReference) {
	super(applicationId, parameter, index, messageManager);
	this.chartManagerReference = chartManagerReference;
	// The constructor only sets the text and does not call updateParameterValue, so the element is
	// not written here.
	if (defaultValue instanceof Double) {
	    textField.setText(defaultValue.toString());
	} else if (isIgnorable()) {
	    setTextFieldValid();
	} else {
	    setTextFieldInError();
	}
    }

    public ScalarDoubleSingleParameterPanel(final String applicationId,
	    final MacroInteractableSingle<DoubleScalarMacroElement> parameter, final int index, final Double value,
	    final MessageManager messageManager, final WeakReference<ChartManager> chartManagerReference) {
	super(applicationId, parameter, index, messageManager);
	this.chartManagerReference = chartManagerReference;
	// Priority runs in this order: the explicit value, then a Double default, then an ignorable
	// parameter (valid, empty field), else an error.
	if (value != null) {
	    textField.setText(value.toString());
	} else if (defaultValue instanceof Double) {
	    textField.setText(defaultValue.toString());
	} else if (isIgnorable()) {
	    setTextFieldValid();
	} else {
	    setTextFieldInError();
	}
    }

    protected ChartManager getChartManager() {
	return ObjectUtils.recoverObject(chartManagerReference);
    }

    @Override
    public Object computeValue() {
	final String text = textField.getText();
	final Double result;
	try {
	    // Text that Double.valueOf rejects, including an empty field, yields null instead of
	    // throwing. For example "1e3" gives 1000.0.
	    result = Double.valueOf(text);
	} catch (Exception e) {
	    return null;
	}
	return result;
    }

    /**
     * Updates the text field with the current value of the {@link DoubleScalarMacroElement}
     * 
     * @param newValue
     *            Value to use in priority
     */
    public void updateJtextfieldWithParameterValue(final Double newValue) {
	try {
	    final DoubleScalarMacroElement element = parameter.getValue();
	    // A missing element leaves the text untouched and only marks the field in error.
	    if (element != null) {
		Double value = null;
		// a given value is used in priority
		if (newValue != null) {
		    value = newValue;
		} else {
		    // else we will retrieve the value from the macro
		    value = (Double) element.getValue();
		}
		if (value != null && !value.toString().trim().isEmpty()) {
		    textField.setText(value.toString());
		    setTextFieldValid();
		    // Moving the caret to 0 shows the start of a long number instead of its end.
		    textField.setCaretPosition(0);
		} else {
		    // No value to show: an ignorable parameter clears the field and stays valid, a Double
		    // default is displayed, and otherwise the field is marked in error.
		    if (value == null || value.toString().trim().isEmpty()) {
			if (isIgnorable()) {
			    textField.setText("");
			    setTextFieldValid();
			} else {
			    if (defaultValue instanceof Double) {
				if (defaultValue != null) {
				    final Double temp = (Double) defaultValue;
				    textField.setText(temp.toString());
				    textField.setCaretPosition(0);
				} else {
				    textField.setText("");
				}
				setTextFieldValid();
			    } else {
				setTextFieldInError();
			    }
			}
		    }
		}
	    } else {
		setTextFieldInError();
	    }
	} catch (Exception e) {
	    // This catches any exception, such as the element's value failing the Double cast, and
	    // logs it.
	    logParameterUpdateError(e);
	}
    }

    @Override
    protected void setTextFieldInError() {
	super.setTextFieldInError();
	textField.setToolTipText("Invalid double value!");
    }

    @Override
    protected void updateParameterValue() {
	// If the text parses, the value is written to the element, the field is marked valid and
	// listeners get the value. Non-blank text that does not parse only marks an error and leaves
	// the element unchanged. Blank text clears the element to null and notifies null, then the
	// field is valid if the parameter is ignorable and in error otherwise.
	final String text = textField.getText();
	final DoubleScalarMacroElement element = parameter.getValue();
	final String displayName = parameter.getDisplayName();
	try {
	    final Double value = Double.valueOf(text);
	    element.setValue(value);
	    setTextFieldValid();
	    notifyAllListeners(displayName, value);
	} catch (NumberFormatException e) {
	    if (text != null && !text.trim().isEmpty()) {
		setTextFieldInError();
	    } else {
		element.setValue(null);
		notifyAllListeners(displayName, null);
		if (isIgnorable()) {
		    setTextFieldValid();
		} else {
		    setTextFieldInError();
		}
	    }
	}
    }

    protected void notifyAllListeners(final String displayName, final Double value) {
	// Listeners are notified under the parameter's display name, not the element's name.
	getChartManager().notifyAllListeners(displayName, value);
    }

    public String getDisplayNameParameter() {
	return parameter.getDisplayName();
    }

    @Override
    protected void updateParameter(String name, Object extractedData) {
	try {
	    parameter.setValue(ImProUtils.buildDoubleScalarElement(name, (Number) extractedData));
	} catch (Exception e) {
	    logParameterUpdateError(e);
	}
    }

    @Override
    protected void updateTextField() {
	// A new document replaces the field's current one. It allows decimals, negative signs and
	// exponent notation.
	final DocumentNumber doc = new DocumentNumber();
	doc.setAllowFloatValues(true);
	doc.setAllowNegativeValues(true);
	doc.setAllowScientificValues(true);
	textField.setDocument(doc);
    }

    @Override
    protected Object parseStringValue(String value) {
	final Double result;
	if (value == null) {
	    result = null;
	} else {
	    try {
		// The text is trimmed before parsing, so " -3.2 " gives -3.2. Unparsable text gives null.
		result = Double.valueOf(value.trim());
	    } catch (Exception e) {
		return null;
	    }
	}
	return result;
    }
}
