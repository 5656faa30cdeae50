// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): error bar properties of a chart curve.
package fr.ixsario.comete.definition.widget.properties;

import fr.ixsario.comete.definition.widget.util.CometeColor;

/**
 * How the error bars of a chart curve are drawn.
 */
public class ErrorProperties {

    private CometeColor color;
    private boolean visible;

    public ErrorProperties() {
        this(CometeColor.RED);
    }

    public ErrorProperties(CometeColor color) {
        this.color = color;
        this.visible = true;
    }

    public CometeColor getColor() {
        return color;
    }

    public void setColor(CometeColor color) {
        this.color = color;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public ErrorProperties copy() {
        ErrorProperties copy = new ErrorProperties(color);
        copy.setVisible(visible);
        return copy;
    }
}
