// Stand-in for the outside library fr.ixsario.lib.project (Swing text components): written from its callers.
package fr.ixsario.lib.project.swing.text;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import fr.ixsario.lib.project.resource.MessageManager;

/**
 * A text field for a number, that shows its state: a valid number, no value, an error, or being
 * edited. Typing is limited to number text (see {@link DocumentNumber}). Each state has its font
 * and background. Pressing enter, or leaving the field, ends the edition: the text becomes the
 * number value, or an error when it is no number.
 */
public class StateFocusNumberTextField extends JTextField {

    private static final long serialVersionUID = -3017669541216981542L;

    /** The states of the field. */
    protected enum State {
        NUMBER, NO_VALUE, ERROR, EDITING
    }

    private static final Color DEFAULT_ERROR_BACKGROUND = new Color(255, 200, 200);
    private static final Color DEFAULT_NO_VALUE_BACKGROUND = new Color(230, 230, 230);
    private static final Color DEFAULT_EDITING_BACKGROUND = new Color(255, 255, 200);

    private final DocumentNumber documentNumber;
    private final MessageManager messageManager;
    private State state;
    private boolean settingText;
    private String noValueText;
    private String errorText;
    private Font numberFont;
    private Font noValueFont;
    private Font errorFont;
    private Color numberBackground;
    private Color noValueBackground;
    private Color errorBackground;
    private Color editingBackground;

    /**
     * @param allowFloatValues Whether decimal numbers are accepted
     * @param allowScientificValues Whether an exponent is accepted
     * @param allowNegativeValues Whether negative numbers are accepted
     * @param messageManager Gives the texts of the error tooltips (may be <code>null</code>)
     */
    public StateFocusNumberTextField(boolean allowFloatValues, boolean allowScientificValues,
            boolean allowNegativeValues, MessageManager messageManager) {
        super();
        this.messageManager = messageManager;
        documentNumber = new DocumentNumber(allowFloatValues, allowScientificValues, allowNegativeValues);
        setDocument(documentNumber);
        noValueText = "";
        errorText = "";
        numberBackground = getBackground();
        noValueBackground = DEFAULT_NO_VALUE_BACKGROUND;
        errorBackground = DEFAULT_ERROR_BACKGROUND;
        editingBackground = DEFAULT_EDITING_BACKGROUND;
        documentNumber.addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                edited();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // attributes only
            }
        });
        addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                validateEdition();
            }
        });
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (!e.isTemporary()) {
                    validateEdition();
                }
            }
        });
        state = State.NO_VALUE;
        applyState();
    }

    private void edited() {
        if (!settingText && (state != State.EDITING)) {
            state = State.EDITING;
            applyState();
        }
    }

    /**
     * Ends the edition: the typed text becomes the value (or an error).
     */
    protected void validateEdition() {
        if (state == State.EDITING) {
            String text = getText();
            if ((text == null) || text.trim().isEmpty()) {
                state = State.NO_VALUE;
                showText(noValueText);
            } else if (Double.isNaN(parse(text))) {
                errorText = text;
                state = State.ERROR;
                setToolTipText(getInvalidMessage());
            } else {
                state = State.NUMBER;
            }
            applyState();
        }
    }

    private String getInvalidMessage() {
        String key = "StateFocusNumberTextField.Invalid";
        String message = messageManager == null ? key : messageManager.getMessage(key);
        return key.equals(message) ? "Invalid number" : message;
    }

    private void showText(String text) {
        settingText = true;
        documentNumber.setChecking(false);
        try {
            super.setText(text);
        } finally {
            documentNumber.setChecking(true);
            settingText = false;
        }
    }

    private void applyState() {
        Font font;
        Color background;
        switch (state) {
            case ERROR:
                font = errorFont;
                background = errorBackground;
                break;
            case NO_VALUE:
                font = noValueFont;
                background = noValueBackground;
                break;
            case EDITING:
                font = numberFont;
                background = editingBackground;
                break;
            default:
                font = numberFont;
                background = numberBackground;
                break;
        }
        if (font != null) {
            super.setFont(font);
        }
        if (background != null) {
            super.setBackground(background);
        }
        repaint();
    }

    private static double parse(String text) {
        double value;
        if (text == null) {
            value = Double.NaN;
        } else {
            try {
                value = Double.parseDouble(text.trim());
            } catch (NumberFormatException e) {
                value = Double.NaN;
            }
        }
        return value;
    }

    /**
     * Shows a value: a number text gives the number state, an empty or <code>null</code> one the
     * no value state, any other text the error state.
     *
     * @param value The value text
     */
    public void setNumberValue(String value) {
        if ((value == null) || value.trim().isEmpty()) {
            state = State.NO_VALUE;
            showText(noValueText);
        } else if (Double.isNaN(parse(value)) && !value.trim().equalsIgnoreCase("NaN")) {
            errorText = value;
            state = State.ERROR;
            showText(value);
        } else {
            state = State.NUMBER;
            showText(value.trim());
        }
        applyState();
    }

    @Override
    public void setText(String text) {
        setNumberValue(text);
    }

    /**
     * @return The value, NaN when the field holds no number
     */
    public double getDoubleValue() {
        return getDoubleValue(Double.NaN);
    }

    /**
     * @param defaultValue The value returned when the field holds no number
     * @return The value
     */
    public double getDoubleValue(double defaultValue) {
        double value = (state == State.ERROR) || (state == State.NO_VALUE) ? Double.NaN : parse(getText());
        return Double.isNaN(value) && !isNaNText() ? defaultValue : value;
    }

    private boolean isNaNText() {
        String text = getText();
        return (state == State.NUMBER) && (text != null) && text.trim().equalsIgnoreCase("NaN");
    }

    /**
     * @param defaultValue The value returned when the field holds no integer number
     * @return The value
     */
    public int getIntValue(int defaultValue) {
        long value = getLongValue(defaultValue);
        return (value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE) ? defaultValue : (int) value;
    }

    /**
     * @param defaultValue The value returned when the field holds no integer number
     * @return The value
     */
    public long getLongValue(long defaultValue) {
        long value = defaultValue;
        if ((state == State.NUMBER) || (state == State.EDITING)) {
            String text = getText() == null ? "" : getText().trim();
            try {
                value = Long.parseLong(text);
            } catch (NumberFormatException e) {
                double d = parse(text);
                if (!Double.isNaN(d) && (d == Math.rint(d)) && !Double.isInfinite(d)) {
                    value = (long) d;
                }
            }
        }
        return value;
    }

    /**
     * @return Whether the user changed the text since the last value was set or validated
     */
    public boolean isEditing() {
        return state == State.EDITING;
    }

    /**
     * @return Whether the field shows an error or no value
     */
    public boolean isErrorOrNoValue() {
        return (state == State.ERROR) || (state == State.NO_VALUE);
    }

    /**
     * Puts the field in the error state, showing the error text.
     */
    public void setError() {
        state = State.ERROR;
        showText(errorText);
        applyState();
    }

    public String getErrorText() {
        return errorText;
    }

    /**
     * @param errorText The text shown in the error state
     */
    public void setErrorText(String errorText) {
        this.errorText = errorText == null ? "" : errorText;
        if (state == State.ERROR) {
            showText(this.errorText);
        }
    }

    /**
     * @param noValueText The text shown in the no value state
     */
    public void setNoValueText(String noValueText) {
        this.noValueText = noValueText == null ? "" : noValueText;
        if (state == State.NO_VALUE) {
            showText(this.noValueText);
        }
    }

    public void setNumberFont(Font numberFont) {
        this.numberFont = numberFont;
        applyState();
    }

    public void setNoValueFont(Font noValueFont) {
        this.noValueFont = noValueFont;
        applyState();
    }

    public void setErrorFont(Font errorFont) {
        this.errorFont = errorFont;
        applyState();
    }

    public void setNumberBackground(Color numberBackground) {
        this.numberBackground = numberBackground;
        applyState();
    }

    public Color getNumberBackground() {
        return numberBackground;
    }

    public void setNoValueBackground(Color noValueBackground) {
        this.noValueBackground = noValueBackground;
        applyState();
    }

    public void setErrorBackground(Color errorBackground) {
        this.errorBackground = errorBackground;
        applyState();
    }

}
