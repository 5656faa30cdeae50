/*
 * Base for final-task iterators that carry an image processor, which is set before any
 * initialization work runs.
 */
package fr.ixsario.fusion.image.task;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.task.AFinalDataTaskIterator;
import fr.ixsario.lib.project.resource.MessageManager;

public abstract class AFinalImageDataTaskIterator<V, F extends AFinalTreatmentOnImageStack<V>> extends
	AFinalDataTaskIterator<V, F> {

    protected IProcessor calculator;

    public AFinalImageDataTaskIterator(IProcessor processor, MessageManager messageManager, boolean initialize,
	    boolean activateFinalTask) {
	// Initialization is held back from the superclass and run below, after calculator and the
	// inherited first flag are set.
	super(messageManager, false, activateFinalTask);
	calculator = processor;
	first = true;
	if (initialize) {
	    initialize();
	}
    }

}
