// Stand-in for the outside library fr.ixsario.data (data binding): a controller that hands texts to ITextTargets.
package fr.ixsario.data.controller;

import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.scalar.ITextTarget;

/**
 * A {@link BasicTargetController} that hands texts to {@link ITextTarget}s.
 */
public class BasicTextTargetController extends BasicTargetController<String> {

    @Override
    protected String generateDefaultValue() {
        return null;
    }

    @Override
    protected void setDataToTarget(ITarget target, String data, AbstractDataSource<String> source) {
        ((ITextTarget) target).setText(data);
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof String;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof ITextTarget;
    }

}
