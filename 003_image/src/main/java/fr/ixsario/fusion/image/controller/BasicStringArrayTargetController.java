/*
 * Delivers String[] values as default parameters to IPamatersTarget targets through
 * setDefaultParameters. Data is accepted by an instanceof String[] test and targets by
 * isCompatibleWith.
 */
package fr.ixsario.fusion.image.controller;

import fr.ixsario.data.controller.BasicTargetController;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.fusion.image.manager.IPamatersTarget;

/**
 * A basic implementation of {@link ITargetController} which applies <code>String[]</code> data as default
 * parameters to {@link IPamatersTarget}s
 */
public class BasicStringArrayTargetController extends BasicTargetController<String[]> {

    @Override
    protected String[] generateDefaultValue() {
        // An empty array rather than null, so code using the default sees zero entries instead of
        // a null reference.
        return new String[0];
    }

    @Override
    protected void setDataToTarget(ITarget target, String[] data, AbstractDataSource<String[]> source) {
        ((IPamatersTarget) target).setDefaultParameters(data);
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof String[];
    }

    /**
     * This hook is public here, while the other basic controllers keep it protected.
     */
    @Override
    public boolean isCompatibleWith(ITarget target) {
        return target instanceof IPamatersTarget;
    }

}
