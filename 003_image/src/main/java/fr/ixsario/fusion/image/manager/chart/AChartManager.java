/*
 * Keeps a set of charts (a main chart built in the constructor plus any later ones) and routes
 * id-keyed data maps into them, while tracking which ids are displayed and which plot properties
 * belong to each id. Fits are turned into chart data through ImProFitUtils, styled with fit plot
 * properties, and recorded in maps from fit to related ids and from experimental curve id to fits.
 * A single listener attached to the charts turns a pending refresh request into fit bound bars and
 * a bounds-updated property change event sent to registered listeners. A chart is numbered,
 * indexed by id and given the shared colors, axis names, listener and configurator only when
 * afterChartCreation runs on it. Numbers start at 1, and in several methods a number of 0 or below
 * means every chart or the main chart.
 */
package fr.ixsario.fusion.image.manager.chart;

import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.comete.definition.widget.properties.PlotProperties;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.comete.swing.Chart;
import fr.ixsario.comete.swing.chart.data.DataView;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.listener.IChartListener;
import fr.ixsario.fusion.image.manager.fit.FitPlotPropertiesManager;
import fr.ixsario.fusion.image.manager.fit.FitResultChartPlotPropertiesManager;
import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.component.chart.DataTransformationChart;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.fusion.image.view.viewer.dragndrop.DataTransferHandler;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.awt.ColorUtils;
import fr.ixsario.lib.project.map.BiDirectionnalMap;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * C must be a DataTransformationChart; because charts are sorted with Collections.sort and
 * registered through addPropertyChangeListener, each C is also Comparable and a
 * PropertyChangeListener, so charts receive the bounds events this class fires.
 */
public abstract class AChartManager<C extends DataTransformationChart> implements IFitDataManager {

    public static final String MIN_BOUND_FIT_PROPERTY = "fitMinBound";

    public static final String MAX_BOUND_FIT_PROPERTY = "fitMaxBound";

    public static final String MIN_BOUND_CURVE_PROPERTY = "CurveMinBound";

    public static final String MAX_BOUND_CURVE_PROPERTY = "CurveMaxBound";

    public static final String BOUNDS_UPDATED_PROPERTY = "boundsUpdated";

    public static final int DEFAULT_COLOR_COUNT = 10;

    /**
     * Ids currently held in any chart's original data, rebuilt from the charts by
     * refreshAllDisplayedData; a concurrent set so it can be read while being updated from other
     * threads.
     */
    protected final Set<String> data;
    /**
     * Two-way map between chart id and chart; its values are the set every all-charts operation
     * walks.
     */
    protected final BiDirectionnalMap<String, C> chartList;
    protected final TargetDelegate delegate;
    protected final C mainChart;
    protected final MessageManager messageManager;
    /**
     * Next number to hand out; only afterChartCreation increments it and removeChart never lowers
     * it, so numbers of removed charts are not reused.
     */
    protected int chartNumber;
    /**
     * Chart number to chart, filled by afterChartCreation; getChartByNumber returns null for
     * numbers absent from it.
     */
    protected final Map<Integer, C> chartNumberMap;
    protected OperationTree operationTree;
    protected final TargetDelegate targetDelegate;
    /**
     * Plot properties remembered per id, read by getDataViewPlotProperties when copying colors
     * between curves; entries are only added or replaced, never removed here.
     */
    protected final Map<String, PlotProperties> plotPropertiesMap;
    protected int colorCount;
    /**
     * Palette built from colorCount; a negative count gives the same colors in reversed order and
     * zero gives null.
     */
    protected CometeColor[] chartColors;
    /**
     * Ids added by previewFitsInChart, which hides and forgets them at the start of its next call.
     */
    protected List<String> previewedFitsProcessed;
    protected volatile String xAxisName;
    protected volatile String y1AxisName;
    protected volatile String y2AxisName;
    protected final ChartListener chartListener;
    /**
     * Set by setDefaultBoundsToChart and consumed by ChartListener.chartRefreshed, which only acts
     * while it is true.
     */
    protected volatile boolean needRefresh;
    /**
     * Tells ChartListener whether to draw the min and max bound bars on its next handled refresh.
     */
    protected volatile boolean boundsNeedDisplay;
    protected final List<PropertyChangeListener> propertyChangeListeners;
    protected volatile C activeChart;
    /**
     * Supplies colors for result curves; its color count is reset before each restyle pass so the
     * palette matches the number of curves.
     */
    protected final FitResultChartPlotPropertiesManager resultCurvesPlotPropertiesManager;
    protected final TransformationManager transformationManager;
    /**
     * Fit to the ids drawn for it: experiment, theoric and error ids plus the linked ids from
     * ImProFitUtils; filled only by addFitsToExistingChart.
     */
    protected final Map<Fit, Collection<String>> associedFitsIdsMap;
    protected final FitDataManagerDelegate fitDataManagerDelegate;
    /**
     * Experimental curve id to the fits linked to it, kept in insertion order without duplicates;
     * filled only by addFitsToExistingChart.
     */
    protected final Map<String, Collection<Fit>> experimentalCurveIdToFitList;
    protected boolean errorVisibleByDefault;
    protected IChartConfigurator configurator;
    protected boolean xDataSorted;

    public AChartManager(MessageManager messageManger, final TransformationManager transformationManager) {
        this.messageManager = messageManger;
        this.transformationManager = transformationManager;
        needRefresh = false;
        errorVisibleByDefault = false;
        boundsNeedDisplay = false;
        this.chartNumber = 1;
        this.operationTree = null;
        xAxisName = null;
        // The Y1 name starts from a message so afterChartCreation only falls back to the chart's
        // own Y axis name when this lookup yields null.
        y1AxisName = messageManager.getMessage("ImPro.View.Mode.Pixel.Text.Y");
        y2AxisName = null;
        chartListener = new ChartListener();
        fitDataManagerDelegate = new FitDataManagerDelegate();
        experimentalCurveIdToFitList = new HashMap<>();

        // Backed by a ConcurrentHashMap, so null ids cannot be stored in this set.
        data = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        chartList = new BiDirectionnalMap<String, C>();
        chartNumberMap = new HashMap<Integer, C>();
        associedFitsIdsMap = new HashMap<Fit, Collection<String>>();
        this.delegate = new TargetDelegate();
        colorCount = DEFAULT_COLOR_COUNT;
        xDataSorted = true;
        // Rainbow colors applied to every chart
        chartColors = generateCometeColors(colorCount);
        // chartColors, chartListener, the number and id maps and this listener list all exist
        // before generateNewChart runs, so afterChartCreation can use them if it is called on the
        // main chart; fields assigned after the next line are still null during that call.
        propertyChangeListeners = new ArrayList<PropertyChangeListener>();
        mainChart = this.generateNewChart();
        mainChart.setName(getMessage("ImPro.Data.Chart.Main"));
        this.targetDelegate = new TargetDelegate();
        plotPropertiesMap = new HashMap<String, PlotProperties>();
        previewedFitsProcessed = new ArrayList<>();
        this.resultCurvesPlotPropertiesManager = new FitResultChartPlotPropertiesManager();
        activeChart = mainChart;
        configurator = null;
    }

    /**
     * Forgets each id from the bookkeeping maps first, then strips the whole collection from every
     * chart; unlike hideAll, the ids also leave the data set and the fit delegate.
     */
    public void removeData(Collection<String> idsToRemove) {
        if (idsToRemove != null) {
            for (String idToRemove : idsToRemove) {
                removeData(idToRemove);
            }
        }
        for (C c : chartList.values()) {
            c.removeData(idsToRemove);
        }
    }

    /**
     * Records the bound ids in the data set and hands the same map back; a null or empty map gives
     * null and records nothing.
     */
    protected Map<String, Object> onlyAddFitBoundsData(Map<String, Object> boundsMap) {
        Map<String, Object> dataToAdd = null;
        if ((boundsMap != null) && !boundsMap.isEmpty()) {
            dataToAdd = boundsMap;
            data.addAll(boundsMap.keySet());
        }
        return dataToAdd;
    }

    /**
     * Builds one fresh map with the chart entries of every fit for the given scale; null fits give
     * null and an empty array gives an empty map. Nothing is added to the data set here.
     */
    protected Map<String, Object> onlyAddFitData(IViewScale selectedScale, Fit... fits) {
        Map<String, Object> dataToAdd = null;
        if (fits != null) {
            dataToAdd = new HashMap<String, Object>();
            for (Fit fit : fits) {
                ImProFitUtils.addChartData(fit, dataToAdd, selectedScale, messageManager);
            }
        }
        return dataToAdd;
    }

    /**
     * Null values act as deletions and null keys are skipped; for example source {a=1, b=null}
     * applied to dest {b=2, c=3} leaves dest {a=1, c=3}.
     */
    protected <D> void copy(Map<String, D> source, Map<String, D> dest) {
        if ((source != null) && (dest != null)) {
            for (Map.Entry<String, D> entry : source.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    D value = entry.getValue();
                    if (value == null) {
                        dest.remove(key);
                    } else {
                        dest.put(key, value);
                    }
                }
            }
        }
    }

    /**
     * Drops the id from the data set and makes the fit delegate forget it; the charts themselves
     * are left unchanged.
     */
    public void removeData(String idToRemove) {
        if (idToRemove != null) {
            data.remove(idToRemove);
            associedFitsIdsMap.remove(idToRemove);
            fitDataManagerDelegate.forgetFits(idToRemove);
        }
    }

    /**
     * With set, the chart's previous ids are collected, its data replaced, and any id still
     * present in any chart is struck out, so the result lists ids no longer shown anywhere.
     * Example: chart 1 held {a, b}, chart 2 holds {b}, set chart 1 to {c}: start {a, b}, drop b
     * for chart 2 and c for chart 1, result {a}. Without set, or with a null chart, the result is
     * empty.
     */
    protected Collection<String> addDataToChart(Map<String, Object> dataToAdd, boolean set, Chart chart) {
        Collection<String> removedIds = new ArrayList<>();
        if (chart != null) {
            if (set) {
                Map<String, Object> data = chart.getData();
                if (data != null) {
                    removedIds.addAll(data.keySet());
                }
                chart.setData(dataToAdd);
            } else {
                chart.addData(dataToAdd);
            }
            // Curves added to a secondary chart take the plot properties the main chart has for
            // the same ids, so one curve looks the same in every chart.
            if ((dataToAdd != null) && (chart != getMainChart())) {
                updateCurvesColors(chart, dataToAdd.keySet());
            }
        }
        if (set) {
            for (C tmp : chartList.values()) {
                Map<String, Object> chartData = tmp.getData();
                if (chartData != null) {
                    removedIds.removeAll(chartData.keySet());
                }
            }
        }
        return removedIds;
    }

    /**
     * Only ids the chart already holds are touched: new values replace theirs, ids in data that
     * the chart lacks are ignored. Example: chart {a, b}, data {b=v, c=w}, set true: chart becomes
     * {b=v} and the result is [a]; without set the chart only gets b updated and the result is
     * empty.
     */
    protected Collection<String> updateChartData(Map<String, Object> data, boolean set, Chart chart) {
        Collection<String> removedData = new ArrayList<>();
        if ((chart != null) && (data != null)) {
            // LinkedHashMap keeps the chart's own id order in what is applied back.
            Map<String, Object> dataToApply = new LinkedHashMap<>();
            Collection<String> ids = chart.getData().keySet();
            for (String id : ids) {
                if (id != null) {
                    Object value = data.get(id);
                    if (value == null) {
                        if (set) {
                            removedData.add(id);
                        }
                    } else {
                        dataToApply.put(id, value);
                    }
                }
            }
            if (set) {
                chart.setData(dataToApply);
            } else {
                chart.addData(dataToApply);
            }
        }
        return removedData;
    }

    /**
     * Removes the ids from every chart but keeps them in the data set and fit bookkeeping, unlike
     * removeData.
     */
    public void hideAll(Collection<String> data) {
        for (C c : chartList.values()) {
            c.removeData(data);
        }
    }

    /**
     * A number of 0 or below hides the ids in every chart; an unknown positive number hides
     * nothing.
     */
    public void hideInChart(Collection<String> data, int chartNumber) {
        if (chartNumber > 0) {
            C c = getChartByNumber(chartNumber);
            if (c != null) {
                c.removeData(data);
            }
        } else {
            hideAll(data);
        }
    }

    /**
     * Sets whether error indicators should be visible
     * 
     * @param ids The ids of the {@link DataView}s for which to set whether error indicators should be visible
     * @param visible Whether error indicators should be visible
     * @param chartNumber The number of the {@link Chart} that contains these {@link DataView}s
     */
    public void setErrorVisible(Collection<String> ids, boolean visible, int chartNumber) {
        if (ids != null) {
            // An unknown chart number gives null and the call then changes nothing.
            C chart = getChartByNumber(chartNumber);
            if (chart != null) {
                for (String id : ids) {
                    if (id != null) {
                        chart.setDataViewErrorVisible(id, visible);
                    }
                }
            }
        }
    }

    /**
     * 
     * @return Whether by default, error bars of new {@link DataView}s must be visible.
     */
    public boolean isErrorVisibleByDefault() {
        return errorVisibleByDefault;
    }

    /**
     * Sets whether by default, error bars of new {@link DataView}s must be visible.
     * 
     * @param errorVisibleByDefault Whether by default, error bars of new {@link DataView}s must be visible.
     */
    public void setErrorVisibleByDefault(boolean errorVisibleByDefault) {
        this.errorVisibleByDefault = errorVisibleByDefault;
        // Existing charts receive the new default here; charts created later get it in
        // afterChartCreation.
        for (C chart : getAllCharts()) {
            chart.setErrorVisibleByDefault(errorVisibleByDefault);
        }
    }

    protected C getChartByNumber(int chartNumber) {
        return chartNumberMap.get(Integer.valueOf(chartNumber));
    }

    public void setMainChartName(String name) {
        mainChart.setName(name);
    }

    /**
     * The sign of count picks the order: -3 yields the 3 rainbow colors reversed, 3 yields them in
     * generated order and 0 yields null. Reversing the list view from Arrays.asList reorders the
     * backing array in place.
     */
    protected CometeColor[] generateCometeColors(int count) {
        CometeColor[] result = null;
        if (count != 0) {
            boolean reverse;
            if (count < 0) {
                reverse = true;
                count = -count;
            } else {
                reverse = false;
            }
            Color[] temp = ColorUtils.generateRainbowColors(count);
            if (reverse) {
                Collections.reverse(Arrays.asList(temp));
            }
            if (temp != null) {
                result = new CometeColor[temp.length];
                for (int i = 0; i < temp.length; i++) {
                    result[i] = ColorTool.getCometeColor(temp[i]);
                }
            }
        }
        return result;
    }

    /**
     * The chart is named from the chart message followed by " #" and the number the chart itself
     * reports.
     */
    public C getNewEmptyChart() {
        C chart = generateNewChart();
        chart.setName(getMessage("ImPro.Data.Chart") + " #" + chart.getNumber());
        return chart;
    }

    protected abstract C generateNewChart();

    /**
     * Gives a freshly generated chart the shared settings and registers it; the chart is stored
     * under the current chartNumber before the counter moves on, so the first chart passed here
     * gets 1 and the next 2.
     */
    protected void afterChartCreation(C chart) {
        chart.setDataViewsSortedOnX(xDataSorted);
        chart.setErrorVisibleByDefault(isErrorVisibleByDefault());
        chart.addChartListener(chartListener);
        chart.setTransferHandler(new DataTransferHandler());
        chart.setCustomCometeColor(chartColors);
        chart.setCustomMarkerCometeColor(chartColors);
        chart.setCustomFillCometeColor(chartColors);
        chart.setXAxisName(xAxisName, xAxisName);
        // When no Y1 name is set yet, the first chart's own Y axis name is adopted and then reused
        // for every later chart.
        if(y1AxisName == null) {
            y1AxisName = chart.getYAxisName();
        }
        chart.setAxisName(y1AxisName, 0);
        chart.setYAxisName(y1AxisName);
        chart.setAxisName(y2AxisName, 1);
        chartNumberMap.put(chartNumber, chart);
        chartList.put(chart.getId(), chart);
        // The chart joins the listener list, so it receives the bounds-updated and curve-bound
        // events fired below.
        addPropertyChangeListener(chart);
        if (configurator != null) {
            configurator.configure(chart);
        }
        chartNumber++;
    }

    /**
     * An unknown chart number gives a null chart, so nothing is added and the result is empty.
     */
    public Collection<String> addDataToExistingChart(Map<String, Object> dataToAdd, boolean set, int chartNumber) {
        return addDataToChart(dataToAdd, set, getChartByNumber(chartNumber));
    }

    /**
     * Each chart's own removed ids are merged, then ids still shown in any chart are struck out
     * again, because each per-chart check ran before the charts after it were changed. Example: A
     * holds {x}, B holds {x}, set both to {y}: A's call returns nothing while B still shows x, B's
     * call returns {x}, and the final pass keeps {x}.
     */
    public Collection<String> addDataToAllCharts(Map<String, Object> dataToAdd, boolean set) {
        Collection<String> removedIds = new LinkedHashSet<>();
        for (C chart : chartList.values()) {
            removedIds.addAll(addDataToChart(dataToAdd, set, chart));
        }
        if (set) {
            for (C chart : chartList.values()) {
                Map<String, Object> chartData = chart.getData();
                if (chartData != null) {
                    removedIds.removeAll(chartData.keySet());
                }
            }
        }
        return removedIds;
    }

    /**
     * Same merge-then-filter scheme as addDataToAllCharts, using updateChartData so only ids each
     * chart already holds are changed.
     */
    public Collection<String> updateAllChartsData(Map<String, Object> data, boolean set) {
        Collection<String> removedIds = new LinkedHashSet<>();
        for (C chart : chartList.values()) {
            removedIds.addAll(updateChartData(data, set, chart));
        }
        if (set) {
            for (C chart : chartList.values()) {
                Map<String, Object> chartData = chart.getData();
                if (chartData != null) {
                    removedIds.removeAll(chartData.keySet());
                }
            }
        }
        return removedIds;
    }

    /**
     * The main chart is skipped since it is the source of the properties; ids must be non-null as
     * they are iterated directly.
     */
    protected void updateCurvesColors(Chart chart, Collection<String> ids) {
        if (chart != null && chart != getMainChart()) {
            for (String id : ids) {
                PlotProperties pp = getMainChart().getDataViewPlotProperties(id);
                chart.setDataViewPlotProperties(id, pp);
            }
        }
    }

    /**
     * Reads the properties from the first chart, in sorted order, that holds the id; null when no
     * chart holds it.
     */
    public PlotProperties getPlotPropertiesFromId(String id) {
        PlotProperties result = null;
        List<C> chartList = getChartsWhereDataIsPresent(id);
        if (chartList != null && !chartList.isEmpty()) {
            result = chartList.get(0).getDataViewPlotProperties(id);
        }
        return result;
    }

    /**
     * The data set is rebuilt from the charts first so that ids only now displayed are considered;
     * ids that already have stored properties keep them, so properties set by prepareChartForFit
     * are not overwritten.
     */
    public void updatePlotProperties() {
        refreshAllDisplayedData();
        for (String id : data) {
            if (!plotPropertiesMap.containsKey(id)) {
                List<C> chartList = getChartsWhereDataIsPresent(id);
                if ((chartList != null) && (!chartList.isEmpty())) {
                    setPlotPropertiesToData(id, chartList.get(0).getDataViewPlotProperties(id));
                }
            }
        }
    }

    /**
     * Restyles the curves already in the chart using a palette sized for the curves it will hold
     * once ids are added.
     */
    public void updatePlotPropertiesForResultCurvesBeforeAdd(int chartNumber, boolean exclusive, String... ids) {
        C chart = getChartByNumber(chartNumber);
        if (chart != null && ids != null) {
            Map<String, Object> chartData = chart.getData();
            if (chartData != null) {
                Set<String> dataSet = chartData.keySet();
                int colorCountSize;
                // Exclusive adds replace the chart's data, so only the new ids count; otherwise
                // new ids already present are not counted twice. Example: chart {a, b}, ids {b,
                // c}, not exclusive: 2 + 2 - 1 = 3 colors.
                if (exclusive) {
                    colorCountSize = ids.length;
                } else {
                    colorCountSize = dataSet.size() + ids.length;
                    for (String id : ids) {
                        if (dataSet.contains(id)) {
                            colorCountSize--;
                        }
                    }
                }
                resultCurvesPlotPropertiesManager.setColorCount(colorCountSize);
                resultCurvesPlotPropertiesManager.initColors();
                // Only curves already in the chart are styled here; the new ids get their
                // properties in updatePlotPropertiesForResultCurvesAfterAdd.
                for (String name : dataSet) {
                    int type = 0;
                    // Type becomes 1 when the name starts with any prefix in
                    // ImProFitUtils.Y2_NAMES and stays 0 otherwise.
                    for (String y2 : ImProFitUtils.Y2_NAMES) {
                        if (name.startsWith(y2)) {
                            type = 1;
                            break;
                        }
                    }
                    chart.setDataViewPlotProperties(name,
                            resultCurvesPlotPropertiesManager.getPlotProperties(type, name, null));
                }
            }
        }
    }

    /**
     * Restyles every curve in the chart with a palette sized to the curve count; dataAxis, when
     * given, overrides the axis choice of the names it lists and leaves the others at the
     * manager's choice.
     */
    public void updatePlotPropertiesForResultCurvesAfterAdd(int chartNumber, Map<String, Integer> dataAxis) {
        C chart = getChartByNumber(chartNumber);
        if (chart != null) {
            Map<String, Object> chartData = chart.getData();
            if (chartData != null) {
                resultCurvesPlotPropertiesManager.setColorCount(chartData.keySet().size());
                resultCurvesPlotPropertiesManager.initColors();
                for (String name : chartData.keySet()) {
                    int type = 0;
                    for (String y2 : ImProFitUtils.Y2_NAMES) {
                        if (name.startsWith(y2)) {
                            type = 1;
                            break;
                        }
                    }
                    PlotProperties properties = resultCurvesPlotPropertiesManager.getPlotProperties(type, name, null);
                    if (dataAxis != null) {
                        Integer axis = dataAxis.get(name);
                        if (axis != null) {
                            properties.setAxisChoice(axis.intValue());
                        }
                    }
                    chart.setDataViewPlotProperties(name, properties);
                }
            }
        }
    }

    /**
     * A number of 0 or below repaints every chart; an unknown positive number repaints nothing.
     */
    public void refreshChart(int chartNumber) {
        if (chartNumber > 0) {
            C chart = getChartByNumber(chartNumber);
            if (chart != null) {
                chart.repaint();
            }
        } else {
            for (C chart : getAllCharts()) {
                chart.repaint();
            }
        }
    }

    /**
     * Copies the curve, marker and error colors of one id onto another, each part only when both
     * sides have it. Both property objects come from plotPropertiesMap, not from a chart, and the
     * target's stored object is changed in place before being applied to the chart with the given
     * number or, for 0 or below, the main chart.
     */
    public void updateCurveColorFromIdToId(String originalId, String idWithSameColor, int chartNumber) {
        if (idWithSameColor != null) {
            PlotProperties originalPlotProperties = getDataViewPlotProperties(originalId);
            PlotProperties newPlotProperties = getDataViewPlotProperties(idWithSameColor);
            if (newPlotProperties != null && newPlotProperties.getCurve() != null && originalPlotProperties != null
                    && originalPlotProperties.getCurve() != null) {
                newPlotProperties.getCurve().setColor(originalPlotProperties.getCurve().getColor());
            }
            if (newPlotProperties != null && newPlotProperties.getMarker() != null && originalPlotProperties != null
                    && originalPlotProperties.getMarker() != null) {
                newPlotProperties.getMarker().setColor(originalPlotProperties.getMarker().getColor());
            }
            if (newPlotProperties != null && newPlotProperties.getError() != null && originalPlotProperties != null
                    && originalPlotProperties.getError() != null) {
                newPlotProperties.getError().setColor(originalPlotProperties.getError().getColor());
            }
            C chart = null;
            if (chartNumber > 0) {
                chart = getChartByNumber(chartNumber);
            } else {
                chart = getMainChart();
            }
            chart.setDataViewPlotProperties(idWithSameColor, newPlotProperties);
        }
    }

    /**
     * Needs setOperationTree to have been called, since the tree field starts null. For each tree
     * node matching the id only its last child is checked, and the first such child that is a
     * FitNode with data gives the result; null when none qualifies.
     */
    @Override
    public Fit getLastCreatedFit(String id) {
        Fit result = null;
        List<DefaultMutableTreeNode> correspondingNodes = operationTree.getCorrespondingNode(id);
        if (correspondingNodes != null && correspondingNodes.size() > 0) {
            search: for (DefaultMutableTreeNode node : correspondingNodes) {
                if (node != null) {
                    int count = node.getChildCount();
                    if (count > 0) {
                        TreeNode lastChild = node.getChildAt(count - 1);
                        if (lastChild instanceof FitNode) {
                            FitNode fitNode = (FitNode) lastChild;
                            if (fitNode.getData() != null) {
                                result = fitNode.getData();
                                break search;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Gives each id the marker style code 2 in the given chart.
     */
    public void activateMarkerInChart(C chart, Collection<String> ids) {
        for (String id : ids) {
            chart.setDataViewMarkerStyle(id, 2);
        }
    }

    public void removeDataFromChart(Collection<String> dataIdsToRemove, C chart) {
        chart.removeData(dataIdsToRemove);
    }

    /**
     * Removes the chart from the id map, the number map and the listener list; its number stays
     * used, and the active chart, data set and stored properties are left as they are.
     */
    public void removeChart(C c) {
        chartList.removeFromValue(c);
        chartNumberMap.values().remove(c);
        removePropertyChangeListener(c);
    }

    public C getChartWithId(String id) {
        if (id == null) {
            return null;
        } else {
            return chartList.get(id);
        }
    }

    public String getChartId(C chart) {
        return chartList.getKey(chart);
    }

    /**
     * Null ids or properties are ignored, so this cannot clear an entry.
     */
    public void setPlotPropertiesToData(String id, PlotProperties plotProperties) {
        if ((id != null) && (plotProperties != null)) {
            plotPropertiesMap.put(id, plotProperties);
        }
    }

    /**
     * Reads the stored properties, not the chart's current ones.
     */
    protected PlotProperties getDataViewPlotProperties(String id) {
        return plotPropertiesMap.get(id);
    }

    @Override
    public Map<String, Object> getDataFromIds(Collection<String> idList) {
        // A null collection becomes a null array, which yields an empty map.
        return getDataFromIds(idList == null ? null : idList.toArray(new String[idList.size()]));
    }

    /**
     * Values come from each chart's original data; when an id is in several charts, the value from
     * the later chart in sorted order replaces the earlier one. Ids found in no chart are absent
     * from the result.
     */
    public Map<String, Object> getDataFromIds(String... ids) {
        Map<String, Object> result = new HashMap<>();
        if (ids != null) {
            List<C> charts = getChartsWhereDataIsPresent(ids);
            for (C chart : charts) {
                for (String id : ids) {
                    if (chart != null && chart.getOriginalData() != null) {
                        Object object = chart.getOriginalData().get(id);
                        if (object != null) {
                            result.put(id, object);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A number of 0 or below reads the main chart.
     */
    public String[] getVisibleData(int chartNumber) {
        C chart = null;
        if (chartNumber > 0) {
            chart = getChartByNumber(chartNumber);
        } else {
            chart = getMainChart();
        }

        Collection<DataView> data = chart.getChartView().getVisibleDataViews(false);

        String ids[] = new String[data.size()];
        int index = 0;
        for (DataView view : data) {
            ids[index++] = view.getId();
        }
        return ids;
    }

    /**
     * Same chart choice as getVisibleData, listing the data views the chart view reports as not
     * visible.
     */
    public String[] getInVisibleData(int chartNumber) {
        C chart = null;
        if (chartNumber > 0) {
            chart = getChartByNumber(chartNumber);
        } else {
            chart = getMainChart();
        }

        Collection<DataView> data = chart.getChartView().getInVisibleDataViews(false);

        String ids[] = new String[data.size()];
        int index = 0;
        for (DataView view : data) {
            ids[index++] = view.getId();
        }
        return ids;
    }

    /**
     * Rebuilds the data set from every chart's original data and makes the fit delegate forget ids
     * that disappeared. Example: data {a, b}, charts now hold {b, c}: data becomes {b, c} and a is
     * forgotten.
     */
    public void refreshAllDisplayedData() {
        Collection<String> dataToClear = new ArrayList<String>(data);
        data.clear();
        for (C chart : chartList.values()) {
            if (chart != null && chart.getOriginalData() != null) {
                data.addAll(chart.getOriginalData().keySet());
            }
        }
        dataToClear.removeAll(data);
        if (!dataToClear.isEmpty()) {
            String[] idsToRemove = dataToClear.toArray(new String[dataToClear.size()]);
            fitDataManagerDelegate.forgetFits(idsToRemove);
        }
    }

    public C getActiveChart() {
        return activeChart;
    }

    /**
     * The active chart gets a 2-pixel gray line border and every other chart an empty one; the
     * argument must be non-null since it is dereferenced at once.
     */
    public void setActiveChart(C activeChart) {
        this.activeChart = activeChart;
        this.activeChart.setBorder(BorderFactory.createLineBorder(Color.GRAY, 2));
        for (C ch : getAllCharts()) {
            if (!activeChart.equals(ch)) {
                ch.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            }
        }
    }

    public String getY1AxisName() {
        return y1AxisName;
    }

    /**
     * A null name falls back to the default Y message; charts are only updated when
     * ObjectUtils.sameObject reports a change, and both axis index 0 and the Y axis name receive
     * it.
     */
    public void setY1AxisName(String y1AxisName) {
        if (y1AxisName == null) {
            y1AxisName = messageManager.getMessage("ImPro.View.Mode.Pixel.Text.Y");
        }
        if (!ObjectUtils.sameObject(y1AxisName, this.y1AxisName)) {
            this.y1AxisName = y1AxisName;
            for (C chart : chartList.values()) {
                chart.setAxisName(y1AxisName, 0);
                chart.setYAxisName(y1AxisName);
            }
        }
    }

    public String getY2AxisName() {
        return y2AxisName;
    }

    /**
     * Unlike Y1, a null Y2 name is kept as is and applied to axis index 1.
     */
    public void setY2AxisName(String y2AxisName) {
        if (!ObjectUtils.sameObject(y2AxisName, this.y2AxisName)) {
            this.y2AxisName = y2AxisName;
            for (C chart : chartList.values()) {
                chart.setAxisName(y2AxisName, 1);
            }
        }
    }

    public String getXAxisName() {
        return xAxisName;
    }

    /**
     * Change is detected on the full name only, so a new short name with the same full name is not
     * applied. Each chart is refreshed after its names change.
     */
    public void setXAxisNames(String fullName, String shortName) {
        if (!ObjectUtils.sameObject(fullName, xAxisName)) {
            xAxisName = fullName;
            for (C chart : chartList.values()) {
                chart.setXAxisName(fullName, shortName);
                chart.refresh(true);
            }
        }
    }

    public int getColorCount() {
        return colorCount;
    }

    /**
     * Rebuilds the palette and pushes it as curve, marker and fill colors to every chart; a
     * negative count reverses the order and 0 gives a null palette.
     */
    public void setColorCount(int colorCount) {
        this.colorCount = colorCount;
        chartColors = generateCometeColors(colorCount);
        for (C chart : chartList.values()) {
            chart.setCustomCometeColor(chartColors);
            chart.setCustomMarkerCometeColor(chartColors);
            chart.setCustomFillCometeColor(chartColors);
        }
    }

    public void setOperationTree(OperationTree operationTree) {
        this.operationTree = operationTree;
    }

    /**
     * A chart is added once when it holds any of the ids, and the list is sorted, so it can hold
     * several charts. A call with a single String binds to the single-id overload below, which
     * stops at the first chart.
     */
    public List<C> getChartsWhereDataIsPresent(String... ids) {
        List<C> result = new ArrayList<>();
        if (ids != null) {
            for (C chart : chartList.values()) {
                if (chart.getOriginalData() != null) {
                    for (String id : ids) {
                        if (id != null && chart.getOriginalData().containsKey(id)) {
                            result.add(chart);
                            break;
                        }
                    }
                }
            }
            Collections.sort(result);
        }
        return result;
    }

    /**
     * Charts are scanned in sorted order and the loop stops at the first one holding id, so the
     * list has at most one chart.
     */
    public List<C> getChartsWhereDataIsPresent(String id) {
        List<C> result = new ArrayList<>();
        if (id != null) {
            for (C chart : getAllCharts()) {
                if (chart.getOriginalData() != null) {
                    if (chart.getOriginalData().containsKey(id)) {
                        result.add(chart);
                        break;
                    }
                }
            }
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Stops at the first chart whose original data holds the id; false for a null id.
     */
    public boolean isDataPresentInAnyChart(String id) {
        boolean result = false;
        if (id != null) {
            for (C chart : chartList.values()) {
                if (chart.getOriginalData() != null) {
                    if (chart.getOriginalData().containsKey(id)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Falls back to the key itself when there is no message manager.
     */
    protected String getMessage(String key) {
        String result = key;
        if (messageManager != null) {
            result = messageManager.getMessage(key);
        }
        return result;
    }

    public C getMainChart() {
        return mainChart;
    }

    /**
     * Returns a new sorted list, so callers may change it without touching chartList.
     */
    public List<C> getAllCharts() {
        List<C> chartListTemp = new ArrayList<>(chartList.values());
        Collections.sort(chartListTemp);
        return chartListTemp;
    }

    public IChartConfigurator getConfigurator() {
        return configurator;
    }

    /**
     * On change, every existing chart is configured at once; later charts are configured in
     * afterChartCreation. Setting null does not undo earlier configuration.
     */
    public void setConfigurator(IChartConfigurator configurator) {
        if (!ObjectUtils.sameObject(configurator, this.configurator)) {
            this.configurator = configurator;
            if (configurator != null) {
                Collection<C> charts = getAllCharts();
                for (Chart chart : charts) {
                    configurator.configure(chart);
                }
            }
        }
    }

    public boolean isXDataSorted() {
        return xDataSorted;
    }

    /**
     * Only pushed to the charts when the value changes; new charts read it in afterChartCreation.
     */
    public void setXDataSorted(boolean xDataSorted) {
        if (xDataSorted != this.xDataSorted) {
            this.xDataSorted = xDataSorted;
            Collection<C> charts = getAllCharts();
            for (Chart chart : charts) {
                chart.setDataViewsSortedOnX(xDataSorted);
            }
        }
    }

    /**
     * Removes both fit bound bars from every chart; their ids stay in the data set until
     * refreshAllDisplayedData next runs.
     */
    public void hideRealTimeFitBounds() {
        List<String> bounds = new ArrayList<>();
        bounds.add(MIN_BOUND_FIT_PROPERTY);
        bounds.add(MAX_BOUND_FIT_PROPERTY);
        hideAll(bounds);
    }

    /**
     * Arms the shared listener for this chart and sets both flags before requesting the refresh,
     * so chartRefreshed sees them when the chart reports the refresh; the bound bars and event are
     * produced there, not here.
     */
    public void setDefaultBoundsToChart(C chart, boolean displayBounds) {
        chartListener.setChartToRefresh(chart);
        setBoundsNeedDisplay(displayBounds);
        setRefresh(true);
        chart.refresh(true);
    }

    /**
     * Reads the minimum and maximum of the scale of axis index 2; {0, 0} when the view, that axis
     * or its scale is missing.
     */
    protected double[] getDefaultBoundsForChart(C chart) {
        double[] boundsArray = { 0, 0 };
        if ((chart != null) && (chart.getChartView() != null)) {
            if ((chart.getChartView().getAxis(2) != null) && (chart.getChartView().getAxis(2).getScale() != null)) {
                boundsArray[0] = chart.getChartView().getAxis(2).getScale().getScaleMinimum();
                boundsArray[1] = chart.getChartView().getAxis(2).getScale().getScaleMaximum();
            }
        }
        return boundsArray;
    }

    /**
     * NaN or infinite bounds are ignored. The bound becomes a single point {bound, yMax} under the
     * min or max fit id, added without replacing other curves; for example a min bound of 3.5 with
     * yMax 120 adds MIN_BOUND_FIT_PROPERTY = [3.5, 120]. It is drawn in black with view type 1,
     * bar width 2 and fill style 0, named from a message, with its label hidden.
     */
    public void updateChartBound(C chart, double bound, boolean min) {
        if ((chart != null) && !Double.isNaN(bound) && !Double.isInfinite(bound)) {
            String id;
            String messageKey;
            if (min) {
                id = MIN_BOUND_FIT_PROPERTY;
                messageKey = "ImPro.Fit.Min.Curve";
            } else {
                id = MAX_BOUND_FIT_PROPERTY;
                messageKey = "ImPro.Fit.Max.Curve";
            }
            double yMax = getYMaxForChart(chart);
            Map<String, Object> boundsMap = new HashMap<>();
            boundsMap.put(id, new double[] { bound, yMax });
            addDataToChart(onlyAddFitBoundsData(boundsMap), false, chart);
            PlotProperties properties = new PlotProperties(CometeColor.BLACK);
            properties.setViewType(1);
            properties.getBar().setWidth(2);
            properties.getBar().setFillStyle(0);
            properties.getCurve().setName(messageManager.getMessage(messageKey));
            chart.setDataViewPlotProperties(id, properties);
            chart.setDataViewLabelVisible(id, false);
        }
    }

    /**
     * Converts the scale maximum of axis index 0 back with getUnScaledValue; 0 when the view, axis
     * or scale is missing.
     */
    protected double getYMaxForChart(C chart) {
        double yMax = 0;
        if ((chart != null) && (chart.getChartView() != null)) {
            if ((chart.getChartView().getAxis(0) != null) && (chart.getChartView().getAxis(0).getScale() != null)) {
                yMax = chart.getChartView().getAxis(0).getScale()
                        .getUnScaledValue(chart.getChartView().getAxis(0).getScale().getScaleMaximum());
            }
        }
        return yMax;
    }

    /**
     * Adds the fits' data (replacing the chart's data when exclusive), styles them, rebuilds the
     * data set and stored properties, then records each non-null fit with the delegate and in both
     * id maps. An unknown chart number adds nothing but the fits are still recorded; null fits
     * return an empty set.
     */
    public Collection<String> addFitsToExistingChart(int chartNumber, boolean exclusive, IViewScale selectedScale, Fit... fits) {
        Collection<String> removedIds;
        if (fits == null) {
            removedIds = new LinkedHashSet<>();
        } else {
            C chart = getChartByNumber(chartNumber);
            removedIds = addDataToChart(onlyAddFitData(selectedScale, fits), exclusive, chart);
            prepareChartForFit(chart, fits);
            updatePlotProperties();
            for (Fit fit : fits) {
                if (fit != null) {
                    fitDataManagerDelegate.registerFits(fit);
                    Collection<String> idsFromNode = ImProFitUtils.getLinkedIds(fit);
                    if (idsFromNode != null && !idsFromNode.isEmpty()) {
                        for (String experimentalCurveId : idsFromNode) {
                            if (experimentalCurveId != null) {
                                // Each linked experimental curve id gets a set of fits, so the
                                // same fit added twice is listed once.
                                Collection<Fit> associatedfits = experimentalCurveIdToFitList.get(experimentalCurveId);
                                if (associatedfits == null) {
                                    associatedfits = new LinkedHashSet<>();
                                    experimentalCurveIdToFitList.put(experimentalCurveId, associatedfits);
                                }
                                associatedfits.add(fit);
                            }
                        }
                    }

                    // The fit's set of ids holds its experiment, theoric and error ids plus its
                    // linked ids, without duplicates.
                    Collection<String> associatedIdsList = associedFitsIdsMap.get(fit);
                    if (associatedIdsList == null) {
                        associatedIdsList = new LinkedHashSet<>();
                        associedFitsIdsMap.put(fit, associatedIdsList);
                    }
                    associatedIdsList.add(fit.getExperimentId());
                    associatedIdsList.add(fit.getTheoricId());
                    associatedIdsList.add(fit.getErrorId());
                    Collection<String> ids = ImProFitUtils.getLinkedIds(fit);
                    if (!ids.isEmpty()) {
                        associatedIdsList.addAll(ids);
                    }
                }
            }
        }
        return removedIds;
    }

    /**
     * For every chart, styles the fits then adds a freshly built data map; unlike
     * addFitsToExistingChart it leaves both id maps and stored properties of other ids untouched.
     * With exclusive, the result is the ids the charts held before and no chart holds afterwards.
     */
    public Collection<String> addFitsToAllCharts(boolean exclusive, IViewScale selectedScale, Fit... fits) {
        Collection<String> removedIds = new LinkedHashSet<>();
        for (C chart : chartList.values()) {
            if (exclusive) {
                Map<String, Object> chartData = chart.getData();
                if (chartData != null) {
                    removedIds.addAll(chartData.keySet());
                }
            }
            prepareChartForFit(chart, fits);
            addDataToChart(onlyAddFitData(selectedScale, fits), exclusive, chart);
        }
        fitDataManagerDelegate.registerFits(fits);
        if (exclusive) {
            for (C chart : chartList.values()) {
                Map<String, Object> chartData = chart.getData();
                if (chartData != null) {
                    removedIds.removeAll(chartData.keySet());
                }
            }
        }
        return removedIds;
    }

    /**
     * A new FitPlotPropertiesManager is made on each call, so colors restart from initColors every
     * time. Experiment, theoric and error ids get types 1, 2 and 0, and their properties are
     * stored both in the chart and in plotPropertiesMap, which keeps updatePlotProperties from
     * replacing them.
     */
    protected void prepareChartForFit(C chart, Fit... fits) {
        if (chart != null && fits != null) {
            FitPlotPropertiesManager plotPropertiesManager = new FitPlotPropertiesManager();
            plotPropertiesManager.initColors();
            chart.setUseDisplayNameForDataSaving(true);
            chart.setRefreshLater(true);
            chart.setAutoHighlightOnLegend(true);
            chart.setManagementPanelVisible(false);
            chart.setFreezePanelVisible(false);
            for (Fit fit : fits) {
                if (fit != null) {
                    PlotProperties experiencePlotProperties = plotPropertiesManager.getPlotProperties(1,
                            fit.getExperimentName(), true);
                    PlotProperties theoricPlotProperties = plotPropertiesManager.getPlotProperties(2, fit.getTheoricName(),
                            true);
                    PlotProperties errorPlotProperties = plotPropertiesManager.getPlotProperties(0, fit.getErrorName(),
                            true);

                    chart.setDataViewPlotProperties(fit.getExperimentId(), experiencePlotProperties);
                    chart.setDataViewPlotProperties(fit.getTheoricId(), theoricPlotProperties);
                    chart.setDataViewPlotProperties(fit.getErrorId(), errorPlotProperties);

                    setPlotPropertiesToData(fit.getExperimentId(), experiencePlotProperties);
                    setPlotPropertiesToData(fit.getTheoricId(), theoricPlotProperties);
                    setPlotPropertiesToData(fit.getErrorId(), errorPlotProperties);
                }

            }
        }
    }

    /**
     * Clears the previous preview from every chart and the bookkeeping, then adds the new fits'
     * data to the chosen chart and remembers its ids for the next call; null or empty fits only
     * clear. Stored properties are refreshed at the end in every case.
     */
    public void previewFitsInChart(int chartNumber, IViewScale selectedScale, Fit... fits) {
        hideAll(previewedFitsProcessed);
        removeData(previewedFitsProcessed);
        C chart = getChartByNumber(chartNumber);
        if (fits != null && fits.length > 0) {
            Map<String, Object> data = onlyAddFitData(selectedScale, fits);
            addDataToChart(data, false, chart);
            previewedFitsProcessed.addAll(data.keySet());
            prepareChartForFit(chart, fits);
            for (Fit fit : fits) {
                addDataToChart(onlyAddFitData(selectedScale, fit), false, chart);
            }
        }
        updatePlotProperties();
    }

    /**
     * Only charts holding one of a fit's three ids are highlighted for that fit; each affected
     * chart is gathered in a set so it is repainted once.
     */
    public void highlightFits(boolean highlighted, Fit... fits) {
        if (fits != null) {
            Set<C> charts = new LinkedHashSet<>();
            for (Fit fit : fits) {
                if (fit != null) {
                    List<C> chartList = getChartsWhereDataIsPresent(fit.getExperimentId(), fit.getTheoricId(),
                            fit.getErrorId());
                    for (C chart : chartList) {
                        chart.setDataViewsHighlighted(highlighted, false,
                                new String[] { fit.getExperimentId(), fit.getTheoricId(), fit.getErrorId() });
                        charts.add(chart);
                    }
                }
            }
            for (C chart : charts) {
                chart.repaint();
            }
            charts.clear();
        }
    }

    /**
     * Applies the highlight to every chart, whether or not it holds the ids.
     */
    public void highlightIds(Collection<String> ids, boolean highlighted, boolean exclusive) {
        if (ids != null) {
            String[] idsArray = new String[ids.size()];
            idsArray = ids.toArray(idsArray);
            for (C chart : getAllCharts()) {
                chart.setDataViewsHighlighted(highlighted, true, exclusive, idsArray);
            }
        }
    }

    /**
     * Collects the experiment, theoric and error ids of each non-null fit; null or empty input
     * still calls highlightIds with an empty collection.
     */
    public void highlightFits(boolean highlighted, boolean exclusive, Fit... fits) {
        Collection<String> ids = new ArrayList<>();
        if (fits != null) {
            for (Fit fit : fits) {
                if (fit != null) {
                    ids.add(fit.getExperimentId());
                    ids.add(fit.getTheoricId());
                    ids.add(fit.getErrorId());
                }
            }
        }
        highlightIds(ids, highlighted, exclusive);
    }

    protected boolean needsRefresh() {
        return needRefresh;
    }

    protected void setRefresh(boolean refresh) {
        needRefresh = refresh;
    }

    protected boolean isBoundsNeedDisplay() {
        return boundsNeedDisplay;
    }

    protected void setBoundsNeedDisplay(boolean needDisplay) {
        this.boundsNeedDisplay = needDisplay;
    }

    /**
     * Null and already registered listeners are ignored, so a listener is notified at most once
     * per event.
     */
    public void addPropertyChangeListener(final PropertyChangeListener listener) {
        if ((listener != null) && !propertyChangeListeners.contains(listener)) {
            propertyChangeListeners.add(listener);
        }
    }

    public void removePropertyChangeListener(final PropertyChangeListener listener) {
        propertyChangeListeners.remove(listener);
    }

    /**
     * Only charts currently in chartList are removed; any other registered listener stays.
     */
    public void removeAllPropertyChangeListeners() {
        for (C chart : getAllCharts()) {
            removePropertyChangeListener(chart);
        }
    }

    /**
     * One instance is shared by every chart; its single chartToRefresh slot means only the chart
     * last armed by setDefaultBoundsToChart is handled.
     */
    protected class ChartListener implements IChartListener {

        private volatile C chartToRefresh = null;

        public ChartListener() {
            super();
        }

        @Override
        public void chartRefreshed() {
            // Acts only when a refresh is pending and a chart is armed; the flag is cleared before
            // any work, so a further callback, such as one following the bar updates below, finds
            // nothing pending.
            if (needsRefresh() && (chartToRefresh != null)) {
                setRefresh(false);
                // Example: if the scale of axis index 2 spans 0 to 50, the bars go at 0 and 50 and
                // the event carries {0, 50}.
                double[] boundsArray = getDefaultBoundsForChart(chartToRefresh);
                if (isBoundsNeedDisplay()) {
                    setBoundsNeedDisplay(false);
                    updateChartBound(chartToRefresh, boundsArray[0], true);
                    updateChartBound(chartToRefresh, boundsArray[1], false);
                }
                // The event is fired even when no bars were drawn, and the armed chart is then
                // released.
                firePropertyChange(chartToRefresh, boundsArray);
                chartToRefresh = null;
            }
        }

        private void setChartToRefresh(C chartToRefresh) {
            this.chartToRefresh = chartToRefresh;
        }

    }

    /**
     * Notifies the registered {@link PropertyChangeListener}s that the bounds of the given chart were updated
     * 
     * @param chart
     *            the chart whose bounds were updated
     * @param boundsArray
     *            the new bounds (min, max)
     */
    protected void firePropertyChange(C chart, double[] boundsArray) {
        if ((propertyChangeListeners != null) && !propertyChangeListeners.isEmpty() && (boundsArray != null)
                && (boundsArray.length == 2)) {
            // The chart is the event source and the old value is null; events are only sent for
            // two-element arrays.
            final PropertyChangeEvent evt = new PropertyChangeEvent(chart, BOUNDS_UPDATED_PROPERTY, null, boundsArray);
            for (final PropertyChangeListener pcl : propertyChangeListeners) {
                pcl.propertyChange(evt);
            }
        }
    }

    protected void removeBarsForAllListeners() {

    }

    /**
     * Names containing "Min : " are checked first, so a name with both markers is treated as a min
     * bound; names with neither send nothing.
     */
    public void notifyAllListeners(String displayName, Double value) {
        if (null != displayName) {
            if (displayName.contains("Min : ")) {
                firePropertyChange(displayName, value, true);
            } else if (displayName.contains("Max : ")) {
                firePropertyChange(displayName, value, false);
            }

        }
    }

    /**
     * Notifies the registered {@link PropertyChangeListener}s of a new curve bound
     * 
     * @param displayName
     *            the display name, from which the curve index is deduced
     * @param bound
     *            the bound value
     * @param min
     *            whether it is the min bound
     */
    protected void firePropertyChange(String displayName, Double bound, boolean min) {
        Integer index = -1;
        if ((propertyChangeListeners != null) && !propertyChangeListeners.isEmpty()) {
            PropertyChangeEvent evt = null;
            if (displayName != null) {
                // The event source is the 1-based position found in the name; for example "Max :
                // Third" maps to THIRD, index 3, and sends MAX_BOUND_CURVE_PROPERTY with the bound
                // as new value.
                index = getIndexPosition(TypePos.fromTypeName(displayName));
                if (min) {
                    evt = new PropertyChangeEvent(index, MIN_BOUND_CURVE_PROPERTY, null, bound);
                } else {
                    evt = new PropertyChangeEvent(index, MAX_BOUND_CURVE_PROPERTY, null, bound);
                }
                for (final PropertyChangeListener pcl : propertyChangeListeners) {
                    pcl.propertyChange(evt);
                }
            }
        }
    }

    /**
     * TypePos have the following values :<br>
     * {@link #FIRST}<br>
     * {@link #SECOND}<br>
     * {@link #THIRD}<br>
     * {@link #FOURTH}<br>
     * {@link #FIFTH}<br>
     * {@link #SIXTH}<br>
     * {@link #SEVENTH}<br>
     * {@link #EIGHTH}<br>
     * {@link #NINTH}<br>
     * {@link #TENTH}<br>
     * {@link #ELEVENTH}<br>
     * {@link #TWELFTH}<br>
     * 
     */
    public enum TypePos {
        /** First index */
        FIRST("First"),
        /** Second index */
        SECOND("Second"),
        /** third index */
        THIRD("Third"),
        /** fourth index */
        FOURTH("Fourth"),
        /** fifth index */
        FIFTH("Fifth"),
        /** sixth index */
        SIXTH("Sixth"),
        /** seventh index */
        SEVENTH("Seventh"),
        /** eighth index */
        EIGHTH("Eighth"),
        /** Ninth index */
        NINTH("Ninth"),
        /** TENTH index */
        TENTH("Tenth"),
        /** ELEVENTH index */
        ELEVENTH("Eleventh"),
        /** Twelfth index */
        TWELFTH("Twelfth");

        /**
         * Text searched for in display names by fromTypeName; matching is case sensitive.
         */
        private String typeName;

        private TypePos(String propName) {
            this.typeName = propName;
        }

        /**
         * @return Returns the name of this {@link TypePos}.
         */
        public String getTypeName() {
            return typeName;
        }

        /**
         * Every constant is tested in declaration order and the last one whose name the text
         * contains wins, so "First and Second" gives SECOND; text with no match gives FIRST. The
         * text must be non-null.
         */
        public static TypePos fromTypeName(String x) {
            TypePos currentType = FIRST;
            for (TypePos tmpType : TypePos.values()) {
                if (x.contains(tmpType.getTypeName())) {
                    currentType = tmpType;
                }
            }
            return currentType;
        }
    };


    /**
     * Each constant maps to its ordinal plus one, so FIRST is 1 and TWELFTH is 12.
     */
    public int getIndexPosition(TypePos type) {
        int indexPos = -1;
        switch (type) {
            case FIRST:
                indexPos = 1;
                break;
            case SECOND:
                indexPos = 2;
                break;
            case THIRD:
                indexPos = 3;
                break;
            case FOURTH:
                indexPos = 4;
                break;
            case FIFTH:
                indexPos = 5;
                break;
            case SIXTH:
                indexPos = 6;
                break;
            case SEVENTH:
                indexPos = 7;
                break;
            case EIGHTH:
                indexPos = 8;
                break;
            case NINTH:
                indexPos = 9;
                break;
            case TENTH:
                indexPos = 10;
                break;
            case ELEVENTH:
                indexPos = 11;
                break;
            case TWELFTH:
                indexPos = 12;
                break;
            default:
                indexPos = 1;
                break;
        }
        return indexPos;
    }

    @Override
    public Collection<String> getExperimentalCurveFromFit(Fit fit) {
        return fitDataManagerDelegate.getExperimentalCurveFromFit(fit);
    }

    /**
     * Returns the stored set itself, so changes by the caller affect the map; null when the id was
     * never linked. Entries are added by addFitsToExistingChart and are not removed by removeData.
     */
    public Collection<Fit> getFitsAssociatedToExperimentalCurve(String id) {
        return experimentalCurveIdToFitList.get(id);
    }

    @Override
    public Fit getFitObjectFromFittheoricId(String id) {
        return fitDataManagerDelegate.getFitObjectFromFittheoricId(id);
    }

    @Override
    public boolean isExperimentalId(String id) {
        return fitDataManagerDelegate.isExperimentalId(id);
    }

    @Override
    public boolean isFitId(String id) {
        return fitDataManagerDelegate.isFitId(id);
    }

    @Override
    public boolean isFitTheoricId(String id) {
        return fitDataManagerDelegate.isFitTheoricId(id);
    }
}
