package fr.ixsario.fusion.image.event;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;

import java.util.EventObject;

/**
 * Event that carries the operation data produced by an IOperationCalculator.
 */
public class OperationEvent extends EventObject {
	
    private static final long serialVersionUID = 3775692526556513496L;
    
	private OperationData data;
	
	/**
	 * Creates a new event with the given source and operation data.
	 * @param source The source of the event
	 * @param data The operation data.
	 */
	public OperationEvent(IOperationCalculator source, OperationData data) {
		super(source);
        // The data is stored as given and may be null.
        this.data = data;
    }

	@Override
	public IOperationCalculator getSource() {
		// This cast cannot fail: the constructor only accepts an IOperationCalculator.
		return (IOperationCalculator)super.getSource();
	}

	/**
	 * Gets the operation data.
	 * @return The operation data.
	 */
	public OperationData getData() {
		return data;
	}
}
