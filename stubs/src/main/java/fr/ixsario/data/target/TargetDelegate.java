// Stand-in for the outside library fr.ixsario.data (data binding): keeps the mediators of a target and warns them.
package fr.ixsario.data.target;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.information.TargetInformation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the {@link Mediator}s registered to a target and sends them the target's changes.
 */
public class TargetDelegate {

    private final List<Mediator<?>> mediators;

    public TargetDelegate() {
        mediators = new CopyOnWriteArrayList<Mediator<?>>();
    }

    /**
     * Registers a mediator; a mediator already registered or <code>null</code> is ignored.
     * 
     * @param mediator The mediator
     */
    public void addMediator(Mediator<?> mediator) {
        if ((mediator != null) && !mediators.contains(mediator)) {
            mediators.add(mediator);
        }
    }

    /**
     * Forgets a mediator.
     * 
     * @param mediator The mediator
     */
    public void removeMediator(Mediator<?> mediator) {
        if (mediator != null) {
            mediators.remove(mediator);
        }
    }

    /**
     * Sends a change of the target to every registered mediator.
     * 
     * @param targetInformation The change, which names its target
     */
    public void warnMediators(TargetInformation<?> targetInformation) {
        if (targetInformation != null) {
            for (Mediator<?> mediator : mediators) {
                mediator.transmitTargetChange(targetInformation);
            }
        }
    }

}
