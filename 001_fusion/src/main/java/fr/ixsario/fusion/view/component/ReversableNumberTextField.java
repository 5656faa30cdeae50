package fr.ixsario.fusion.view.component;

import fr.ixsario.lib.project.resource.MessageManager;

/**
 * A {@link StateFocusNumberTextField} whose edition can be canceled.
 */
public class ReversableNumberTextField extends StateFocusNumberTextField implements IReversableField {

    private static final long serialVersionUID = -3108917364633393924L;

    protected String lastValidValue;

    public ReversableNumberTextField(boolean allowFloatValues, boolean allowScientificValues,
            boolean allowNegativeValues, MessageManager messageManager) {
        super(allowFloatValues, allowScientificValues, allowNegativeValues, messageManager);
        lastValidValue = null;
    }

    public ReversableNumberTextField(boolean allowFloatValues, boolean allowNegativeValues,
            MessageManager messageManager) {
        this(allowFloatValues, allowFloatValues, allowNegativeValues, messageManager);
    }

    /**
     * Shows a number; when it is valid (or no value), it becomes the value {@link #cancel()} gives
     * back.
     */
    @Override
    public void setNumberValue(String value) {
        super.setNumberValue(value);
        if (state != State.Error) {
            lastValidValue = value;
        }
    }

    @Override
    public void cancel() {
        super.setNumberValue(lastValidValue);
    }

}
