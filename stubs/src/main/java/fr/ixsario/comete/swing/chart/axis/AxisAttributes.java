// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): the shown bounds, title and label format of an axis.
package fr.ixsario.comete.swing.chart.axis;

/**
 * What an axis shows: its bounds, title and label format (a java.util.Formatter format such as
 * "%.3f", or <code>null</code> for the default one).
 */
public class AxisAttributes {

    private volatile double minimum, maximum;
    private volatile String title;
    private volatile String labelFormat;

    public AxisAttributes() {
        minimum = 0;
        maximum = 1;
    }

    public double getMinimum() {
        return minimum;
    }

    public void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    public double getMaximum() {
        return maximum;
    }

    public void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabelFormat() {
        return labelFormat;
    }

    public void setLabelFormat(String labelFormat) {
        this.labelFormat = labelFormat;
    }
}
