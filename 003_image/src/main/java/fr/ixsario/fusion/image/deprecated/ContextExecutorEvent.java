/*
 * Event telling IContextExecutorListener objects that an IReductionContextExecutor changed,
 * carrying the resulting IContextExecutor settings.
 */
package fr.ixsario.fusion.image.deprecated;

import java.util.EventObject;

public class ContextExecutorEvent extends EventObject {

    private static final long serialVersionUID = 6977624415525122380L;

    private IContextExecutor contextExecut;

    public ContextExecutorEvent(IReductionContextExecutor source, IContextExecutor contextExecut) {
        super(source);
        this.contextExecut = contextExecut;
    }

    /**
     * Narrows the inherited source to the type the constructor accepts.
     */
    @Override
    public IReductionContextExecutor getSource() {
        return (IReductionContextExecutor) super.getSource();
    }

    public IContextExecutor getContextExecut() {
        return contextExecut;
    }

}
