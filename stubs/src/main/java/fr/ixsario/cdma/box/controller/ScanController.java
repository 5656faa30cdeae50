// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): hands scans to scan targets.
package fr.ixsario.cdma.box.controller;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.target.IScanTarget;
import fr.ixsario.data.controller.BasicTargetController;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.IStackShapeTarget;
import fr.ixsario.data.target.ITarget;

/**
 * Hands the scan of its sources to {@link IScanTarget}s, and its stack shape to
 * {@link IStackShapeTarget}s (a target of both kinds gets both).
 */
public class ScanController extends BasicTargetController<ScanData> {

    @Override
    protected ScanData generateDefaultValue() {
        return null;
    }

    @Override
    protected void setDataToTarget(ITarget target, ScanData data, AbstractDataSource<ScanData> source) {
        if (target instanceof IScanTarget) {
            ((IScanTarget) target).setScan(data);
        }
        if (target instanceof IStackShapeTarget) {
            ((IStackShapeTarget) target).setStackShape(data == null ? null : data.getStackShape());
        }
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof ScanData;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof IScanTarget || target instanceof IStackShapeTarget;
    }
}
