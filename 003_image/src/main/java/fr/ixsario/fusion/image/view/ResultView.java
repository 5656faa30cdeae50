/*
 * Shows processing results in docking views: a "no data" label, an image-stack panel, a main chart
 * plus any extra charts managed by ChartManager, and a single-image panel. Chart data is passed to
 * ChartManager, while image and image-stack results are kept in concurrent maps keyed by name,
 * with a combo box listing the names. When the selected result changes and display is not forced,
 * the new data goes into a waiting map, and a java.util.Timer task applies it about once per
 * period. Build the object first, then call initDockingViews to register the views, then use
 * startTask and stopTask to run the timer.
 */
package fr.ixsario.fusion.image.view;

import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.comete.definition.widget.IImageViewer;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.comete.swing.Chart;
import fr.ixsario.comete.swing.ImageStackViewer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.data.container.matrix.FlatMatrix;
import fr.ixsario.docking.event.ViewEvent;
import fr.ixsario.docking.listener.IViewListener;
import fr.ixsario.docking.view.IView;
import fr.ixsario.docking.view.IViewFactory;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.data.ScaledData;
import fr.ixsario.fusion.image.manager.chart.ChartManager;
import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.chart.DataTransformationChart;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemListener;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ResultView {

    /**
     * Timer period in milliseconds, used both as the scheduling period and, divided by 1000, in
     * the thread name.
     */
    private static final int TIMER_PERIOD = 1000;
    /**
     * Integer division, so with 1000 the name reads "every 1s"; a period under 1000 would show
     * "every 0s".
     */
    private static final String TIMER_NAME = "Asynchron result display (every " + (TIMER_PERIOD / 1000) + "s)";

    protected static final int INDEX_FUNCTION_Y_X = 0;
    protected static final int INDEX_FUNCTION_Y_X_SQUARE = 1;
    protected static final int INDEX_FUNCTION_Y_BY_X = 2;
    protected static final int INDEX_FUNCTION_Y_BY_X_SQUARE = 3;
    protected static final int INDEX_FUNCTION_Y_BY_X_FOURTH = 4;

    /**
     * These prefixes are joined with a per-instance id in the constructor to give each view id;
     * for example "chartData" + instanceId is the main chart view id.
     */
    public static final String COMMON_CHART_DATA_ID = "chartData";
    public static final String COMMON_RESULT_CURVES_CHART_DATA_ID = "resultCurvesChartData";
    public static final String COMMON_IMAGE_DATA_ID = "imageData";
    public static final String COMMON_NO_DATA_ID = "noData";
    public static final String COMMON_IMAGE_STACK_DATA_ID = "imageStackdata";

    protected static final Icon IMAGE_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Data.Image");
    protected static final Icon CHART_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Data.Chart");
    protected static final Icon DEFAULT_DATA_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Data.Default");

    /**
     * Not assigned anywhere in the code shown here.
     */
    protected JPanel chartPanel;

    protected JComboBox<String> functionSelectionCombo;

    /**
     * Id of the docking view that holds the main chart; viewListener compares against it so the
     * main chart is never removed on reason 0.
     */
    protected final String chartDataId;

    protected final String resultChartDataId;

    protected final String imageDataId;
    protected final String noDataId;

    protected final String imageStackDataId;

    // image result viewer
    protected JPanel imagePanel;
    /**
     * Created as an ImageViewer in initImagePanel; setImageViewer can replace it with any
     * IImageViewer.
     */
    protected IImageViewer imageViewer;
    /**
     * Lists the names held in imageData; selecting a name leads, through the registered item
     * listeners, to updateImageData.
     */
    protected JComboBox<String> imageDataSelector;

    // image stack result viewer
    protected JPanel imageStackPanel;
    protected ImageStackViewer imageStackViewer;
    protected JComboBox<String> imageStackDataSelector;

    /**
     * Parent component passed to every addView call; its visibility decides whether the no-data
     * view may be shown.
     */
    protected JComponent viewerPanel;
    // displayed when there is no data to show
    protected final JLabel noDataLabel;

    /**
     * Current image-stack results by name; these names back imageStackDataSelector and
     * isDisplayed.
     */
    protected final ConcurrentMap<String, ScaledData> imageStackData;
    /**
     * Image-stack updates for the selected name that wait for the timer; entries are removed as
     * they are applied or when their ids are dropped.
     */
    protected final ConcurrentMap<String, ScaledData> imageStackWaitingData;

    /**
     * Current single-image results by name; isImageEmpty and updateViewsVisibility decide from
     * this map whether the image view is hidden.
     */
    protected final ConcurrentMap<String, ScaledData> imageData;
    /**
     * Single-image updates waiting for DisplayTask; filled by displayDataInImageViewer when
     * display is not forced, drained by treatWaitingData.
     */
    protected final ConcurrentMap<String, ScaledData> imageWaitingData;

    /**
     * getMessage uses messageManager and falls back to the key itself when it is null.
     */
    protected final MessageManager messageManager, defaultMessageManager;

    protected final IViewFactory viewFactory;

    protected final String applicationId, applicationName;

    /**
     * Set by initDockingViews and read again in addNewEmptyChart so that later charts get the same
     * view background.
     */
    protected boolean colorsEnabled;

    protected final ChartManager chartManager;

    final protected Collection<String> realTimeFitsProcessed;

    /**
     * Starts as the main chart; getActiveChart and setActiveChart go through chartManager rather
     * than this field.
     */
    protected volatile DataTransformationChart activeChart;

    /**
     * Enabled by showChart and disabled by hideChart; setChartDataActions sets their first state
     * from the main chart view's visibility.
     */
    protected AbstractAction[] chartDataActions;

    /**
     * Attached to the main chart view and to each view made by addNewEmptyChart; it reacts to view
     * events by their reason code.
     */
    protected final IViewListener viewListener;

    // lock must be synchronized on timerLock
    protected Timer timer;
    /**
     * Guards timer creation and cancellation together with the started flag; startTask and
     * stopTask lock on it so two starts cannot create two timers.
     */
    protected final Object timerLock;
    /**
     * Volatile because the timer thread reads it in treatWaitingData to stop draining once
     * stopTask has run.
     */
    protected volatile boolean started;

    public ResultView(MessageManager messageManager, MessageManager defaultMessageManager, String applicationId,
            String applicationName, JComponent viewerPanel, IViewFactory viewFactory, ChartManager chartManager) {
        // least possible chance for viewId collide
        String instanceId = CometeUtils.generateIdForClass(getClass());
        this.chartDataId = COMMON_CHART_DATA_ID + instanceId;
        this.resultChartDataId = COMMON_RESULT_CURVES_CHART_DATA_ID + instanceId;
        this.imageStackDataId = COMMON_IMAGE_STACK_DATA_ID + instanceId;
        this.imageDataId = COMMON_IMAGE_DATA_ID + instanceId;
        this.noDataId = COMMON_NO_DATA_ID + instanceId;
        // Stays false until initDockingViews passes the caller's choice.
        colorsEnabled = false;

        imageStackData = new ConcurrentHashMap<>();
        imageStackWaitingData = new ConcurrentHashMap<>();
        imageData = new ConcurrentHashMap<>();
        imageWaitingData = new ConcurrentHashMap<>();
        this.messageManager = messageManager;
        this.defaultMessageManager = defaultMessageManager;
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.viewerPanel = viewerPanel;
        this.viewFactory = viewFactory;
        this.chartManager = chartManager;

        this.realTimeFitsProcessed = new ArrayList<>();
        // chartManager must be non-null here; the constructor dereferences it before any view
        // exists.
        activeChart = chartManager.getMainChart();

        // The label must exist before initViewerPanel runs below, since that method styles it.
        this.noDataLabel = new JLabel(getMessage("ImPro.Data.No"), SwingConstants.CENTER);
        chartDataActions = null;
        // One listener object is shared by every chart view, so it finds the chart by the view's
        // id instead of holding a chart reference.
        viewListener = new IViewListener() {

            @Override
            public void viewChanged(ViewEvent event) {
                if (event != null) {
                    IView view = event.getSource();
                    // Views whose id is not a String are ignored, since all ids built here are
                    // Strings.
                    if ((view != null) && (view.getId() instanceof String)) {
                        String id = (String) view.getId();
                        switch (event.getReason()) {
                        // Reason 0: for any view other than the main chart's, the chart with that
                        // id is removed from the manager; a missing chart is skipped.
                        case 0:
                            if (!chartDataId.equals(id)) {
                                // drop chart
                                DataTransformationChart toRemove = ResultView.this.chartManager.getChartWithId(id);
                                if (toRemove != null) {
                                    ResultView.this.chartManager.removeChart(toRemove);
                                }
                            }
                            break;
                        // Reason 1: the main chart view id maps to getMainChart, and any other id
                        // is looked up in the manager; the chart found becomes the manager's
                        // active chart.
                        case 1:
                            // activate chart
                            DataTransformationChart toSetActive;
                            if (chartDataId.equals(id)) {
                                toSetActive = ResultView.this.chartManager.getMainChart();
                            } else {
                                toSetActive = ResultView.this.chartManager.getChartWithId(id);
                            }
                            if (toSetActive != null) {
                                ResultView.this.setActiveChart(toSetActive);
                            }
                            break;
                        default:
                            // nothing to do
                            break;
                        }
                    }
                }
            }
        };
        // The image and image-stack panels and their selectors are built here, so
        // addImageDataItemListener and the display methods can use them before initDockingViews.
        initViewerPanel();
        initImagePanel();
        initImageStackViewer();

        // No timer exists until startTask calls doStart.
        timer = null;
        timerLock = new Object();
        started = false;
    }

    /**
     * Registers four views, in order no-data, default (image stack), main chart and image, then
     * shows only the no-data view. With no viewFactory nothing is registered and showData does
     * nothing. Only the main chart view is made non-closable and given viewListener; each view
     * gets the operation background only when colorsEnabled is true and the view is not null.
     */
    public void initDockingViews(boolean colorsEnabled) {
        this.colorsEnabled = colorsEnabled;
        if (viewFactory != null) {
            // no data
            IView view = viewFactory.addView(getMessage("ImPro.Data.No"), null, noDataLabel, noDataId, viewerPanel);
            if (colorsEnabled && (view != null)) {
                view.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            // default view
            view = viewFactory.addView(getMessage("ImPro.Data.Default"), DEFAULT_DATA_ICON, imageStackPanel,
                    imageStackDataId, viewerPanel);
            if (colorsEnabled && (view != null)) {
                view.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            // chart
            view = viewFactory.addView(chartManager.getMainChart().getName(), CHART_ICON, chartManager.getMainChart(),
                    chartDataId, viewerPanel);
            view.setClosable(false);
            view.addViewListener(viewListener);
            if (colorsEnabled && (view != null)) {
                view.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            // image
            view = viewFactory.addView(getMessage("ImPro.Data.Image"), IMAGE_ICON, imagePanel, imageDataId,
                    viewerPanel);
            if (colorsEnabled && (view != null)) {
                view.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
        }
        // Selecting noDataId hides the chart, image and stack views and shows the no-data view
        // only if viewerPanel is visible.
        showData(noDataId);
    }

    protected void initViewerPanel() {
        // setOpaque(true) is needed for a JLabel to paint its background colour at all.
        noDataLabel.setBackground(ImProUtils.OPERATION_COLOR);
        noDataLabel.setOpaque(true);
        noDataLabel.setVerticalAlignment(SwingConstants.CENTER);
        viewerPanel.setBackground(ImProUtils.OPERATION_COLOR);

    }

    /**
     * Init the panel used to display image results.
     */
    protected void initImagePanel() {
        // Selector on top (NORTH) and viewer filling the rest (CENTER).
        imagePanel = new JPanel(new BorderLayout());
        imagePanel.setBackground(ImProUtils.OPERATION_COLOR);
        imageDataSelector = new JComboBox<String>();
        imageDataSelector.setBackground(ImProUtils.OPERATION_COLOR);
        imageViewer = new ImageViewer();
        ((ImageViewer) imageViewer).setApplicationId(applicationId);
        imageViewer.setCometeBackground(ColorTool.getCometeColor(ImProUtils.OPERATION_COLOR));
        imageViewer.setAlwaysFitMaxSize(true);
        imagePanel.add(imageDataSelector, BorderLayout.NORTH);
        imagePanel.add((ImageViewer) imageViewer, BorderLayout.CENTER);
    }

    /**
     * The same listener is added to both selectors; updateImageData tells them apart by comparing
     * the event source with each selector.
     */
    public void addImageDataItemListener(ItemListener listener) {
        imageDataSelector.addItemListener(listener);
        imageStackDataSelector.addItemListener(listener);
    }

    /**
     * Init the panel used to display image stack results.
     */
    protected void initImageStackViewer() {
        // Same layout as the image panel: name selector on top, stack viewer in the centre.
        imageStackPanel = new JPanel(new BorderLayout());
        imageStackPanel.setBackground(ImProUtils.OPERATION_COLOR);
        imageStackDataSelector = new JComboBox<String>();
        imageStackDataSelector.setBackground(ImProUtils.OPERATION_COLOR);
        imageStackViewer = new ImageStackViewer();
        imageStackViewer.setCometeBackground(ColorTool.getCometeColor(ImProUtils.OPERATION_COLOR));
        imageStackViewer.getImageViewer().setApplicationId(applicationId);
        imageStackViewer.getImageViewer().setAlwaysFitMaxSize(true);
        imageStackPanel.add(imageStackDataSelector, BorderLayout.NORTH);
        imageStackPanel.add(imageStackViewer, BorderLayout.CENTER);

    }

    public void setSelectedErrorVisibleInMainChart(Collection<String> ids, boolean visible) {
        // Uses the main chart object itself, not a chart number.
        setSelectedErrorVisibleInSpecifiedChart(ids, visible, getMainChart());
    }

    public void setSelectedErrorVisibleInSpecifiedChart(Collection<String> ids, boolean visible, int chartNumber) {
        // Chart selection by number is left to ChartManager.
        chartManager.setErrorVisible(ids, visible, chartNumber);
    }

    public void setSelectedErrorVisibleInSpecifiedChart(Collection<String> ids, boolean visible,
            DataTransformationChart chart) {
        // ids must not be null; each id's error display is set on the given chart.
        for (String id : ids) {
            chart.setDataViewErrorVisible(id, visible);
        }

    }

    /**
     * Every id is applied to every chart the manager holds, so this costs ids times charts calls.
     */
    public void setSelectedErrorVisibleInAllChart(Collection<String> ids, boolean visible) {
        for (String id : ids) {
            for (DataTransformationChart chart : chartManager.getAllCharts()) {
                chart.setDataViewErrorVisible(id, visible);
            }
        }
    }

    protected void setChartDataActionsEnabled(boolean enabled) {
        // Works on a local copy so that a concurrent setChartDataActions cannot swap the array
        // during the loop; null entries are skipped.
        AbstractAction[] chartDataActions = this.chartDataActions;
        if (chartDataActions != null) {
            for (AbstractAction action : chartDataActions) {
                if (action != null) {
                    action.setEnabled(enabled);
                }
            }
        }
    }

    protected void hideChart() {
        // Only the main chart's view (chartDataId) is hidden; views of extra charts stay as they
        // are.
        hideData(chartDataId);
        setChartDataActionsEnabled(false);
    }

    protected void showChart() {
        showData(chartDataId);
        setChartDataActionsEnabled(true);
    }

    protected void hideImage() {
        hideData(imageDataId);
    }

    protected void showImage() {
        // The viewer is repainted after the view becomes visible so the current matrix is drawn.
        showData(imageDataId);
        if (getImageViewer() instanceof JComponent) {
            ((JComponent) getImageViewer()).repaint();
        }
    }

    protected void hideImageStackData() {
        hideData(imageStackDataId);
    }

    protected void showImageStackData() {
        showData(imageStackDataId);
        if (getImageViewer() instanceof JComponent) {
            ((JComponent) getImageViewer()).repaint();
        }
    }

    /**
     * With noDataId, every data view is hidden and the no-data view is shown only when viewerPanel
     * is visible. With any other id, the no-data view is hidden and the requested view is always
     * shown. For example showData(imageDataId) hides the no-data view and shows the image view.
     * Nothing happens without a viewFactory.
     */
    protected void showData(String id) {
        if (viewFactory != null) {
            boolean canShow;
            if (noDataId.equals(id)) {
                hideChart();
                hideImage();
                hideImageStackData();
                canShow = viewerPanel.isVisible();
            } else {
                canShow = true;
                hideData(noDataId);
            }
            if (canShow) {
                // getView may return null for an unregistered id; setViewVisible ignores null.
                setViewVisible(viewFactory.getView(id), true);
            }
        }
    }

    /**
     * Display a data in the unique and general chart
     *
     * @param data contains map between displayed data name and the data
     * @param set flag to pass all curve data in the chart (these curves are removed from the chart that are not
     *            present in this param)
     * @param chartNumber
     * @return ids of removed data
     */
    public Collection<String> displayDataInChart(Map<String, Object> data, boolean set, int chartNumber) {
        Collection<String> removedIds;
        // -1 updates the data of all charts, 0 adds it to all charts, and any other value adds it
        // to that chart number.
        switch (chartNumber) {
        case -1:
            removedIds = chartManager.updateAllChartsData(data, set);
            break;
        case 0:
            removedIds = chartManager.addDataToAllCharts(data, set);
            break;
        default:
            removedIds = chartManager.addDataToExistingChart(data, set, chartNumber);
        }
        // Plot properties are updated for the whole manager, but only the chart chosen by
        // chartNumber is refreshed.
        chartManager.updatePlotProperties();
        chartManager.refreshChart(chartNumber);
        // The main chart view is shown first; updateViewsVisibility then hides any chart that is
        // empty and not held, so an empty update can hide it again.
        showChart();
        updateViewsVisibility(false);
        return removedIds;
    }

    public String[] getVisibleData(int chartNumber) {
        return chartManager.getVisibleData(chartNumber);
    }

    public String[] getInVisibleData(int chartNumber) {
        return chartManager.getInVisibleData(chartNumber);
    }

    /**
     * Display chart data of a fit in the unique and general chart
     *
     * @param exclusive flag to pass all curve ids in the chart (these curves are removed from the chart that are not
     *            present in this list)
     * @param fits
     * @return removed ids
     */
    public Collection<String> displayFitsInChart(int chartNumber, boolean exclusive, IViewScale selectedScale,
            Fit... fits) {
        Collection<String> removedIds;
        // null fits returns an empty set and touches no chart or view.
        if (fits == null) {
            removedIds = new LinkedHashSet<String>();

        } else {
            switch (chartNumber) {
            case -1:
                // For -1 the fits are first turned into one chart data map with ImProFitUtils,
                // using the selected scale and message manager, then passed to
                // updateAllChartsData.
                Map<String, Object> data = new HashMap<String, Object>();
                for (Fit fit : fits) {
                    ImProFitUtils.addChartData(fit, data, selectedScale, messageManager);
                }
                removedIds = chartManager.updateAllChartsData(data, exclusive);
                break;
            case 0:
                removedIds = addFitsToAllCharts(exclusive, selectedScale, fits);
                break;
            default:
                removedIds = addFitsToExistingChart(chartNumber, exclusive, selectedScale, fits);
                break;
            }
            // refresh select chart only
            chartManager.refreshChart(chartNumber);
            showChart();
        }
        return removedIds;
    }

    public void previewFitsInChart(int chartNumber, IViewScale selectedScale, Fit... fits) {
        // Preview goes straight to ChartManager without refreshing or showing any view.
        addPreviewedFits(chartNumber, selectedScale, fits);
    }

    /**
     * For each key, updateCurveColorFromIdToId is called with the key first and each listed id
     * second; a null map or null list is skipped.
     */
    public void updateFitCurvesColors(final Map<String, List<String>> curveColorsUpdateList, int chartNumber) {
        if (curveColorsUpdateList != null) {
            for (String key : curveColorsUpdateList.keySet()) {
                if (curveColorsUpdateList.get(key) != null) {
                    for (String otherId : curveColorsUpdateList.get(key)) {
                        chartManager.updateCurveColorFromIdToId(key, otherId, chartNumber);
                    }
                }
            }
        }
    }

    /**
     * Adds or replaces image results and returns the ids dropped by set mode. A name not yet in
     * the selector is appended; a name already selected is applied now if forceDisplay, else
     * queued for the timer; an unselected existing name is selected when forceDisplay. Once one
     * entry has been shown or selected, later entries only update the map and the selector. A null
     * value removes the name from the map. Synchronized so that two calls cannot interleave map
     * and selector changes.
     */
    public synchronized Collection<String> displayDataInImageViewer(Map<String, ScaledData> data, boolean set,
            boolean forceDisplay) {
        Collection<String> removedIds = new ArrayList<String>();
        if (data != null) {
            boolean needToApply = false;
            // Set mode: removed ids are the old keys not in data. For example old {a, b} with data
            // {b, c} returns [a]. Then the map, selector and viewer are cleared.
            if (set) {
                removedIds.addAll(imageData.keySet());
                if (data != null) {
                    removedIds.removeAll(data.keySet());
                }
                imageData.clear();
                imageDataSelector.removeAllItems();
                cleanImageViewer(null);
            }
            int i;
            boolean displayed = false;
            for (Map.Entry<String, ScaledData> entry : data.entrySet()) {
                String name = entry.getKey();
                ScaledData scaled = entry.getValue();
                if (name != null) {
                    if (scaled == null) {
                        imageData.remove(name);
                    } else {
                        imageData.put(name, scaled);
                    }
                }
                boolean canAdd = true;
                // Linear search of the selector for an entry equal to this name.
                for (i = 0; i < imageDataSelector.getItemCount(); i++) {
                    if (name.equals(imageDataSelector.getItemAt(i))) {
                        canAdd = false;
                        break;
                    }
                }
                if (canAdd) {
                    // Adding the first item to an empty JComboBox also selects it and fires its
                    // item listeners, which show it; that is why displayed becomes true only in
                    // that case.
                    displayed = imageDataSelector.getItemCount() == 0;
                    needToApply = false;
                    imageDataSelector.addItem(name);
                }
                // Trace: selector [a] with a selected, data {a: s}, forceDisplay false: canAdd
                // false, needToApply true, so s is queued in imageWaitingData. With forceDisplay
                // true, s is applied at once.
                if (!displayed) {
                    if (!canAdd) {
                        needToApply = ObjectUtils.sameObject(name, getSelectedImageData());
                    }
                    // Forcing a name that is not selected only selects it, leaving the item
                    // listener to apply the data.
                    if (forceDisplay && !needToApply) {
                        displayed = true;
                        imageDataSelector.setSelectedItem(name);
                    }
                    if (needToApply) {
                        displayed = true;
                        // Queuing needs both a name and a value; otherwise the data is applied at
                        // once, and a null value clears the viewer.
                        if (!forceDisplay && (name != null) && (scaled != null)) {
                            imageWaitingData.put(name, scaled);
                        } else {
                            applyImageData(name, scaled);
                        }
                    }
                }
            }
            // Shows the image view whenever data is non-null, even if every entry removed a
            // result.
            showImage();
        }
        // Dropped ids are purged from the waiting map so the timer cannot later show an image that
        // set mode removed.
        for (String id : removedIds) {
            if (id != null) {
                imageWaitingData.remove(id);
            }
        }
        return removedIds;
    }

    /**
     * Same algorithm as displayDataInImageViewer, applied to the image-stack map, selector and
     * waiting map; unlike that method it is not synchronized.
     */
    public Collection<String> displayDefaultData(Map<String, ScaledData> data, boolean set, boolean forceDisplay) {
        Collection<String> removedIds = new ArrayList<String>();
        if (data != null) {
            boolean needToApply = false;
            if (set) {
                removedIds.addAll(imageStackData.keySet());
                if (data != null) {
                    removedIds.removeAll(data.keySet());
                }
                imageStackData.clear();
                imageStackDataSelector.removeAllItems();
                cleanImageStackViewer(null);
            }
            int i;
            boolean displayed = false;
            for (Map.Entry<String, ScaledData> entry : data.entrySet()) {
                String name = entry.getKey();
                ScaledData scaled = entry.getValue();
                if (name != null) {
                    if (scaled == null) {
                        imageStackData.remove(name);
                    } else {
                        imageStackData.put(name, scaled);
                    }
                }
                boolean canAdd = true;
                for (i = 0; i < imageStackDataSelector.getItemCount(); i++) {
                    if (name.equals(imageStackDataSelector.getItemAt(i))) {
                        canAdd = false;
                        break;
                    }
                }
                if (canAdd) {
                    displayed = imageStackDataSelector.getItemCount() == 0;
                    needToApply = false;
                    imageStackDataSelector.addItem(name);
                }
                if (!displayed) {
                    if (!canAdd) {
                        needToApply = ObjectUtils.sameObject(name, getSelectedImageStackData());
                    }
                    if (forceDisplay && !needToApply) {
                        displayed = true;
                        imageStackDataSelector.setSelectedItem(name);
                    }
                    if (needToApply) {
                        displayed = true;
                        if (!forceDisplay && (name != null) && (scaled != null)) {
                            imageStackWaitingData.put(name, scaled);
                        } else {
                            applyImageStackData(name, scaled);
                        }
                    }
                }
            }
            showImageStackData();
        }
        for (String id : removedIds) {
            if (id != null) {
                imageStackWaitingData.remove(id);
            }
        }
        return removedIds;
    }

    protected void cleanImageViewer(String name) {
        // Clears both axis convertors and the matrix, then sets the image name, which is null when
        // called from set mode.
        getImageViewer().setXAxisConvertor(null);
        getImageViewer().setYAxisConvertor(null);
        getImageViewer().setNumberMatrix(null);
        getImageViewer().setImageName(name);
    }

    protected void cleanImageStackViewer(String name) {
        // Clears convertors, matrix and title text; the name argument is not used.
        imageStackViewer.setScaleConvertors(null);
        imageStackViewer.setNumberMatrix(null);
        imageStackViewer.setText(null);
    }

    @SuppressWarnings("unchecked")
    protected void applyImageData(String name, ScaledData scaled) {
        if (scaled == null) {
            cleanImageViewer(name);
        } else {
            Object data = scaled.getData();
            if ((data != null) && (!(data instanceof Object[]))) {
                if (data instanceof FlatMatrix) {
                    FlatMatrix<?> flat = (FlatMatrix<?>) data;
                    int width = flat.getColumns();
                    int height = 0;
                    if (width > 0) {
                        // Height comes from the flat array length divided by the column count; for
                        // example 12 values with 4 columns gives 3 rows. Zero columns gives height
                        // 0 and avoids dividing by zero.
                        height = Array.getLength(flat.getValue()) / width;
                    }
                    getImageViewer().setFlatNumberMatrix((FlatMatrix<Number>) flat, width, height);
                } else if (data instanceof AbstractNumberMatrix) {
                    AbstractNumberMatrix<?> matrix = (AbstractNumberMatrix<?>) data;
                    // Uses the matrix's own flat value and dimensions; the unchecked cast assumes
                    // numeric content.
                    getImageViewer().setFlatNumberMatrix((FlatMatrix<Number>) matrix.getFlatValue(),
                            matrix.getWidth(), matrix.getHeight());
                }
            } else {
                getImageViewer().setNumberMatrix((Object[]) data);
            }
            IValueConvertor[] convertor = scaled.getConvertors();
            // Exactly two convertors are expected: index 0 for Y and index 1 for X; any other
            // count clears both axes.
            if ((convertor == null) || (convertor.length != 2)) {
                getImageViewer().setYAxisConvertor(null);
                getImageViewer().setXAxisConvertor(null);
            } else {
                getImageViewer().setYAxisConvertor(convertor[0]);
                getImageViewer().setXAxisConvertor(convertor[1]);
            }
            getImageViewer().setImageName(name);
        }
    }

    /**
     * Null scaled clears the viewer. Otherwise only null or Object[] data replaces the matrix, and
     * convertors and title text are always set.
     */
    protected void applyImageStackData(String name, ScaledData scaled) {
        if (scaled == null) {
            cleanImageStackViewer(name);
        } else {
            Object data = scaled.getData();
            IValueConvertor[] scaleConvertors = scaled.getConvertors();
            if ((data == null) || (data instanceof Object[])) {
                imageStackViewer.setNumberMatrix((Object[]) data);
            }
            imageStackViewer.setScaleConvertors(scaleConvertors);
            imageStackViewer.setText(name);
        }
    }

    /**
     * Hide data in chart 0 and in image viewers
     *
     * @param data
     */
    public void hide(Collection<String> data) {
        // Hides the data in chart number 0 and also removes the names from both image viewers.
        hide(data, 0);
    }

    public boolean isIdDisplayedInAnyChart(String id) {
        return chartManager.isDataPresentInAnyChart(id);
    }

    public boolean isDisplayed(String id) {
        // Only the stored maps and charts count; a name that is still only in a waiting map is not
        // reported as displayed.
        return (id != null)
                && (isIdDisplayedInAnyChart(id) || (imageData.containsKey(id) || (imageStackData.containsKey(id))));
    }

    /**
     * Hide data in chart
     *
     * @param data
     * @param chartNumber
     */
    public void hide(Collection<String> data, int chartNumber) {
        // Hides the data in the chart and refreshes it, then drops each name from all four maps
        // and both selectors. Removing the selected item from a JComboBox changes its selection
        // and fires the item listeners. Ends by recomputing view visibility without forcing.
        chartManager.hideInChart(data, chartNumber);
        chartManager.refreshChart(chartNumber);
        if (data != null) {
            for (String name : data) {
                if (name != null) {
                    imageData.remove(name);
                    imageDataSelector.removeItem(name);
                    imageWaitingData.remove(name);
                    imageStackData.remove(name);
                    imageStackDataSelector.removeItem(name);
                    imageStackWaitingData.remove(name);
                }
            }
        }
        updateViewsVisibility(false);
    }

    /**
     * Takes an Object because chart ids from DataTransformationChart.getId are passed here as
     * well.
     */
    protected void hideData(Object id) {
        if (viewFactory != null) {
            setViewVisible(viewFactory.getView(id), false);
        }
    }

    /**
     * Select (activate) curves in the main chart.
     *
     * @param ids
     */
    public void activateMarkerInChart(final Collection<String> ids) {
        // Uses the main chart's own number for the refresh, so other charts are not redrawn.
        chartManager.activateMarkerInChart(chartManager.getMainChart(), ids);
        chartManager.refreshChart(chartManager.getMainChart().getNumber());
    }

    public void highlightIds(Collection<String> toHighlight, boolean highlighted, boolean exclusive) {
        chartManager.highlightIds(toHighlight, highlighted, exclusive);

        chartManager.refreshChart(0);
    }

    public void updateImageSelection(final Collection<String> toHighlight) {
        // Does nothing while the image viewer is hidden.
        if (imageViewer.isVisible()) {
            boolean matchFound = false;
            // The first id in toHighlight that appears in the selector wins. If it appears more
            // than once, the last matching index is selected. For example toHighlight [x, y] with
            // selector [y, x] selects index 1 and stops.
            for (final String item : toHighlight) {
                int itemNb = imageDataSelector.getItemCount();
                for (int i = 0; i < itemNb; i++) {
                    if (imageDataSelector.getItemAt(i).equals(item)) {
                        imageDataSelector.setSelectedIndex(i);
                        matchFound = true;
                    }
                }
                if (matchFound) {
                    break;
                }
            }
        }
    }

    /**
     * Hides each chart view that is empty and not held; a held or non-empty chart keeps chartEmpty
     * false. The image and stack views are hidden when their maps are empty, and with
     * forceVisible, non-empty ones are shown. When all three groups are empty, each chart's
     * function selection is reset and the no-data view is shown.
     */
    public void updateViewsVisibility(boolean forceVisible) {
        boolean chartEmpty = true;
        boolean imageEmpty = false, defaultEmpty = false;
        for (DataTransformationChart chart : chartManager.getAllCharts()) {
            if ((!chart.isHeld()) && (chart.isEmpty())) {
                hideData(chart.getId());
            } else {
                chartEmpty = false;
            }
        }
        if (isImageEmpty()) {
            hideImage();
            imageEmpty = true;
        } else if (forceVisible) {
            showImage();
        }
        if (imageStackData.isEmpty()) {
            hideImageStackData();
            defaultEmpty = true;
        } else if (forceVisible) {
            showImageStackData();
        }
        if (chartEmpty && imageEmpty && defaultEmpty) {
            // reset function selection of all charts
            for (DataTransformationChart chart : chartManager.getAllCharts()) {
                chart.setFunctionSelectionItem("Y vs X");
            }
            showData(noDataId);
        }
    }

    /**
     * The actions start enabled only when the main chart view exists and is visible; otherwise, or
     * with no viewFactory, they start disabled.
     */
    public void setChartDataActions(AbstractAction... chartDataActions) {
        this.chartDataActions = chartDataActions;
        boolean enabled = false;
        if (viewFactory != null) {
            IView chartView = viewFactory.getView(chartDataId);
            if (chartView != null && chartView.isVisible()) {
                enabled = true;
            }
        }
        setChartDataActionsEnabled(enabled);
    }

    public void setImageViewer(IImageViewer imageViewer) {
        // The current viewer component is taken out of imagePanel before the field is replaced.
        if ((imagePanel != null) && (this.imageViewer instanceof JComponent)) {
            imagePanel.remove((JComponent) this.imageViewer);
        }
        this.imageViewer = imageViewer;
    }

    public IImageViewer getImageViewer() {
        return imageViewer;
    }

    public void setImageBackground(CometeColor bg) {
        // Swing parts get the AWT colour, while the viewer keeps the CometeColor itself.
        Color color = ColorTool.getColor(bg);
        imagePanel.setBackground(color);
        imageDataSelector.setBackground(color);
        if (imageViewer != null) {
            imageViewer.setCometeBackground(bg);
        }
    }

    public void setImageStackBackground(CometeColor bg) {
        Color color = ColorTool.getColor(bg);
        imageStackPanel.setBackground(color);
        imageStackDataSelector.setBackground(color);
        imageStackViewer.setCometeBackground(bg);
    }

    public JComponent getViewerPanel() {
        return viewerPanel;
    }

    public JLabel getNoDataLabel() {
        return noDataLabel;
    }

    protected void setViewVisible(IView view, boolean visible) {
        if (view != null) {
            view.setVisible(visible);
        }
    }

    /**
     * Only the main chart is checked for chart data, not the extra charts.
     */
    protected boolean hasNoData() {
        return isChartEmpty() && imageData.isEmpty() && imageStackData.isEmpty();
    }

    protected boolean isChartEmpty() {
        return chartManager.getMainChart().getDataViewList().isEmpty();

    }

    protected boolean isImageEmpty() {
        return imageData.isEmpty();
    }

    protected String getMessage(String key) {
        // When no message manager is set, the key itself is returned as the text.
        String result = key;
        if (messageManager != null) {
            result = messageManager.getMessage(key);
        }
        return result;
    }

    public DataTransformationChart getActiveChart() {
        // Reads the active chart from the manager, not from the activeChart field.
        return chartManager.getActiveChart();
    }

    public List<DataTransformationChart> getAllCharts() {
        return chartManager.getAllCharts();
    }

    protected void setActiveChart(DataTransformationChart activeChart) {
        chartManager.setActiveChart(activeChart);
    }

    /**
     * Get the main chart.
     *
     * @return
     */
    public Chart getMainChartViewer() {
        return chartManager.getMainChart();
    }

    public DataTransformationChart getMainChart() {
        return chartManager.getMainChart();
    }

    /**
     * Create a new empty chart
     *
     * @return
     */
    public DataTransformationChart addNewEmptyChart() {
        // The manager may return null, in which case nothing is registered and null is returned.
        DataTransformationChart chart = chartManager.getNewEmptyChart();
        if (chart != null) {
            IView view = (viewFactory == null) ? null
                    : viewFactory.addView(chart.getName(), CHART_ICON, chart, chart.getId(), viewerPanel);
            if (view != null) {
                // Extra chart views can be closed; viewListener then removes their chart from the
                // manager (reason 0).
                view.setClosable(true);
                view.addViewListener(viewListener);
            }
            if (colorsEnabled && (view != null)) {
                view.setViewBackground(ImProUtils.OPERATION_COLOR);
            }
            // Shows the new chart's view and hides the no-data view.
            showData(chart.getId());
        }
        return chart;
    }

    public void addPreviewedFits(int chartNumber, IViewScale selectedScale, Fit... fits) {
        chartManager.previewFitsInChart(chartNumber, selectedScale, fits);
    }

    /**
     * Add fits to an existing chart
     * 
     * @param chartNumber
     * @param exclusive
     * @param selectedScale
     * @param fits
     */
    public Collection<String> addFitsToExistingChart(int chartNumber, boolean exclusive, IViewScale selectedScale,
            Fit... fits) {
        return chartManager.addFitsToExistingChart(chartNumber, exclusive, selectedScale, fits);
    }

    /**
     * Add fits to all existing charts.
     *
     * @param exclusive
     * @param selectedScale
     * @param fits
     */
    public Collection<String> addFitsToAllCharts(boolean exclusive, IViewScale selectedScale, Fit... fits) {
        return chartManager.addFitsToAllCharts(exclusive, selectedScale, fits);
    }

    /**
     * Remove data from the given chart.
     *
     * @param dataIdsToRemove
     * @param chart
     */
    public void removeDataFromChart(Collection<String> dataIdsToRemove, DataTransformationChart chart) {
        chartManager.removeDataFromChart(dataIdsToRemove, chart);
    }

    /**
     * Remove data from all charts
     *
     * @param dataIdsToRemove
     */
    public void removeDataFromAllCharts(Collection<String> dataIdsToRemove) {
        chartManager.removeData(dataIdsToRemove);
    }

    /**
     * Get all existing charts.
     *
     * @return
     */
    public List<DataTransformationChart> getCharts() {
        return chartManager.getAllCharts();
    }

    public List<DataTransformationChart> getChartsWhereDataIsPresent(final Collection<String> idList) {
        String[] ids;
        if (idList == null) {
            ids = null;
        } else {
            // The collection becomes an array; a null collection is passed on as null.
            ids = idList.toArray(new String[idList.size()]);
        }

        return chartManager.getChartsWhereDataIsPresent(ids);
    }

    public List<DataTransformationChart> getChartsWhereDataIsPresent(String... ids) {
        return chartManager.getChartsWhereDataIsPresent(ids);
    }

    /**
     * Meant to be called with an item event's name and source. The source is compared by identity
     * with each selector. A null name, or a name no longer in the map (get returns null), clears
     * the matching viewer. Exceptions are logged at SEVERE under the application id and not
     * rethrown.
     */
    public void updateImageData(final String name, Object selectorTarget) {
        if (selectorTarget == imageDataSelector) {
            try {
                if (name == null) {
                    cleanImageViewer(name);
                } else {
                    applyImageData(name, imageData.get(name));
                }
            } catch (final Exception e) {
                Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to apply selected image result", e);
            }
        } else if (selectorTarget == imageStackDataSelector) {
            try {
                if (name == null) {
                    applyImageStackData(null, null);
                } else {
                    applyImageStackData(name, imageStackData.get(name));
                }
            } catch (final Exception e) {
                Logger.getLogger(applicationId).log(Level.SEVERE, "Failed to apply selected image stack result", e);
            }
        }
    }

    public String getSelectedImageData() {
        return (String) imageDataSelector.getSelectedItem();
    }

    public String getSelectedImageStackData() {
        return (String) imageStackDataSelector.getSelectedItem();
    }

    public void startTask() {
        // Starting twice has no effect; the check and doStart happen under timerLock.
        synchronized (timerLock) {
            if (!started) {
                doStart();
            }
        }
    }

    public void stopTask() {
        // Stopping when not started has no effect.
        synchronized (timerLock) {
            if (started) {
                doStop();
            }
        }
    }

    /**
     * The caller must hold timerLock. A new Timer is made on each start because a cancelled
     * java.util.Timer cannot schedule again. The first run has no delay, then it repeats every
     * TIMER_PERIOD.
     */
    protected final void doStart() {
        timer = new Timer(TIMER_NAME);
        timer.schedule(new DisplayTask(), 0, TIMER_PERIOD);
        started = true;
    }

    protected final void doStop() {
        // cancel does not wait for a task that is already running, so the final drain below can
        // overlap a last timer pass.
        timer.cancel();
        timer.purge();
        // started is cleared before the drain, so a running timer pass with autoCancel true stops
        // its loop; the drain below ignores the flag.
        started = false;
        // Remaining queued updates are applied on the calling thread before the queues are
        // cleared, so the last pending image is still shown.
        treatWaitingData(false);
        imageWaitingData.clear();
        imageStackWaitingData.clear();
    }

    /**
     * With autoCancel true (timer calls) it runs only while started, and it checks the flag before
     * each entry. With false it drains both queues fully. Each entry is removed with remove(key,
     * value), so a newer value put for the same name during the pass stays queued for the next
     * tick.
     */
    protected void treatWaitingData(boolean autoCancel) {
        if (started || !autoCancel) {
            Map.Entry<String, ScaledData> entry;
            String name;
            ScaledData scaled;
            for (Iterator<Map.Entry<String, ScaledData>> iterator = imageWaitingData.entrySet()
                    .iterator(); (started || !autoCancel) && iterator.hasNext();) {
                entry = iterator.next();
                name = entry.getKey();
                scaled = entry.getValue();
                if (name != null) {
                    // Removing before applying means an update posted while this one is being
                    // applied is not lost.
                    imageWaitingData.remove(name, scaled);
                    applyImageData(name, scaled);
                }
            }
        }
        if (started || !autoCancel) {
            Map.Entry<String, ScaledData> entry;
            String name;
            ScaledData scaled;
            for (Iterator<Map.Entry<String, ScaledData>> iterator = imageStackWaitingData.entrySet()
                    .iterator(); (started || !autoCancel) && iterator.hasNext();) {
                entry = iterator.next();
                name = entry.getKey();
                scaled = entry.getValue();
                if (name != null) {
                    imageStackWaitingData.remove(name, scaled);
                    applyImageStackData(name, entry.getValue());
                }
            }
        }
    }

    /**
     * Runs on the timer's own thread and applies queued image data each period.
     */
    protected class DisplayTask extends TimerTask {

        @Override
        public void run() {
            try {
                treatWaitingData(true);
            } catch (Throwable t) {
                // Each throwable is logged. Errors and runtime exceptions are then rethrown, and
                // in java.util.Timer that ends the timer thread, so later ticks stop until a new
                // start.
                Logger.getLogger(applicationId).log(Level.SEVERE, t.getMessage(), t);
                if (t instanceof Error) {
                    throw (Error) t;
                } else if (t instanceof RuntimeException) {
                    throw (RuntimeException) t;
                }
            }
        }

    }

}
