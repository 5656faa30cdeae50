// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): hands stack positions to
// position targets.
package fr.ixsario.cdma.box.controller;

import fr.ixsario.data.controller.BasicTargetController;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.ITarget;

/**
 * Hands the position in the image stack (one index per stack dimension) of its sources to
 * {@link IPositionTarget}s, and a position chosen on a target back to the sources.
 */
public class CDMPositionController extends BasicTargetController<int[]> {

    @Override
    protected int[] generateDefaultValue() {
        return null;
    }

    @Override
    protected void setDataToTarget(ITarget target, int[] data, AbstractDataSource<int[]> source) {
        ((IPositionTarget) target).setPositions(data == null ? null : data.clone());
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof int[];
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof IPositionTarget;
    }
}
