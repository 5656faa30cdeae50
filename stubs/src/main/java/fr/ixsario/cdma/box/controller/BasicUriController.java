// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): hands URIs to URI targets.
package fr.ixsario.cdma.box.controller;

import java.net.URI;

import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.data.controller.BasicTargetController;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;

/**
 * Hands the URI of its sources to {@link IUriTarget}s.
 */
public class BasicUriController extends BasicTargetController<URI> {

    @Override
    protected URI generateDefaultValue() {
        return null;
    }

    @Override
    protected void setDataToTarget(ITarget target, URI data, AbstractDataSource<URI> source) {
        ((IUriTarget) target).setUri(data);
    }

    @Override
    protected boolean isInstanceOfU(Object data) {
        return data instanceof URI;
    }

    @Override
    protected boolean isCompatibleWith(ITarget target) {
        return target instanceof IUriTarget;
    }
}
