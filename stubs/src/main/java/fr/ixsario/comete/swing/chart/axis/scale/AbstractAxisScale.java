// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): axis scale.
package fr.ixsario.comete.swing.chart.axis.scale;

/**
 * Maps values to the scale an axis is drawn in (e.g. their logarithm), within scale bounds.
 */
public abstract class AbstractAxisScale {

    protected volatile double scaleMinimum, scaleMaximum;

    public AbstractAxisScale() {
        scaleMinimum = 0;
        scaleMaximum = 1;
    }

    /**
     * @return The value in this scale
     */
    public abstract double getScaledValue(double value);

    /**
     * @return The value whose scaled value is given
     */
    public abstract double getUnScaledValue(double scaledValue);

    /**
     * Sets the scale bounds from (unscaled) value bounds.
     */
    public void setBounds(double minimum, double maximum) {
        scaleMinimum = getScaledValue(minimum);
        scaleMaximum = getScaledValue(maximum);
    }

    public double getScaleMinimum() {
        return scaleMinimum;
    }

    public double getScaleMaximum() {
        return scaleMaximum;
    }

    /**
     * @return The position, from 0 to length, of a value along an axis of that length
     */
    public double toPosition(double value, double length) {
        double range = scaleMaximum - scaleMinimum;
        return range == 0 ? length / 2 : (getScaledValue(value) - scaleMinimum) * length / range;
    }
}
