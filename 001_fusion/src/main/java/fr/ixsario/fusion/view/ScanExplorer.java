/*
 * Fills a single-selection list with the scans of each acquisition passed to setAcquisition, and
 * publishes the selected scan through a data source. The list listener and setAcquisition share
 * the updating flag: while the model is being rebuilt, selection events are ignored, and a single
 * updateScan call afterwards publishes the result. A selection made by the user publishes it
 * directly. Mediators are held by a TargetDelegate.
 */
package fr.ixsario.fusion.view;

import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.target.IAcquisitionTarget;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.service.BasicKey;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.data.target.TargetDelegate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Lists the scans of the current acquisition. The selected scan is given by the scan data source,
 * to the views and managers that show or use it.
 */
public class ScanExplorer extends JPanel implements IAcquisitionTarget {

    private static final long serialVersionUID = -1316412578669713063L;

    protected final String applicationId;
    protected final TargetDelegate delegate;
    protected final BasicDataSource<ScanData> scanDataSource;
    protected final DefaultListModel<ScanData> scanModel;
    protected final JList<ScanData> scanList;
    protected String scanTitle;
    /**
     * True only inside setAcquisition's model rebuild; it keeps the listener from publishing
     * intermediate selections.
     */
    protected boolean updating;

    public ScanExplorer(String applicationId) {
        super(new BorderLayout());
        this.applicationId = applicationId;
        delegate = new TargetDelegate();
        scanDataSource = new BasicDataSource<ScanData>(new BasicKey(applicationId + "_scan"));
        // With the duplication test off, updateScan passes the selection on even when it equals
        // the last one sent, which is what lets it give the scan again.
        scanDataSource.setIgnoreDuplicationTest(true);
        scanModel = new DefaultListModel<ScanData>();
        scanList = new JList<ScanData>(scanModel);
        scanList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        scanList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Skips events while a selection is still adjusting, and those caused by
                // setAcquisition, which publishes once by itself.
                if (!e.getValueIsAdjusting() && !updating) {
                    updateScan();
                }
            }
        });
        scanTitle = "Scans";
        updating = false;
        add(new JScrollPane(scanList), BorderLayout.CENTER);
    }

    /**
     * Returns the source of the selected scan.
     * 
     * @return An {@link AbstractDataSource} of {@link ScanData}.
     */
    public AbstractDataSource<ScanData> getScanDataSource() {
        return scanDataSource;
    }

    /**
     * Gives the selected scan again to those that use it.
     */
    public void updateScan() {
        scanDataSource.setData(scanList.getSelectedValue());
    }

    @Override
    public void setAcquisition(Acquisition acquisition) {
        updating = true;
        try {
            scanModel.clear();
            if (acquisition != null) {
                List<ScanData> scans = acquisition.getScans();
                if (scans != null) {
                    for (ScanData scan : scans) {
                        scanModel.addElement(scan);
                    }
                }
            }
            // The first scan is selected by default; for an acquisition with no scans the
            // selection stays empty and updateScan sends null.
            if (!scanModel.isEmpty()) {
                scanList.setSelectedIndex(0);
            }
        } finally {
            updating = false;
        }
        // Called after updating is reset, so exactly one setData follows each acquisition,
        // carrying the first scan or null.
        updateScan();
    }

    public String getScanTitle() {
        return scanTitle;
    }

    public void setScanTitle(String scanTitle) {
        this.scanTitle = scanTitle;
    }

    /**
     * Sets the background of this explorer and of all it holds.
     * 
     * @param background The colour.
     */
    public void setGlobalBackground(Color background) {
        setBackground(this, background);
    }

    /**
     * Walks the component tree depth-first, so nested children such as the scroll pane's viewport
     * and the list also get the colour.
     */
    private static void setBackground(Component component, Color background) {
        component.setBackground(background);
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                setBackground(child, background);
            }
        }
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        delegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        delegate.removeMediator(mediator);
    }

}
