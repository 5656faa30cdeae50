// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): line properties of a chart curve.
package fr.ixsario.comete.definition.widget.properties;

import fr.ixsario.comete.definition.widget.util.CometeColor;

/**
 * How the line of a chart curve is drawn: colour, width (0: no line), line style (0 solid, 1 dot,
 * 2 dash) and the curve name shown in the legend.
 */
public class CurveProperties {

    private CometeColor color;
    private int width;
    private int lineStyle;
    private String name;

    public CurveProperties() {
        this(CometeColor.BLACK, 1, 0, null);
    }

    public CurveProperties(CometeColor color, int width, int lineStyle, String name) {
        this.color = color;
        this.width = width;
        this.lineStyle = lineStyle;
        this.name = name;
    }

    public CometeColor getColor() {
        return color;
    }

    public void setColor(CometeColor color) {
        this.color = color;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getLineStyle() {
        return lineStyle;
    }

    public void setLineStyle(int lineStyle) {
        this.lineStyle = lineStyle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CurveProperties copy() {
        return new CurveProperties(color, width, lineStyle, name);
    }
}
