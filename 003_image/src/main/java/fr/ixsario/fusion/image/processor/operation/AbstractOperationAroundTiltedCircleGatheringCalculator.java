package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.data.target.scalar.ITextTarget;

/**
 * Class that uses a {@link TiltedCircleGatheringCalculator} and a {@link CircleGatheringCalculator} to help performing its
 * tilted circle gathering or circle gathering operation transparently (and all operations using it). <br />
 * Notice that is class should be supervised via its {@link #tiltedCircleGatheringCalculator} and {@link #circleGatheringCalculator}
 * for the context it is in.
 * 
 */
public abstract class AbstractOperationAroundTiltedCircleGatheringCalculator extends AbstractOperationCalculator {

    /**
     * Both inner calculators are created per instance, and each context setter forwards to both.
     */
    public final TiltedCircleGatheringCalculator tiltedCircleGatheringCalculator;
    public final CircleGatheringCalculator circleGatheringCalculator;

    public AbstractOperationAroundTiltedCircleGatheringCalculator() {
        super();

        tiltedCircleGatheringCalculator = new TiltedCircleGatheringCalculator();
        circleGatheringCalculator = new CircleGatheringCalculator();
    }

    @Override
    public void setAcquisitionDataManager(final IAcquisitionDataManager acquisitionDataManager) {
        super.setAcquisitionDataManager(acquisitionDataManager);

        tiltedCircleGatheringCalculator.setAcquisitionDataManager(acquisitionDataManager);
        circleGatheringCalculator.setAcquisitionDataManager(acquisitionDataManager);
    }

    @Override
    public synchronized void setStackShape(final int[] shape) {
        // Both inner shapes are set inside this object's lock, together with this one.
        super.setStackShape(shape);

        tiltedCircleGatheringCalculator.setStackShape(shape);
        circleGatheringCalculator.setStackShape(shape);
    }

    @Override
    public void setPositions(final int... positions) {
        super.setPositions(positions);

        // The same positions array is handed to this and both inner calculators; no copy is made
        // here.
        tiltedCircleGatheringCalculator.setPositions(positions);
        circleGatheringCalculator.setPositions(positions);
    }

    @Override
    public void setScan(final ScanData scan) {
        super.setScan(scan);

        // Both inner calculators receive the scan.
        tiltedCircleGatheringCalculator.setScan(scan);
        circleGatheringCalculator.setScan(scan);
    }

    @Override
    public void setUriHandler(final IUriTarget uriManager) {
        super.setUriHandler(uriManager);

        tiltedCircleGatheringCalculator.setUriHandler(uriManager);
        circleGatheringCalculator.setUriHandler(uriManager);
    }

    @Override
    public void setUriNameHandler(final ITextTarget uriNameManager) {
        super.setUriNameHandler(uriNameManager);

        tiltedCircleGatheringCalculator.setUriNameHandler(uriNameManager);
        circleGatheringCalculator.setUriNameHandler(uriNameManager);
    }

    /**
     * {@link TiltedCircleGatheringCalculator} getter
     * 
     * @return an {@link TiltedCircleGatheringCalculator}
     */
    public TiltedCircleGatheringCalculator getTiltedCalculator() {
        return tiltedCircleGatheringCalculator;
    }

    /**
     * {@link CircleGatheringCalculator} getter
     * 
     * @return an {@link CircleGatheringCalculator}
     */
    public CircleGatheringCalculator getCircleCalculator() {
        return circleGatheringCalculator;
    }

}
