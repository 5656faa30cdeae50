package fr.ixsario.fusion.view.component;

import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.text.PlainDocument;

/**
 * An {@link AStateFocusTextField} for texts.
 */
public class StateFocusTextField extends AStateFocusTextField {

    private static final long serialVersionUID = 2404011622711133335L;

    public StateFocusTextField(MessageManager messageManager) {
        super(new PlainDocument(), messageManager);
    }

    /**
     * Shows a valid value. <code>null</code> means no value.
     * 
     * @param value The value.
     */
    public void setValidValue(String value) {
        if (value == null) {
            clear();
        } else {
            setProgramText(value);
            setValidState();
        }
    }

}
