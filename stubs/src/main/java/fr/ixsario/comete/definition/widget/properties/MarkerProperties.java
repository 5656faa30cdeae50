// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): marker properties of a chart curve.
package fr.ixsario.comete.definition.widget.properties;

import fr.ixsario.comete.definition.widget.util.CometeColor;

/**
 * How the points of a chart curve are marked: colour, size, style (0: none, 1: dot, 2: box, 3:
 * triangle, 4: diamond, 5: star, 6: vertical line, 7: horizontal line, 8: cross, 9: circle, 10:
 * square) and whether the marker shows in the legend.
 */
public class MarkerProperties {

    private CometeColor color;
    private int size;
    private int style;
    private boolean legendVisible;

    public MarkerProperties() {
        this(CometeColor.BLACK, 5, 0, true);
    }

    public MarkerProperties(CometeColor color, int size, int style, boolean legendVisible) {
        this.color = color;
        this.size = size;
        this.style = style;
        this.legendVisible = legendVisible;
    }

    public CometeColor getColor() {
        return color;
    }

    public void setColor(CometeColor color) {
        this.color = color;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public boolean isLegendVisible() {
        return legendVisible;
    }

    public void setLegendVisible(boolean legendVisible) {
        this.legendVisible = legendVisible;
    }

    public MarkerProperties copy() {
        return new MarkerProperties(color, size, style, legendVisible);
    }
}
