/*
 * Feeds IStepChecker values to IStepCheckerTarget targets through setStepChecker, using the
 * BasicTargetController hooks to test data and target types. Its default is the shared
 * FakeStepChecker.DEFAULT_STEP_CHEKER instance rather than null. The source type descriptor is
 * built once and reused.
 */
package fr.ixsario.fusion.image.controller;

import fr.ixsario.data.controller.BasicTargetController;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.fusion.image.manager.FakeStepChecker;
import fr.ixsario.fusion.image.manager.IStepChecker;
import fr.ixsario.fusion.image.target.IStepCheckerTarget;

public class BasicStepCheckerTargetController extends BasicTargetController<IStepChecker> {

    /**
     * Built once for the class, so every getSourceType call returns this same descriptor object.
     */
    private static final GenericDescriptor SOURCE_TYPE = new GenericDescriptor(IStepChecker.class);

    @Override
    protected IStepChecker generateDefaultValue() {
        return FakeStepChecker.DEFAULT_STEP_CHEKER;
    }

    @Override
    public GenericDescriptor getSourceType() {
        return SOURCE_TYPE;
    }

    /**
     * The cast is unchecked, so a target that is not an IStepCheckerTarget throws
     * ClassCastException.
     */
    @Override
    protected void setDataToTarget(ITarget target, IStepChecker data,
            AbstractDataSource<IStepChecker> source) {
        ((IStepCheckerTarget) target).setStepChecker(data);
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof IStepChecker;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof IStepCheckerTarget;
    }

}
