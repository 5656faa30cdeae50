// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): reads acquisitions through
// a reader.
package fr.ixsario.cdma.box.manager;

import fr.ixsario.cdma.box.data.LoadableData;
import fr.ixsario.cdma.box.reader.AbstractCDMAReader;

/**
 * Reads acquisitions through its reader, with the kinds of data asked for.
 */
public class AcquisitionManager {

    private final AbstractCDMAReader cdmaReader;

    public AcquisitionManager(AbstractCDMAReader cdmaReader) {
        this.cdmaReader = cdmaReader;
    }

    public AbstractCDMAReader getCdmaReader() {
        return cdmaReader;
    }

    /**
     * Asks that a kind of data be loaded with each acquisition.
     */
    public void addLoadableData(LoadableData data) {
        if (cdmaReader != null) {
            cdmaReader.addLoadableData(data);
        }
    }
}
