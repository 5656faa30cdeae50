/*
 * Event listener that gets an OperationEvent whenever an operation calculation changes.
 */
package fr.ixsario.fusion.image.listener;

import fr.ixsario.fusion.image.event.OperationEvent;

import java.util.EventListener;

public interface IOperationCalculatorListener extends EventListener {

    void operationCalculationChanged(OperationEvent event);

}
