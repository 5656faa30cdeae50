// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): bar properties of a chart curve.
package fr.ixsario.comete.definition.widget.properties;

import fr.ixsario.comete.definition.widget.util.CometeColor;

/**
 * How the bars of a chart curve are drawn (bar view type): fill colour, width in pixels, fill
 * style (0: no fill, 1: solid) and filling method (0: from the zero line, 1: from the top, 2: from
 * the bottom).
 */
public class BarProperties {

    private CometeColor fillColor;
    private int width;
    private int fillStyle;
    private int fillingMethod;

    public BarProperties() {
        this(CometeColor.GRAY, 10, 0, 0);
    }

    public BarProperties(CometeColor fillColor, int width, int fillStyle, int fillingMethod) {
        this.fillColor = fillColor;
        this.width = width;
        this.fillStyle = fillStyle;
        this.fillingMethod = fillingMethod;
    }

    public CometeColor getFillColor() {
        return fillColor;
    }

    public void setFillColor(CometeColor fillColor) {
        this.fillColor = fillColor;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getFillStyle() {
        return fillStyle;
    }

    public void setFillStyle(int fillStyle) {
        this.fillStyle = fillStyle;
    }

    public int getFillingMethod() {
        return fillingMethod;
    }

    public void setFillingMethod(int fillingMethod) {
        this.fillingMethod = fillingMethod;
    }

    public BarProperties copy() {
        return new BarProperties(fillColor, width, fillStyle, fillingMethod);
    }
}
