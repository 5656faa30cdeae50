// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): linear axis scale.
package fr.ixsario.comete.swing.chart.axis.scale;

/**
 * The identity scale.
 */
public class LinearAxisScale extends AbstractAxisScale {

    @Override
    public double getScaledValue(double value) {
        return value;
    }

    @Override
    public double getUnScaledValue(double scaledValue) {
        return scaledValue;
    }
}
