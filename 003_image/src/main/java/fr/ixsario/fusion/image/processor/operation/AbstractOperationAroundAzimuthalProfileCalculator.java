package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IUriTarget;
import fr.ixsario.data.target.scalar.ITextTarget;

/**
 * Class that uses an {@link AzimuthalProfileCalculator} to help performing its azimuthal profile operation transparently (and all
 * operations using it). <br />
 * Notice that is class should be supervised via its {@link #azProfileCalculator} for the context it is in.
 * 
 */
public abstract class AbstractOperationAroundAzimuthalProfileCalculator extends AbstractOperationCalculator {

    /**
     * Owned by this instance. Every context setter below passes the same value on to it, so any
     * new context setter must forward to it too or it will work on a stale context.
     */
    protected final AzimuthalProfileCalculator azProfileCalculator;

    public AbstractOperationAroundAzimuthalProfileCalculator() {
        super();

        azProfileCalculator = new AzimuthalProfileCalculator();
    }

    @Override
    public void setAcquisitionDataManager(final IAcquisitionDataManager acquisitionDataManager) {
        super.setAcquisitionDataManager(acquisitionDataManager);

        // The superclass is updated first, then the inner calculator with the same argument.
        azProfileCalculator.setAcquisitionDataManager(acquisitionDataManager);
    }

    @Override
    public synchronized void setStackShape(final int[] shape) {
        super.setStackShape(shape);

        azProfileCalculator.setStackShape(shape);
    }

    @Override
    public void setPositions(final int... positions) {
        super.setPositions(positions);

        azProfileCalculator.setPositions(positions);
    }

    @Override
    public void setScan(final ScanData scan) {
        super.setScan(scan);

        azProfileCalculator.setScan(scan);
    }

    @Override
    public void setUriHandler(final IUriTarget uriManager) {
        super.setUriHandler(uriManager);

        azProfileCalculator.setUriHandler(uriManager);
    }

    @Override
    public void setUriNameHandler(final ITextTarget uriNameManager) {
        super.setUriNameHandler(uriNameManager);

        azProfileCalculator.setUriNameHandler(uriNameManager);
    }

    /**
     * {@link AzimuthalProfileCalculator} getter
     * 
     * @return an {@link AzimuthalProfileCalculator}
     */
    public AzimuthalProfileCalculator getAzimuthalCalculator() {
        return azProfileCalculator;
    }

}
