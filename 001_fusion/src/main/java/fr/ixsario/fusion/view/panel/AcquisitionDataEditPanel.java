package fr.ixsario.fusion.view.panel;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.listener.IAcquisitionDataListener;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * An {@link AbstractDataEditPanel} to edit the context data of an acquisition (distance, wave
 * length, beam centre, ...), that follows the changes of its data manager and shows the values
 * given per image at the current image.
 */
public class AcquisitionDataEditPanel extends AbstractDataEditPanel<IAcquisitionDataManager>
        implements IAcquisitionDataListener, IPositionTarget {

    private static final long serialVersionUID = 6460127963001574474L;

    /** The prefix of the keys of the property names. */
    protected static final String PACKAGE = "fr.ixsario.fusion.view.data.meta.";

    protected int[] positions;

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

    /**
     * A value given per image (an array) shows the one of the current image.
     */
    @Override
    protected Object getValueAt(Object value) {
        return (value != null) && value.getClass().isArray() ? CDMABoxUtils.getDoubleValueAt(value, positions)
                : value;
    }

    @Override
    public int[] getPositions() {
        return positions;
    }

    @Override
    public void setPositionAt(int shapeIndex, int position) {
        // nothing to do
    }

    @Override
    public void setPositions(int... positions) {
        this.positions = positions;
        updateFields(false);
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        // nothing to do
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        // nothing to do
    }

}
