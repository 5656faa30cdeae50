package fr.ixsario.fusion.listener;

import fr.ixsario.fusion.event.OperationEvent;

import java.util.EventListener;

/**
 * A class that is notified in case an {@link IReductionOperationCalculator} triggers an {@link OperationEvent}.
 * 
 * @see EventListener
 */
public interface IOperationCalculatorListener extends EventListener {

    /**
     * Called when an {@link IReductionOperationCalculator} has triggered an {@link OperationEvent}.
     * 
     * @param event
     */
    public void operationCalculationChanged(OperationEvent event);

}
