// Stand-in for the outside library fr.ixsario.data (data binding): a controller that hands each value to its targets as is.
package fr.ixsario.data.controller;

import fr.ixsario.data.container.IDataContainer;
import fr.ixsario.data.filter.AbstractDataFilter;
import fr.ixsario.data.mediator.AbstractController;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.logging.Level;

/**
 * A controller that hands the value of a source to each compatible target, and the other way round
 * hands a value changed on a target's side to the sources linked to that target (which hand it on to
 * their other targets). A source value that is not a <code>U</code> (e.g. <code>null</code>) is
 * replaced by {@link #generateDefaultValue()}.
 * 
 * @param <U> The type of the values
 */
public abstract class BasicTargetController<U> extends AbstractController<U> {

    /** The target whose change is being handed to its sources, so that it is not fed back. */
    private final ThreadLocal<ITarget> changingTarget = new ThreadLocal<ITarget>();

    /**
     * @return The value targets get when a source holds no <code>U</code>
     */
    protected abstract U generateDefaultValue();

    /**
     * Hands a value to a target.
     */
    protected abstract void setDataToTarget(ITarget target, U data, AbstractDataSource<U> source);

    /**
     * @return Whether an object is a <code>U</code>
     */
    protected abstract boolean isInstanceOfU(Object data);

    /**
     * @return Whether a target takes <code>U</code> values
     */
    protected abstract boolean isCompatibleWith(ITarget target);

    @Override
    public boolean isTargetAssignable(ITarget target) {
        return isCompatibleWith(target);
    }

    /**
     * Describes <code>U</code>, as the subclass gives it.
     */
    @Override
    public GenericDescriptor getSourceType() {
        Type type = Object.class;
        Class<?> current = getClass();
        while ((current != null) && (current.getSuperclass() != BasicTargetController.class)) {
            current = current.getSuperclass();
        }
        if ((current != null) && (current.getGenericSuperclass() instanceof ParameterizedType)) {
            type = ((ParameterizedType) current.getGenericSuperclass()).getActualTypeArguments()[0];
        }
        if (type instanceof ParameterizedType) {
            type = ((ParameterizedType) type).getRawType();
        }
        return new GenericDescriptor(type instanceof Class ? (Class<?>) type : Object.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void transmitDataToTarget(AbstractDataSource<U> source, AbstractDataFilter<U> associatedFilter,
            List<ITarget> targets) {
        if (targets != null) {
            IDataContainer<U> container = associatedFilter == null ? source : associatedFilter;
            Object value = container == null ? null : container.getData();
            U data = isInstanceOfU(value) ? (U) value : generateDefaultValue();
            ITarget excluded = changingTarget.get();
            for (ITarget target : targets) {
                if ((target != excluded) && isCompatibleWith(target)) {
                    try {
                        setDataToTarget(target, data, source);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Failed to transmit " + source + " data to " + target, e);
                    }
                }
            }
        }
    }

    /**
     * Sets a value changed on a target's side to every source linked to that target, when it is a
     * <code>U</code> or <code>null</code>.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <I, V extends TargetInformation<I>> void transmitTargetChange(V targetInformation) {
        if (targetInformation != null) {
            ITarget target = targetInformation.getConcernedTarget();
            Object value = targetInformation.getInformationData();
            if ((target != null) && ((value == null) || isInstanceOfU(value))) {
                ITarget previous = changingTarget.get();
                changingTarget.set(target);
                try {
                    for (AbstractDataSource<U> source : getAllRelatedSources(target)) {
                        source.setData((U) value);
                    }
                } finally {
                    changingTarget.set(previous);
                }
            }
        }
    }

    @Override
    public <V> void removeFilterFromTarget(AbstractDataFilter<V> filter, ITarget target) {
        // no filter stands before the targets of this controller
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
    protected void registerAdapter(AbstractDataSource<U> source) {
        // nothing to prepare
    }

    @Override
    protected void unregisterAdapter(AbstractDataSource<U> source) {
        // nothing to release
    }

}
