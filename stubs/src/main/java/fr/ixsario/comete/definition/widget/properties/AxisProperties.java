// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): properties of a chart axis.
package fr.ixsario.comete.definition.widget.properties;

/**
 * The settings of a chart axis: position (1: bottom, 2: top for X; 3 or 6: left, 4 or 5: right for
 * Y1 and Y2), scale mode (0: linear, 1: logarithmic), visibility, title, bounds and auto scale.
 */
public class AxisProperties {

    private int position;
    private int scaleMode;
    private boolean visible;
    private String title;
    private boolean autoScale;
    private double minimum, maximum;
    private int labelFormat;

    public AxisProperties() {
        this(1);
    }

    public AxisProperties(int position) {
        this.position = position;
        scaleMode = 0;
        visible = true;
        autoScale = true;
        minimum = 0;
        maximum = 100;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(int scaleMode) {
        this.scaleMode = scaleMode;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutoScale() {
        return autoScale;
    }

    public void setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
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

    public int getLabelFormat() {
        return labelFormat;
    }

    public void setLabelFormat(int labelFormat) {
        this.labelFormat = labelFormat;
    }

    public AxisProperties copy() {
        AxisProperties copy = new AxisProperties(position);
        copy.scaleMode = scaleMode;
        copy.visible = visible;
        copy.title = title;
        copy.autoScale = autoScale;
        copy.minimum = minimum;
        copy.maximum = maximum;
        copy.labelFormat = labelFormat;
        return copy;
    }
}
