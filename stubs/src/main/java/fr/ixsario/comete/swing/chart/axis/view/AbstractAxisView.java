// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): axis view.
package fr.ixsario.comete.swing.chart.axis.view;

import fr.ixsario.comete.swing.chart.axis.AxisAttributes;
import fr.ixsario.comete.swing.chart.axis.scale.AbstractAxisScale;
import fr.ixsario.comete.swing.chart.axis.scale.LinearAxisScale;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * An axis: its attributes (bounds, title, label format) and scale, and how it draws itself along a
 * side of a plot area.
 */
public abstract class AbstractAxisView {

    protected final AxisAttributes attributes;
    protected volatile AbstractAxisScale scale;
    protected volatile boolean visible;
    protected volatile boolean reversed;

    public AbstractAxisView() {
        attributes = new AxisAttributes();
        scale = new LinearAxisScale();
        visible = true;
    }

    public AxisAttributes getAttributes() {
        return attributes;
    }

    public AbstractAxisScale getScale() {
        return scale;
    }

    public void setScale(AbstractAxisScale scale) {
        this.scale = scale == null ? new LinearAxisScale() : scale;
        updateScale();
    }

    /**
     * @return Whether the minimum is drawn at the far end (right, or top for a vertical axis)
     */
    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Puts the attributes' bounds in the scale.
     */
    public void updateScale() {
        scale.setBounds(attributes.getMinimum(), attributes.getMaximum());
    }

    /**
     * @return The label of a value, with the label format when it is valid
     */
    public String formatValue(double value) {
        String format = attributes.getLabelFormat();
        String text = null;
        if ((format != null) && !format.trim().isEmpty()) {
            try {
                text = String.format(Locale.US, format, value);
            } catch (IllegalFormatException e) {
                text = null;
            }
        }
        if (text == null) {
            double abs = Math.abs(value);
            text = (abs != 0) && ((abs < 1e-3) || (abs >= 1e5)) ? String.format(Locale.US, "%.2e", value)
                    : String.format(Locale.US, "%.4g", value);
        }
        return text;
    }

    /**
     * Draws the axis line, 5 graduations with labels, and the title.
     * 
     * @param g The graphics
     * @param x The x of the axis start (left end, or bottom end for a vertical axis)
     * @param y The y of the axis start
     * @param length The axis length in pixels
     * @param horizontal Whether the axis is horizontal
     * @param labelsBefore Whether labels go above (horizontal) or left (vertical) of the line
     */
    public void draw(Graphics2D g, int x, int y, int length, boolean horizontal, boolean labelsBefore) {
        if (visible) {
            updateScale();
            FontMetrics metrics = g.getFontMetrics();
            int tick = 4;
            if (horizontal) {
                g.drawLine(x, y, x + length, y);
            } else {
                g.drawLine(x, y, x, y - length);
            }
            double min = scale.getScaleMinimum(), max = scale.getScaleMaximum();
            int count = 5;
            int maxWidth = 0;
            for (int i = 0; i < count; i++) {
                double scaled = min + (max - min) * i / (count - 1);
                String label = formatValue(scale.getUnScaledValue(scaled));
                int pos = (int) Math.round((double) length * i / (count - 1));
                if (reversed) {
                    pos = length - pos;
                }
                int width = metrics.stringWidth(label);
                maxWidth = Math.max(maxWidth, width);
                if (horizontal) {
                    int sign = labelsBefore ? -1 : 1;
                    g.drawLine(x + pos, y, x + pos, y + sign * tick);
                    int ly = labelsBefore ? y - tick - 2 : y + tick + metrics.getAscent();
                    g.drawString(label, x + pos - width / 2, ly);
                } else {
                    int sign = labelsBefore ? -1 : 1;
                    g.drawLine(x, y - pos, x + sign * tick, y - pos);
                    int lx = labelsBefore ? x - tick - 2 - width : x + tick + 2;
                    g.drawString(label, lx, y - pos + metrics.getAscent() / 2);
                }
            }
            String title = attributes.getTitle();
            if ((title != null) && !title.isEmpty()) {
                int width = metrics.stringWidth(title);
                if (horizontal) {
                    int ly = labelsBefore ? y - tick - 4 - metrics.getHeight() : y + tick + 2 * metrics.getHeight();
                    g.drawString(title, x + (length - width) / 2, ly);
                } else {
                    Graphics2D g2 = (Graphics2D) g.create();
                    int lx = labelsBefore ? x - tick - 6 - maxWidth : x + tick + 6 + maxWidth + metrics.getAscent();
                    lx = Math.max(metrics.getAscent(), lx);
                    g2.translate(lx, y - (length - width) / 2);
                    g2.rotate(-Math.PI / 2);
                    g2.drawString(title, 0, 0);
                    g2.dispose();
                }
            }
        }
    }
}
