/*
 * Pushes map-shaped data (String keys to Object values) from a data source, or from the filter
 * attached to it, into targets that implement IDataArrayTarget. isTargetAssignable is the single
 * gate: transmitDataToTarget skips any target it rejects, so each cast to IDataArrayTarget there
 * comes after that check. The setData flag is kept across transmissions and chooses between
 * replacing a target's data and appending to it. Filter connection and compatibility always answer
 * false, and the adapter, filter-removal and target-change hooks do nothing, so all of this
 * controller's work happens in the transmission path.
 */
package fr.ixsario.fusion.controller;

import fr.ixsario.comete.definition.data.target.complex.IDataArrayTarget;
import fr.ixsario.data.container.IDataContainer;
import fr.ixsario.data.filter.AbstractDataFilter;
import fr.ixsario.data.mediator.AbstractController;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * A {@link AbstractController} that works with a {@link IDataArrayTarget}
 */
public class ChartController extends AbstractController<Map<String, Object>> {

    /**
     * Starts as false like any boolean field, so until setSetData(true) is called, transmissions
     * call addData on targets rather than setData.
     */
    protected boolean setData;

    /**
     * @return Whether data should be set or added to targets
     */
    public boolean isSetData() {
        return setData;
    }

    /**
     * Sets whether data should be set or added to targets
     * 
     * @param setData The boolean value to set
     */
    public void setSetData(boolean setData) {
        this.setData = setData;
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
     * @see fr.ixsario.data.mediator.Mediator#removeFilterFromTarget(fr.ixsario.data.filter .AbstractDataFilter,
     * fr.ixsario.data.target.ITarget)
     */
    @Override
    public <V> void removeFilterFromTarget(AbstractDataFilter<V> filter, ITarget target) {
        // nothing to do

    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.Mediator#isTargetAssignable(fr.ixsario.data.target. ITarget)
     */
    @Override
    public boolean isTargetAssignable(ITarget target) {
        // A null target yields false here, because instanceof is false for null.
        return target instanceof IDataArrayTarget;
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.Mediator#isFilterCompatibleWithTarget(fr.ixsario. data.filter.AbstractDataFilter,
     * fr.ixsario.data.target.ITarget)
     */
    @Override
    protected <V> boolean isFilterCompatibleWithTarget(AbstractDataFilter<V> filter, ITarget target) {
        // No filter is ever reported as compatible with a target.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.AbstractMediator#connectFilterToTarget(fr.ixsario .data.filter.AbstractDataFilter,
     * fr.ixsario.data.target.ITarget)
     */
    @Override
    protected <V> boolean connectFilterToTarget(AbstractDataFilter<V> filter, ITarget target) {
        // Refuses every filter-to-target connection and returns without touching either object.
        return false;
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.AbstractMediator#registerAdapter(fr.ixsario.data.source .AbstractDataSource)
     */
    @Override
    protected void registerAdapter(AbstractDataSource<Map<String, Object>> source) {
        // nothing to do

    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.AbstractMediator#unregisterAdapter(fr.ixsario.data. source.AbstractDataSource)
     */
    @Override
    protected void unregisterAdapter(AbstractDataSource<Map<String, Object>> source) {
        // nothing to do

    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.mediator.AbstractMediator#transmitDataToTarget(fr.ixsario. data.source.AbstractDataSource,
     * fr.ixsario.data.filter.AbstractDataFilter, java.util.List)
     */
    @Override
    protected void transmitDataToTarget(AbstractDataSource<Map<String, Object>> source,
            AbstractDataFilter<Map<String, Object>> associatedFilter, List<ITarget> targets) {
        // With a null target list nothing is sent and getData is never called.
        if ((targets != null)) {
            // A non-null associated filter takes priority over the source, so targets receive the
            // filtered data; if both are null the container is null and the method does nothing.
            IDataContainer<Map<String, Object>> container = associatedFilter == null ? source
                    : associatedFilter;
            if (container != null) {
                try {
                    // The data is read once, and the same map instance is handed to every target
                    // in the list.
                    Map<String, Object> data = container.getData();
                    // The flag is read once per transmission, so changing it while a transmission
                    // is running only affects the next call.
                    if (isSetData()) {
                        for (ITarget target : targets) {
                            // Targets of other types, and null entries, are skipped instead of
                            // failing the cast.
                            if (isTargetAssignable(target)) {
                                ((IDataArrayTarget) target).setData(data);
                            }
                        }
                    }
                    else {
                        for (ITarget target : targets) {
                            if (isTargetAssignable(target)) {
                                ((IDataArrayTarget) target).addData(data);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // An exception from getData or from any target ends the loop, so targets later
                    // in the list get nothing for this transmission; the failure is only logged.
                    logger.log(Level.SEVERE,
                            "Failed to transmit " + source + " data to targets", e);
                }
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.data.source.DataSourceProducer#getSourceType()
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public GenericDescriptor getSourceType() {
        // Describes the accepted type as Map with two type arguments, String then Object, matching
        // the controller's generic parameter.
        return new GenericDescriptor(Map.class, new GenericDescriptor[] {
                new GenericDescriptor(String.class), new GenericDescriptor(Object.class) });
    }
}
