package fr.ixsario.fusion.view.component;

import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * A text field that shows by its colour the state of what it holds: a valid value, a value the user
 * is typing and has not applied yet, an error, or no value. Each change of state is fired as the
 * property {@value #STATE}, with the new {@link State} as new value.
 */
public abstract class AStateFocusTextField extends JTextField implements DocumentListener {

    private static final long serialVersionUID = -4461526926305051271L;

    /** Name of the property fired when the state changes. */
    public static final String STATE = "State";

    /**
     * The states of the field.
     */
    public static enum State {
        /** The text is a value the program set or accepted. */
        Valid,
        /** The user typed a text that is not applied yet. */
        User,
        /** The text is not a valid value. */
        Error,
        /** There is no value. */
        NoValue
    }

    protected final MessageManager messageManager;
    protected State state;
    protected Color validBackground, userBackground, errorBackground, noValueBackground;
    protected String noValueText, errorText;
    /** Whether the text is being set by the program, so that it is not taken as a user edition. */
    protected boolean settingText;

    public AStateFocusTextField(Document document, MessageManager messageManager) {
        super(document, null, 0);
        this.messageManager = messageManager;
        validBackground = Color.WHITE;
        userBackground = new Color(255, 255, 200);
        errorBackground = new Color(255, 200, 200);
        noValueBackground = new Color(230, 230, 230);
        noValueText = "";
        errorText = null;
        settingText = false;
        state = State.NoValue;
        setBackground(noValueBackground);
        // The field listens to its own document; removing it as a listener keeps user editions
        // from changing its state.
        getDocument().addDocumentListener(this);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        documentUpdate();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        documentUpdate();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        // attributes only
    }

    /**
     * Called when the text changes: a change the program did not make means the user edits.
     */
    protected void documentUpdate() {
        if ((!settingText) && isEditable()) {
            setUserState();
        }
    }

    /**
     * Sets the text as the program, without taking it as a user edition.
     * 
     * @param text The text.
     */
    protected void setProgramText(String text) {
        settingText = true;
        try {
            setText(text);
        } finally {
            settingText = false;
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Changes the state, its colour, and fires {@value #STATE}.
     * 
     * @param state The new state.
     */
    protected void setState(State state) {
        State old = this.state;
        this.state = state;
        switch (state) {
            case User:
                setBackground(userBackground);
                break;
            case Error:
                setBackground(errorBackground);
                break;
            case NoValue:
                setBackground(noValueBackground);
                break;
            default:
                setBackground(validBackground);
                break;
        }
        firePropertyChange(STATE, old, state);
    }

    public void setValidState() {
        setState(State.Valid);
    }

    public void setUserState() {
        setState(State.User);
    }

    public void setErrorState() {
        setState(State.Error);
    }

    /**
     * Shows an error: the error text, when one is set, in the error state.
     */
    public void setError() {
        if (errorText != null) {
            setProgramText(errorText);
        }
        setErrorState();
    }

    /**
     * Shows that there is no value: the no value text, in the no value state.
     */
    public void clear() {
        setProgramText(noValueText);
        setState(State.NoValue);
    }

    /**
     * Returns whether the user typed a text that is not applied yet.
     * 
     * @return A <code>boolean</code>.
     */
    public boolean isEditing() {
        return state == State.User;
    }

    /**
     * Returns whether this field is in error, or has no value.
     * 
     * @return A <code>boolean</code>.
     */
    public boolean isErrorOrNoValue() {
        return (state == State.Error) || (state == State.NoValue);
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public void setNoValueText(String noValueText) {
        this.noValueText = noValueText == null ? "" : noValueText;
        if (state == State.NoValue) {
            setProgramText(this.noValueText);
        }
    }

    public void setErrorBackground(Color errorBackground) {
        this.errorBackground = errorBackground;
        if (state == State.Error) {
            setBackground(errorBackground);
        }
    }

    public void setNoValueBackground(Color noValueBackground) {
        this.noValueBackground = noValueBackground;
        if (state == State.NoValue) {
            setBackground(noValueBackground);
        }
    }

}
