/*
 * Computes an integral over the pixels inside the masked viewer's region of interest and publishes
 * it as an OperationData result named "integration". integration() finds the image context, or
 * falls back to the inherited positions field, then fetches or creates the OperationData. In
 * per-image mode it stores one Double and transmits it at once. In global-result mode it writes
 * the value into a nested per-position stack, which concurrent calls share through operationMap.
 * recoverParametersAndResults reads the same result name back from a group through NexusUtils, as
 * a scalar or as an array.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.cdma.interfaces.IGroup;

public class IntegrationCalculator extends AbstractOperationCalculator {

    /**
     * Used both as the macro source string and as the operation name of every OperationData
     * created here.
     */
    public static final String INTEGRATION_OPERATION_NAME = "integral2D";

    public static final String INTEGRATION_RESULT_NAME = "integration";
    /**
     * Known and effective result names are this same one-element array, so no result is ever
     * hidden.
     */
    public static final String[] INTEGRATION_OPERATION_RESULTS = { INTEGRATION_RESULT_NAME };

    public IntegrationCalculator() {
        super();
    }

    @Override
    public boolean hasDefaultAction() {
        // Returning true lets doDefaultAction run integration().
        return true;
    }

    @Override
    public void doDefaultAction() {
        integration();
    }

    @Override
    public String[] getKnownResultNames() {
        return INTEGRATION_OPERATION_RESULTS;
    }

    @Override
    public String[] getEffectiveResultNames() {
        return INTEGRATION_OPERATION_RESULTS;
    }

    @Override
    public Integer getTheoricResultRank(String resultName) {
        Integer rank = null;
        // Calling equals on the constant makes a null name fall through to a null rank instead of
        // throwing.
        if (INTEGRATION_RESULT_NAME.equals(resultName)) {
            rank = POINT_RANK;
        }
        return rank;
    }

    @Override
    public String getOperationName() {
        return INTEGRATION_OPERATION_NAME;
    }

    /**
     * Returns parameter names, parameters, result names and results in that order; both parameter
     * slots stay null, and q is not read.
     */
    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        String[] resultNames = null;
        String[] parameterNames = null;
        Object[] results = null;
        Object[] parameters = null;
        Object result;
        if (singleImage) {
            // A single image gives a scalar that defaults to NAN when the entry is absent;
            // otherwise the whole stored array is extracted.
            result = NexusUtils.getDoubleValue(group, INTEGRATION_RESULT_NAME, NAN);
        } else {
            result = NexusUtils.extractArrayValue(group, INTEGRATION_RESULT_NAME, false);
        }
        results = new Object[] { result };
        resultNames = INTEGRATION_OPERATION_RESULTS;
        return new Object[][] { parameterNames, parameters, resultNames, results };
    }

    /**
     * Integrates the current ROI and routes the value to a per-image OperationData or to a shared
     * stacked OperationData, depending on isMakeGlobalResult().
     */
    public void integration() {
        IImageContext imageContext = null;
        int[] position = null;
        int[] stackShape = null;
        OperationData integrationData = null;
        boolean shouldCreateData = false;
        int dimX, dimY, globalIndex = -1;
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        if (imageViewer instanceof IImageContext) {
            imageContext = (IImageContext) imageViewer;
            dimX = imageContext.getDimX();
            dimY = imageContext.getDimY();
            position = imageContext.getPositions();
            stackShape = imageContext.getStackShape();
            // A global operation index is reserved only in per-image mode; it is later stamped on
            // the new data through setIndex.
            if (!isMakeGlobalResult()) {
                globalIndex = imageContext.getNextGlobalOperationIndex();
            }
        } else {
            // Without an image context the dimensions are passed as -1 and the position comes from
            // the inherited positions field.
            dimX = -1;
            dimY = -1;
            position = positions;
            stackShape = getStackShape(position);
        }
        Integer index;
        // In global mode each call takes the next index, from the context or from the shared
        // counter, which is incremented under the lock on this so no two calls get the same index.
        if (isMakeGlobalResult()) {
            if (imageContext == null) {
                synchronized (this) {
                    index = Integer.valueOf(operationIndex++);
                }
            } else {
                index = Integer.valueOf(imageContext.getNextOperationIndex());
            }
            integrationData = operationMap.get(index);
            if (integrationData == null) {
                shouldCreateData = true;
            }
        } else {
            // A null index marks per-image mode below; that mode always builds fresh data.
            index = null;
            shouldCreateData = true;
        }
        if (shouldCreateData) {
            String origin = getExperimentUri();
            String shortOrigin = createShortOrigin();
            String imagePosition = getImagePosition(position);
            // With no experiment URI no data is created, so nothing is computed or sent.
            if (origin != null) {
                try {
                    // A failure to build the macro string is logged only; data creation still goes
                    // ahead.
                    macroSource.setData(RoiAndPluginUtil.plugInFilterToString(INTEGRATION_OPERATION_NAME, null));
                } catch (Exception e) {
                    Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
                }
                integrationData = createOperationData(imageContext, INTEGRATION_OPERATION_NAME, origin, shortOrigin,
                        imagePosition, dimX, dimY, null, null);
                if (integrationData != null) {
                    if (!isMakeGlobalResult()) {
                        integrationData.setIndex(globalIndex);
                    }
                    integrationData.setResultNames(INTEGRATION_OPERATION_RESULTS);
                    if (index != null) {
                        // If another thread stored data under the same index first, its object is
                        // adopted so all writers fill one result.
                        OperationData tmp = operationMap.putIfAbsent(index, integrationData);
                        if (tmp != null) {
                            integrationData = tmp;
                        }
                    }
                }
            }
        }
        if (integrationData != null) {
            AbstractNumberMatrix<Double> matrix = CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer);
            // A null matrix reaches integrationOnCurrentImage as null and yields NaN.
            double[] flatMatrix = matrix == null ? null : (double[]) matrix.getFlatValue();
            double result = integrationOnCurrentImage(flatMatrix);
            if (index == null) {
                integrationData.setResult(Double.valueOf(result));
                transmitOperationData(integrationData);
            } else {
                Object integrationResult = integrationData.getResult();
                if (integrationResult == null) {
                    // The null check is repeated under the data object's lock so the stacks are
                    // created once.
                    synchronized (integrationData) {
                        integrationResult = integrationData.getResult();
                        // Stacks are built only when the position depth equals the stack rank;
                        // otherwise the result stays null and this value is not stored.
                        if ((integrationResult == null) && (stackShape != null)
                                && (position.length == stackShape.length)) {
                            integrationResult = createPointStacks(1, stackShape);
                            integrationData.setResult(integrationResult);
                        }
                    }
                }
                if (integrationResult != null) {
                    // Walks the nested arrays by every coordinate but the last. For position {2,
                    // 5} it enters element 2 of the outer Object[] and then writes the value at
                    // index 5 of the inner double[].
                    int pos = 0;
                    while (pos < position.length - 1) {
                        integrationResult = ((Object[]) integrationResult)[position[pos]];
                        pos++;
                    }
                    ((double[]) integrationResult)[position[pos]] = result;
                    // The shared data is transmitted after each point only when continuous sending
                    // is on.
                    if (isContinuousSend()) {
                        transmitOperationData(integrationData);
                    }
                }
            }
        }
    }

    /**
     * Computes integration on current image
     * 
     * @param matrix The values in a flatten {@link AbstractNumberMatrix}
     * @return A <code>double</code>
     */
    protected double integrationOnCurrentImage(double[] matrix) {
        // NaN is the value reported when there are no ROI values.
        double result = Double.NaN;
        if (matrix != null) {
            result = CalculationTools.flatMatrixIntegration(matrix);
        }
        return result;
    }

    @Override
    public boolean isThreadSafe() {
        // Reports true; the shared counter, operationMap and the stack creation in integration()
        // go through a lock on this, putIfAbsent and a lock on the data object.
        return true;
    }

}
