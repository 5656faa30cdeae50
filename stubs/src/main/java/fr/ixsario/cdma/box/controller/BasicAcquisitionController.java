// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): hands acquisitions to
// acquisition targets.
package fr.ixsario.cdma.box.controller;

import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.target.IAcquisitionTarget;
import fr.ixsario.data.controller.BasicTargetController;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;

/**
 * Hands the loaded acquisition of its sources to {@link IAcquisitionTarget}s (e.g. the scan explorer).
 */
public class BasicAcquisitionController extends BasicTargetController<Acquisition> {

    @Override
    protected Acquisition generateDefaultValue() {
        return null;
    }

    @Override
    protected void setDataToTarget(ITarget target, Acquisition data, AbstractDataSource<Acquisition> source) {
        ((IAcquisitionTarget) target).setAcquisition(data);
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof Acquisition;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof IAcquisitionTarget;
    }
}
