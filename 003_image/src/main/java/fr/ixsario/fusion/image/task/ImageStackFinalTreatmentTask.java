/*
 * Runs one calculator once over data gathered from a stack. updateDataValue appends each non-null
 * input. call configures a Regrid2DCalculator from the first input, runs the calculator's default
 * action and then empties the input list. The result is always null, so the outcome is only the
 * calculator's side effects.
 */
package fr.ixsario.fusion.image.task;

import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.interceptor.IDataInterceptor;
import fr.ixsario.fusion.image.controller.OperationController;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.operation.Regrid2DCalculator;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Final treatment run once on a stack of images
 */
public class ImageStackFinalTreatmentTask<V> extends AFinalTreatmentOnImageStack<V> {

    public ImageStackFinalTreatmentTask(final IProcessor calculator, final MessageManager messageManager,
            final String originOperationName, final AbstractData firstInputData) {
        super(calculator, messageManager, originOperationName, firstInputData);
    }

    public ImageStackFinalTreatmentTask(final OperationManager operationManager,
            final ProcessorManager processorManager, final OperationController operationController,
            final IProcessor finalTreatmentCalculator, final MessageManager messageManager,
            final String originOperationName) {
        super(operationManager, processorManager, operationController, finalTreatmentCalculator, messageManager,
                originOperationName);
    }

    public int getPositionFlatIndex() {
        // A single final task covers the whole stack, so its flat position is always 0.
        return 0;
    }

    public V call() throws Exception {
        if (calculator != null) {
            if (calculator instanceof Regrid2DCalculator) {
                // When nothing was pushed through updateDataValue, an intercepting calculator
                // supplies its own inputs; at least one input must exist by the next line, as
                // get(0) throws on an empty list.
                if (inputData.isEmpty() && (calculator instanceof IDataInterceptor)) {
                    inputData = ((IDataInterceptor) calculator).getInputData();
                }
                AbstractData abData = inputData.get(0);
                if (abData instanceof OperationData) {
                    OperationData opData = (OperationData) abData;
                    // A failure while setting the input shape or the result names is only printed,
                    // and the default action still runs.
                    try {
                        ((Regrid2DCalculator) calculator).setShapeInput(opData.getResultShape());
                        ((Regrid2DCalculator) calculator).setResultName(opData.getResultNames());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                calculator.doDefaultAction();
                // Inputs are cleared only after a successful run; a failure is printed and
                // rethrown with the inputs left in place.
                inputData.clear();
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        return null;
    }

    public void updateDataValue(final AbstractData dataInInput) {
        if (dataInInput != null) {
            inputData.add(dataInInput);
        }
    }
}
