/*
 * Sends a TreeCellRenderer from its source to view targets through setTreeRenderer. A target
 * qualifies when it is a ResultView, and each qualifying target is cast to OperationView before
 * the renderer is set. Every filter, adapter and target-change hook is empty or returns false, so
 * only direct source-to-target transmission takes place.
 */
package fr.ixsario.fusion.image.controller;

import fr.ixsario.data.filter.AbstractDataFilter;
import fr.ixsario.data.mediator.AbstractController;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.fusion.image.view.OperationView;
import fr.ixsario.fusion.image.view.ResultView;

import java.util.List;
import java.util.logging.Level;

import javax.swing.tree.TreeCellRenderer;

public class RendererController extends AbstractController<TreeCellRenderer> {

	@Override
	public <I, V extends TargetInformation<I>> void transmitTargetChange(V targetInformation) {
	}

	@Override
	protected void transmitDataToTarget(AbstractDataSource<TreeCellRenderer> source,
			AbstractDataFilter<TreeCellRenderer> associatedFilter, List<ITarget> targets) {
		try {
			// The source is read directly and associatedFilter is ignored here. A null source or a
			// null target list throws inside the try and is only logged.
			TreeCellRenderer renderer = source.getData();
			// One failing target aborts the loop for every later target.
			for (ITarget target : targets) {
				if (isTargetAssignable(target)) {
					OperationView view = (OperationView) target;
					view.setTreeRenderer(renderer);
				}
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Failed to transmit " + source + " data to targets", e);
		}
	}

	@Override
	public boolean isTargetAssignable(ITarget target) {
		return target instanceof ResultView;
	}

	@Override
	protected <V> boolean isFilterCompatibleWithTarget(AbstractDataFilter<V> filter, ITarget target) {
		return false;
	}

	@Override
	protected <V> boolean connectFilterToTarget(AbstractDataFilter<V> filter, ITarget target) {
		return false;
	}

	@Override
	public <V> void removeFilterFromTarget(AbstractDataFilter<V> filter, ITarget target) {
	}

	@Override
	protected void registerAdapter(AbstractDataSource<TreeCellRenderer> source) {
	}

	@Override
	protected void unregisterAdapter(AbstractDataSource<TreeCellRenderer> source) {
	}

	@Override
	public GenericDescriptor getSourceType() {
        return new GenericDescriptor(TreeCellRenderer.class);
    }

}
