// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): chart view component.
package fr.ixsario.comete.swing.chart.view.component;

import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.comete.definition.event.ChartViewerEvent;
import fr.ixsario.comete.definition.widget.properties.AxisProperties;
import fr.ixsario.comete.definition.widget.properties.PlotProperties;
import fr.ixsario.comete.definition.widget.util.ChartEventDelegate;
import fr.ixsario.comete.swing.chart.axis.scale.LinearAxisScale;
import fr.ixsario.comete.swing.chart.axis.scale.LogarithmicAxisScale;
import fr.ixsario.comete.swing.chart.axis.view.AbstractAxisView;
import fr.ixsario.comete.swing.chart.axis.view.AxisView;
import fr.ixsario.comete.swing.chart.data.DataView;
import fr.ixsario.comete.swing.chart.data.DataViewList;
import fr.ixsario.comete.swing.chart.data.SearchInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JComponent;

/**
 * Draws the curves of a chart over its axes (0: Y1, 1: Y2, 2: X). A click shows the nearest point
 * in the tooltip; a drag draws a selection area that is sent as a selection event (x min, x max, y
 * min, y max, then the pixel of the release), when the chart uses one.
 */
public class ChartView extends JComponent {

    private static final long serialVersionUID = 3395172306287049761L;

    protected static final int MARGIN = 60;

    protected final ChartEventDelegate chartEventDelegate;
    protected final DataViewList dataViewList;
    protected final AbstractAxisView[] axes;
    protected final AxisProperties[] axisProperties;
    protected volatile boolean fireSelectionEventOnAnyClick;
    protected volatile boolean useControlKeyToZoom;
    protected volatile boolean useSelectionArea;
    protected volatile boolean legendVisible;
    protected Point dragStart, dragEnd;

    public ChartView(ChartEventDelegate chartEventDelegate, DataViewList dataViewList) {
        super();
        this.chartEventDelegate = chartEventDelegate;
        this.dataViewList = dataViewList;
        axes = new AbstractAxisView[] { new AxisView(), new AxisView(), new AxisView() };
        axisProperties = new AxisProperties[] { new AxisProperties(3), new AxisProperties(4), new AxisProperties(1) };
        axisProperties[1].setVisible(false);
        legendVisible = true;
        useControlKeyToZoom = true;
        setOpaque(true);
        setBackground(Color.WHITE);
        MouseAdapter mouse = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                dragStart = e.getPoint();
                dragEnd = null;
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                dragEnd = e.getPoint();
                repaint();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                treatRelease(e);
            }
        };
        addMouseListener(mouse);
        addMouseMotionListener(mouse);
        setToolTipText("");
    }

    public AbstractAxisView getAxis(int axis) {
        return (axis > -1) && (axis < axes.length) ? axes[axis] : null;
    }

    public AxisProperties getAxisProperties(int axis) {
        return (axis > -1) && (axis < axisProperties.length) ? axisProperties[axis] : null;
    }

    public void setAxisProperties(AxisProperties properties, int axis) {
        if ((properties != null) && (axis > -1) && (axis < axisProperties.length)) {
            axisProperties[axis] = properties;
            axes[axis].setScale(properties.getScaleMode() == 1 ? new LogarithmicAxisScale() : new LinearAxisScale());
            axes[axis].setVisible(properties.isVisible());
            axes[axis].getAttributes().setTitle(properties.getTitle());
            repaint();
        }
    }

    public void setFireSelectionEventOnAnyClick(boolean fire) {
        fireSelectionEventOnAnyClick = fire;
    }

    public void setUseControlKeyToZoom(boolean useControlKeyToZoom) {
        this.useControlKeyToZoom = useControlKeyToZoom;
    }

    public void setUseSelectionArea(boolean useSelectionArea) {
        this.useSelectionArea = useSelectionArea;
    }

    public void setLegendVisible(boolean legendVisible) {
        this.legendVisible = legendVisible;
        repaint();
    }

    /**
     * @param sorted Whether the curves are sorted by id
     * @return The drawn curves
     */
    public java.util.Collection<DataView> getVisibleDataViews(boolean sorted) {
        return getDataViews(true, sorted);
    }

    /**
     * @param sorted Whether the curves are sorted by id
     * @return The hidden curves
     */
    public java.util.Collection<DataView> getInVisibleDataViews(boolean sorted) {
        return getDataViews(false, sorted);
    }

    protected java.util.Collection<DataView> getDataViews(boolean visible, boolean sorted) {
        List<DataView> result = new java.util.ArrayList<DataView>();
        for (DataView view : dataViewList.getDataViews()) {
            if (view.isVisible() == visible) {
                result.add(view);
            }
        }
        if (sorted) {
            java.util.Collections.sort(result, new java.util.Comparator<DataView>() {
                @Override
                public int compare(DataView a, DataView b) {
                    return String.valueOf(a.getId()).compareTo(String.valueOf(b.getId()));
                }
            });
        }
        return result;
    }

    public void clearSelectedCoordinates() {
        dragStart = null;
        dragEnd = null;
        repaint();
    }

    protected Rectangle getPlotArea() {
        int left = MARGIN + 25, right = axisProperties[1].isVisible() ? MARGIN + 25 : 20;
        return new Rectangle(left, MARGIN / 3, Math.max(1, getWidth() - left - right), Math.max(1, getHeight()
                - MARGIN / 3 - MARGIN));
    }

    /**
     * Sets the bounds of each axis from its properties, or from the data it shows when auto scaled.
     */
    protected void updateAxisBounds() {
        List<DataView> views = dataViewList.getDataViews();
        for (int axis = 0; axis < 3; axis++) {
            AxisProperties properties = axisProperties[axis];
            double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
            if (properties.isAutoScale()) {
                boolean log = properties.getScaleMode() == 1;
                for (DataView view : views) {
                    PlotProperties plot = view.getProperties();
                    int choice = plot == null ? 0 : plot.getAxisChoice();
                    if ((axis == 2) || (choice == axis)) {
                        double[] values = axis == 2 ? view.getX() : view.getY();
                        int length = view.getDataLength();
                        for (int i = 0; i < length; i++) {
                            double v = values[i];
                            if (!Double.isNaN(v) && !Double.isInfinite(v) && (!log || (v > 0))) {
                                min = Math.min(min, v);
                                max = Math.max(max, v);
                            }
                        }
                    }
                }
                if (min > max) {
                    min = log ? 1 : 0;
                    max = log ? 10 : 1;
                } else if (min == max) {
                    min = log ? min / 2 : min - 1;
                    max = log ? max * 2 : max + 1;
                }
            } else {
                min = properties.getMinimum();
                max = properties.getMaximum();
            }
            axes[axis].getAttributes().setMinimum(min);
            axes[axis].getAttributes().setMaximum(max);
            axes[axis].updateScale();
        }
    }

    protected int toX(double x, Rectangle area) {
        return area.x + (int) Math.round(axes[2].getScale().toPosition(x, area.width));
    }

    protected int toY(double y, int axis, Rectangle area) {
        return area.y + area.height - (int) Math.round(axes[axis].getScale().toPosition(y, area.height));
    }

    protected double fromX(int px, Rectangle area) {
        double ratio = (double) (px - area.x) / area.width;
        double min = axes[2].getScale().getScaleMinimum(), max = axes[2].getScale().getScaleMaximum();
        return axes[2].getScale().getUnScaledValue(min + ratio * (max - min));
    }

    protected double fromY(int py, Rectangle area) {
        double ratio = (double) (area.y + area.height - py) / area.height;
        double min = axes[0].getScale().getScaleMinimum(), max = axes[0].getScale().getScaleMaximum();
        return axes[0].getScale().getUnScaledValue(min + ratio * (max - min));
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        updateAxisBounds();
        Rectangle area = getPlotArea();
        g.setColor(Color.BLACK);
        g.setFont(getFont());
        axes[2].draw(g, area.x, area.y + area.height, area.width, true, false);
        axes[0].draw(g, area.x, area.y + area.height, area.height, false, true);
        if (axisProperties[1].isVisible()) {
            axes[1].draw(g, area.x + area.width, area.y + area.height, area.height, false, false);
        }
        Graphics2D clip = (Graphics2D) g.create();
        clip.clipRect(area.x, area.y, area.width + 1, area.height + 1);
        for (DataView view : dataViewList.getDataViews()) {
            if (view.isVisible()) {
                drawDataView(clip, view, area);
            }
        }
        clip.dispose();
        if (legendVisible) {
            drawLegend(g, area);
        }
        if ((dragStart != null) && (dragEnd != null)) {
            g.setColor(Color.GRAY);
            g.drawRect(Math.min(dragStart.x, dragEnd.x), Math.min(dragStart.y, dragEnd.y),
                    Math.abs(dragEnd.x - dragStart.x), Math.abs(dragEnd.y - dragStart.y));
        }
        g.dispose();
    }

    protected void drawDataView(Graphics2D g, DataView view, Rectangle area) {
        PlotProperties plot = view.getProperties() == null ? new PlotProperties() : view.getProperties();
        int axis = plot.getAxisChoice() == 1 ? 1 : 0;
        double[] xs = view.getX(), ys = view.getY(), errors = view.getError();
        int length = view.getDataLength();
        Color color = ColorTool.getColor(plot.getCurve().getColor());
        if (color == null) {
            color = Color.BLACK;
        }
        int previousX = 0, previousY = 0;
        boolean previous = false;
        int zero = toY(axes[axis].getScale().getUnScaledValue(Math.max(axes[axis].getScale().getScaleMinimum(),
                Math.min(0, axes[axis].getScale().getScaleMaximum()))), axis, area);
        for (int i = 0; i < length; i++) {
            double x = xs[i], y = ys[i];
            int px = toX(x, area), py = toY(y, axis, area);
            boolean valid = !Double.isNaN(axes[2].getScale().getScaledValue(x))
                    && !Double.isNaN(axes[axis].getScale().getScaledValue(y)) && !Double.isInfinite(y);
            if (!valid) {
                previous = false;
                continue;
            }
            if (plot.getViewType() == PlotProperties.TYPE_BAR) {
                int width = Math.max(1, plot.getBar().getWidth());
                Color fill = ColorTool.getColor(plot.getBar().getFillColor());
                if ((plot.getBar().getFillStyle() != 0) && (fill != null)) {
                    g.setColor(fill);
                    g.fillRect(px - width / 2, Math.min(py, zero), width, Math.abs(zero - py));
                }
                g.setColor(color);
                g.drawRect(px - width / 2, Math.min(py, zero), width, Math.abs(zero - py));
            } else if (plot.getCurve().getWidth() > 0) {
                g.setColor(color);
                g.setStroke(new BasicStroke(plot.getCurve().getWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND,
                        1, plot.getCurve().getLineStyle() == 0 ? null : new float[] { 4, 4 }, 0));
                if (previous) {
                    g.drawLine(previousX, previousY, px, py);
                }
            }
            if ((errors != null) && (i < errors.length) && plot.getError().isVisible()) {
                Color errorColor = ColorTool.getColor(plot.getError().getColor());
                g.setColor(errorColor == null ? color : errorColor);
                g.setStroke(new BasicStroke(1));
                g.drawLine(px, toY(y - errors[i], axis, area), px, toY(y + errors[i], axis, area));
            }
            if (plot.getMarker().getStyle() != 0) {
                Color markerColor = ColorTool.getColor(plot.getMarker().getColor());
                g.setColor(markerColor == null ? color : markerColor);
                g.setStroke(new BasicStroke(1));
                drawMarker(g, plot.getMarker().getStyle(), plot.getMarker().getSize(), px, py);
            }
            previousX = px;
            previousY = py;
            previous = true;
        }
    }

    protected void drawMarker(Graphics2D g, int style, int size, int x, int y) {
        int half = Math.max(1, size / 2);
        switch (style) {
            case 1:
                g.fillOval(x - half, y - half, size, size);
                break;
            case 9:
                g.drawOval(x - half, y - half, size, size);
                break;
            case 8:
                g.drawLine(x - half, y - half, x + half, y + half);
                g.drawLine(x - half, y + half, x + half, y - half);
                break;
            case 6:
                g.drawLine(x, y - half, x, y + half);
                break;
            case 7:
                g.drawLine(x - half, y, x + half, y);
                break;
            case 3:
                g.drawPolygon(new int[] { x - half, x, x + half }, new int[] { y + half, y - half, y + half }, 3);
                break;
            case 4:
                g.drawPolygon(new int[] { x - half, x, x + half, x }, new int[] { y, y - half, y, y + half }, 4);
                break;
            default:
                g.drawRect(x - half, y - half, size, size);
                break;
        }
    }

    protected void drawLegend(Graphics2D g, Rectangle area) {
        int y = area.y + g.getFontMetrics().getHeight();
        for (DataView view : dataViewList.getDataViews()) {
            if (view.isLabelVisible()) {
                PlotProperties plot = view.getProperties();
                Color color = plot == null ? Color.BLACK : ColorTool.getColor(plot.getCurve().getColor());
                String name = view.getDisplayName();
                int x = area.x + area.width - g.getFontMetrics().stringWidth(name) - 30;
                g.setColor(color == null ? Color.BLACK : color);
                g.drawLine(x, y - 4, x + 20, y - 4);
                g.setColor(Color.BLACK);
                g.drawString(name, x + 24, y);
                y += g.getFontMetrics().getHeight();
            }
        }
    }

    /**
     * @return The point nearest to a pixel, or <code>null</code>
     */
    public SearchInfo searchNearestPoint(Point point) {
        Rectangle area = getPlotArea();
        SearchInfo result = null;
        double best = Double.POSITIVE_INFINITY;
        for (DataView view : dataViewList.getDataViews()) {
            int axis = (view.getProperties() != null) && (view.getProperties().getAxisChoice() == 1) ? 1 : 0;
            for (int i = 0; i < view.getDataLength(); i++) {
                double dx = toX(view.getX()[i], area) - point.x;
                double dy = toY(view.getY()[i], axis, area) - point.y;
                double distance = dx * dx + dy * dy;
                if (distance < best) {
                    best = distance;
                    result = new SearchInfo(view, i);
                }
            }
        }
        return best <= 400 ? result : null;
    }

    /**
     * @return The lines shown for a point: the curve name, then (unless nameOnly) x and y
     */
    protected String[] buildPanelString(SearchInfo si, boolean nameOnly) {
        String[] result = null;
        if ((si != null) && (si.getDataView() != null) && (si.getClickIdx() > -1)) {
            DataView view = si.getDataView();
            if (nameOnly) {
                result = new String[] { view.getDisplayName() };
            } else {
                int index = si.getClickIdx();
                result = new String[] { "<b>" + view.getDisplayName() + "</b>",
                        "x = " + axes[2].formatValue(view.getX()[index]),
                        "y = " + axes[0].formatValue(view.getY()[index]) };
            }
        }
        return result;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        String[] lines = buildPanelString(searchNearestPoint(event.getPoint()), false);
        String text = null;
        if (lines != null) {
            StringBuilder builder = new StringBuilder("<html>");
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    builder.append("<br>");
                }
                builder.append(lines[i]);
            }
            text = builder.append("</html>").toString();
        }
        return text;
    }

    protected void treatRelease(MouseEvent e) {
        Rectangle area = getPlotArea();
        if ((dragStart != null) && (dragEnd != null) && useSelectionArea) {
            double x1 = fromX(dragStart.x, area), x2 = fromX(dragEnd.x, area);
            double y1 = fromY(dragStart.y, area), y2 = fromY(dragEnd.y, area);
            double[] selection = new double[] { Math.min(x1, x2), Math.max(x1, x2), Math.min(y1, y2), Math.max(y1, y2),
                    e.getX(), e.getY() };
            chartEventDelegate.fireChartViewerEvent(new ChartViewerEvent(this, ChartViewerEvent.Reason.SELECTION, null,
                    null, selection));
        } else if (fireSelectionEventOnAnyClick || (dragEnd == null)) {
            SearchInfo info = searchNearestPoint(e.getPoint());
            if ((info != null) || fireSelectionEventOnAnyClick) {
                double[] point = info == null ? new double[] { fromX(e.getX(), area), fromY(e.getY(), area) }
                        : new double[] { info.getDataView().getX()[info.getClickIdx()],
                                info.getDataView().getY()[info.getClickIdx()], info.getClickIdx() };
                chartEventDelegate.fireChartViewerEvent(new ChartViewerEvent(this, ChartViewerEvent.Reason.SELECTION,
                        info == null ? null : info.getDataView().getId(), null, point));
            }
        }
        if (!useSelectionArea) {
            dragStart = null;
            dragEnd = null;
        }
        repaint();
    }
}
