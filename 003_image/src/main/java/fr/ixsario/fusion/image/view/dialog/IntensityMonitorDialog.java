package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.comete.awt.util.ColorTool;
import fr.ixsario.comete.definition.widget.util.CometeColor;
import fr.ixsario.comete.swing.Chart;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.lib.project.awt.ColorUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Non-modal dialog that plots monitored intensity series against their sample index. It shows an
 * error label instead of the chart when the last call had no usable data.
 */
public class IntensityMonitorDialog extends JDialog {

    private static final long serialVersionUID = 78719612279689563L;

    private final Color[] colorArray;
    private final Chart chart;
    private final JLabel noDataLabel;
    private final MessageManager messageManager;
    private String dialogTitle;
    private int currentColorIndex;

    public IntensityMonitorDialog(Window owner, MessageManager messageManager, boolean withLegend) {
        super(owner);

        // intensity monitor is non modal
        setModal(false);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Closing the window clears the chart and restarts the colour sequence, so the
                // next series shown gets the first colour again.
                cleanChart();
            }

        });
        this.messageManager = messageManager;

        // ---------- Init components -------

        noDataLabel = new JLabel(this.messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.KO"));
        noDataLabel.setHorizontalAlignment(SwingConstants.CENTER);
        noDataLabel.setVerticalAlignment(SwingConstants.CENTER);

        noDataLabel.setFont(GUIUtilities.ERROR_FONT);
        noDataLabel.setForeground(GUIUtilities.ERROR_COLOR);

        chart = new Chart();
        chart.setFreezePanelVisible(false);
        chart.setManagementPanelVisible(false);
        // init legend panel visibility
        chart.setLegendVisible(withLegend);

        chart.setAutoScale(true, 2);
        chart.setAutoScale(true, 0);

        // ----- layout panel components ---
        setContentPane(noDataLabel);
        setPreferredSize(new Dimension(400, 250));
        setSize(getPreferredSize());

        // generate array of 6 colors
        colorArray = ColorUtils.generateRainbowColors(6);
        currentColorIndex = -1;

        dialogTitle = this.messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.Title");
    }

    /**
     * Adds data to the intensity monitor diagram
     * <p>
     * @param monitor The monitored value name
     * @param value The data as an array of double
     * @param exclusive Whether to display only this data or overlay with previously displayed data
     */
    public synchronized void displayMonitorData(String monitor, double[] value, boolean exclusive) {

        boolean miOk = false;

        boolean updateChartColor = false;
        if (exclusive) {
            cleanChart();
            updateChartColor = true;
        } else {
            // In overlay mode, only a monitor the chart has no view properties for gets a new
            // colour. Repeated calls for the same monitor keep the colour it already has.
            if (!chart.hasDataViewProperties(monitor)) {
                updateChartColor = true;
            }
        }

        // A null monitor or value leaves miOk false, so the error label replaces the chart. In
        // exclusive mode the chart has already been cleared by then.
        if ((monitor != null) && (value != null)) {

            // Build a data map
            final Map<String, Object> chartData = new HashMap<String, Object>();
            double[][] miData = new double[2][];
            // The x axis is the sample index. For example, a value array of length 3 gives x = {0,
            // 1, 2}.
            double[] x = new double[value.length];
            for (int i = 0; i < x.length; ++i) {
                x[i] = i;
            }

            miData[0] = x;
            miData[1] = value;
            chartData.put(monitor, miData);

            if (updateChartColor) {
                CometeColor cometeColor = getNextColor();
                chart.setDataViewCometeColor(monitor, cometeColor);
                chart.setDataViewFillCometeColor(monitor, cometeColor);
                chart.setDataViewMarkerCometeColor(monitor, cometeColor);
                chart.setDataViewMarkerSize(monitor, 5);
                chart.setDataViewMarkerStyle(monitor, 1);
            }

            if (exclusive) {
                // send the data map to chart
                chart.setData(chartData);
                // Exclusive mode titles the dialog with the monitor name. Overlay mode uses
                // dialogTitle, because several monitors may be shown at once.
                setTitle(monitor);
            } else {
                chart.addData(chartData);
                setTitle(dialogTitle);
            }
            miOk = true;
        }


        if (miOk) {
            setContentPane(chart);
        } else {
            setContentPane(noDataLabel);
        }
    }

    /**
     *
     * @param monitor Intensity monitoring type
     */
    public synchronized void hideMonitorData(Collection<String> monitor) {
        chart.removeData(monitor);
    }


    /**
     * Restores autoscale on axes 2, 0 and 1 after the reset. The index goes back to -1 so that
     * getNextColor returns colour 0 next.
     */
    public void cleanChart() {
        chart.resetAll();
        chart.setAutoScale(true, 2);
        chart.setAutoScale(true, 0);
        chart.setAutoScale(true, 1);
        currentColorIndex = -1;
    }

    /**
     * Update dialog title
     *
     * @param key The message key of the new title
     */
    public void updateDialogTitle(String key) {
        // Only takes effect on the next overlay-mode call to displayMonitorData. The title
        // currently shown is not changed here.
        dialogTitle = messageManager.getMessage(key);
    }

    /**
     * Get next color to use in the intensity monitor view
     */
    private CometeColor getNextColor() {
        // Cycles through the 6 rainbow colours. From -1 or 5 the index goes to 0; from 0 to 4 it
        // goes up by one. The sequence is 0, 1, 2, 3, 4, 5, 0, and so on.
        if (0 < currentColorIndex + 1 && currentColorIndex + 1 < colorArray.length) {
            // set next color
            ++currentColorIndex;
        } else {
            // we reach the roof of the color array -> reinit index
            currentColorIndex = 0;
        }
        return ColorTool.getCometeColor(colorArray[currentColorIndex]);
    }

}
