/*
 * Sends two-dimensional numeric images held as FlatData from a source, or from its attached
 * filter, to targets that implement INumberMatrixTarget. For each accepted target,
 * transmitDataToTarget reads the image's real shape and passes the flat value together with width
 * and height. An image that is null or not two-dimensional is still sent, as a null value with 0
 * by 0 dimensions, so targets are cleared rather than left unchanged. The constructor turns off
 * first initialisation; filter connection and compatibility always answer false, and the remaining
 * mediator hooks are empty.
 */
package fr.ixsario.fusion.controller;

import fr.ixsario.data.container.IDataContainer;
import fr.ixsario.data.filter.AbstractDataFilter;
import fr.ixsario.data.mediator.AbstractController;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.data.target.matrix.INumberMatrixTarget;
import fr.ixsario.lib.project.data.FlatData;

import java.util.List;
import java.util.logging.Level;

/**
 * A {@link AbstractController} that works with a {@link INumberMatrixTarget}
 */
public class ImageController extends AbstractController<FlatData> {

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.AbstractMediator#connectFilterToTarget(fr.ixsario. data.filter.AbstractDataFilter,
     * fr.ixsario.data.target.ITarget)
     */
    @Override
    protected <V> boolean connectFilterToTarget(AbstractDataFilter<V> filter, ITarget target) {
        // Refuses every filter-to-target connection.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.Mediator#isFilterCompatibleWithTarget(fr.ixsario.data. filter.AbstractDataFilter,
     * fr.ixsario.data.target.ITarget)
     */
    @Override
    protected <V> boolean isFilterCompatibleWithTarget(AbstractDataFilter<V> filter, ITarget target) {
        // No filter is ever reported as compatible with a target.
        return false;
    }

    public ImageController() {
        // Called after super(), so this setting overrides whatever the parent constructor chose.
        super();
        // we won't support first init
        setFirstInitAllowed(false);
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.Mediator#isTargetAssignable(fr.ixsario.data.target. ITarget)
     */
    @Override
    public boolean isTargetAssignable(ITarget target) {
        // Only INumberMatrixTarget instances are accepted; null yields false.
        return target instanceof INumberMatrixTarget;
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.AbstractMediator#registerAdapter(fr.ixsario.data.source .AbstractDataSource)
     */
    @Override
    protected void registerAdapter(AbstractDataSource<FlatData> source) {
        // nothing to do

    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.AbstractMediator#transmitDataToTarget(fr.ixsario. data.source.AbstractDataSource,
     * fr.ixsario.data.filter.AbstractDataFilter, java.util.List)
     */
    @Override
    protected void transmitDataToTarget(AbstractDataSource<FlatData> source,
            AbstractDataFilter<FlatData> associatedFilter, List<ITarget> targets) {
        // With a null target list nothing happens and no data is read.
        if (targets != null) {
            // The filter wins over the source when present; with both null nothing is sent.
            IDataContainer<FlatData> container = associatedFilter == null ? source
                    : associatedFilter;
            if (container != null) {
                try {
                    // Read once before the loop, so every target receives the same image instance.
                    FlatData image = container.getData();
                    for (ITarget target : targets) {
                        if (isTargetAssignable(target)) {
                            // Declared inside the loop so each target starts from 0 by 0 with a
                            // null value, whatever the previous target received.
                            int width = 0, height = 0;
                            Object value = null;
                            // The shape is fetched again for each target; a null image gives a
                            // null shape and falls through to the empty case.
                            int[] shape = image == null ? null : image.getRealShape();
                            // Only two-dimensional shapes are passed on: for example, {480, 640}
                            // gives height 480 and width 640, while a shape of length 1 or 3
                            // leaves 0, 0 and a null value.
                            if (shape != null && shape.length == 2) {
                                // The first shape entry is taken as the height and the second as
                                // the width.
                                height = shape[0];
                                width = shape[1];
                                value = image.getValue();
                            }
                            ((INumberMatrixTarget) target).setFlatNumberMatrix(value, width, height);
                        }
                    }
                }
                catch (Exception e) {
                    // An exception from getData or from any target ends the loop, so later targets
                    // are not updated; it is only logged.
                    logger.log(Level.SEVERE,
                            "Failed to transmit " + source + " data to targets", e);
                }
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.AbstractMediator#unregisterAdapter(fr.ixsario.data. source.AbstractDataSource)
     */
    @Override
    protected void unregisterAdapter(AbstractDataSource<FlatData> source) {
        // nothing to do

    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.Mediator#removeFilterFromTarget(fr.ixsario.data.filter .AbstractDataFilter,
     * fr.ixsario.data.target.ITarget)
     */
    @Override
    public <V> void removeFilterFromTarget(AbstractDataFilter<V> filter, ITarget target) {
        // nothing to do

    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.Mediator#transmitTargetChange(fr.ixsario.data.target. information.TargetInformation)
     */
    @Override
    public <I, V extends TargetInformation<I>> void transmitTargetChange(V targetInformation) {
        // nothing to do

    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.source.DataSourceProducer#getSourceType()
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public GenericDescriptor getSourceType() {
        // Describes the accepted data type as plain FlatData, with no type arguments.
        return new GenericDescriptor(FlatData.class);
    }

}
