// Stand-in for the outside library fr.ixsario.data (data binding): a controller that hands booleans to IBooleanTargets.
package fr.ixsario.data.controller;

import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.scalar.IBooleanTarget;

/**
 * A {@link BasicTargetController} that hands booleans to {@link IBooleanTarget}s.
 */
public class BasicBooleanTargetController extends BasicTargetController<Boolean> {

    @Override
    protected Boolean generateDefaultValue() {
        return Boolean.FALSE;
    }

    @Override
    protected void setDataToTarget(ITarget target, Boolean data, AbstractDataSource<Boolean> source) {
        ((IBooleanTarget) target).setSelected(data.booleanValue());
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof Boolean;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof IBooleanTarget;
    }

}
