/*
 * Plugs AbstractRunnableMacro values into the BasicTargetController hooks. It accepts only
 * AbstractRunnableMacro data and IRunnableMacroTarget targets, and describes its source type by
 * that class. Each value reaches its target through setRunnableMacro.
 */
package fr.ixsario.fusion.image.controller;

import fr.ixsario.data.controller.BasicTargetController;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.fusion.image.target.IRunnableMacroTarget;
import fr.ixsario.ij.macro.AbstractRunnableMacro;

/**
 * A basic implementation of {@link ITargetController} which applies {@link AbstractRunnableMacro} data to
 * {@link IRunnableMacroTarget}s
 */
public class BasicRunnableMacroTargetController extends BasicTargetController<AbstractRunnableMacro> {

    @Override
    protected AbstractRunnableMacro generateDefaultValue() {
        // The default is null rather than a placeholder macro, unlike the step checker controller,
        // which supplies a shared fake instance.
        return null;
    }

    @Override
    public GenericDescriptor getSourceType() {
        // A new descriptor is built on each call.
        return new GenericDescriptor(AbstractRunnableMacro.class);
    }

    /**
     * The cast is unchecked, so any target that is not an IRunnableMacroTarget throws
     * ClassCastException; it relies on isCompatibleWith having screened the target.
     */
    @Override
    protected void setDataToTarget(ITarget target, AbstractRunnableMacro data, AbstractDataSource<AbstractRunnableMacro> source) {
        ((IRunnableMacroTarget) target).setRunnableMacro(data);
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof AbstractRunnableMacro;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof IRunnableMacroTarget;
    }

}
