// Stand-in for the outside library fr.ixsario.data (data binding): a controller that hands files to IFileTargets.
package fr.ixsario.data.controller;

import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.IFileTarget;

import java.io.File;

/**
 * A {@link BasicTargetController} that hands files to {@link IFileTarget}s.
 */
public class BasicFileTargetController extends BasicTargetController<File> {

    @Override
    protected File generateDefaultValue() {
        return null;
    }

    @Override
    protected void setDataToTarget(ITarget target, File data, AbstractDataSource<File> source) {
        ((IFileTarget) target).setFile(data);
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof File;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof IFileTarget;
    }

}
