// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): tells that acquisition
// data changed.
package fr.ixsario.cdma.box.event;

import java.util.EventObject;

/**
 * Tells that values of an acquisition data manager changed.
 */
public class AcquisitionDataEvent extends EventObject {

    private static final long serialVersionUID = -7064563190409412227L;

    private final boolean updateByScan;
    private final String[] properties;

    /**
     * @param source The manager whose values changed
     * @param updateByScan Whether the change comes from a new scan
     * @param properties The names of the values that changed (none: any value may have changed)
     */
    public AcquisitionDataEvent(Object source, boolean updateByScan, String... properties) {
        super(source);
        this.updateByScan = updateByScan;
        this.properties = properties;
    }

    public boolean isUpdateByScan() {
        return updateByScan;
    }

    public String[] getProperties() {
        return properties;
    }
}
