/*
 * Holds the collaborators that a final treatment over an image stack works with: operation and
 * processor managers, the operation controller and view, and a processor. Each constructor fills a
 * different subset of these and forwards the message manager and origin operation name to the
 * superclass. The others stay null until the matching setter is called, so callers must set
 * whatever a subclass reads before it runs.
 */
package fr.ixsario.fusion.image.task;

import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.view.OperationView;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.task.AFinalTreatmentOnStack;
import fr.ixsario.lib.project.resource.MessageManager;

public abstract class AFinalTreatmentOnImageStack<V> extends AFinalTreatmentOnStack<V> {

    protected OperationManager operationManager;

    protected ProcessorManager processorManager;

    protected OperationController operationController;

    /**
     * Null until setOperationView is called, since no constructor takes a view.
     */
    protected OperationView operationView;

    protected IProcessor calculator;


    /**
     * Among this class's fields, only the operation controller is set here; the managers, view and
     * calculator stay null.
     */
    public AFinalTreatmentOnImageStack(Class<? extends ImProPlugInFilter> pluginClass,
	    OperationController operationController, MessageManager messageManager, String originOperationName) {
	super(messageManager, originOperationName);
	this.operationController = operationController;
    }

    /**
     * Among this class's fields, only the calculator is set here.
     */
    public AFinalTreatmentOnImageStack(IProcessor calculator, MessageManager messageManager, String originOperationName,
	    AbstractData firstInputData) {
	super(messageManager, originOperationName);
	this.calculator = calculator;
    }

    /**
     * Sets both managers, the controller and the calculator, leaving the view to setOperationView.
     */
    public AFinalTreatmentOnImageStack(OperationManager operationManager, ProcessorManager processorManager,
	    OperationController operationController, IProcessor calculator, MessageManager messageManager,
	    String originOperationName) {
	super(messageManager, originOperationName);
	this.operationManager = operationManager;
	this.processorManager = processorManager;
	this.operationController = operationController;
	this.calculator = calculator;
    }

    public void setOperationController(OperationController operationController) {
	this.operationController = operationController;
    }

    public void setOperationView(OperationView operationView) {
	this.operationView = operationView;
    }


    public OperationManager getOperationManager() {
	return operationManager;
    }

    public ProcessorManager processorManager() {
	return processorManager;
    }

    public IProcessor getCalculator() {
	return calculator;
    }

    public void setOperationManager(OperationManager operationManager) {
	this.operationManager = operationManager;
    }

    public void setProcessorManager(ProcessorManager processorManager) {
	this.processorManager = processorManager;
    }

    public void setCalculator(IProcessor finalTreatmentCalculator) {
	calculator = finalTreatmentCalculator;
    }

    /**
     * Writes the origin operation name inherited from the superclass, replacing the one given to
     * the constructor.
     */
    public void setOriginOperationName(String originOperationName) {
	this.originOperationName = originOperationName;
    }


}
