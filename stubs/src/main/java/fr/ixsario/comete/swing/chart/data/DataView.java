// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): view of one chart data set.
package fr.ixsario.comete.swing.chart.data;

import fr.ixsario.comete.definition.widget.properties.PlotProperties;

/**
 * One curve of a chart: its id, points (x, y and optional errors) and drawing properties.
 */
public class DataView {

    private final String id;
    private volatile double[] x, y, error;
    private volatile PlotProperties properties;
    private volatile boolean labelVisible;
    private volatile boolean visible = true;

    public DataView(String id, double[] x, double[] y, double[] error, PlotProperties properties) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.error = error;
        this.properties = properties;
        this.labelVisible = true;
    }

    public String getId() {
        return id;
    }

    /**
     * @return The name shown in the legend: the curve name, or the id
     */
    public String getDisplayName() {
        String name = properties == null ? null : properties.getCurve().getName();
        return (name == null) || name.isEmpty() ? id : name;
    }

    public double[] getX() {
        return x;
    }

    public double[] getY() {
        return y;
    }

    public double[] getError() {
        return error;
    }

    public void setData(double[] x, double[] y, double[] error) {
        this.x = x;
        this.y = y;
        this.error = error;
    }

    public int getDataLength() {
        return (x == null) || (y == null) ? 0 : Math.min(x.length, y.length);
    }

    public PlotProperties getProperties() {
        return properties;
    }

    public void setProperties(PlotProperties properties) {
        this.properties = properties;
    }

    /**
     * @return Whether the curve is drawn
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLabelVisible() {
        return labelVisible;
    }

    public void setLabelVisible(boolean labelVisible) {
        this.labelVisible = labelVisible;
    }
}
