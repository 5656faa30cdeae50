/*
 * Computes an absolute transmission value at the current image's stack position from two
 * historised monitor intensity series. The value is stored either as a per-image scalar or in a
 * point stack shared by every image of a global operation. computeAbsoluteTransmission resolves
 * the image context and picks or creates the OperationData, records its parameters as macro text,
 * then writes and transmits the result. recoverParametersAndResults reads a stored "monitor"
 * result back from a group. The chart methods all go through one lazily created
 * IntensityMonitorDialog, which is shown the first time data arrives.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.dialog.IntensityMonitorDialog;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.Arrays;

import org.cdma.interfaces.IGroup;
import org.slf4j.LoggerFactory;

public class MonitorIntensityCalculator extends AbstractOperationCalculator {

    public static final String NAME = "monitorIntensity";

    public static final String MONITOR_OPERATION_NAME = "monitorIntensity";
    public static final String MONITOR_RESULT_NAME = "monitor";
    public static final String[] MONITOR_OPERATION_RESULTS = { MONITOR_RESULT_NAME };
    public static final String[] PROPERTIES_TO_CHECK = new String[] { "MiList" };

    public static final String NUMERATOR = "numerator";
    public static final String USE_NUMERATOR = "useNumerator";
    public static final String DENOMINATOR = "denominator";
    public static final String USE_DENOMINATOR = "useDenominator";
    public static final String RG = "rg";

    /**
     * Created on first use by getDialog and reused by every later chart call.
     */
    protected IntensityMonitorDialog monitorDialog;

    public MonitorIntensityCalculator() {
        super();
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    public String[] getKnownResultNames() {
        return MONITOR_OPERATION_RESULTS;
    }

    public String[] getEffectiveResultNames() {
        return MONITOR_OPERATION_RESULTS;
    }

    /**
     * Only the "monitor" result has a rank, the point rank; any other name, including null, yields
     * null.
     */
    @Override
    public Integer getTheoricResultRank(final String resultName) {
        Integer rank = null;
        if (MONITOR_RESULT_NAME.equals(resultName)) {
            rank = POINT_RANK;
        }
        return rank;
    }

    @Override
    public String getOperationName() {
        return MONITOR_OPERATION_NAME;
    }

    /**
     * Parameter names and values are always null, so callers get {null, null, names, results}.
     */
    @Override
    public Object[][] recoverParametersAndResults(final IGroup group, final Object q, final boolean singleImage) {
        final String[] resultNames;
        final String[] parameterNames = null;
        Object result;
        final Object[] results;
        final Object[] parameters = null;
        // For a single image the result is one double, NaN when absent; otherwise the whole stored
        // array is extracted.
        if (singleImage) {
            result = NexusUtils.getDoubleValue(group, MONITOR_RESULT_NAME, Double.NaN);
        } else {
            result = NexusUtils.extractArrayValue(group, MONITOR_RESULT_NAME, false);
        }
        results = new Object[] { result };
        resultNames = MONITOR_OPERATION_RESULTS;

        return new Object[][] { parameterNames, parameters, resultNames, results };
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    public void computeAbsoluteTransmission(final String numMi, final String denomMi, final double rg) {
        final IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        final String origin, shortOrigin, position;
        double result = 0;
        int[] position2 = null, stackShape = null;
        OperationData monitorData = null;
        Integer index = null;
        IImageContext imageContext = null;
        final int dimX, dimY;
        int globalIndex = -1, pos;
        boolean show = false;
        // An empty monitor name marks that side as unused. The flag is written into the macro
        // parameters, and a missing series is later replaced by ones.
        boolean useDemomin = !"".equals(denomMi);
        boolean useNomin = !"".equals(numMi);

        final IRoiImageViewer imageViewer = getMaskedImageViewer();
        if (imageViewer instanceof IImageContext) {
            imageContext = (IImageContext) imageViewer;
            stackShape = imageContext.getStackShape();
            dimX = imageContext.getDimX();
            dimY = imageContext.getDimY();
            position2 = imageContext.getPositions();
            // In per-image mode a fresh global index is taken now and assigned to the new data
            // further down.
            if (!isMakeGlobalResult()) {
                globalIndex = imageContext.getNextGlobalOperationIndex();
            }
        } else {
            // Without an image context the calculator's own positions are used and both dimensions
            // are -1.
            position2 = positions;
            dimX = -1;
            dimY = -1;
        }
        // In global mode all images share one OperationData per operation index. The index comes
        // from this object's counter under its lock, or from the image context.
        if (isMakeGlobalResult()) {
            if (imageContext == null) {
                synchronized (this) {
                    index = operationIndex++;
                }
            } else {
                index = imageContext.getNextOperationIndex();
            }

            monitorData = operationMap.get(index);
            // Only the first call for an index needs to create data; later calls reuse the stored
            // instance and skip the creation block.
            if (monitorData == null) {
                show = true;
            }
        } else {
            // make result for this image only
            index = null;
            show = true;
        }
        if (show) {
            origin = getExperimentUri();
            shortOrigin = createShortOrigin();
            position = getImagePosition(position2);

            // Macro text is recorded only when there is a data manager, both names are non-null
            // and rg is a number. A failure while setting it is logged, not thrown.
            if ((acquisitionDataManager != null) && (numMi != null) && (denomMi != null) && (!Double.isNaN(rg))) {
                final StringBuilder macroParamSb = new StringBuilder("(");

                if (useNomin) {
                    addParameter(NUMERATOR, numMi, macroParamSb).append(",");
                }

                addParameter(USE_NUMERATOR, useNomin, macroParamSb).append(",");

                if (useDemomin) {
                    addParameter(DENOMINATOR, denomMi, macroParamSb).append(",");
                }

                addParameter(USE_DENOMINATOR, useDemomin, macroParamSb).append(",");

                // Example: numMi "a", denomMi "" and rg 2 produce numerator, useNumerator true,
                // useDenominator false and rg, in that order, inside parentheses.
                addParameter(RG, rg, macroParamSb).append(")");

                try {
                    macroSource.setData(RoiAndPluginUtil.plugInFilterToString(MONITOR_OPERATION_NAME,
                            macroParamSb.toString()));
                } catch (final Exception e) {
                    LoggerFactory.getLogger(computeApplicationId()).error("Could not set macroSource", e);
                }

            }

            monitorData = createOperationData(imageContext, MONITOR_OPERATION_NAME, origin, shortOrigin, position,
                    dimX, dimY, null, null);
            if (monitorData != null) {
                if (!isMakeGlobalResult()) {
                    monitorData.setIndex(globalIndex);
                }
                monitorData.setResultNames(MONITOR_OPERATION_RESULTS);
                if (index != null) {
                    // putIfAbsent makes concurrent callers with the same index settle on one
                    // OperationData; a caller that loses the race adopts the stored instance.
                    final OperationData tmp = operationMap.putIfAbsent(index, monitorData);
                    if (tmp != null) {
                        monitorData = tmp;
                    }
                }
            }
        }
        if (monitorData != null) {

            double[] monitorDataArrayNumMi = (acquisitionDataManager == null) ? null
                    : acquisitionDataManager.getIntensityHistorised(numMi);
            double[] monitorDataArrayDenomMi = (acquisitionDataManager == null) ? null
                    : acquisitionDataManager.getIntensityHistorised(denomMi);
            // If only one series is available, the other becomes an array of 1.0 of the same
            // length. Example: a five-value numerator with no denominator gives five 1.0
            // denominators.
            if ((monitorDataArrayNumMi == null) && (monitorDataArrayDenomMi != null)) {
                monitorDataArrayNumMi = new double[monitorDataArrayDenomMi.length];
                Arrays.fill(monitorDataArrayNumMi, 1.0);
            }
            if ((monitorDataArrayDenomMi == null) && (monitorDataArrayNumMi != null)) {
                monitorDataArrayDenomMi = new double[monitorDataArrayNumMi.length];
                Arrays.fill(monitorDataArrayDenomMi, 1.0);
            }

            // With no series at all, or with lengths that differ, result stays 0. Otherwise the
            // value is read at the flat index of the position within the stack shape.
            if ((monitorDataArrayNumMi != null) && (monitorDataArrayDenomMi != null)
                    && (monitorDataArrayNumMi.length == monitorDataArrayDenomMi.length)) {
                pos = ArrayUtils.getFlatIndex(position2, getStackShape());
                result = CalculationTools.getAbsoluteTransmission(monitorDataArrayDenomMi[pos],
                        monitorDataArrayNumMi[pos], rg);
            }

            // Per-image mode: the scalar is stored and transmitted right away.
            if (index == null) {
                monitorData.setResult(result);
                transmitOperationData(monitorData);
            } else {
                Object monitorResult = monitorData.getResult();

                if (monitorResult == null) {
                    // Checked again under the data's lock so only one thread allocates the stack.
                    // It is allocated only when the position has as many entries as the stack
                    // shape.
                    synchronized (monitorData) {
                        monitorResult = monitorData.getResult();
                        if ((monitorResult == null) && (stackShape != null)
                                && (position2.length == stackShape.length)) {
                            monitorResult = createPointStacks(1, stackShape);
                            monitorData.setResult(monitorResult);
                        }
                    }
                }
                if (monitorResult != null) {
                    // Walks the nested arrays down to the last dimension. Example: position {1, 2}
                    // gives nbDims 1; it steps into element 1, then writes the result at index 2
                    // of that double array.
                    int nbDims = position2.length - 1;
                    for (pos = 0; pos < nbDims; pos++) {
                        monitorResult = ((Object[]) monitorResult)[position2[pos]];
                    }
                    ((double[]) monitorResult)[position2[pos]] = result;
                }

                // In global mode the shared data is sent after each point only when continuous
                // sending is on.
                if ((monitorData != null) && (isContinuousSend())) {
                    transmitOperationData(monitorData);
                }
            }
        }
    }

    /**
     * Passes exclusive true, while addDataToChart passes false for the same display path.
     */
    public void setDataInChart(final String key, final double[] value) {
        displayDataAndShowDialog(key, value, true);
    }

    public void addDataToChart(final String key, final double[] value) {
        displayDataAndShowDialog(key, value, false);
    }

    /**
     * Example: short origin "s1" and data "mi" give "s1__mi". If either is null, the data name is
     * returned unchanged.
     */
    protected String buildChartDataName(final String data) {
        final String result;
        final String shortUri = createShortOrigin();
        if ((data != null) && (shortUri != null)) {
            final StringBuilder sb = new StringBuilder(data.length() + shortUri.length() + 2);
            sb.append(shortUri).append("__").append(data);
            result = sb.toString();
        } else {
            result = data;
        }
        return result;
    }

    protected void displayDataAndShowDialog(final String key, final double[] value, final boolean exclusive) {
        getDialog().displayMonitorData(buildChartDataName(key), value, exclusive);
        // Size and placement are set only when the dialog is not yet visible, so an open dialog
        // keeps its position.
        if (!getDialog().isVisible()) {
            getDialog().setSize(getDialog().getPreferredSize());
            getDialog().setLocationRelativeTo(getDialog().getOwner());
            getDialog().setVisible(true);
        }
    }

    protected IntensityMonitorDialog getDialog() {
        if (monitorDialog == null) {
            monitorDialog = new IntensityMonitorDialog(WindowUtils.getWindowForComponent(getGraphicalImageContext()),
                    messageManager, true);
            monitorDialog.updateDialogTitle("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Chart");
        }
        return monitorDialog;
    }

    /**
     * Hiding also clears the chart, so reopening starts empty.
     */
    public void hideDialog() {
        getDialog().setVisible(false);
        getDialog().cleanChart();
    }

    public void clearDataInChart() {
        getDialog().cleanChart();
    }

    @Override
    public void doDefaultAction() {
        // nothing to do
    }
}
