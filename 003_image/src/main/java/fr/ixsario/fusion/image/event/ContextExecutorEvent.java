package fr.ixsario.fusion.image.event;

import fr.ixsario.fusion.image.data.context.IContextExecutor;
import fr.ixsario.fusion.image.view.viewer.tool.IImageContextExecutor;

import java.util.EventObject;

/**
 * Event that carries the command an IImageContextExecutor hands to its listeners.
 */
public class ContextExecutorEvent extends EventObject {
	
    private static final long serialVersionUID = -8432573349023326052L;
    
	private IContextExecutor contextExecut;
	
	/**
	 * Initialises the event with the command to execute whenever an affected event occurs.
	 * @param source The source of the event
	 * @param contextExecut The command the affected object will execute.
	 */
	public ContextExecutorEvent(IImageContextExecutor source, IContextExecutor contextExecut) {
		// EventObject throws IllegalArgumentException on a null source.
		super(source);
        this.contextExecut = contextExecut;
    }

	@Override
	public IImageContextExecutor getSource() {
		// This cast cannot fail: the constructor only accepts an IImageContextExecutor.
		return (IImageContextExecutor)super.getSource();
	}

	/**
	 * Gets the command to execute.
	 * @return The command to execute.
	 */
	public IContextExecutor getContextExecut() {
		return contextExecut;
	}
}
