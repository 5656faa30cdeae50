/*
 * Pushes an IImageContext to every IContextImageTarget among the given targets. Only
 * transmitDataToTarget does real work: it reads the context from the associated filter when one
 * exists, otherwise from the source, and sets it on each assignable target. The filter and adapter
 * hooks are empty or return false, so filters are never linked to targets and target changes are
 * ignored.
 */
package fr.ixsario.fusion.image.controller;

import fr.ixsario.data.container.IDataContainer;
import fr.ixsario.data.filter.AbstractDataFilter;
import fr.ixsario.data.mediator.AbstractController;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.target.IContextImageTarget;

import java.util.List;
import java.util.logging.Level;

public class ImageContextController extends AbstractController<IImageContext> {

	public ImageContextController() {
	    super();
	    // First initialization is switched off right after the base constructor has run.
	    setFirstInitAllowed(false);
    }

	@Override
	protected <V> boolean connectFilterToTarget(AbstractDataFilter<V> filter, ITarget target) {
		return false;
	}

	@Override
	protected <V> boolean isFilterCompatibleWithTarget(AbstractDataFilter<V> filter, ITarget target) {
		return false;
	}

	@Override
	public boolean isTargetAssignable(ITarget target) {
		return target instanceof IContextImageTarget;
	}

	@Override
	protected void registerAdapter(AbstractDataSource<IImageContext> source) {
	}

	@Override
	protected void transmitDataToTarget(AbstractDataSource<IImageContext> source,
			AbstractDataFilter<IImageContext> associatedFilter, List<ITarget> targets) {
		if (targets != null) {
			// The filter takes precedence over the source when both are present. With neither, ctx
			// stays null and each assignable target is given null.
			IDataContainer<IImageContext> container = associatedFilter == null ? source : associatedFilter;
			IImageContext ctx = null;
			try {
				if (container != null) {
                    ctx = container.getData();
                }
				// The loop sits inside the try, so an exception from one target stops delivery to
				// all later targets and is only logged.
				for (ITarget target : targets) {
					if (isTargetAssignable(target)) {
						((IContextImageTarget) target).setContextImage(ctx);
                    }
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Failed to transmit " + source + " data to targets", e);
			}
		}
	}

	@Override
	protected void unregisterAdapter(AbstractDataSource<IImageContext> source) {
	}

	@Override
	public GenericDescriptor getSourceType() {
        return new GenericDescriptor(IImageContext.class);
    }

	@Override
	public <V> void removeFilterFromTarget(AbstractDataFilter<V> filter, ITarget target) {
		return;
	}

	@Override
	public <I, V extends TargetInformation<I>> void transmitTargetChange(V targetInformation) {
	}

}
