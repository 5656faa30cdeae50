package fr.ixsario.fusion.view.panel;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.listener.IAcquisitionDataListener;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * An {@link AbstractDataEditPanel} to edit the context data of an acquisition (distance, wave
 * length, beam centre, ...), that follows the changes of its data manager.
 */
public class AcquisitionDataEditPanel extends AbstractDataEditPanel<IAcquisitionDataManager>
        implements IAcquisitionDataListener {

    private static final long serialVersionUID = 6460127963001574474L;

    /** The prefix of the keys of the property names. */
    protected static final String PACKAGE = "fr.ixsario.fusion.view.data.meta.";

    public AcquisitionDataEditPanel(IAcquisitionDataManager dataManager, MessageManager messageManager,
            String... visibleData) {
        super(dataManager, messageManager, visibleData);
        if (dataManager != null) {
            dataManager.addAcquisitionDataListener(this);
        }
    }

    @Override
    protected String getPackage() {
        return PACKAGE;
    }

    /**
     * Shows the new values: the values read from the scan when the scan changed, all values
     * otherwise.
     */
    @Override
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        String[] properties = event == null ? null : event.getProperties();
        boolean byScan = (event != null) && event.isUpdateByScan();
        updateFields(!byScan, properties);
    }

}
