package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.target.IScanTarget;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.IStackShapeTarget;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.data.manager.IResultUnitManager;
import fr.ixsario.fusion.image.listener.IOperationCalculatorListener;
import fr.ixsario.fusion.image.processor.IProcessor;

import org.cdma.interfaces.IGroup;

/**
 * An {@link IProcessor} that performs some operations on different {@link OperationData}s
 * 
 */
public interface IOperationCalculator extends IProcessor, IResultUnitManager, IPositionTarget, IStackShapeTarget, IScanTarget,
        IBooleanTarget {

    /**
     * Ranks returned by getTheoricResultRank: a point is one scalar per image, a spectrum is a 1D
     * array, an image is a 2D array.
     */
    public static final Integer POINT_RANK = Integer.valueOf(0);
    public static final Integer SPECTRUM_RANK = Integer.valueOf(1);
    public static final Integer IMAGE_RANK = Integer.valueOf(2);

    /**
     * Define if result must be global or for each {@link IImageContext}.
     * 
     * @param makeGlobalResult
     *            <code>true</code> if result must be global, <code>false</code> else.
     */
    public void setMakeGlobalResult(boolean makeGlobalResult);

    /**
     * Tells whether result is global or for each {@link IImageContext} .
     * 
     * @return A <code>boolean</code>: <code>true</code> if result is global, <code>false</code> else.
     */
    public boolean isMakeGlobalResult();

    /**
     * Determines whether result should be send as soon as it is available or only in the end.
     * 
     * @param continuousSend Whether to continue send.
     */
    public void setContinuousSend(boolean continuousSend);

    /**
     * Tells whether continuous send is performed.
     * 
     * @return A <code>boolean</code>.
     */
    public boolean isContinuousSend();

    /**
     * Returns the operation name
     * @return A <code>String</code>
     */
    public String getOperationName();

    /**
     * Returns whether this {@link IOperationCalculator} has other operation names
     * @return a <code>boolean</code> value<ul>
     *         <li>If <code>true</code>, then {@link #getOtherOperationNames()} should return a non <code>null</code> array</li>
     *         <li>If <code>false</code>, then {@link #getOtherOperationNames()} should return <code>null</code></li>
     *         </ul>
     */
    public boolean hasOtherOperationNames();

    /**
     * Returnes other operation names (if any)
     * @return A {@link String}[], may return <code>null</code> (should be that case when {@link #hasOtherOperationNames()}
     *         returns <code>false</code>)
     */
    public String[] getOtherOperationNames();

    /**
     * Returnes result names that may be displayed by this {@link IOperationCalculator}.
     * 
     * @return A {@link String}[].
     */
    public String[] getKnownResultNames();

    /**
     * Returnes result names that may be encoded in data encoded by this {@link IOperationCalculator}.
     * 
     * @return A {@link String}[].
     */
    public String[] getEffectiveResultNames();

    /**
     * Returnes result names that may be errors encoded in data encoded by this {@link IOperationCalculator}.
     * 
     * @return A {@link String}[].
     */
    public String[] getErrorResultNames();

    /**
     * Returnes result names that may be hidden (not displayed) encoded in data encoded by this {@link IOperationCalculator}.
     * 
     * @return A {@link String}[].
     */
    public String[] getHiddenResultNames();

    /**
     * Returns the names of the results that are used as scale for other results.
     * 
     * @return A {@link String}[]
     */
    public String[] getScaleResultNames();

    /**
     * Returns theoric result rank (0-point, 1-spectrum, 2-image, <code>null</code>-ignore)
     * @param resultName The result name
     * @return A {@link Integer}
     */
    public Integer getTheoricResultRank(String resultName);

    /**
     * Determines whether given {@link IGroup} holds data of this {@link IOperationCalculator}'s operation.
     * 
     * @param group The {@link IGroup} with which operation is performed.
     * @return A <code>boolean</code>.
     */
    public boolean isMyOperationGroup(IGroup group);

    /**
     * Recovers all the parameters and results for several {@link IImage}s.
     * 
     * @param group The {@link IGroup} describing the operation to recover.
     * @param q An {@link Object} representing q.
     * @param singleImage Whether result is displayed only on one {@link IRoiImageViewer}
     * @return A <code>Object[][]</code>, where:
     *         <ul>
     *         <li>{@link Object}[0] is the parameter name array.</li>
     *         <li>{@link Object}[1] is the parameter data array.</li>
     *         <li>{@link Object}[2] is the result name array.</li>
     *         <li>{@link Object}[3] is the result data array, matching the result name array</li>
     *         </ul>
     */
    public Object[][] recoverParametersAndResults(IGroup group, Object q, boolean singleImage);

    /**
     * Pushes all saved recalculation values
     */
    public void pushResults();

    /**
     * Resets all operation calculations
     */
    public void resetOperations();

    /**
     * Adds an {@link IOperationCalculatorListener} to this {@link IOperationCalculator}
     * 
     * @param listener The {@link IOperationCalculatorListener} to add
     */
    public void addOperationCalculatorListener(IOperationCalculatorListener listener);

    /**
     * Removes an {@link IOperationCalculatorListener} from this {@link IOperationCalculator}
     * 
     * @param listener The {@link IOperationCalculatorListener} to remove
     */
    public void removeOperationCalculatorListener(IOperationCalculatorListener listener);
}
