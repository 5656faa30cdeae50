// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): uses an acquisition data
// manager.
package fr.ixsario.cdma.box.target;

import fr.ixsario.cdma.box.listener.IAcquisitionDataListener;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.target.ITarget;

/**
 * Uses the values of an acquisition data manager, and listens to their changes.
 */
public interface IAcquisitionDataTarget extends ITarget, IAcquisitionDataListener {

    void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager);
}
