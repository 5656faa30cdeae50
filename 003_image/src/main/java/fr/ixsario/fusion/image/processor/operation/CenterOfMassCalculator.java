/*
 * Computes the center of mass of the current ROI's pixel values on each image and stores the two
 * coordinates, Gx and Gz, in an OperationData. centerOfMass, the default action, either builds a
 * fresh OperationData per image tagged with a global operation index, or, in global mode, picks an
 * index and shares one OperationData per index through operationMap. New data is made only when an
 * experiment URI exists, and putIfAbsent makes racing calls end up with the same instance.
 * Per-image results are set and transmitted at once, while global ones are written into point
 * stacks at the image's position. recoverParametersAndResults reads saved Gx/Gz values back,
 * falling back to the Gy name for the second one.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.numericalcomputing.tools.FlatMatrixCalculationTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.cdma.interfaces.IGroup;

/**
 * {@link IOperationCalculator} that calculates the center of mass on each image
 * 
 */
public class CenterOfMassCalculator extends AbstractOperationCalculator {

    public final static String CENTER_OF_MASS_OPERATION_NAME = "centerOfMass";
    public final static String GX_RESULT_NAME = "Gx";
    public final static String GZ_RESULT_NAME = "Gz";
    public final static String GY_RESULT_NAME = "Gy";
    /**
     * Gy is not a produced result; it is only tried as a fallback name when reading saved data.
     */
    public final static String[] CENTER_OF_MASS_OPERATION_RESULTS = { GX_RESULT_NAME, GZ_RESULT_NAME };

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        centerOfMass();
    }

    @Override
    public String[] getKnownResultNames() {
        return CENTER_OF_MASS_OPERATION_RESULTS;
    }

    @Override
    public String[] getEffectiveResultNames() {
        return CENTER_OF_MASS_OPERATION_RESULTS;
    }

    @Override
    public Integer getTheoricResultRank(String resultName) {
        Integer rank = null;
        // Only Gx and Gz are points (rank 0); every other name, Gy included, gets null, which the
        // interface treats as ignored.
        if (GX_RESULT_NAME.equals(resultName) || GZ_RESULT_NAME.equals(resultName)) {
            rank = POINT_RANK;
        }
        return rank;
    }

    @Override
    public String getOperationName() {
        return CENTER_OF_MASS_OPERATION_NAME;
    }

    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        String[] resultNames = null, parameterNames = null;
        Object[] results = null;
        Object[] parameters = null;
        Object gx, gz;
        // A single image stores one scalar per coordinate, read with NaN as default, while a stack
        // stores arrays, read with null as the missing value.
        if (singleImage) {
            gx = NexusUtils.getDoubleValue(group, GX_RESULT_NAME, NAN);
            gz = NexusUtils.getDoubleValue(group, GZ_RESULT_NAME, NAN);
            // NaN means no Gz entry was found, so the Gy name is tried instead.
            if (((Double) gz).isNaN()) {
                gz = NexusUtils.getDoubleValue(group, GY_RESULT_NAME, NAN);
            }
        }
        else {
            gx = NexusUtils.extractArrayValue(group, GX_RESULT_NAME, false);
            gz = NexusUtils.extractArrayValue(group, GZ_RESULT_NAME, false);
            if (gz == null) {
                gz = NexusUtils.extractArrayValue(group, GY_RESULT_NAME, false);
            }
        }
        results = new Object[] { gx, gz };
        resultNames = CENTER_OF_MASS_OPERATION_RESULTS;
        // The operation has no parameters, so both parameter slots stay null in the names,
        // parameters, result names, results layout.
        return new Object[][] { parameterNames, parameters, resultNames, results };
    }

    /**
     * Makes calculation for the center of mass
     */
    public void centerOfMass() {
        OperationData centerOfMassData = null;
        boolean shouldCreateData = false;
        IImageContext imageContext = null;
        int dimX, dimY;
        int[] position = null;
        int[] stackShape = null;
        int globalIndex = -1;
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        // Without an image context the dimensions are -1, and the position comes from the
        // positions field with a stack shape derived from it.
        if (imageViewer instanceof IImageContext) {
            imageContext = (IImageContext) imageViewer;
            dimX = imageContext.getDimX();
            dimY = imageContext.getDimY();
            position = imageContext.getPositions();
            stackShape = imageContext.getStackShape();
            // The global operation index is fetched only in per-image mode, where it tags each
            // standalone result.
            if (!isMakeGlobalResult()) {
                globalIndex = imageContext.getNextGlobalOperationIndex();
            }
        }
        else {
            dimX = dimY = -1;
            position = positions;
            stackShape = getStackShape(position);
        }

        Integer index;
        if (isMakeGlobalResult()) {
            if (imageContext == null) {
                // The lock keeps the read and increment of operationIndex together, so two
                // concurrent calls get distinct indices, for example 0 and 1.
                synchronized (this) {
                    index = operationIndex++;
                }
            }
            else {
                index = imageContext.getNextOperationIndex();
            }
            // Another call may already have created the data for this index, in which case it is
            // reused.
            centerOfMassData = operationMap.get(index);
            if (centerOfMassData == null) {
                shouldCreateData = true;
            }
        }
        else {
            index = null;
            shouldCreateData = true;
        }

        if (shouldCreateData) {
            String origin = getExperimentUri();
            String shortOrigin = createShortOrigin();
            String imagePosition = getImagePosition(position);
            // Without an experiment URI no data is created, and the whole calculation below is
            // skipped.
            if (origin != null) {
                try {
                    macroSource.setData(RoiAndPluginUtil.plugInFilterToString(CENTER_OF_MASS_OPERATION_NAME, null));
                }
                catch (Exception e) {
                    Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
                }
                centerOfMassData = createOperationData(imageContext, CENTER_OF_MASS_OPERATION_NAME, origin, shortOrigin,
                        imagePosition, dimX, dimY, null, null);
                if (centerOfMassData != null) {
                    if (!isMakeGlobalResult()) {
                        centerOfMassData.setIndex(globalIndex);
                    }
                    centerOfMassData.setResultNames(CENTER_OF_MASS_OPERATION_RESULTS);
                    if (index != null) {
                        // If another thread stored data for this index first, its instance is
                        // adopted, so both threads write into the same stacks.
                        OperationData tmp = operationMap.putIfAbsent(index, centerOfMassData);
                        if (tmp != null) {
                            centerOfMassData = tmp;
                        }
                    }
                }
            }
        }

        if (centerOfMassData != null) {
            IRoiImageViewer roiImageViewer = getMaskedImageViewer();
            int matrixOriginX, matrixOriginZ;
            // With no viewer both origins fall back to 0.
            if (roiImageViewer == null) {
                matrixOriginX = matrixOriginZ = 0;
            }
            else {
                matrixOriginX = roiImageViewer.getMatrixOriginX();
                matrixOriginZ = roiImageViewer.getMatrixOriginZ();
            }
            // The result holds the first coordinate at index 0 and the second at index 1, or is
            // null when the matrix or its values are null.
            double[] result = centerOfMassOnCurrentImage(CometeIJMathTool.getFlatMatrixValuesFromROI(imageViewer),
                    matrixOriginX, matrixOriginZ);
            if (index == null) {
                centerOfMassData.setResult(result);
                transmitOperationData(centerOfMassData);
            }
            else {
                Object[] centerResult = (Object[]) centerOfMassData.getResult();
                if (centerResult == null) {
                    // The result is read again inside the lock so that only one thread creates the
                    // stacks. Threads that found it already set skip the lock entirely.
                    synchronized (centerOfMassData) {
                        centerResult = (Object[]) centerOfMassData.getResult();
                        if (centerResult == null) {
                            // Stacks are created only when the position has one index per stack
                            // dimension. Otherwise the result stays null and this image's value is
                            // dropped.
                            if (stackShape != null && position.length == stackShape.length) {
                                // Creates two point stacks, one for each coordinate, shaped like
                                // the scan.
                                centerResult = (Object[]) createPointStacks(2, stackShape);
                                centerOfMassData.setResult(centerResult);
                            }
                        }
                    }
                }
                if (centerResult != null && result != null) {
                    Object firstResult = centerResult[0];
                    Object secondResult = centerResult[1];
                    int pos;
                    // Every position index but the last walks down the nested Object[] levels of
                    // both stacks, and the last one indexes the innermost double[]. For position
                    // {1,3}, stack0[1][3] receives result[0] and stack1[1][3] receives result[1].
                    for (pos = 0; pos < position.length - 1; pos++) {
                        firstResult = ((Object[]) firstResult)[position[pos]];
                        secondResult = ((Object[]) secondResult)[position[pos]];
                    }
                    ((double[]) firstResult)[position[pos]] = result[0];
                    ((double[]) secondResult)[position[pos]] = result[1];
                    // Without continuous send, this method does not transmit the partial stack.
                    if (isContinuousSend()) {
                        transmitOperationData(centerOfMassData);
                    }
                }
            }
        }
    }

    /**
     * Calculates center of mass on matrix values
     * 
     * @param matrix
     *            The data
     * @param matrixOriginX
     *            X origin for image
     * @param matrixOriginZ
     *            Z origin for image
     * @return A double[]
     */
    protected double[] centerOfMassOnCurrentImage(AbstractNumberMatrix<Double> matrix, int matrixOriginX,
            int matrixOriginZ) {
        double[] result = null;

        if (matrix != null) {
            int dimX = matrix.getWidth();
            int dimY = matrix.getHeight();
            double[] value = (double[]) matrix.getFlatValue();
            if (value != null) {
                // Width is passed as the X dimension and height as the Y dimension, together with
                // the viewer's matrix origins.
                result = FlatMatrixCalculationTools.matrixCenterOfMass(value, dimX, dimY, matrixOriginX, matrixOriginZ);
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.fusion.image.processor.operation.AbstractOperationCalculator#isThreadSafe()
     */
    @Override
    public boolean isThreadSafe() {
        // centerOfMass guards the shared index counter and the result creation with locks and
        // putIfAbsent.
        return true;
    }
}
