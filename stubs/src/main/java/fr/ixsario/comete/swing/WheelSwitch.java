// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): number wheel switch.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.definition.data.information.NumberInformation;
import fr.ixsario.comete.definition.event.WheelSwitchEvent;
import fr.ixsario.comete.definition.listener.IWheelSwitchListener;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.INumberTarget;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edits a number shown with a printf format ("%2d", "%6.3f", ...): the arrows and the mouse wheel
 * change it by one unit of its last shown digit, Enter takes a typed value. The value stays within
 * the bounds. Changes made by the user are sent to the listeners and the mediators.
 */
public class WheelSwitch extends JPanel implements INumberTarget {

    private static final long serialVersionUID = 2319483024710591633L;
    private static final Pattern PRECISION = Pattern.compile("%[-+ 0,(#]*\\d*(?:\\.(\\d+))?([a-zA-Z])");

    protected final TargetDelegate targetDelegate;
    protected final List<IWheelSwitchListener> listeners;
    protected final JTextField field;
    protected final JButton upButton, downButton;
    protected volatile double value;
    protected volatile String format;
    protected volatile double minValue, maxValue;
    protected volatile boolean minIncluded, maxIncluded;

    public WheelSwitch() {
        super(new BorderLayout());
        targetDelegate = new TargetDelegate();
        listeners = new CopyOnWriteArrayList<IWheelSwitchListener>();
        format = "%6.2f";
        minValue = Double.NEGATIVE_INFINITY;
        maxValue = Double.POSITIVE_INFINITY;
        minIncluded = true;
        maxIncluded = true;
        field = new JTextField(6);
        field.setHorizontalAlignment(JTextField.RIGHT);
        field.setEditable(false);
        upButton = new JButton("\u25B2");
        downButton = new JButton("\u25BC");
        for (JButton button : new JButton[] { upButton, downButton }) {
            button.setMargin(new java.awt.Insets(0, 1, 0, 1));
            button.setFont(button.getFont().deriveFont(8f));
        }
        JPanel arrows = new JPanel(new GridLayout(2, 1));
        arrows.add(upButton);
        arrows.add(downButton);
        add(field, BorderLayout.CENTER);
        add(arrows, BorderLayout.EAST);
        upButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setValue(value + getStep(), true, true);
            }
        });
        downButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setValue(value - getStep(), true, true);
            }
        });
        field.addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                setValue(value - e.getWheelRotation() * getStep(), true, true);
            }
        });
        field.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    setValue(Double.parseDouble(field.getText().trim().replace(',', '.')), true, true);
                } catch (NumberFormatException ex) {
                    updateText();
                }
            }
        });
        updateText();
    }

    /**
     * @return One unit of the last digit the format shows
     */
    protected double getStep() {
        double step = 1;
        Matcher matcher = PRECISION.matcher(format == null ? "" : format);
        if (matcher.find() && (matcher.group(1) != null) && "feEgG".contains(matcher.group(2))) {
            step = Math.pow(10, -Integer.parseInt(matcher.group(1)));
        }
        return step;
    }

    protected boolean isIntegerFormat() {
        Matcher matcher = PRECISION.matcher(format == null ? "" : format);
        return matcher.find() && "dxXo".contains(matcher.group(2));
    }

    protected void updateText() {
        String text;
        try {
            text = isIntegerFormat() ? String.format(Locale.US, format, Long.valueOf(Math.round(value))) : String.format(
                    Locale.US, format, Double.valueOf(value));
        } catch (IllegalFormatException e) {
            text = Double.toString(value);
        }
        field.setText(text.trim());
    }

    public double getValue() {
        return value;
    }

    /**
     * Sets the value, kept within the bounds.
     * 
     * @param newValue The value
     * @param notify Whether the listeners and mediators are told
     * @param userChange Whether the change comes from the user
     */
    public void setValue(double newValue, boolean notify, boolean userChange) {
        double bounded = newValue;
        if (bounded < minValue || (!minIncluded && bounded == minValue)) {
            bounded = minIncluded ? minValue : value;
        }
        if (bounded > maxValue || (!maxIncluded && bounded == maxValue)) {
            bounded = maxIncluded ? maxValue : value;
        }
        if (isIntegerFormat()) {
            bounded = Math.round(bounded);
        }
        boolean changed = bounded != value;
        value = bounded;
        updateText();
        if (changed && notify) {
            WheelSwitchEvent event = new WheelSwitchEvent(this, bounded);
            for (IWheelSwitchListener listener : listeners) {
                listener.valueChange(event);
            }
            if (userChange) {
                targetDelegate.warnMediators(new NumberInformation(this, Double.valueOf(bounded)));
            }
        }
    }

    @Override
    public Number getNumberValue() {
        return Double.valueOf(value);
    }

    /**
     * Sets the value without telling anyone.
     */
    @Override
    public void setNumberValue(Number number) {
        if (number != null) {
            setValue(number.doubleValue(), false, false);
        }
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format == null ? "%6.2f" : format;
        updateText();
    }

    /**
     * @param editable Whether the user may type a value
     */
    public void setFormatEditable(boolean editable) {
        field.setEditable(editable);
    }

    public void setMinValue(double minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinIncluded(boolean minIncluded) {
        this.minIncluded = minIncluded;
    }

    public void setMaxIncluded(boolean maxIncluded) {
        this.maxIncluded = maxIncluded;
    }

    @Override
    public void setFont(Font font) {
        super.setFont(font);
        if (field != null) {
            field.setFont(font);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        upButton.setEnabled(enabled);
        downButton.setEnabled(enabled);
    }

    public void addWheelSwitchListener(IWheelSwitchListener listener) {
        if ((listener != null) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeWheelSwitchListener(IWheelSwitchListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }
}
