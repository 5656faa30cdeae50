package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.util.ij.CometeIJMathTool;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.util.NexusUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.numericalcomputing.exception.CalculationInputException;
import fr.ixsario.numericalcomputing.exception.NumericalComputingException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cdma.interfaces.IGroup;

/**
 * An {@link IOperationCalculator} specific to projections (horizontal or vertical): provides them a way to work with <i>q</i>
 * @see IOperationCalculator
 * @see CalculationTools#getQValue
 * @see #generateQ(int)
 *
 */
public abstract class AbstractProjectionCalculator extends AbstractOperationCalculator {

    /**
     * Q is the only scale result: projection spectra are plotted against it, so it is kept apart
     * from the effective result names.
     */
    protected static final String[] SCALE_RESULT_NAMES_WITH_Q = { "Q" };

    /**
     * Running this calculator with no further input always means computing the projection.
     */
    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        projection();
    }

    /**
     * Known names include Q so it can be displayed, but Q is not part of the encoded data.
     */
    @Override
    public String[] getKnownResultNames() {
        return getResultNamesWithQ();
    }

    /**
     * Effective names leave Q out; it is passed to recoverParametersAndResults separately.
     */
    @Override
    public String[] getEffectiveResultNames() {
        return getResultNamesWithoutQ();
    }

    /**
     * Returns the external name of projection data array (without <i>q</i>)
     * @return A {@link String}
     */
    protected abstract String getProjectionResultName();

    /**
     * Returns a {@link String}[] representing all the names of the results (that may be displayed), with result for <i>q</i>
     * @return A {@link String}[]
     */
    protected abstract String[] getResultNamesWithQ();

    /**
     * Returns a {@link String}[] representing all the names of the results (that may be displayed), without result for <i>q</i>
     * @return A {@link String}[]
     */
    protected abstract String[] getResultNamesWithoutQ();

    @Override
    public String[] getScaleResultNames() {
        return SCALE_RESULT_NAMES_WITH_Q;
    }

    /**
     * Every known name, Q included, is a spectrum. Any other name gives null, which means ignore.
     */
    @Override
    public Integer getTheoricResultRank(String resultName) {
        Integer rank = null;
        for (String name : getResultNamesWithQ()) {
            if (name.equals(resultName)) {
                rank = SPECTRUM_RANK;
                break;
            }
        }
        return rank;
    }

    @Override
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage) {
        String[] resultNames = null, parameterNames = null;
        Object[] results = null;
        Object[] parameters = null;
        // The projection is read the same way whether or not q is given. The order of results must
        // match the order of names.
        Object projection = NexusUtils.extractArrayValue(group, getProjectionResultName(), singleImage);
        if (q == null) {
            results = new Object[] { projection };
            resultNames = getResultNamesWithoutQ();
        }
        else {
            results = new Object[] { projection, q, NexusUtils.extractArrayValue(group, "Sigma", singleImage) };
            resultNames = getResultNamesWithQ();
        }
        // Layout fixed by the interface: parameter names, parameters, result names, results. No
        // parameters are stored, so both stay null.
        return new Object[][] { parameterNames, parameters, resultNames, results };
    }

    /**
     * Makes calculation for projection
     */
    public void projection() {
        OperationData projectionData = null;
        boolean shouldCreateData = false;
        IImageContext imageContext = null;
        int dimX, dimY;
        int[] position = null;
        int[] stackShape = null;
        int globalIndex = -1;
        IRoiImageViewer imageViewer = getMaskedImageViewer();
        // An image context supplies dimensions, scan position and stack shape. Otherwise
        // dimensions are -1, which means unknown, and the ROI matrix size is used later.
        if (imageViewer instanceof IImageContext) {
            imageContext = (IImageContext) imageViewer;
            dimX = imageContext.getDimX();
            dimY = imageContext.getDimY();
            position = imageContext.getPositions();
            stackShape = imageContext.getStackShape();
            // A per-image result reserves its global index now, before any data exists.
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
        // Global mode: one OperationData per index is shared by every image of the scan and filled
        // position by position.
        if (isMakeGlobalResult()) {
            if (imageContext == null) {
                synchronized (this) {
                    index = operationIndex++;
                }
            }
            else {
                index = imageContext.getNextOperationIndex();
            }
            projectionData = operationMap.get(index);
            if (projectionData == null) {
                shouldCreateData = true;
            }
        }
        else {
            // Per-image mode: a null index tells treatSingleSpectrumOperationData to set the
            // result directly and send it.
            index = null;
            shouldCreateData = true;
        }

        if (shouldCreateData) {
            String origin = getExperimentUri();
            String shortOrigin = createShortOrigin();
            String imagePosition = getImagePosition(position);
            // Without an experiment URI no data is created and nothing is computed.
            if (origin != null) {
                try {
                    // A failure here is only logged; data creation goes on.
                    macroSource.setData(RoiAndPluginUtil.plugInFilterToString(getOperationName(), null));
                }
                catch (Exception e) {
                    Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
                }
                projectionData = createOperationData(imageContext, getOperationName(), origin, shortOrigin, imagePosition, dimX,
                        dimY, null, null);
                if (projectionData != null) {
                    if (!isMakeGlobalResult()) {
                        projectionData.setIndex(globalIndex);
                    }
                    // Result names are fixed once, at creation. Later calls detect q only by how
                    // many names there are, so the two name arrays must differ in length.
                    if (canComputeQ()) {
                        projectionData.setResultNames(getResultNamesWithQ());
                    }
                    else {
                        projectionData.setResultNames(getResultNamesWithoutQ());
                    }
                    if (index != null) {
                        // Another thread may have stored data for this index first. Keep the
                        // stored instance so all positions write into the same stack.
                        OperationData tmp = operationMap.putIfAbsent(index, projectionData);
                        if (tmp != null) {
                            projectionData = tmp;
                        }
                    }
                }
            }
        }

        if (projectionData != null) {
            // Get values from current Roi
            double[][] matrix = CometeIJMathTool.getMatriceValuesFromROI(imageViewer);
            int nbPixelZ = 0;
            int nbPixelX;
            // Both dimensions must be positive to be used. Otherwise the ROI matrix gives them,
            // which requires at least one row.
            if (projectionData.getDimX() > 0 && projectionData.getDimY() > 0) {
                nbPixelX = projectionData.getDimX();
                nbPixelZ = projectionData.getDimY();
            }
            else {
                nbPixelX = matrix[0].length;
                nbPixelZ = matrix.length;
            }
            try {
                treatSingleSpectrumOperationData(index, position, stackShape, projectionOnCurrentImage(matrix), projectionData,
                        nbPixelX, nbPixelZ, calculateSigmaOnCurrentImage(matrix));
            }
            catch (NumericalComputingException e) {
                // For this image the result is left unchanged; only the message is logged.
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE, e.getMessage());
            }
        }
    }

    /**
     * Treats a {@link OperationData} associated to a spectrum operation.
     * 
     * @param index The {@link OperationData} index.
     * @param position The {@link OperationData} position in its {@link Scan}.
     * @param stackShape The {@link Scan}'s stack shape.
     * @param currentResult The result data.
     * @param singleResultOperationData The {@link OperationData} to treat.
     * @param nbPixelX The result array length.
     * @param nbPixelZ Dimension along Z axis.
     * @param sigma The sigma curve below projection.
     */
    protected void treatSingleSpectrumOperationData(Integer index, int[] position, int[] stackShape, double[] currentResult,
            OperationData singleResultOperationData, int nbPixelX, int nbPixelZ, double[] sigma) {
        // Whether q is present is inferred from the number of names chosen at creation.
        boolean qEnabled = singleResultOperationData.getResultNames().length == getResultNamesWithQ().length;
        if (index == null) {
            // The per-image result is {projection, q, sigma}, or the bare projection when q is
            // off.
            if (qEnabled) {
                Object[] newResult = new Object[3];
                newResult[0] = currentResult;
                newResult[1] = generateQ(extractLength(new double[][] { currentResult }));
                newResult[2] = sigma;
                singleResultOperationData.setResult(newResult);
            }
            else {
                singleResultOperationData.setResult(currentResult);
            }
            transmitOperationData(singleResultOperationData);
        }
        else {
            Object operationResult = singleResultOperationData.getResult();
            if (operationResult == null) {
                // Double-checked creation. The unsynchronized read avoids locking once the stack
                // exists; the locked re-read ensures only one thread builds it.
                synchronized (singleResultOperationData) {
                    operationResult = singleResultOperationData.getResult();
                    if (operationResult == null) {
                        // A stack is built only when the position depth equals the stack rank.
                        // Otherwise the result stays null and this image's projection is dropped.
                        if (stackShape != null && position.length == stackShape.length) {
                            // A null projection yields spectra of length 0.
                            Object stackResult = createSpectrumStacks(1, currentResult == null ? 0
                                    : currentResult.length, stackShape);
                            if (qEnabled) {
                                Object[] temp = new Object[3];
                                temp[0] = stackResult;
                                // q and sigma come from the image that creates the stack; later
                                // images fill only their own slot in the stack at index 0.
                                temp[1] = generateQ(extractLength(new double[][] { currentResult }));
                                temp[2] = sigma;
                                operationResult = temp;
                            }
                            else {
                                operationResult = stackResult;
                            }
                            singleResultOperationData.setResult(operationResult);
                        }
                    }
                }
            }
            if (operationResult != null) {
                Object refResult = qEnabled ? Array.get(operationResult, 0) : operationResult;
                if (refResult != null) {
                    int pos;
                    // All position indices but the last walk the nested Object[] arrays; the last
                    // one selects the spectrum slot. Example: {2, 5} stores into stack[2][5].
                    for (pos = 0; pos < position.length - 1; pos++) {
                        refResult = ((Object[]) refResult)[position[pos]];
                    }
                    ((Object[]) refResult)[position[pos]] = currentResult;
                    // Data is sent here only in continuous send mode.
                    if (isContinuousSend()) {
                        transmitOperationData(singleResultOperationData);
                    }
                }
            }
        }
    }

    /**
     * Generates q array for a projection
     * 
     * @param length The q array length
     * @return A double[]
     */
    protected double[] generateQ(int length) {
        IAcquisitionDataManager acqManager = getAcquisitionDataManager();
        double[] q = new double[length];
        // With no acquisition manager, every q value is NaN and the length is kept.
        if (acqManager == null) {
            Arrays.fill(q, Double.NaN);
        }
        else {
            // Effective pixel size includes X binning. Example: pixel size 0.01 with bin 2 gives
            // 0.02.
            double pxSize = acqManager.getPixelSize() * acqManager.getXBin().intValue();
            for (int x = 0; x < q.length; x++) {
                // Pixel index x starts at 0 and is measured from the subclass-specific center.
                q[x] = CalculationTools.getQValue(x, getQCenter(acqManager), pxSize, acqManager.getWaveLength(),
                        acqManager.getDistance());
            }
        }
        return q;
    }

    /**
     * Returns the center to use for q calculation
     * @param acqManager The {@link IAcquisitionDataManager} containing data
     * @return A double
     */
    protected abstract double getQCenter(IAcquisitionDataManager acqManager);

    /**
     * Tells whether current data are enough to compute q
     * 
     * @return A <code>boolean</code>.
     * @see IAcquisitionDataManager#getGamma0()
     * @see IAcquisitionDataManager#getEncoderDelta()
     * @see IAcquisitionDataManager#getDelta0()
     */
    protected boolean canComputeQ() {
        // q is allowed only when the manager exists, gamma0 is exactly 0, the encoder delta is a
        // Number, and delta plus delta0 is exactly 0. Example: delta 1.5 with delta0 -1.5 enables
        // it.
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        boolean enabled;
        if (acquisitionDataManager == null) {
            enabled = false;
        }
        else {
            double delta;
            double gamma = acquisitionDataManager.getGamma0();
            if (gamma == 0) {
                Object tmpDelta = acquisitionDataManager.getEncoderDelta();
                if (tmpDelta instanceof Number) {
                    delta = ((Number) tmpDelta).doubleValue();
                    delta += acquisitionDataManager.getDelta0();
                    enabled = delta == 0;
                }
                else {
                    enabled = false;
                }
            }
            else {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * Does the projection calculation on current {@link IRoiImageViewer}
     * @param matrix Data on which to calculate the projection
     * @return A <code>double[]</code>
     */
    protected abstract double[] projectionOnCurrentImage(double[][] matrix);

    /**
     * Does the sigma (curve below projection) calculation on current {@link IRoiImageViewer}
     * @param matrix The current {@link IRoiImageViewer}'s data
     * @return A <code>double[]</code>
     * @throws CalculationInputException if a problem occurs with input parameters
     */
    protected abstract double[] calculateSigmaOnCurrentImage(double[][] matrix) throws CalculationInputException;

    /**
     * Checks input parameters for sigma calculation
     * 
     * @throws CalculationInputException
     *             If parameters are invalid
     */
    protected void checkInputParameters() throws CalculationInputException {
        // Without a manager there is nothing to check. With one, the viewer must be non-null
        // because its text names the image in the messages.
        IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
        if (acquisitionDataManager != null) {
            double gain = acquisitionDataManager.getDetectorGain();
            double detectorBasedUncertainty = acquisitionDataManager.getDetectorBasedUncertainty();
            IRoiImageViewer viewer = getMaskedImageViewer();
            String imageName = viewer.getText();
            // Missing uncertainty is reported before gain, so only one error is raised.
            if (Double.isNaN(detectorBasedUncertainty)) {
                throw new CalculationInputException(String.format(
                        messageManager.getMessage("ImPro.Operation.Sigma.Calculation.DectectorUncertaintyError"), imageName));
            }
            else if (gain <= 0) {
                throw new CalculationInputException(String.format(
                        messageManager.getMessage("ImPro.Operation.Sigma.Calculation.DectectorGainError"), imageName));
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see fr.ixsario.fusion.image.processor.operation.AbstractOperationCalculator#isThreadSafe()
     */
    @Override
    public boolean isThreadSafe() {
        return true;
    }
}
