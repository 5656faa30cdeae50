package fr.ixsario.fusion.view.component;

import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.text.DocumentNumber;

import java.awt.Color;

/**
 * An {@link AStateFocusTextField} for numbers: its document ({@link DocumentNumber}) only accepts
 * the numbers allowed (floating, scientific, negative), and it knows how many digits to show.
 */
public class StateFocusNumberTextField extends AStateFocusTextField {

    private static final long serialVersionUID = -6402637286883211617L;

    /** Precision of a field that has none: numbers are shown as given. */
    public static final int NO_PRECISION = -1;

    protected int precisionValue;

    public StateFocusNumberTextField(boolean allowFloatValues, boolean allowScientificValues,
            boolean allowNegativeValues, MessageManager messageManager) {
        this(allowFloatValues, allowScientificValues, allowNegativeValues, NO_PRECISION, messageManager);
    }

    /** A field for computed values, which may be negative (angles, PONI, encoder delta). */
    public StateFocusNumberTextField(boolean allowFloatValues, boolean allowScientificValues, int precisionValue,
            MessageManager messageManager) {
        this(allowFloatValues, allowScientificValues, true, precisionValue, messageManager);
    }

    public StateFocusNumberTextField(boolean allowFloatValues, boolean allowScientificValues,
            boolean allowNegativeValues, int precisionValue, MessageManager messageManager) {
        super(new DocumentNumber(allowFloatValues, allowScientificValues, allowNegativeValues), messageManager);
        this.precisionValue = precisionValue;
    }

    /**
     * Returns how many digits are shown after the decimal point, {@value #NO_PRECISION} for as
     * given.
     * 
     * @return An <code>int</code>.
     */
    public int getPrecisionValue() {
        return precisionValue;
    }

    public void setPrecisionValue(int precisionValue) {
        this.precisionValue = precisionValue;
    }

    public Color getNumberBackground() {
        return validBackground;
    }

    public void setNumberBackground(Color numberBackground) {
        validBackground = numberBackground;
        if (state == State.Valid) {
            setBackground(numberBackground);
        }
    }

    /**
     * Shows a number given as text, rounded to the precision when there is one. An empty or
     * <code>null</code> text means no value, a text that is no number shows an error.
     * 
     * @param value The number text.
     */
    public void setNumberValue(String value) {
        if ((value == null) || value.trim().isEmpty()) {
            clear();
        } else {
            Double number = parse(value);
            if (number == null) {
                setProgramText(value);
                setErrorState();
            } else {
                if ((precisionValue > NO_PRECISION) && ((DocumentNumber) getDocument()).isAllowFloatValues()
                        && !number.isNaN() && !number.isInfinite()) {
                    setProgramText(String.format("%." + precisionValue + "f", number).replace(',', '.'));
                } else {
                    setProgramText(value.trim());
                }
                setValidState();
            }
        }
    }

    private static Double parse(String text) {
        Double number;
        try {
            number = Double.valueOf(text.trim());
        } catch (NumberFormatException e) {
            number = null;
        }
        return number;
    }

    /**
     * Returns the number shown, {@link Double#NaN} when the text is no number.
     * 
     * @return A <code>double</code>.
     */
    public double getDoubleValue() {
        Double number = parse(getText());
        return number == null ? Double.NaN : number.doubleValue();
    }

    /**
     * Returns the integer shown, or a default value when the text is no integer.
     * 
     * @param defaultValue The default value.
     * @return An <code>int</code>.
     */
    public int getIntValue(int defaultValue) {
        long value = getLongValue(defaultValue);
        return (value < Integer.MIN_VALUE) || (value > Integer.MAX_VALUE) ? defaultValue : (int) value;
    }

    /**
     * Returns the integer shown, or a default value when the text is no integer.
     * 
     * @param defaultValue The default value.
     * @return A <code>long</code>.
     */
    public long getLongValue(long defaultValue) {
        long value;
        try {
            value = Long.parseLong(getText().trim());
        } catch (NumberFormatException e) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * Returns whether this field is in error or has no value, and, when asked, whether its text is
     * no number.
     * 
     * @param checkText Whether to check the text too.
     * @return A <code>boolean</code>.
     */
    public boolean isErrorOrNoValue(boolean checkText) {
        return isErrorOrNoValue() || (checkText && (parse(getText()) == null));
    }

}
