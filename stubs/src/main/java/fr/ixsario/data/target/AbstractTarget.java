// Stand-in for the outside library fr.ixsario.data (data binding): a target that keeps its mediators.
package fr.ixsario.data.target;

import fr.ixsario.data.mediator.Mediator;

/**
 * An {@link ITarget} whose mediators are kept by a {@link TargetDelegate}.
 */
public abstract class AbstractTarget implements ITarget {

    protected final TargetDelegate targetDelegate;

    public AbstractTarget() {
        targetDelegate = new TargetDelegate();
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

}
