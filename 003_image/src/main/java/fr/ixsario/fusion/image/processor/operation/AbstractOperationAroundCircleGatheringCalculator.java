/*
 * Keeps an embedded CircleGatheringCalculator in step with this calculator. Each overridden setter
 * first updates this object through the superclass, then passes the same value to the embedded
 * calculator. Both therefore see the same data manager, stack shape, positions, scan and URI
 * handlers, and subclasses can use circleGatheringCalculator without configuring it themselves.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.data.target.scalar.ITextTarget;

public abstract class AbstractOperationAroundCircleGatheringCalculator extends AbstractOperationCalculator {

	/**
	 * Created once per instance and never replaced, so it is configured only through the setters
	 * below.
	 */
	protected final CircleGatheringCalculator circleGatheringCalculator=new CircleGatheringCalculator();

	public AbstractOperationAroundCircleGatheringCalculator() {
		super();
	}

	@Override
	public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
		super.setAcquisitionDataManager(acquisitionDataManager);
		this.circleGatheringCalculator.setAcquisitionDataManager(acquisitionDataManager);
	}
	
	@Override
	public synchronized void setStackShape(int[] shape) {
		super.setStackShape(shape);
		this.circleGatheringCalculator.setStackShape(shape);
	}

	@Override
	public void setPositions(int... positions) {
		super.setPositions(positions);
		this.circleGatheringCalculator.setPositions(positions);
	}
	
	@Override
	public void setScan(ScanData scan) {
		super.setScan(scan);
		this.circleGatheringCalculator.setScan(scan);
	}

	@Override
	public void setUriHandler(IUriTarget uriManager) {
		super.setUriHandler(uriManager);
		this.circleGatheringCalculator.setUriHandler(uriManager);
	}

	@Override
	public void setUriNameHandler(ITextTarget uriNameManager) {
		super.setUriNameHandler(uriNameManager);
		this.circleGatheringCalculator.setUriNameHandler(uriNameManager);
	}


}
