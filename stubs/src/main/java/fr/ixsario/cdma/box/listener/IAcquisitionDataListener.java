// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): listens to acquisition
// data changes.
package fr.ixsario.cdma.box.listener;

import java.util.EventListener;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;

public interface IAcquisitionDataListener extends EventListener {

    void acquisitionDataChanged(AcquisitionDataEvent event);
}
