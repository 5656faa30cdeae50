/*
 * Remembers each value set through setValidValue so that cancel can restore it, dropping whatever
 * the user typed since.
 */
package fr.ixsario.fusion.view.component;

import fr.ixsario.lib.project.resource.MessageManager;

/**
 * A {@link StateFocusTextField} whose edition can be canceled.
 */
public class ReversableTextField extends StateFocusTextField implements IReversableField {

    private static final long serialVersionUID = 1961339858467154512L;

    protected String lastValidValue;

    public ReversableTextField(MessageManager messageManager) {
        super(messageManager);
        lastValidValue = null;
    }

    @Override
    public void setValidValue(String value) {
        // Stored before the text changes; a null value is kept too, so cancel then clears the
        // field.
        lastValidValue = value;
        super.setValidValue(value);
    }

    @Override
    public void cancel() {
        super.setValidValue(lastValidValue);
    }

}
