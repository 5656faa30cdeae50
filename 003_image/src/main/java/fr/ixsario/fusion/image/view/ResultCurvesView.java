/*
 * Manages a docking area that holds a "no data" placeholder label and one or more
 * ResultCurvesChart views. Chart contents live in the ResultCurvesChartManager, and this class
 * switches which dock views are visible. Callers first run initDockingViews to register the
 * placeholder and the main chart views. The display methods then gather ResultCurvesData into maps
 * keyed by id through fillData and hand them to treatData, which picks a manager operation by
 * chart number, refreshes the plot and reveals the chart. One listener on every chart view removes
 * or activates charts in the manager, and showing the placeholder hides the main chart while
 * showing any other view hides the placeholder.
 */
package fr.ixsario.fusion.image.view;

import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.docking.event.ViewEvent;
import fr.ixsario.docking.listener.IViewListener;
import fr.ixsario.docking.view.IView;
import fr.ixsario.docking.view.IViewFactory;
import fr.ixsario.fusion.data.macro.fit.ResultCurvesData;
import fr.ixsario.fusion.image.manager.chart.ResultCurvesChartManager;
import fr.ixsario.fusion.image.util.Axis;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.chart.ResultCurvesChart;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ResultCurvesView {

    public static final String COMMON_RESULT_CURVES_CHART_DATA_ID =  "resultCurvesChartData";
    public static final String COMMON_NO_DATA_ID = "noData";

    /**
     * Set by initDockingViews and read again by addNewEmptyChart, so charts added later get the
     * same background choice as the initial views.
     */
    protected boolean colorsEnabled;
    protected final MessageManager messageManager;
    protected final MessageManager defaultMessageManager;
    protected final String applicationId;
    protected String applicationName;
    protected final JComponent viewerPanel;
    protected final IViewFactory viewFactory;
    protected final ResultCurvesChartManager chartManager;
    protected final String resultChartDataId;
    protected final String noDataId;
    /**
     * One listener instance is shared by the main chart view and by each view created in
     * addNewEmptyChart.
     */
    protected final IViewListener viewListener;

    protected final JLabel noDataLabel;

    public ResultCurvesView(MessageManager messageManager,
                            MessageManager defaultMessageManager,
                            String applicationId,
                            String applicationName,
                            JComponent viewerPanel,
                            IViewFactory viewFactory,
                            ResultCurvesChartManager chartManager) {
        // Both dock ids get the same per-instance suffix. showData, updateViewsVisibility and the
        // listener compare incoming ids against these exact strings, so any view lookup must use
        // them as built here.
        String instanceId = CometeUtils.generateIdForClass(getClass());
        this.resultChartDataId =  COMMON_RESULT_CURVES_CHART_DATA_ID + instanceId;
        this.noDataId = COMMON_NO_DATA_ID + instanceId;
        this.colorsEnabled = false;
        this.messageManager = messageManager;
        this.defaultMessageManager = defaultMessageManager;
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.viewerPanel = viewerPanel;
        this.viewFactory = viewFactory;
        this.chartManager = chartManager;
        noDataLabel = new JLabel(getMessage("ImPro.Data.No"), SwingConstants.CENTER);
        viewListener = new IViewListener() {
            @Override
            public void viewChanged(ViewEvent e) {
                if (e != null) {
                    IView sourceView = e.getSource();
                    // Only views whose id is a String are handled, because chart lookups in the
                    // manager take String ids.
                    if ((sourceView != null) && (sourceView.getId() instanceof String)) {
                        String id = (String) sourceView.getId();
                        switch (e.getReason()) {
                            // Reason 0: the matching chart is dropped from the manager, except the
                            // main chart, whose dock id is skipped here. An id with no chart in
                            // the manager is ignored.
                            case 0 : {
                                if (!resultChartDataId.equals(id)) {
                                    ResultCurvesChart toRemove = chartManager.getChartWithId(id);
                                    if (toRemove != null) {
                                        chartManager.removeChart(toRemove);
                                    }
                                }
                                break;
                            }
                            // Reason 1: the main chart is fetched directly because it was
                            // registered under resultChartDataId in initDockingViews, not under
                            // its own chart id.
                            case 1 : {
                                ResultCurvesChart toSetActive;
                                if (resultChartDataId.equals(id)) {
                                    toSetActive = chartManager.getMainChart();
                                } else {
                                    toSetActive = chartManager.getChartWithId(id);
                                }
                                if (toSetActive != null) {
                                    setActiveChart(toSetActive);
                                }
                                break;
                            }
                            default:
                                // nothing
                                break;
                        }
                    }
                }
            }
        };
        // Runs after noDataLabel is created, since it styles that label.
        initViewerPanel();
    }

    protected void initViewerPanel() {
        noDataLabel.setBackground(ImProUtils.OPERATION_COLOR);
        noDataLabel.setOpaque(true);
        noDataLabel.setVerticalAlignment(SwingConstants.CENTER);
        viewerPanel.setBackground(ImProUtils.OPERATION_COLOR);
    }

    /**
     * Must run before the display methods, because showData and hideData look views up in the
     * factory by the ids registered here. With no factory nothing is registered, and later
     * visibility calls do nothing.
     */
    public void initDockingViews(boolean colorsEnabled) {
        this.colorsEnabled = colorsEnabled;
        if (viewFactory != null) {
            // The placeholder view has no icon and no listener, so its events never reach the
            // chart manager.
            IView view = viewFactory.addView(getMessage("ImPro.Data.No"),
                    null, noDataLabel, noDataId, viewerPanel);
            if (colorsEnabled && (view != null)) {
                view.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            // The main chart is registered under resultChartDataId rather than its chart id and is
            // made non-closable. The listener also refuses to remove it.
            view = viewFactory.addView(chartManager.getMainChart().getName(),
                    ResultView.CHART_ICON, chartManager.getMainChart(), resultChartDataId, viewerPanel);
            view.setClosable(false);
            view.addViewListener(viewListener);
            if (colorsEnabled && (view != null)) {
                view.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
        }
        // Starts with the placeholder showing, which also hides the main chart view.
        showData(noDataId);
    }

    /**
     * A chart counts as showing data if it is held or not empty, and every chart failing both
     * tests has its view hidden. Example: with one empty chart and one held chart, the empty one
     * is hidden and the placeholder is not shown. With both empty, both are hidden and the
     * placeholder is shown. Charts that are not empty are not re-shown here.
     */
    public void updateViewsVisibility() {
        boolean chartEmpty = true;
        for (ResultCurvesChart chart : chartManager.getAllCharts()) {
            if (chart.isHeld() || (!chart.isEmpty())) {
                chartEmpty = false;
            } else {
                hideData(chart.getId());
            }
        }
        if (chartEmpty) {
            showData(noDataId);
        }
    }

    /**
     * Example: showData(noDataId) hides the main chart, then shows the placeholder only if
     * viewerPanel is currently visible. showData with a chart id hides the placeholder and always
     * shows that view. An unknown id yields a null view, which setViewVisible ignores.
     */
    protected void showData(String id) {
        if (viewFactory != null) {
            boolean canShow;
            if (noDataId.equals(id)) {
                hideChart();
                canShow = viewerPanel.isVisible();
            } else {
                canShow = true;
                hideData(noDataId);
            }
            if (canShow) {
                setViewVisible(viewFactory.getView(id), true);
            }
        }
    }

    /**
     * Returns the ids the manager reports as removed, in insertion order and without duplicates.
     * The result is empty when resultData is null or empty, and then nothing is sent to the
     * manager. Passes later=true, so the plot update is deferred to the event dispatch thread when
     * called from another thread.
     */
    public Collection<String> displayDataArrayInResultCurvesChart(Collection<ResultCurvesData> resultData, int chartNumber,
            boolean exclusive) {
        Collection<String> removedIds = new LinkedHashSet<String>();
        if (resultData != null && !resultData.isEmpty()) {
            Map<String, Object> chartData = new HashMap<String, Object>();
            Map<String, Integer> dataAxis = new HashMap<String, Integer>();
            Map<String, String[]> infoMap = new HashMap<String, String[]>();
            boolean added = false;
            for (ResultCurvesData data : resultData) {
                added = fillData(data, chartData, dataAxis, infoMap, added);
            }
            treatData(chartData, dataAxis, infoMap, added, exclusive, removedIds, chartNumber, true);
        }
        return removedIds;
    }

    /**
     * Unlike the collection form, this runs the plot update on the calling thread and drops the
     * removed ids. A null array does nothing, but an empty array still reaches treatData, which
     * refreshes and shows the chart without adding data.
     */
    public void displayDataInResultCurvesChart(int chartNumber, boolean exclusive, ResultCurvesData... dataToAdd) {
        if (dataToAdd != null) {
            boolean added = false;
            Map<String, Object> chartData = new HashMap<String, Object>();
            Map<String, Integer> dataAxis = new HashMap<String, Integer>();
            Map<String, String[]> infoMap = new HashMap<String, String[]>();
            for (ResultCurvesData data : dataToAdd) {
                added = fillData(data, chartData, dataAxis, infoMap, added);
            }
            treatData(chartData, dataAxis, infoMap, added, exclusive, null, chartNumber, false);
        }
    }

    /**
     * Flattens one data object into the three maps under the id key plus idSuffix, so key "fit"
     * with suffix "_1" gives "fit_1". Keys with null values are skipped. The added flag is passed
     * through successive calls and only ever turns true, so it reports whether the whole batch
     * collected any value. Duplicate ids keep the last value seen.
     */
    protected boolean fillData(ResultCurvesData data, Map<String, Object> chartData,
            Map<String, Integer> dataAxis, Map<String, String[]> infoMap, boolean added) {
        if (data != null) {
            Collection<String> keys = data.getPersistingKeys();
            if (keys != null) {
                for (String key : keys) {
                    Object value = data.getPersistingData(key);
                    if (value != null) {
                        added = true;
                        String id = key + data.getIdSuffix();
                        chartData.put(id, value);
                        // An axis that fails to parse leaves any earlier axis entry for this id in
                        // place.
                        Axis axis = Axis.parseAxis(data.getAxis(key));
                        if (axis != null) {
                            dataAxis.put(id, axis.getAxis());
                        }
                        String[] info = data.getInfo();
                        // A null info clears an info entry that earlier data in this batch put for
                        // the same id.
                        if (info == null) {
                            infoMap.remove(id);
                        } else {
                            infoMap.put(id, info);
                        }
                    }
                }
            }
        }
        return added;
    }

    /**
     * Chooses the manager call by chartNumber: -1 uses updateAllChartsData, 0 uses
     * addDataToAllCharts, and any other number uses addDataToExistingChart for that chart. Each is
     * followed by the matching info update. When removedIds is null, the removed ids the manager
     * returns are dropped.
     */
    protected void treatData(Map<String, Object> chartData, final Map<String, Integer> dataAxis, Map<String, String[]> infoMap,
            boolean added, boolean exclusive, Collection<String> removedIds, final int chartNumber, boolean later) {
        if (added) {
            switch (chartNumber) {
                case -1: {
                    if (removedIds == null) {
                        chartManager.updateAllChartsData(chartData, exclusive);
                    } else {
                        removedIds.addAll(chartManager.updateAllChartsData(chartData, exclusive));
                    }
                    chartManager.setAllChartsInfo(infoMap);
                    break;
                }
                case 0: {
                    if (removedIds == null) {
                        chartManager.addDataToAllCharts(chartData, exclusive);
                    } else {
                        removedIds.addAll(chartManager.addDataToAllCharts(chartData, exclusive));
                    }
                    chartManager.setAllChartsInfo(infoMap);
                    break;
                }
                default: {
                    if (removedIds == null) {
                        chartManager.addDataToExistingChart(chartData, exclusive, chartNumber);
                    } else {
                        removedIds.addAll(chartManager.addDataToExistingChart(chartData, exclusive,
                                chartNumber));
                    }
                    chartManager.setChartInfo(infoMap, chartNumber);
                    break;
                }
            }
        }
        // The plot-property update and refresh run even when nothing was added, so the axis
        // settings for chartNumber are reapplied in every case. dataAxis is final because the
        // deferred runnable reads it.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                chartManager.updatePlotPropertiesForResultCurvesAfterAdd(chartNumber, dataAxis);
                chartManager.refreshChart(chartNumber);
            }
        };
        // Runs inline when later is false or when already on the event dispatch thread. Otherwise
        // it is queued and may run after showChart below.
        if (!later || SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
        showChart();
    }

    protected void showChart() {
        showData(resultChartDataId);
    }

    protected void hideChart() {
        hideData(resultChartDataId);
    }

    protected void hideData(Object id) {
        if (viewFactory != null) {
            setViewVisible(viewFactory.getView(id), false);
        }
    }

    /**
     * Builds the same key plus idSuffix ids that fillData uses, so it targets the curves added
     * from the given data. The manager call and refresh happen only when some id was found, but
     * visibility is recomputed every time, hiding charts that are now neither held nor non-empty.
     */
    public void hideInChart(int chartNumber, ResultCurvesData... toHide) {
        Collection<String> ids = new ArrayList<String>();
        for (ResultCurvesData data : toHide) {
            if (data != null) {
                Collection<String> keys = data.getPersistingKeys();
                if (keys != null) {
                    for (String key : keys) {
                        ids.add(key + data.getIdSuffix());
                    }
                }
            }
        }
        if (!ids.isEmpty()) {
            chartManager.hideInChart(ids, chartNumber);
            chartManager.refreshChart(chartNumber);
            ids.clear();
        }
        updateViewsVisibility();
    }

    protected void setViewVisible(IView view, boolean visible) {
        if (view != null) {
            view.setVisible(visible);
        }
    }

    /**
     * A new chart gets a closable view registered under its own chart id with the shared listener,
     * so reason-0 events for it remove it from the manager. Showing it also hides the placeholder.
     * When the manager supplies no chart, no view is added and null is returned.
     */
    public ResultCurvesChart addNewEmptyChart() {
        ResultCurvesChart chart = chartManager.getNewEmptyChart();
        if (chart != null) {
            IView view = viewFactory.addView(chart.getName(), ResultView.CHART_ICON, chart, chart.getId(), viewerPanel);
            view.setClosable(true);
            view.addViewListener(viewListener);
            if (colorsEnabled && (view != null)) {
                view.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            showData(chart.getId());
        }
        return chart;
    }

    public void highlightIds(Collection<String> toHighlight, boolean highlighted, boolean exclusive) {
        chartManager.highlightIds(toHighlight, highlighted, exclusive);
        chartManager.refreshChart(0);
    }

    protected String getMessage(String key) {
        return messageManager.getMessage(key);
    }

    public JComponent getViewerPanel() {
        return viewerPanel;
    }

    public ResultCurvesChart getMainChart() {
        return chartManager.getMainChart();
    }

    public String getResultChartDataId() {
        return resultChartDataId;
    }

    public boolean isIdDisplayedInAnyChart(String id) {
        return chartManager.isDataPresentInAnyChart(id);
    }

    /**
     * @see ResultCurvesChartManager#getChartsWhereDataIsPresent(String[])
     */
    public List<ResultCurvesChart> getChartsWhereDataIsPresent(Collection<String> idList) {
        // A null collection is passed on as a null array, leaving that case to the manager.
        String[] ids;
        if (idList == null) {
            ids = null;
        } else {
            ids = idList.toArray(new String[idList.size()]);
        }
        return chartManager.getChartsWhereDataIsPresent(ids);
    }

    /**
     * @see ResultCurvesChartManager#getChartsWhereDataIsPresent(String[])
     */
    public List<ResultCurvesChart> getChartsWhereDataIsPresent(String...ids) {
        return chartManager.getChartsWhereDataIsPresent(ids);
    }

    public JLabel getNoDataLabel() {
        return noDataLabel;
    }

    public ResultCurvesChart getActiveChart() {
        return chartManager.getActiveChart();
    }

    public List<ResultCurvesChart> getAllCharts() {
        return chartManager.getAllCharts();
    }

    protected void setActiveChart(ResultCurvesChart activeChart) {
        chartManager.setActiveChart(activeChart);
    }

}
