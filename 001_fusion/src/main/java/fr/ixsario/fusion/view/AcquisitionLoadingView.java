/*
 * Displays, in four label rows, the experiment name, file path, detector configuration and
 * first-scan stack shape of each acquisition handed to setAcquisition, and raises a boolean
 * loading source for the duration of that call. The constructor stores its collaborators, creates
 * the loading source with a false initial value, then calls the overridable initComponents, which
 * builds the rows through addLine. showAcquisition fills the labels only when initComponents
 * created them, so a subclass that builds nothing still reports the loading state. Mediators are
 * kept by a TargetDelegate.
 */
package fr.ixsario.fusion.view;

import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.AcquisitionManager;
import fr.ixsario.cdma.box.target.IAcquisitionTarget;
import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.service.BasicKey;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the acquisition being loaded (experiment, file, detector, image stack). Its loading source
 * is <code>true</code> while it takes a new acquisition, so that the views that must not change
 * meanwhile are disabled.
 */
public class AcquisitionLoadingView extends JPanel implements IAcquisitionTarget {

    private static final long serialVersionUID = 3592848633457016409L;

    protected final String applicationId;
    protected final AcquisitionManager acquisitionManager;
    protected final MessageManager messageManager;
    protected final ProgressDialogContainer progressDialogContainer;
    protected final TargetDelegate delegate;
    /**
     * Keyed by the application id plus "_acquisitionLoading", so "app" gives
     * "app_acquisitionLoading"; it starts false and is true only while setAcquisition runs.
     */
    protected final BasicDataSource<Boolean> loadingSource;
    protected JLabel experimentLabel, fileLabel, detectorLabel, stackLabel;

    public AcquisitionLoadingView(String applicationId, AcquisitionManager acquisitionManager,
            MessageManager messageManager, ProgressDialogContainer progressDialogContainer) {
        super(new GridBagLayout());
        this.applicationId = applicationId;
        this.acquisitionManager = acquisitionManager;
        this.messageManager = messageManager;
        this.progressDialogContainer = progressDialogContainer;
        delegate = new TargetDelegate();
        loadingSource = new BasicDataSource<Boolean>(new BasicKey(applicationId + "_acquisitionLoading"),
                Boolean.FALSE);
        // Runs last because addLine reads messageManager; the labels it creates are what
        // showAcquisition tests before writing.
        initComponents();
    }

    /**
     * Builds the labels that describe the acquisition.
     */
    protected void initComponents() {
        experimentLabel = new JLabel();
        fileLabel = new JLabel();
        detectorLabel = new JLabel();
        stackLabel = new JLabel();
        addLine(0, "fr.ixsario.fusion.view.AcquisitionLoadingView.experiment", experimentLabel);
        addLine(1, "fr.ixsario.fusion.view.AcquisitionLoadingView.file", fileLabel);
        addLine(2, "fr.ixsario.fusion.view.AcquisitionLoadingView.detector", detectorLabel);
        addLine(3, "fr.ixsario.fusion.view.AcquisitionLoadingView.stack", stackLabel);
    }

    /**
     * Adds one grid row: the name label in the first column, showing the message-manager text or
     * the raw key when there is no manager, then the value label in column 1, which alone takes
     * the extra width (weightx 1, horizontal fill).
     */
    private void addLine(int line, String key, JLabel valueLabel) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = line;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.insets = new Insets(2, 5, 2, 5);
        add(new JLabel(messageManager == null ? key : messageManager.getMessage(key)), constraints);
        constraints.gridx = 1;
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        add(valueLabel, constraints);
    }

    /**
     * Returns the source that tells whether an acquisition is being loaded.
     * 
     * @return An {@link AbstractDataSource} of {@link Boolean}.
     */
    public AbstractDataSource<Boolean> getLoadingSource() {
        return loadingSource;
    }

    @Override
    public void setAcquisition(Acquisition acquisition) {
        // The finally block sets the source back to false even when showAcquisition throws, so the
        // views that depend on it are not left disabled.
        loadingSource.setData(Boolean.TRUE);
        try {
            showAcquisition(acquisition);
        } finally {
            loadingSource.setData(Boolean.FALSE);
        }
    }

    /**
     * Shows what an acquisition is.
     * 
     * @param acquisition The acquisition, <code>null</code> for none.
     */
    protected void showAcquisition(Acquisition acquisition) {
        // Null when initComponents built no labels, and then nothing is shown; the four labels are
        // created together, so testing one covers all.
        if (experimentLabel != null) {
            if (acquisition == null) {
                experimentLabel.setText(null);
                fileLabel.setText(null);
                detectorLabel.setText(null);
                stackLabel.setText(null);
            } else {
                experimentLabel.setText(acquisition.getName());
                fileLabel.setText(acquisition.getUri() == null ? null : acquisition.getUri().getPath());
                detectorLabel.setText(acquisition.getSensorConfig() == null ? null
                        : acquisition.getSensorConfig().toString());
                // Only the first scan's stack shape is shown, so a shape {100, 512, 512} appears
                // as [100, 512, 512]; a null or empty scan list clears the label.
                List<ScanData> scans = acquisition.getScans();
                ScanData scan = (scans == null) || scans.isEmpty() ? null : scans.get(0);
                stackLabel.setText(scan == null ? null : Arrays.toString(scan.getStackShape()));
            }
        }
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        // Mediator registration is only forwarded to the delegate; this view keeps no list of its
        // own.
        delegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        delegate.removeMediator(mediator);
    }

}
