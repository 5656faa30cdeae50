// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): takes an acquisition.
package fr.ixsario.cdma.box.target;

import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.data.target.ITarget;

/**
 * Takes an acquisition (an experiment read from a file), e.g. to show its scans or how it loads.
 */
public interface IAcquisitionTarget extends ITarget {

    void setAcquisition(Acquisition acquisition);
}
