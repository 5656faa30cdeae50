// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): logarithmic axis scale.
package fr.ixsario.comete.swing.chart.axis.scale;

/**
 * The decimal logarithm scale; values that are not positive have no place in it (NaN).
 */
public class LogarithmicAxisScale extends AbstractAxisScale {

    @Override
    public double getScaledValue(double value) {
        return value > 0 ? Math.log10(value) : Double.NaN;
    }

    @Override
    public double getUnScaledValue(double scaledValue) {
        return Math.pow(10, scaledValue);
    }
}
