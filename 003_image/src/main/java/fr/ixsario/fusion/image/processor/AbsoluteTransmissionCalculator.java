package fr.ixsario.fusion.image.processor;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.image.view.dialog.IntensityMonitorDialog;
import fr.ixsario.lib.project.awt.WindowUtils;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link IProcessor} which computes absolute transmission
 */
public class AbsoluteTransmissionCalculator extends AbstractProcessor implements IAcquisitionDataTarget {

    public static final String NAME = "absoluteTransmission";

    public static final String[] PROPERTIES_TO_CHECK = { "MiList" };

    public static final String NUMERATOR = "numerator";
    public static final String DENOMINATOR = "denominator";
    public static final String RG = "rg";

    /**
     * Dialog which displays monitors values
     */
    protected IntensityMonitorDialog monitorDialog;

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public void doDefaultAction() {}

    /**
     * Adds a data to monitor in monitor dialog
     * 
     * @param key The identifier key of this data
     * @param value The data to monitor
     */
    public void addDataToChart(String key, double[] value) {
        displayDataAndShowDialog(key, value, false);
    }

    /**
     * Sets the data to monitor in monitor dialog. Data will be filtered, so that only one data is
     * displayed
     * 
     * @param key The identifier key of this data
     * @param value The data to monitor
     */
    public void setDataInChart(String key, double[] value) {
        displayDataAndShowDialog(key, value, true);
    }

    /**
     * Hides monitor dialog
     */
    public void hideDialog() {
        // Hiding also empties the chart, so the next display starts without stale curves.
        getDialog().setVisible(false);
        getDialog().cleanChart();
    }

    /**
     * Cleans monitor dialog without hiding it
     */
    public void clearDataInChart() {
        getDialog().cleanChart();
    }

    /**
     * Displays a data in monitor dialog
     * 
     * @param key The identifier key of this data
     * @param value The data to monitor
     * @param clean whether to filter data. If <code>true</code>, only this data will be displayed.
     *            If <code>false</code>, this data will be displayed with other ones.
     */
    protected void displayDataAndShowDialog(String key, double[] value, boolean clean) {
        getDialog().displayMonitorData(buildChartDataName(key), value, clean);
        // Size and position are set only when the dialog is not yet visible. Later updates to a
        // shown dialog leave where the user placed it alone.
        if (!getDialog().isVisible()) {
            getDialog().setSize(getDialog().getPreferredSize());
            getDialog().setLocationRelativeTo(getDialog().getOwner());
            getDialog().setVisible(true);
        }
    }

    /**
     * Builds a data key which is more presentable than raw key
     * 
     * @param data the raw key
     * @return A {@link String}
     */
    protected String buildChartDataName(String data) {
        // shortUri comes from the URI name handler. If it or the key is null, the key is used
        // unchanged. Otherwise the name becomes "<shortUri>__<key>", e.g. "exp1" and "I0" give
        // "exp1__I0". The extra 2 in the capacity is for the "__" separator.
        String result, shortUri = createShortOrigin();
        if ((data == null) || (shortUri == null)) {
            result = data;
        }
        else {
            StringBuilder nameBuilder = new StringBuilder(data.length() + shortUri.length() + 2);
            nameBuilder.append(shortUri).append("__").append(data);
            result = nameBuilder.toString();
        }
        return result;
    }

    /**
     * Returns the monitor dialog. Builds it if it hasn't been built yet
     * 
     * @return A {@link IntensityMonitorDialog}
     */
    protected IntensityMonitorDialog getDialog() {
        // Built lazily on first use and then reused, including after hideDialog. Its owner is the
        // window holding the graphical image context at creation time.
        if (monitorDialog == null) {
            monitorDialog = new IntensityMonitorDialog(
                    WindowUtils.getWindowForComponent(getGraphicalImageContext()), messageManager, true);
            monitorDialog.updateDialogTitle("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Chart");
        }
        return monitorDialog;
    }

    /**
     * Tries to compute absolute transmission
     * 
     * @param numMi The Mi to use as numerator
     * @param denomMi The Mi to use as denominator
     * @param rg The rG coefficient
     */
    public void computeAbsoluteTransmission(String numMi, String denomMi, double rg) {
        IAcquisitionDataManager adm = getAcquisitionDataManager();
        double[] transmissions = null;
        // A missing manager, a null Mi key or a NaN rg skips the whole computation and ends in the
        // failure log below.
        if ((adm != null) && (numMi != null) && (denomMi != null) && (!Double.isNaN(rg))) {
            // Records the call as "(numerator=...,denominator=...,rg=...)" in macroSource before
            // computing. A failure to record is only logged and does not stop the calculation.
            StringBuilder builder = new StringBuilder("(");
            addParameter(NUMERATOR, numMi, builder).append(",");
            addParameter(DENOMINATOR, denomMi, builder).append(",");
            addParameter(RG, rg, builder).append(")");
            try {
                macroSource.setData(RoiAndPluginUtil.plugInFilterToString(NAME, builder.toString()));
            } catch (Exception e) {
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE,
                        "Could not set macroSource", e);
            }
            double[] values = adm.getIntensityHistorised(numMi);
            double[] denoms = adm.getIntensityHistorised(denomMi);
            // Missing histories or histories of different lengths leave transmissions null, so
            // nothing is charted. Two empty histories give an empty array, which is still
            // displayed.
            if ((values != null) && (denoms != null) && (values.length == denoms.length)) {
                int lng = values.length;
                transmissions = new double[lng];
                for (int i = 0; i < lng; i++) {
                    // Argument order is denominator, numerator, rg, unlike the numMi/denomMi order
                    // of this method.
                    transmissions[i] = CalculationTools.getAbsoluteTransmission(denoms[i], values[i], rg);
                }
            }
        }
        if (transmissions != null) {
            StringBuilder nameBuilder = new StringBuilder();
            // Curve name, e.g. rg 0.5 with "M1" and "M2" gives "0.5 x M1 / M2". It is then
            // prefixed by buildChartDataName.
            nameBuilder.append(rg).append(" x ").append(numMi).append(" / ").append(denomMi);
            displayDataAndShowDialog(nameBuilder.toString(), transmissions, false);
        }
        else {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE,
                    "absoluteTransmission calculation has failed");
        }
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    @Override
    public String getCommandName() {
        return NAME;
    }
}
