/*
 * Previews a set of fits in a chart and runs them on a background thread when the Fit button is
 * pressed. setData copies the fits into a shared list under that list's lock, turns them into
 * chart data in the selected scale, and hands that map to the chart on the event thread. doFits
 * iterates a snapshot of the same list, so a later setData does not change a run in progress.
 * FitButtonEnabler holds the three conditions for the button, and each change to them ends in an
 * update posted to the event thread.
 */
package fr.ixsario.fusion.image.view.dialog;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.definition.widget.properties.AxisProperties;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.chart.IChartConfigurator;
import fr.ixsario.fusion.image.manager.chart.TransformationManager;
import fr.ixsario.fusion.image.manager.fit.FitPlotPropertiesManager;
import fr.ixsario.fusion.image.util.ImProFitUtils;
import fr.ixsario.fusion.image.view.OperationView;
import fr.ixsario.fusion.image.view.component.chart.DataTransformationChart;
import fr.ixsario.fusion.image.view.scale.IViewScale;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.cdma.box.manager.IKeyManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * Shows the fits about to be made (experimental curves and the curves of the initial guesses) in a
 * chart, and makes them when its Fit button is pressed: each fit done is sent through the fit
 * source. The Fit button is enabled only when the bounds are valid, there are fits and no fit is
 * running.
 */
public class PreviewFitDialog extends JDialog implements ActionListener {

    private static final long serialVersionUID = 4290938707306463911L;

    /**
     * Enables the Fit button when both the bounds and the data allow a fit and no fit is running.
     */
    public class FitButtonEnabler {
        /**
         * Bounds start valid and data start missing, so the button stays disabled until setData
         * receives a non-empty list. The flags are volatile because the fit thread clears fitting
         * while the event thread reads the flags.
         */
        private volatile boolean boundsStatus = true, dataStatus = false, fitting = false;

        /**
         * Each setter calls update, so the button follows the latest combination of flags.
         */
        public void setBoundsStatus(boolean boundsStatus) {
            this.boundsStatus = boundsStatus;
            update();
        }

        public void setDataStatus(boolean dataStatus) {
            this.dataStatus = dataStatus;
            update();
        }

        /**
         * The state is set in a task posted to the event thread because the setters may be called
         * from any thread. The flags are read only when the task runs, so several quick changes
         * end with the latest values.
         */
        protected void update() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    fitButton.setEnabled(boundsStatus && dataStatus && !fitting);
                }
            });
        }
    }

    protected final String applicationId;
    protected final MessageManager messageManager;
    protected final OperationView operationView;
    /**
     * Receives each fit for which doFit returns true, always on the event thread.
     */
    protected final AbstractDataSource<AbstractData> fitSource;
    protected final FitPlotPropertiesManager plotPropertiesManager;
    protected final OperationManager operationManager;
    protected final IKeyManager persistingKeysManager;
    protected final DataTransformationChart chart;
    protected final JSpinner dynamicSpinner;
    protected final JButton fitButton;
    protected final FitButtonEnabler fitButtonEnabler;
    /**
     * Shared between setData and doFits; every access is synchronized on the list itself.
     */
    protected final List<Fit> fits;
    protected ProgressDialogContainer progressDialogContainer;

    public PreviewFitDialog(Window owner, String applicationId, MessageManager messageManager,
            OperationView operationView, AbstractDataSource<AbstractData> fitSource,
            FitPlotPropertiesManager plotPropertiesManager, OperationManager operationManager,
            TransformationManager transformationManager, IKeyManager persistingKeysManager) {
        super(owner, messageManager.getMessage("ImPro.Fit.Preview"));
        this.applicationId = applicationId;
        this.messageManager = messageManager;
        this.operationView = operationView;
        this.fitSource = fitSource;
        this.plotPropertiesManager = plotPropertiesManager;
        this.operationManager = operationManager;
        this.persistingKeysManager = persistingKeysManager;
        fits = new ArrayList<Fit>();
        chart = new DataTransformationChart(messageManager, null, transformationManager, 0);
        // Starts at 1 and steps by 1 between a minimum of 1 and a maximum of 100.
        dynamicSpinner = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        fitButton = new JButton(messageManager.getMessage("ImPro.Fit.Do"));
        fitButton.addActionListener(this);
        fitButtonEnabler = new FitButtonEnabler();
        // Applies the initial flags, which leaves the button disabled because no data has been set
        // yet.
        fitButtonEnabler.update();
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        bottomPanel.add(new JLabel(messageManager.getMessage("ImPro.Fit.Dynamic.Number")));
        bottomPanel.add(dynamicSpinner);
        bottomPanel.add(fitButton);
        JPanel mainPanel = new JPanel(new BorderLayout(5, 5));
        mainPanel.add(chart, BorderLayout.CENTER);
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        setContentPane(mainPanel);
    }

    /**
     * @return The number of peaks (dynamic parts) the fits are asked to use.
     */
    public int getDynamicNumber() {
        // The spinner model holds a Number; intValue turns it into the int count.
        return ((Number) dynamicSpinner.getValue()).intValue();
    }

    public FitButtonEnabler getFitButtonEnabler() {
        return fitButtonEnabler;
    }

    public void setProgressDialogContainer(ProgressDialogContainer progressDialogContainer) {
        this.progressDialogContainer = progressDialogContainer;
    }

    public void setConfigurator(IChartConfigurator configurator) {
        // A null configurator leaves the chart as it was built.
        if (configurator != null) {
            configurator.configure(chart);
        }
    }

    public void setScaleName(String scaleName) {
        // The same scale name is passed as both arguments of setXAxisName.
        chart.setXAxisName(scaleName, scaleName);
    }

    /**
     * @param logScale Whether the Y axis is logarithmic.
     */
    public void setLogScale(boolean logScale) {
        // Only axis index 0 is changed; if the chart returns no properties for it, the call does
        // nothing.
        AxisProperties properties = chart.getAxisProperties(0);
        if (properties != null) {
            // true maps to scale mode 1 and false to 0, and the changed properties are then set
            // back on the chart.
            properties.setScaleMode(logScale ? 1 : 0);
            chart.setAxisProperties(properties, 0);
        }
    }

    /**
     * Shows the fits to make.
     * 
     * @param fits The fits.
     * @param min The lower bound of the fits.
     * @param max The upper bound of the fits.
     * @param initFitValues Whether the fits start again from their guesses.
     */
    public void setData(List<Fit> fits, double min, double max, boolean initFitValues) {
        // The list is replaced under its lock, so a snapshot taken by doFits never sees a
        // half-filled list. A null argument leaves the list empty.
        synchronized (this.fits) {
            this.fits.clear();
            if (fits != null) {
                this.fits.addAll(fits);
            }
        }
        // The map is built on the calling thread and handed to the chart only afterwards. It is
        // final so that the posted task can read it.
        final Map<String, Object> data = new HashMap<String, Object>();
        // If there is no operation view, the scale is null and is passed on as is.
        IViewScale scale = operationView == null ? null : operationView.getSelectedScale();
        if (fits != null) {
            for (Fit fit : fits) {
                if (fit != null) {
                    // When initFitValues is true, each fit's parameters are first reset from its
                    // guess, so the chart data are built from those values.
                    if (initFitValues) {
                        fit.updateParametersFromGuess();
                    }
                    // Null entries are skipped. Every other fit adds its chart entries to the same
                    // map, using the selected scale.
                    ImProFitUtils.addChartData(fit, data, scale, messageManager);
                }
            }
        }
        // Only a non-null, non-empty list enables fitting. A list that holds only nulls still
        // counts as data.
        fitButtonEnabler.setDataStatus((fits != null) && !fits.isEmpty());
        // The chart is a Swing component, so the new data reach it on the event thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                chart.setData(data);
            }
        });
    }

    /**
     * Makes the fits, in the background, and sends each one done through the fit source.
     */
    protected void doFits() {
        // The snapshot is taken under the lock, and the worker thread iterates its own copy. This
        // lets setData run while fits are in progress.
        final List<Fit> toFit;
        synchronized (fits) {
            toFit = new ArrayList<Fit>(fits);
        }
        // The flag is set directly, and the button is disabled at once, because actionPerformed
        // runs on the event thread. Going through update would leave the button enabled until the
        // posted task runs.
        fitButtonEnabler.fitting = true;
        fitButton.setEnabled(false);
        // The fits run off the event thread, so the dialog is not blocked while they work.
        new Thread("Fit") {
            @Override
            public void run() {
                try {
                    for (Fit fit : toFit) {
                        try {
                            // Only fits for which doFit returns true are sent to the fit source.
                            // An exception from one fit is logged with the fit's full name, and
                            // the loop goes on with the next fit.
                            if (fit.doFit(true)) {
                                // The fit joins the tree and the tables in the event thread.
                                SwingUtilities.invokeAndWait(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Because invokeAndWait is used, the worker waits
                                            // until this fit is stored before it starts the next
                                            // one. An error in the task is logged here. An
                                            // interruption or invocation failure of invokeAndWait
                                            // itself is caught by the outer handler.
                                            fitSource.setData(fit);
                                        } catch (Exception e) {
                                            Logger.getLogger(applicationId).log(Level.SEVERE,
                                                    messageManager.getMessage("ImPro.Fit.Error") + " "
                                                            + fit.getFullName(), e);
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {
                            Logger.getLogger(applicationId).log(Level.SEVERE,
                                    messageManager.getMessage("ImPro.Fit.Error") + " " + fit.getFullName(), e);
                        }
                    }
                } finally {
                    // The flag is cleared even after an error. update then re-enables the button
                    // only if the bounds and data still allow it.
                    fitButtonEnabler.fitting = false;
                    fitButtonEnabler.update();
                }
            }
        }.start();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only clicks on the Fit button start fits; a null event is ignored.
        if ((e != null) && (e.getSource() == fitButton)) {
            doFits();
        }
    }

}
