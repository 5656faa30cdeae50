// Stand-in for the outside library fr.ixsario.data (data binding): a controller that hands numbers to INumberTargets.
package fr.ixsario.data.controller;

import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.scalar.INumberTarget;

/**
 * A {@link BasicTargetController} that hands numbers to {@link INumberTarget}s.
 */
public class BasicNumberTargetController extends BasicTargetController<Number> {

    @Override
    protected Number generateDefaultValue() {
        return null;
    }

    @Override
    protected void setDataToTarget(ITarget target, Number data, AbstractDataSource<Number> source) {
        ((INumberTarget) target).setNumberValue(data);
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof Number;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof INumberTarget;
    }

}
