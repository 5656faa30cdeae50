// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): number spinner.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.definition.data.information.NumberInformation;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.scalar.INumberTarget;

import java.text.DecimalFormat;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A number spinner (values kept as doubles) that is a number target: a change by the user is sent
 * to its mediators.
 */
public class Spinner extends JSpinner implements INumberTarget {

    private static final long serialVersionUID = -6520314876129287005L;

    protected final TargetDelegate targetDelegate;
    protected final SpinnerNumberModel numberModel;
    private volatile boolean settingValue;

    public Spinner() {
        this(new SpinnerNumberModel(Double.valueOf(0), Double.valueOf(-Double.MAX_VALUE), Double.valueOf(
                Double.MAX_VALUE), Double.valueOf(1)));
    }

    private Spinner(SpinnerNumberModel model) {
        super(model);
        // the editor takes as many columns as the longest bound, over 300 for the unbounded default
        ((DefaultEditor) getEditor()).getTextField().setColumns(6);
        numberModel = model;
        targetDelegate = new TargetDelegate();
        addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                if (!settingValue) {
                    targetDelegate.warnMediators(new NumberInformation(Spinner.this, getNumberValue()));
                }
            }
        });
    }

    private static Double toDouble(Object value) {
        return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(0);
    }

    @Override
    public void setValue(Object value) {
        super.setValue(toDouble(value));
    }

    public void setMinimum(double minimum) {
        numberModel.setMinimum(Double.valueOf(minimum));
        if (getNumberValue().doubleValue() < minimum) {
            setNumberValue(Double.valueOf(minimum));
        }
        sizeEditor();
    }

    public void setMaximum(double maximum) {
        numberModel.setMaximum(Double.valueOf(maximum));
        if (getNumberValue().doubleValue() > maximum) {
            setNumberValue(Double.valueOf(maximum));
        }
        sizeEditor();
    }

    /**
     * Sizes the editor's text field from the bounds, as a plain spinner's is when it is built.
     */
    protected void sizeEditor() {
        if (getEditor() instanceof NumberEditor) {
            DecimalFormat format = ((NumberEditor) getEditor()).getFormat();
            ((NumberEditor) getEditor()).getTextField().setColumns(Math.max(format.format(numberModel.getMinimum())
                    .length(), format.format(numberModel.getMaximum()).length()));
        }
    }

    public void setStep(double step) {
        numberModel.setStepSize(Double.valueOf(step));
    }

    @Override
    public Number getNumberValue() {
        return (Number) getValue();
    }

    /**
     * Sets the value (within the bounds) without telling the mediators.
     */
    @Override
    public void setNumberValue(Number value) {
        if (value != null) {
            double number = value.doubleValue();
            number = Math.max(((Number) numberModel.getMinimum()).doubleValue(), Math.min(((Number) numberModel
                    .getMaximum()).doubleValue(), number));
            settingValue = true;
            try {
                setValue(Double.valueOf(number));
            } finally {
                settingValue = false;
            }
        }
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
