/*
 * Shows curves in a Swing chart and keeps an untouched copy of every curve it is given. The
 * display shows either that copy or a version remapped by the transformation picked in a combo
 * box. setData and addData both go through refreshDisplayedData, which copies entries into
 * originalDataMap and then hands the base Chart either the raw map or the TransformationManager
 * output. Picking another combo entry replays originalDataMap through the same path and relabels
 * the axes. Three ScalePanel instances offer linear or logarithmic radio buttons per axis and are
 * laid out again around the chart whenever an axis moves. propertyChange turns a numeric bound
 * event into a one-point bar curve, or removes that curve when the new value is null.
 */
package fr.ixsario.fusion.image.view.component.chart;

import fr.ixsario.comete.awt.util.FontTool;
import fr.ixsario.comete.definition.widget.properties.AxisProperties;
import fr.ixsario.comete.definition.widget.properties.ErrorProperties;
import fr.ixsario.comete.definition.widget.properties.PlotProperties;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.comete.swing.Chart;
import fr.ixsario.comete.swing.chart.axis.scale.AbstractAxisScale;
import fr.ixsario.comete.swing.chart.data.DataView;
import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.fusion.image.listener.IChartListener;
import fr.ixsario.fusion.image.listener.IFormulaImporterListener;
import fr.ixsario.fusion.image.manager.chart.IFitDataManager;
import fr.ixsario.fusion.image.manager.chart.TransformationManager;
import fr.ixsario.fusion.image.view.component.Transformation;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Class managing a chart, applying data transformation if needed
 */
public class DataTransformationChart extends Chart
        implements Comparable<DataTransformationChart>, PropertyChangeListener {

    private static final long serialVersionUID = -4581486676650498943L;

    /**
     * Placeholder letters searched for in a transformation's axis labels; refreshAxisName swaps
     * them for the current axis names when applyScaleToAxisName is on. They are passed to
     * replaceAll, so they act as regular expressions.
     */
    private static final String DEFAULT_XAXIS_NAME = "X";
    private static final String DEFAULT_YAXIS_NAME = "Y";

    protected final static int INDEX_FUNCTION_Y_X = 0;
    protected final static int INDEX_FUNCTION_Y_X_SQUARE = 1;
    protected final static int INDEX_FUNCTION_Y_BY_X = 2;
    protected final static int INDEX_FUNCTION_Y_BY_X_SQUARE = 3;
    protected final static int INDEX_FUNCTION_Y_BY_X_FOURTH = 4;
    /**
     * refreshAxisName and refreshDisplayedData compare the selected combo item with this text; any
     * other selection is looked up by name in the TransformationManager.
     */
    public final static String FUNCTION_NO_TRANSFORMATION = "Y vs X";
    
    /**
     * Full X name, used as is when no transformation is selected; the short name below is
     * substituted for the X placeholder inside transformation labels.
     */
    protected String xAxisNameNoTransformation;
    protected String xAxisNameWithTransformation;
    protected String yAxisName;

    /**
     * Holds what callers supplied, whichever transformation is shown, so a combo change can
     * recompute the display. It is a ConcurrentHashMap, so null keys and values must be filtered
     * out before put.
     */
    protected Map<String, Object> originalDataMap;

    protected final int number;
    protected final String id;
    protected final MessageManager messageManager;
    protected JComboBox<String> functionSelectionCombo;
    /**
     * Only written by hold and releaseHold and read through isHeld; volatile so a change is seen
     * across threads.
     */
    protected volatile boolean hold;
    private boolean applyScaleToAxisName;

    protected final TransformationManager transformationManager;
    protected final List<IChartListener> chartListeners;
    protected ScalePanel xScalePanel;
    protected ScalePanel y1ScalePanel;
    protected ScalePanel y2ScalePanel;

    protected boolean errorVisibleByDefault;

    /**
     * Null when no fit data manager was given; the manager is recovered from it each time data is
     * transformed.
     */
    protected final WeakReference<IFitDataManager> fitDataManagerRef;

    public DataTransformationChart(final MessageManager messageManager, final IFitDataManager fitDataManager,
            final TransformationManager transformationManager,
            final int chartNumber) {
        super();
        this.fitDataManagerRef = fitDataManager == null ? null : new WeakReference<>(fitDataManager);
        this.errorVisibleByDefault = false;
        this.messageManager = messageManager;
        this.transformationManager = transformationManager;
        this.number = chartNumber;
        this.hold = false;
        // The id is generated once per instance; getId returns it unchanged afterwards.
        this.id = "chartData" + CometeUtils.generateIdForClass(getClass());
        xAxisNameNoTransformation = getMessage("ImPro.View.Mode.Pixel.Text");
        yAxisName = getMessage("ImPro.View.Mode.Pixel.Text.Y");
        // Must exist before initTransformationPanel: adding the first item to the empty combo
        // selects it, which fires the combo's action listener and replays originalDataMap.
        originalDataMap = new ConcurrentHashMap<>();
        chartListeners = new ArrayList<>();
        getChartView().setFireSelectionEventOnAnyClick(false);
        // Builds the combo and puts it in the NORTH region before the base chart panel is cleaned
        // and laid out again.
        initTransformationPanel();
        setRefreshLater(true);
        setManagementPanelVisible(false);
        setFreezePanelVisible(false);
        setAutoHighlightOnLegend(false);
        setApplyScaleToAxisName(false);
        setAxisLabelFormat(1, 0);
        if (this.transformationManager != null) {
            // Whenever the formula file changes, the combo entries are rebuilt from the manager's
            // current transformations.
            this.transformationManager.addFormulaImporterListener(new FormulaImporterListener());
        }
        chartMenu.getSettingsSaveMenuItem().setVisible(false);
        chartMenu.getSettingsLoadMenuItem().setVisible(false);
        setCometeFont(FontTool.getCometeFont(GUIUtilities.DEFAULT_FONT));
        getChartLegend().setFont(GUIUtilities.DEFAULT_FONT);
    }

    public String getYAxisName() {
        return yAxisName;
    }

    /**
     * A null name falls back to the localized default, and axis names are refreshed only when the
     * value actually changes.
     */
    public void setYAxisName(String yAxisName) {
        if (yAxisName == null) {
            yAxisName = getMessage("ImPro.View.Mode.Pixel.Text.Y");
        }
        if (!ObjectUtils.sameObject(yAxisName, this.yAxisName)) {
            this.yAxisName = yAxisName;
            refreshAxisName();
        }
    }

    public boolean isErrorVisibleByDefault() {
        return errorVisibleByDefault;
    }

    public void setErrorVisibleByDefault(boolean errorVisibleByDefault) {
        this.errorVisibleByDefault = errorVisibleByDefault;
    }

    /**
     * Returns the live map itself, so changes made through it alter what a later combo change
     * replays.
     */
    public Map<String, Object> getOriginalData() {
        return originalDataMap;
    }

    /**
     * Rebuilds the combo: first the untransformed entry from the message bundle, then one entry
     * per available transformation name. Clearing and refilling the combo fires its action
     * listener, so the stored data is redisplayed. Adding the combo to NORTH again only moves it,
     * because Swing detaches a component from its parent before adding it.
     */
    protected void initTransformationPanel() {
        final String value = getMessage("ImPro.View.ReducedUnits.ComboValues");
        getFunctionSelectionCombo().removeAllItems();
        getFunctionSelectionCombo().addItem(value);
        if (transformationManager != null) {
            Collection<Transformation> availableTransformations = transformationManager
                    .getAvailableTransformations();
            if (availableTransformations != null) {
                for (Transformation transfo : availableTransformations) {
                    getFunctionSelectionCombo().addItem(transfo.getName());
                }
            }
        }
        add(getFunctionSelectionCombo(), BorderLayout.NORTH);
    }

    @Override
    public void repaint() {
        super.repaint();
    }

    @Override
    protected void cleanChartPanel() {
        // The base cleanup is followed by a fresh layout of the combo and scale panels, so they
        // survive the rebuild.
        super.cleanChartPanel();
        removeScalePanels();
        addScalePanels();
    }

    protected void removeScalePanels() {
        // Every border component added by addScalePanels is removed here, so the next
        // addScalePanels starts from an empty border layout.
        remove(getFunctionSelectionCombo());
        remove(getXScalePanel());
        remove(getY1ScalePanel());
        remove(getY2ScalePanel());
    }

    protected void addScalePanels() {
        // X axis (2) placed on top (position 2): scale panel above the chart
        if (getAxisPosition(2) == 2) {
            add(getXScalePanel(), BorderLayout.NORTH);
            add(getFunctionSelectionCombo(), BorderLayout.SOUTH);
        } else {
            add(getFunctionSelectionCombo(), BorderLayout.NORTH);
            add(getXScalePanel(), BorderLayout.SOUTH);
        }
        int y1Pos = getAxisPosition(0);
        int y2Pos = getAxisPosition(1);
        // Y1 axis at position 5 or Y2 axis at position 6: Y scale panels swapped
        if ((y1Pos == 5) || (y2Pos == 6)) {
            add(getY2ScalePanel(), BorderLayout.WEST);
            add(getY1ScalePanel(), BorderLayout.EAST);
        } else {
            add(getY2ScalePanel(), BorderLayout.EAST);
            add(getY1ScalePanel(), BorderLayout.WEST);
        }
        // The border layout changed, so it must be revalidated before repainting or the panels
        // keep their old places.
        revalidate();
        repaint();
    }

    @Override
    public void setAxisProperties(AxisProperties properties, int axisChoice) {
        // The position check must run before the base call applies the properties; afterwards the
        // chart would already report the new position and no relayout would happen.
        boolean changed = updateScales(properties, axisChoice);
        doSetAxisProperties(properties, axisChoice);
        if (changed) {
            removeScalePanels();
            addScalePanels();
        }
    }

    protected void doSetAxisProperties(AxisProperties properties, int axisChoice) {
        super.setAxisProperties(properties, axisChoice);
    }

    /**
     * Returns true only when non-null properties carry a position different from the axis's
     * current one. An axis index other than 0, 1 or 2 updates nothing and returns false.
     */
    protected boolean updateScales(AxisProperties properties, int axisChoice) {
        boolean positionChanged = false;
        ScalePanel panel;
        switch (axisChoice) {
            case 0: // Y1 axis
                // The fields are read directly rather than through the lazy getters, so a panel
                // that was never created is skipped instead of being built here.
                panel = y1ScalePanel;
                break;
            case 1: // Y2 axis
                panel = y2ScalePanel;
                break;
            case 2: // X axis
                panel = xScalePanel;
                break;
            default:
                panel = null;
                break;
        }
        if (panel != null) {
            panel.updateScale(properties, false);
            if (properties != null && properties.getPosition() != getAxisPosition(axisChoice)) {
                positionChanged = true;
            }
        }
        return positionChanged;
    }

    @Override
    public void setAxisPosition(int position, int axis) {
        // The change is computed before the base call, for the same reason as in
        // setAxisProperties.
        boolean changed = position != getAxisPosition(axis);
        super.setAxisPosition(position, axis);
        if (changed) {
            removeScalePanels();
            addScalePanels();
        }
    }

    @Override
    public void setAxisVisible(boolean visible, int axis) {
        super.setAxisVisible(visible, axis);
        // Runs after the base call so the scale panel reads the new visibility. Its returned flag
        // is ignored, since only visibility changed.
        updateScales(getAxisProperties(axis), axis);
    }

    /**
     * Without a message manager the key itself is returned, so labels then show raw keys.
     */
    protected String getMessage(String key) {
        String result = key;
        if (messageManager != null) {
            result = messageManager.getMessage(key);
        }
        return result;
    }

    /**
     * Without a transformation, the full X name and the Y name are used. Otherwise the
     * transformation's labels are used, and when applyScaleToAxisName is on and all names are
     * known, placeholders are substituted. Example: X short name "q", Y name "I", label "Y*X^2"
     * becomes "I*q^2". X is replaced first, so a short X name that itself contains "Y" is
     * rewritten by the second pass. An unknown transformation leaves the names unchanged.
     */
    protected void refreshAxisName() {
        if (FUNCTION_NO_TRANSFORMATION.equals(functionSelectionCombo.getSelectedItem())) {
            setAxisName(xAxisNameNoTransformation, 2);
            setAxisName(yAxisName, 0);
        } else {
            Transformation transformation = transformationManager
                    .getTransformation((String) functionSelectionCombo.getSelectedItem());
            if (transformation != null) {
                String xLabel = transformation.getXExpressionLabel();
                String yLabel = transformation.getYExpressionLabel();
                if (applyScaleToAxisName && (xLabel != null) && (yLabel != null)
                        && (xAxisNameWithTransformation != null)) {
                    // A label that is exactly the X placeholder gets the full X name instead of
                    // the short one.
                    if (xLabel.equals(DEFAULT_XAXIS_NAME)) {
                        xLabel = xAxisNameNoTransformation;
                    } else {
                        xLabel = xLabel.replaceAll(DEFAULT_XAXIS_NAME, xAxisNameWithTransformation)
                                .replaceAll(DEFAULT_YAXIS_NAME, yAxisName);
                    }
                    yLabel = yLabel.replaceAll(DEFAULT_XAXIS_NAME, xAxisNameWithTransformation).replaceAll(
                            DEFAULT_YAXIS_NAME, yAxisName);
                }
                setAxisName(xLabel, 2);
                setAxisName(yLabel, 0);
            }
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice per refresh.
     */
    public void addChartListener(final IChartListener listener) {
        if ((chartListeners != null) && (listener != null)) {
            chartListeners.add(listener);
        }
    }

    /**
     * When called with originalDataMap itself, as the combo listener does, the copy step is
     * skipped. Otherwise the copy is replaced (add false) or merged (add true), and non-null
     * entries overwrite same-key entries. The base chart receives the caller's map or its
     * transformed version, not the filtered copy.
     */
    protected void refreshDisplayedData(Map<String, Object> data, boolean add) {

        // making a copy of the data
        if (data != originalDataMap) {
            if (!add) {
                originalDataMap.clear();
            }
            if (data != null) {
                String key;
                Object value;
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                	key = entry.getKey();
                	value = entry.getValue();
                    if (key != null && value != null) {
                        originalDataMap.put(key, value);
                    }
                }
            }
        }
        if (FUNCTION_NO_TRANSFORMATION.equals(functionSelectionCombo.getSelectedItem())) {
            if (add) {
                super.addData(data);
            } else {
                super.setData(data);
            }
        } else {
        	// The transformed map is built from the given data, the selected transformation and
        	// the fit data manager recovered from its weak reference.
        	Map<String, Object> dataTemp = transformationManager.getTransformedData(
        			ObjectUtils.recoverObject(fitDataManagerRef), 
        			transformationManager.getTransformation((String) functionSelectionCombo.getSelectedItem()), data);
            if (add) {
                super.addData(dataTemp);
            } else {
                super.setData(dataTemp);
            }
        }
    }

    /**
     * Squares X and keeps Y. Two layouts are handled: double[][] rows {x[], y[]}, and a flat
     * double[] of x,y pairs. Example: flat {1, 5, 3, 7} becomes {1, 5, 9, 7}. Entries of other
     * types are recorded in originalDataMap but left out of the result. The result map is new and
     * the input arrays are left untouched.
     */
    protected Map<String, Object> transformDataToYInFunctionOfXSquare(final Map<String, Object> dataToTransform) {
        Map<String, Object> result;
        if (dataToTransform == null) {
            result = null;
        } else {
            // Recording into originalDataMap is skipped when the input is that map, since it would
            // rewrite its own entries while iterating.
            boolean shouldAdd = dataToTransform != originalDataMap;
            result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : dataToTransform.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    Object o = entry.getValue();
                    if (o != null) {
                        double[][] data;
                        if (shouldAdd) {
                            originalDataMap.put(key, o);
                        }
                        if (o instanceof double[][]) {
                            data = (double[][]) o;
                            double[][] copy = new double[2][];
                            // fast clone
                            copy[1] = data[1].clone();
                            // create a new array because cannot directly
                            // apply Y=X^2 on double[][]
                            copy[0] = new double[data[0].length];
                            double value;
                            for (int i = 0; i < data[0].length; i++) {
                                value = data[0][i];
                                copy[0][i] = value * value;
                            }
                            result.put(key, copy);
                        } else if (o instanceof double[]) {
                            double[] copy = ((double[]) o).clone();
                            for (int i = 0; i < copy.length; i += 2) {
                                copy[i] = copy[i] * copy[i];
                            }
                            result.put(key, copy);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Multiplies each Y by X raised to powerOfX and keeps X, in both layouts. Example with
     * powerOfX 2: the point (2, 3) becomes (2, 12). For rows, output length is the shorter row's
     * length, so unmatched trailing values are dropped.
     */
    protected Map<String, Object> transformDataToYByXPoweredInFunctionOfX(
            final Map<String, Object> dataToTransform, 
            final int powerOfX) {
        Map<String, Object> result;
        if (dataToTransform == null) {
            result = null;
        } else {
            boolean shouldAdd = dataToTransform != originalDataMap;
            double[][] data;
            result = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : dataToTransform.entrySet()) {
                String key = entry.getKey();
                if (key != null) {
                    Object o = entry.getValue();
                    if (o != null) {
                        if (shouldAdd) {
                            originalDataMap.put(key, o);
                        }
                        if (o instanceof double[][]) {
                            data = (double[][]) o;
                            double[][] copy = new double[2][Math.min(data[0].length, data[1].length)];
                            for (int i = 0; i < copy[0].length; i++) {
                                copy[1][i] = data[1][i] * Math.pow(data[0][i], powerOfX);
                                copy[0][i] = data[0][i];
                            }
                            result.put(key, copy);
                        } else if (o instanceof double[]) {
                            double[] copy = ((double[]) o).clone();
                            // Odd indices hold Y values and each is paired with the X value just
                            // before it. In an odd-length array the last X has no Y and is copied
                            // unchanged.
                            for (int i = 1; i < copy.length; i += 2) {
                                copy[i] = copy[i] * Math.pow(copy[i - 1], powerOfX);
                            }
                            result.put(key, copy);
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Clones only when the extracted array is the very object passed in, so the caller can modify
     * the result without touching the input. When a different array object comes back, it is
     * returned without a further copy.
     */
    protected double[] extractClone(Object value) {
        double[] array = NumberArrayUtils.extractDoubleArray(value);
        if ((array != null) && (array == value)) {
            array = array.clone();
        }
        return array;
    }

    @Override
    protected void doRefresh(final boolean refreshForSelection, final List<DataView>[] selectedAndHiglightedViews) {
        // Listeners are told after the base refresh, so they see the chart already redrawn; this
        // happens on every refresh, selection refreshes included.
        super.doRefresh(refreshForSelection, selectedAndHiglightedViews);

        if (chartListeners != null && !chartListeners.isEmpty()) {
            for (IChartListener listener : chartListeners) {
                if (listener != null) {
                    listener.chartRefreshed();
                }
            }
        }
    }

    @Override
    public void setData(Map<String, Object> data) {
        refreshDisplayedData(data, false);
    }

    @Override
    public void addData(Map<String, Object> dataToAdd) {
        refreshDisplayedData(dataToAdd, true);
    }
    
    /**
     * Rebuilding the combo also fires its action listener, so the shown data and names follow the
     * new transformation list.
     */
    protected class FormulaImporterListener implements IFormulaImporterListener {
        @Override
        public void fileChanged() {
            initTransformationPanel();
        }
    }

    /**
     * Created lazily; the listener replaces the whole display from the stored copy (add false) and
     * only then refreshes the axis names.
     */
    protected JComboBox<String> getFunctionSelectionCombo() {
        if (functionSelectionCombo == null) {
            functionSelectionCombo = new JComboBox<>();
            functionSelectionCombo.setFont(GUIUtilities.DEFAULT_FONT);
            functionSelectionCombo.setBackground(getBackground());
            functionSelectionCombo.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    refreshDisplayedData(originalDataMap, false);
                    refreshAxisName();
                }
            });
        }
        return functionSelectionCombo;
    }

    /**
     * Each scale panel is created on first use with its axis index and reads that axis's
     * properties at that moment.
     */
    protected ScalePanel getXScalePanel() {
        if (xScalePanel == null) {
            xScalePanel = new ScalePanel(2);
        }
        return xScalePanel;
    }

    protected ScalePanel getY1ScalePanel() {
        if (y1ScalePanel == null) {
            y1ScalePanel = new ScalePanel(0);
        }
        return y1ScalePanel;
    }

    protected ScalePanel getY2ScalePanel() {
        if (y2ScalePanel == null) {
            y2ScalePanel = new ScalePanel(1);
        }
        return y2ScalePanel;
    }

    @Override
    protected PlotProperties getPlotPropertiesForNewDataView(String id) {
        boolean updateError;
        if (id == null) {
            updateError = false;
        } else {
            updateError = (!plotPropertiesMap.containsKey(id));
        }
        PlotProperties properties = super.getPlotPropertiesForNewDataView(id);
        if (updateError && (properties != null)) {
            ErrorProperties error = properties.getError();
            if (error != null) {
                error.setVisible(isErrorVisibleByDefault());
            }
        }
        return properties;
    }

    public boolean isHeld() {
        return hold;
    }

    public int getNumber() {
        return number;
    }

    public String getId() {
        return id;
    }

    /**
     * A live key view of the stored copy, not of what is drawn.
     */
    public Collection<String> getAllDataIds() {
        return originalDataMap.keySet();
    }

    public void hold() {
        hold = true;
    }

    public void releaseHold() {
        hold = false;
    }

    /**
     * The full name labels the untransformed X axis; the short name replaces the X placeholder in
     * transformation labels.
     */
    public void setXAxisName(String xAxisFullName, String xAxisShortName) {
        xAxisNameNoTransformation = xAxisFullName;
        xAxisNameWithTransformation = xAxisShortName;
        refreshAxisName();
    }

    @Override
    public int compareTo(DataTransformationChart o) {
        int compare;
        if (number < o.getNumber()) {
            compare = -1;
        } else if (number > o.getNumber()) {
            compare = 1;
        } else {
            compare = 0;
        }
        return compare;
    }

    @Override
    public void removeData(Collection<String> idsToRemove) {
        super.removeData(idsToRemove);
        if ((idsToRemove != null) && (!idsToRemove.isEmpty())) {
            for (String id : idsToRemove) {
                if (id != null) {
                    originalDataMap.remove(id);
                }
            }
        }
    }

    /**
     * Checks the stored copy, not the drawn data views.
     */
    public boolean isEmpty() {
        return originalDataMap.isEmpty();
    }
    
    public String getFunctionSelectionItem() {
        return (String) functionSelectionCombo.getSelectedItem();
    }

    /**
     * A selection change runs the combo's action listener, which replays the stored data and
     * renames the axes.
     */
    public void setFunctionSelectionItem(String item) {
        functionSelectionCombo.setSelectedItem(item);
    }

    /**
     * Takes effect at the next refreshAxisName; names are not refreshed here.
     */
    public void setApplyScaleToAxisName(boolean applyScaleToAxisName) {
        this.applyScaleToAxisName = applyScaleToAxisName;
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // The combo is created lazily, so it may still be null when this runs.
        if ((functionSelectionCombo != null)) {
            functionSelectionCombo.setBackground(bg);
        }
    }

    /**
     * Radio button pair for one axis. Its writes go through doSetAxisProperties rather than
     * setAxisProperties, so they do not call back into updateScales and relayout.
     */
    protected class ScalePanel extends JPanel implements ItemListener {

        private static final long serialVersionUID = -3495442432175160281L;

        protected final int axis;
        protected final JLabel title;
        protected final JRadioButton linearButton;
        protected final JRadioButton logarithmicButton;
        protected final ButtonGroup scaleGroup;

        /**
         * Y panels stack vertically for the side regions and the X panel lines up horizontally.
         * The first updateScale is forced and runs before the item listeners are attached, so the
         * initial selection writes nothing back to the chart.
         */
        public ScalePanel(int axis) {
            super();
            setOpaque(false);
            this.axis = axis;
            linearButton = new JRadioButton("linear");
            linearButton.setFont(GUIUtilities.DEFAULT_FONT);
            linearButton.setOpaque(false);
            logarithmicButton = new JRadioButton("logarithmic");
            logarithmicButton.setFont(GUIUtilities.DEFAULT_FONT);
            logarithmicButton.setOpaque(false);
            scaleGroup = new ButtonGroup();
            scaleGroup.add(linearButton);
            scaleGroup.add(logarithmicButton);
            BoxLayout layout;
            switch (axis) {
                case 0: // Y1 axis
                    layout = new BoxLayout(this, BoxLayout.Y_AXIS);
                    title = new JLabel("Y1 Scale: ");
                    break;
                case 1: // Y2 axis
                    layout = new BoxLayout(this, BoxLayout.Y_AXIS);
                    title = new JLabel("Y2 Scale: ");
                    break;
                case 2: // X axis
                    layout = new BoxLayout(this, BoxLayout.X_AXIS);
                    title = new JLabel("X Scale: ");
                    break;
                default:
                    layout = new BoxLayout(this, BoxLayout.X_AXIS);
                    title = new JLabel("Scale: ");
                    break;
            }
            title.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
            setLayout(layout);
            add(title);
            add(linearButton);
            add(logarithmicButton);
            updateScale(getAxisProperties(axis), true);
            linearButton.addItemListener(this);
            logarithmicButton.addItemListener(this);
        }

        /**
         * Unless forced, buttons change only when the new scale mode differs from the chart's
         * current one. Because setAxisProperties calls this before applying the properties, that
         * comparison sees the old mode. Mode 1 selects logarithmic and any other mode selects
         * linear. Visibility is set on every call: the panel is hidden when properties are null or
         * the axis is invisible.
         */
        public void updateScale(AxisProperties properties, boolean forceUpdate) {
            boolean update;
            if (forceUpdate) {
                update = true;
            } else if (properties == null) {
                update = false;
            } else {
                AxisProperties formerProperties = getAxisProperties(axis);
                if (formerProperties == null) {
                    update = true;
                } else {
                    update =  (properties.getScaleMode() != formerProperties.getScaleMode());
                }
            }
            if (update) {
                // scale mode 1: logarithmic
                if (properties == null || properties.getScaleMode() != 1) {
                    linearButton.setSelected(true);
                } else {
                    logarithmicButton.setSelected(true);
                }
            }
            setVisible(properties != null && properties.isVisible());
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            if ((e != null) && (e.getStateChange() == ItemEvent.SELECTED)) {
                if (e.getSource() == linearButton) {
                    AxisProperties properties = getAxisProperties(axis);
                    if (properties != null) {
                        // linear scale mode
                        properties.setScaleMode(0);
                        doSetAxisProperties(properties, axis);
                    }
                }  else if (e.getSource() == logarithmicButton) {
                    AxisProperties properties = getAxisProperties(axis);
                    if (properties != null) {
                        // logarithmic scale mode
                        properties.setScaleMode(1);
                        doSetAxisProperties(properties, axis);
                    }
                }
            }
        }

    }
    
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		String messageKey = null;
		String key = null;
		String message = null;
		Double value = null;
		Map<String, Object> boundsMap = new HashMap<>();
		Integer indexPos = 1;
		
		if (evt != null) {
			String id= evt.getPropertyName();
			value = (Double) evt.getNewValue();
			if (id.contains("fitMin")) {
				messageKey = "ImPro.Fit.Min.Curve";
				key = "fitMinBound";
			} else if (id.contains("fitMax")) {
				messageKey = "ImPro.Fit.Max.Curve";
				key = "fitMaxBound";
			} else if (id.contains("CurveMinBound")) {
				messageKey = "ImPro.Min.Curve";
				Object source= evt.getSource();
				if ((source != null) && (source instanceof Integer)) {
					indexPos = (Integer) source;
					key = "CurveMinBound_" + indexPos;
				} else {					
					key = "CurveMinBound";
				}
			} else if (id.contains("CurveMaxBound")) {
				messageKey = "ImPro.Max.Curve";
				Object source= evt.getSource();
				if ((source != null) && (source instanceof Integer)) {
					indexPos = (Integer) source;
					key = "CurveMaxBound_" + indexPos;
				} else {
					key = "CurveMaxBound";
				}
			}
			message = getMessage(messageKey);
		}
		
		// yMax is the unscaled maximum of axis 0 (Y1), or 1.0 when no axis or scale is available.
		// Each bound is drawn as one point of that height.
		double yMax= 1.0;
		if ((getChartView()!= null) && (getChartView().getAxis(0)!= null)) {
			AbstractAxisScale scale = getChartView().getAxis(0).getScale();
			if (scale != null) {
				yMax = scale.getUnScaledValue(scale.getScaleMaximum());				
			}
		}
		// A null value removes the bound's curve. NaN or infinite values draw nothing and leave
		// any earlier curve in place.
		if (value == null) {
			setRemoveDataView(key);
		} else if ((!Double.isNaN(value.doubleValue())) && (!Double.isInfinite(value.doubleValue())) ) {
			boundsMap.put(key, new double[] { value, yMax });
			setPlotProperties(key, indexPos, message);
	    	setDataViewLabelVisible(key, false);
		}
		// When nothing was put in boundsMap, an empty map is added and nothing changes in the
		// stored copy.
		addData(boundsMap);
		clearSelectedCoordinates();		
	}
	
	/**
	 * removeData here is the override, so the id also leaves the stored copy; its stored view
	 * properties are then dropped.
	 */
	protected void setRemoveDataView(String key) {
		removeData(Arrays.asList(key));
		cleanDataViewProperties(key);
	}
	
	/**
	 * Properties are set before addData so the new curve is created as a two-pixel-wide bar named
	 * with the localized message, and its label is hidden by the caller.
	 */
	private void setPlotProperties(String key, int indexPos, String message) {
		CometeColor ccl = setColorPlotProperties(indexPos);
		PlotProperties properties = new PlotProperties(ccl);
		// bar view type, without fill
		properties.setViewType(1);
		properties.getBar().setWidth(2);
		properties.getBar().setFillStyle(0);
		properties.getCurve().setName(message);
		setDataViewPlotProperties(key, properties);
	}
	
	/**
	 * Maps indices 1 to 12 to fixed colors and any other index to black. Example: index 2 gives
	 * green; fit bounds keep the default index 1 and so are black.
	 */
	private CometeColor setColorPlotProperties(int indexPos) {
		CometeColor ccl = CometeColor.BLACK;
		switch (indexPos) {
			case 1:
				ccl = CometeColor.BLACK;
				break;
			case 2:
				ccl = CometeColor.GREEN;
				break;
			case 3:
				ccl = CometeColor.RED;
				break;
			case 4:
				ccl = CometeColor.ORANGE;
				break;
			case 5:
				ccl= CometeColor.MAGENTA;
				break;
			case 6:
				ccl= CometeColor.BLUE;
				break;
			case 7:
				ccl = CometeColor.CYAN;
				break;
			case 8:
				ccl = CometeColor.GRAY;
				break;
			case 9:
				ccl = CometeColor.PINK;
				break;
			case 10:
				ccl = CometeColor.YELLOW;
				break;
			case 11:
				ccl = CometeColor.LIGHT_GRAY;
				break;
			case 12:
				ccl = CometeColor.PURPLE;
				break;	
			default:
				ccl = CometeColor.BLACK;
				break;
		}
		return ccl;
	}
}
