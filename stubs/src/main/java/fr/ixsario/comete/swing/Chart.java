// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): chart of 1D data.
package fr.ixsario.comete.swing;

import fr.ixsario.comete.definition.data.target.complex.IDataArrayTarget;
import fr.ixsario.comete.definition.event.ChartViewerEvent;
import fr.ixsario.comete.definition.listener.IChartViewerListener;
import fr.ixsario.comete.definition.widget.properties.AxisProperties;
import fr.ixsario.comete.definition.widget.properties.PlotProperties;
import fr.ixsario.comete.definition.widget.util.ChartEventDelegate;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.comete.swing.chart.data.DataView;
import fr.ixsario.comete.swing.chart.data.DataViewList;
import fr.ixsario.comete.swing.chart.util.ChartMenu;
import fr.ixsario.comete.swing.chart.view.component.ChartView;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A chart of 1D data: each data id holds one curve, given as double[][] {x, y} (optionally a
 * third row of errors), as a flat double[] {x0, y0, x1, y1, ...}, or as y values only (x being the
 * index). Axes are 0 (Y1), 1 (Y2) and 2 (X). It draws with plain Swing painting.
 */
public class Chart extends JPanel implements IDataArrayTarget {

    private static final long serialVersionUID = 6712230358820613431L;

    private static final CometeColor[] DEFAULT_COLORS = new CometeColor[] { CometeColor.RED, CometeColor.BLUE,
            CometeColor.GREEN, CometeColor.MAGENTA, CometeColor.ORANGE, CometeColor.CYAN, CometeColor.BLACK,
            CometeColor.PURPLE, CometeColor.GRAY };

    /** Pixels added to the line width and marker size of a highlighted curve. */
    private static final int HIGHLIGHT_GROWTH = 2;

    /**
     * In this stub, mediators are only registered and removed; no code in this class passes them
     * any information.
     */
    protected final TargetDelegate targetDelegate;
    protected final Map<String, Object> data;
    protected final Map<String, PlotProperties> plotPropertiesMap;
    protected final Set<String> highlightedIds;
    protected final ChartEventDelegate chartEventDelegate;
    protected final DataViewList dataViewList;
    protected final ChartView chartView;
    protected final ChartMenu chartMenu;
    protected volatile CometeColor[] customColors, customMarkerColors, customFillColors;
    protected volatile boolean dataViewsSortedOnX;
    protected volatile boolean refreshLater;
    protected volatile boolean legendVisible;
    protected volatile boolean managementPanelVisible, freezePanelVisible, autoHighlightOnLegend;
    protected volatile boolean useDisplayNameForDataSaving;
    private int colorIndex;

    public Chart() {
        super(new BorderLayout());
        targetDelegate = new TargetDelegate();
        data = new LinkedHashMap<String, Object>();
        plotPropertiesMap = new ConcurrentHashMap<String, PlotProperties>();
        highlightedIds = ConcurrentHashMap.newKeySet();
        chartEventDelegate = new ChartEventDelegate();
        dataViewList = new DataViewList();
        chartMenu = new ChartMenu();
        legendVisible = true;
        chartView = generateChartView();
        // Only the reset-zoom item of the menu is given an action in this stub.
        chartView.setComponentPopupMenu(chartMenu);
        chartMenu.getResetZoomMenuItem().addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (int axis = 0; axis < 3; axis++) {
                    setAutoScale(true, axis);
                }
            }
        });
        chartView.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // In this stub a click only repaints; nothing here selects or highlights a curve
                // from the mouse.
                chartView.repaint();
            }
        });
        cleanChartPanel();
    }

    /**
     * @return The component that draws the curves
     */
    protected ChartView generateChartView() {
        return new ChartView(chartEventDelegate, dataViewList);
    }

    /**
     * Lays the chart view out again in this panel.
     */
    protected void cleanChartPanel() {
        removeAll();
        add(chartView, BorderLayout.CENTER);
        revalidate();
    }

    public DataViewList getDataViewList() {
        return dataViewList;
    }

    public ChartView getChartView() {
        return chartView;
    }

    /**
     * @return The component that shows the legend
     */
    public JComponent getChartLegend() {
        // This stub has no separate legend component; it returns the chart view itself.
        return chartView;
    }

    // data

    public Map<String, Object> getData() {
        synchronized (data) {
            return new LinkedHashMap<String, Object>(data);
        }
    }

    @Override
    public void setData(Map<String, Object> data) {
        synchronized (this.data) {
            this.data.clear();
            if (data != null) {
                this.data.putAll(data);
            }
        }
        updateDataViews();
    }

    @Override
    public void addData(Map<String, Object> dataToAdd) {
        if (dataToAdd != null) {
            synchronized (data) {
                data.putAll(dataToAdd);
            }
        }
        updateDataViews();
    }

    public void removeData(Collection<String> idsToRemove) {
        if (idsToRemove != null) {
            synchronized (data) {
                for (String id : idsToRemove) {
                    data.remove(id);
                }
            }
        }
        updateDataViews();
    }

    public void resetAll() {
        resetAll(true);
    }

    /**
     * Removes all data, and the curve properties when asked to.
     */
    public void resetAll(boolean clearConfiguration) {
        synchronized (data) {
            data.clear();
        }
        if (clearConfiguration) {
            plotPropertiesMap.clear();
            colorIndex = 0;
        }
        updateDataViews();
    }

    /**
     * Rebuilds the curves from the data.
     */
    protected void updateDataViews() {
        Map<String, Object> current = getData();
        dataViewList.clear();
        for (Map.Entry<String, Object> entry : current.entrySet()) {
            double[][] points = extractPoints(entry.getValue());
            if ((entry.getKey() != null) && (points != null)) {
                if (dataViewsSortedOnX) {
                    sortOnX(points);
                }
                DataView view = new DataView(entry.getKey(), points[0], points[1], points.length > 2 ? points[2]
                        : null, getPlotPropertiesForNewDataView(entry.getKey()));
                applyHighlight(view);
                dataViewList.addDataView(view);
            }
        }
        refresh();
    }

    protected void refresh() {
        refresh(refreshLater);
    }

    /**
     * Repaints the chart, later (in the event dispatch thread) when asked to.
     */
    public void refresh(boolean later) {
        if (later || !SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    doRefresh(false, null);
                }
            });
        } else {
            doRefresh(false, null);
        }
    }

    /**
     * Repaints the chart.
     */
    protected void doRefresh(boolean refreshForSelection, List<DataView>[] selectedAndHiglightedViews) {
        // Both arguments are ignored in this stub; every refresh is one repaint of the chart view.
        chartView.repaint();
    }

    /**
     * @return {x, y[, errors]}, or <code>null</code> for data that is no curve
     */
    protected static double[][] extractPoints(Object value) {
        double[][] result = null;
        if (value instanceof double[][]) {
            double[][] rows = (double[][]) value;
            if ((rows.length > 1) && (rows[0] != null) && (rows[1] != null)) {
                result = rows;
            } else if ((rows.length == 1) && (rows[0] != null)) {
                result = new double[][] { indexes(rows[0].length), rows[0] };
            }
        } else if (value instanceof double[]) {
            double[] flat = (double[]) value;
            result = new double[2][flat.length / 2];
            for (int i = 0; i < result[0].length; i++) {
                result[0][i] = flat[2 * i];
                result[1][i] = flat[2 * i + 1];
            }
        } else if (value instanceof Object[]) {
            Object[] rows = (Object[]) value;
            List<double[]> list = new ArrayList<double[]>();
            for (Object row : rows) {
                double[] array = toDoubleArray(row);
                if (array != null) {
                    list.add(array);
                }
            }
            if (list.size() > 1) {
                result = list.toArray(new double[list.size()][]);
            } else if (list.size() == 1) {
                result = new double[][] { indexes(list.get(0).length), list.get(0) };
            }
        } else {
            double[] array = toDoubleArray(value);
            if (array != null) {
                result = new double[][] { indexes(array.length), array };
            }
        }
        return result;
    }

    private static double[] indexes(int length) {
        double[] x = new double[length];
        for (int i = 0; i < length; i++) {
            x[i] = i;
        }
        return x;
    }

    private static double[] toDoubleArray(Object array) {
        double[] result = null;
        if ((array != null) && array.getClass().isArray()) {
            result = new double[Array.getLength(array)];
            for (int i = 0; i < result.length; i++) {
                Object item = Array.get(array, i);
                result[i] = item instanceof Number ? ((Number) item).doubleValue() : Double.NaN;
            }
        }
        return result;
    }

    private static void sortOnX(double[][] points) {
        int length = Math.min(points[0].length, points[1].length);
        Integer[] order = new Integer[length];
        for (int i = 0; i < length; i++) {
            order[i] = Integer.valueOf(i);
        }
        final double[] x = points[0];
        Arrays.sort(order, new java.util.Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Double.compare(x[a.intValue()], x[b.intValue()]);
            }
        });
        for (int row = 0; row < points.length; row++) {
            double[] source = points[row];
            double[] sorted = new double[source.length];
            for (int i = 0; i < length; i++) {
                sorted[i] = source[order[i].intValue()];
            }
            points[row] = sorted;
        }
    }

    // curve properties

    /**
     * @return The stored properties of a curve, or new ones in the next default colour
     */
    protected PlotProperties getPlotPropertiesForNewDataView(String id) {
        PlotProperties properties = id == null ? null : plotPropertiesMap.get(id);
        if (properties == null) {
            int index = colorIndex++;
            properties = new PlotProperties(pick(customColors, index, DEFAULT_COLORS[index % DEFAULT_COLORS.length]));
            properties.getMarker().setColor(pick(customMarkerColors, index, properties.getCurve().getColor()));
            properties.getBar().setFillColor(pick(customFillColors, index, properties.getCurve().getColor()));
            if (id != null) {
                properties.getCurve().setName(id);
                plotPropertiesMap.put(id, properties);
            }
        }
        return properties;
    }

    private static CometeColor pick(CometeColor[] colors, int index, CometeColor defaultColor) {
        return (colors == null) || (colors.length == 0) || (colors[index % colors.length] == null) ? defaultColor
                : colors[index % colors.length];
    }

    /**
     * @param colors The line colours of new curves, in turn (<code>null</code>: default colours)
     */
    public void setCustomCometeColor(CometeColor[] colors) {
        customColors = colors == null ? null : colors.clone();
    }

    public void setCustomMarkerCometeColor(CometeColor[] colors) {
        customMarkerColors = colors == null ? null : colors.clone();
    }

    public void setCustomFillCometeColor(CometeColor[] colors) {
        customFillColors = colors == null ? null : colors.clone();
    }

    public boolean hasDataViewProperties(String id) {
        return (id != null) && plotPropertiesMap.containsKey(id);
    }

    public PlotProperties getDataViewPlotProperties(String id) {
        return getPlotPropertiesForNewDataView(id);
    }

    public void setDataViewPlotProperties(String id, PlotProperties properties) {
        if ((id != null) && (properties != null)) {
            plotPropertiesMap.put(id, properties);
            DataView view = dataViewList.getDataView(id);
            if (view != null) {
                applyHighlight(view);
            }
            refresh();
        }
    }

    /**
     * Highlights curves (drawn with a thicker line and bigger markers) or takes their highlight away.
     * 
     * @param highlighted Whether to highlight the curves
     * @param refresh Whether to repaint the chart now
     * @param ids The ids of the curves
     */
    public void setDataViewsHighlighted(boolean highlighted, boolean refresh, String... ids) {
        setDataViewsHighlighted(highlighted, refresh, false, ids);
    }

    /**
     * Highlights curves or takes their highlight away.
     * 
     * @param highlighted Whether to highlight the curves
     * @param refresh Whether to repaint the chart now
     * @param exclusive Whether the other curves lose their highlight
     * @param ids The ids of the curves
     */
    public void setDataViewsHighlighted(boolean highlighted, boolean refresh, boolean exclusive, String... ids) {
        if (exclusive) {
            highlightedIds.clear();
        }
        if (ids != null) {
            for (String id : ids) {
                if (id != null) {
                    if (highlighted) {
                        highlightedIds.add(id);
                    } else {
                        highlightedIds.remove(id);
                    }
                }
            }
        }
        for (DataView view : dataViewList.getDataViews()) {
            applyHighlight(view);
        }
        if (refresh) {
            refresh();
        }
    }

    /**
     * Gives a curve its stored properties, grown when the curve is highlighted.
     */
    protected void applyHighlight(DataView view) {
        PlotProperties properties = getPlotPropertiesForNewDataView(view.getId());
        if (highlightedIds.contains(view.getId())) {
            properties = properties.copy();
            properties.getCurve().setWidth(properties.getCurve().getWidth() + HIGHLIGHT_GROWTH);
            properties.getMarker().setSize(properties.getMarker().getSize() + HIGHLIGHT_GROWTH);
        }
        view.setProperties(properties);
    }

    public void cleanDataViewProperties(String id) {
        if (id != null) {
            plotPropertiesMap.remove(id);
        }
    }

    public void setDataViewCometeColor(String id, CometeColor color) {
        getDataViewPlotProperties(id).getCurve().setColor(color);
        refresh();
    }

    public void setDataViewFillCometeColor(String id, CometeColor color) {
        getDataViewPlotProperties(id).getBar().setFillColor(color);
        refresh();
    }

    public void setDataViewMarkerCometeColor(String id, CometeColor color) {
        getDataViewPlotProperties(id).getMarker().setColor(color);
        refresh();
    }

    public void setDataViewMarkerSize(String id, int size) {
        getDataViewPlotProperties(id).getMarker().setSize(size);
        refresh();
    }

    public void setDataViewMarkerStyle(String id, int style) {
        getDataViewPlotProperties(id).getMarker().setStyle(style);
        refresh();
    }

    public void setDataViewErrorVisible(String id, boolean visible) {
        getDataViewPlotProperties(id).getError().setVisible(visible);
        refresh();
    }

    public void setDataViewLabelVisible(String id, boolean visible) {
        DataView view = dataViewList.getDataView(id);
        if (view != null) {
            view.setLabelVisible(visible);
            refresh();
        }
    }

    public void setDataViewsSortedOnX(boolean sorted) {
        dataViewsSortedOnX = sorted;
        updateDataViews();
    }

    // axes

    public AxisProperties getAxisProperties(int axis) {
        AxisProperties properties = chartView.getAxisProperties(axis);
        return properties == null ? null : properties.copy();
    }

    public void setAxisProperties(AxisProperties properties, int axis) {
        chartView.setAxisProperties(properties == null ? null : properties.copy(), axis);
    }

    public int getAxisPosition(int axis) {
        AxisProperties properties = chartView.getAxisProperties(axis);
        return properties == null ? -1 : properties.getPosition();
    }

    public void setAxisPosition(int position, int axis) {
        AxisProperties properties = getAxisProperties(axis);
        if (properties != null) {
            properties.setPosition(position);
            setAxisProperties(properties, axis);
        }
    }

    public void setAxisVisible(boolean visible, int axis) {
        AxisProperties properties = getAxisProperties(axis);
        if (properties != null) {
            properties.setVisible(visible);
            setAxisProperties(properties, axis);
        }
    }

    public void setAxisName(String name, int axis) {
        AxisProperties properties = getAxisProperties(axis);
        if (properties != null) {
            properties.setTitle(name);
            setAxisProperties(properties, axis);
        }
    }

    public void setAutoScale(boolean autoScale, int axis) {
        AxisProperties properties = getAxisProperties(axis);
        if (properties != null) {
            properties.setAutoScale(autoScale);
            setAxisProperties(properties, axis);
        }
    }

    /**
     * @param format 0: automatic, 1: scientific, 2: decimal
     * @param axis The axis
     */
    public void setAxisLabelFormat(int format, int axis) {
        AxisProperties properties = getAxisProperties(axis);
        if (properties != null) {
            properties.setLabelFormat(format);
            setAxisProperties(properties, axis);
            // In this stub the axis label pattern follows only the three format codes: 1 gives
            // "%.3e", 2 gives "%.4f", and any other value clears the pattern.
            chartView.getAxis(axis).getAttributes().setLabelFormat(format == 1 ? "%.3e" : (format == 2 ? "%.4f" : null));
        }
    }

    // display settings

    public void setLegendVisible(boolean visible) {
        legendVisible = visible;
        chartView.setLegendVisible(visible);
    }

    /**
     * This flag and the next three are only stored in this stub; no code in this class reads them.
     */
    public void setManagementPanelVisible(boolean visible) {
        managementPanelVisible = visible;
    }

    public void setFreezePanelVisible(boolean visible) {
        freezePanelVisible = visible;
    }

    public void setAutoHighlightOnLegend(boolean autoHighlight) {
        autoHighlightOnLegend = autoHighlight;
    }

    /**
     * @param useDisplayName Whether data saved from this chart are named by the curves' display names
     *            rather than by their ids
     */
    public void setUseDisplayNameForDataSaving(boolean useDisplayName) {
        useDisplayNameForDataSaving = useDisplayName;
    }

    public void setRefreshLater(boolean refreshLater) {
        this.refreshLater = refreshLater;
    }

    public void setUseSelectionArea(boolean useSelectionArea) {
        chartView.setUseSelectionArea(useSelectionArea);
    }

    public void clearSelectedCoordinates() {
        chartView.clearSelectedCoordinates();
    }

    public void setCometeFont(Font font) {
        if (font != null) {
            setFont(font);
            chartView.setFont(font);
        }
    }

    @Override
    public void setBackground(Color bg) {
        // This only calls the superclass, so in this stub the colour goes to this panel alone and
        // is not passed to the chart view.
        super.setBackground(bg);
    }

    // listeners

    public void addChartViewerListener(IChartViewerListener listener) {
        chartEventDelegate.addChartViewerListener(listener);
    }

    public void removeChartViewerListener(IChartViewerListener listener) {
        chartEventDelegate.removeChartViewerListener(listener);
    }

    /**
     * No code in this stub calls this method, so setData, addData, removeData and resetAll send no
     * event to chart listeners.
     */
    protected void fireDataChanged() {
        chartEventDelegate.fireChartViewerEvent(new ChartViewerEvent(this, ChartViewerEvent.Reason.DATA, null,
                getData(), null));
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }
}
