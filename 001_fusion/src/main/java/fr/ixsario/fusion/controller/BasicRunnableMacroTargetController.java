/*
 * Target controller for AbstractRunnableMacro data. It accepts only IRunnableMacroTarget targets,
 * recognizes data by instanceof, and hands the macro over through setRunnableMacro, using null as
 * its default value.
 */
package fr.ixsario.fusion.controller;

import fr.ixsario.data.controller.BasicTargetController;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.fusion.target.IRunnableMacroTarget;
import fr.ixsario.ij.macro.AbstractRunnableMacro;

public class BasicRunnableMacroTargetController extends BasicTargetController<AbstractRunnableMacro> {

    @Override
    protected AbstractRunnableMacro generateDefaultValue() {
	return null;
    }

    public GenericDescriptor getSourceType() {
	return new GenericDescriptor(AbstractRunnableMacro.class);
    }

    /**
     * The cast holds only for targets that pass isCompatibleWith; any other target would raise
     * ClassCastException here.
     */
    @Override
    protected void setDataToTarget(ITarget target, AbstractRunnableMacro data,
	    AbstractDataSource<AbstractRunnableMacro> source) {
	((IRunnableMacroTarget) target).setRunnableMacro(data);
    }

    protected boolean isInstanceOfU(Object data) {
	return data instanceof AbstractRunnableMacro;
    }

    protected boolean isCompatibleWith(ITarget target) {
	return target instanceof IRunnableMacroTarget;
    }

}
