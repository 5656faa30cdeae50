package fr.ixsario.fusion.processor.operation;

import fr.ixsario.cdma.box.target.IScanTarget;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.IStackShapeTarget;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.fusion.data.manager.IResultUnitManager;
import fr.ixsario.fusion.listener.IOperationCalculatorListener;
import fr.ixsario.fusion.processor.IReductionProcessor;

import org.cdma.interfaces.IGroup;

/**
 * A class used to define a common behavior for all objects that want to be able to execute a complete operation on a single {@link IGroup} of
 * data and give the result of this operation.
 * 
 */
public interface IReductionOperationCalculator extends IReductionProcessor, IResultUnitManager, IPositionTarget, IStackShapeTarget, IScanTarget,
        IBooleanTarget {

    /**
     * A rank is a number of dimensions: 0 for a single value, 1 for a spectrum, 2 for an image.
     * The ranks are boxed so that getTheoricResultRank can return null for an unknown result.
     * Compare them with equals rather than ==.
     */
    public static final Integer POINT_RANK = Integer.valueOf(0);
    public static final Integer SPECTRUM_RANK = Integer.valueOf(1);
    public static final Integer IMAGE_RANK = Integer.valueOf(2);

    /**
     * Returns whether this {@link IReductionOperationCalculator} should push its local result for each position or its local
     * final result for all stack
     * 
     * @return A {@code boolean} value. {@code true} if it should push its local result for each position, <code>false</code> otherwise
     */
    public boolean isMakeGlobalResult();

    /**
     * Defines whether this {@link IReductionOperationCalculator} should push its local result for each position
     * or its local final result for all stack
     * 
     * @param makeGlobalResult The {@code boolean} to set. {@code true} if it should push its local result for each position, <code>false</code>
     *            otherwise
     */
    public void setMakeGlobalResult(boolean makeGlobalResult);

    /**
     * Returns whether this {@link IReductionOperationCalculator} must continually push results whenever possible
     * or push it only at the end of the operation.
     * 
     * @return a {@code boolean}. {@code true} if it must continually push results whenever possible,
     * <code>false</code> otherwise
     */
    public boolean isContinuousSend();

    /**
     * Defines whether this {@link IReductionOperationCalculator} must continually push results whenever possible
     * or push it only at the end of the operation.
     * 
     * @param continuousSend The {@code boolean} to set. {@code true} if it must continually push results whenever possible,
     * <code>false</code> otherwise
     */
    public void setContinuousSend(boolean continuousSend);

    /**
     * Returns the name of the operation performed by this {@link IReductionOperationCalculator}
     * 
     * @return A {@link String}.
     */
    public String getOperationName();

    /**
     * Returns whether this {@link IReductionOperationCalculator} has more than one operation name to recognize.
     * 
     * @return A {@code boolean} value. {@code true} if it has more than one operation name to recognize, <code>false</code> otherwise
     */
    public boolean hasOtherOperationNames();

    /**
     * Returns all operation names overridden by this {@link IReductionOperationCalculator}.
     * 
     * @return A {@link String[]}.
     */
    public String[] getOtherOperationNames();

    /**
     * Returns all known result names of this {@link IReductionOperationCalculator}.
     * 
     * @return A {@link String[]}.
     */
    public String[] getKnownResultNames();

    /**
     * Returns all effective result names of this {@link IReductionOperationCalculator}.
     * 
     * @return A {@link String[]}.
     */
    public String[] getEffectiveResultNames();

    /**
     * Returns all result names corresponding to known errors in this {@link IReductionOperationCalculator}.
     * 
     * @return A {@link String[]}.
     */
    public String[] getErrorResultNames();

    /**
     * Returns all result names that should be hidden in this {@link IReductionOperationCalculator}.
     * 
     * @return A {@link String[]}.
     */
    public String[] getHiddenResultNames();

    /**
     * Returns all result names that are relative to a position inside of a scale in this {@link IReductionOperationCalculator}.
     * 
     * @return A {@link String[]}.
     */
    public String[] getScaleResultNames();

    /**
     * Returns the theoric rank of an operation result.
     * 
     * @param resultName The name of the result to study.
     * @return An {@link Integer}:
     *         <ul>
     *         <li>{@link #POINT_RANK} if the result is a single datum</li>
     *         <li>{@link #SPECTRUM_RANK} if the result is a spectrum</li>
     *         <li>{@link #IMAGE_RANK} if the result is a 2D image</li>
     *         <li>{@code null} if the result is unknown</li>
     *         </ul>
     */
    public Integer getTheoricResultRank(String resultName);

    /**
     * Returns whether a data {@link IGroup} has this {@link IReductionOperationCalculator} operation as label.
     * 
     * @param group The {@link IGroup} to study.
     * @return A {@code boolean} value. {@code true} if its label is the one of this {@link IReductionOperationCalculator} operation name,
     *         <code>false</code> otherwise.
     */
    public boolean isMyOperationGroup(IGroup group);

    /**
     * Recovers data parameters and results to display.
     * 
     * @param group The data {@link IGroup}.
     * @param message The message beginning with operation parameters.
     * @param includeErrors Whether to include errors. If set to {@code false}, they will not be included, even if {@link #getErrorResultNames()}
     *            is not {@code null}.
     * @return A two-dimension {@link Object} {@code array}:
     *         <ul>
     *         <li>The first cell corresponds to an important message (error, warning or information)</li>
     *         <li>The second cell corresponds to an {@link Object} {@code array} describing the parameters:
     *         <ol>
     *         <li>key (a {@link String})</li>
     *         <li>internationalized value (a {@link String})</li>
     *         <li>real value (a {@link String} or an {@link Object} {@code array})</li>
     *         </ol>
     *         </li>
     *         <li>the third cell corresponds to an {@link Object} {@code array} describing the results:
     *         <ol>
     *         <li>key (a {@link String})</li>
     *         <li>unit (a {@link String})</li>
     *         <li>real value (an {@link Attribute} {@code array})</li>
     *         </ol>
     *         </li>
     *         </ul>
     */
    public Object[][] recoverParametersAndResults(IGroup group, Object message, boolean includeErrors);

    /**
     * Sets and pushes results computed by this {@link IReductionOperationCalculator}, in
     * {@link IReductionOperationManager}s and {@link IReductionOperationManagerView}s
     * corresponding to results that should be displayed but not analyzed further. These {@link IReductionOperationManager}
     * should be the ones corresponding to this {@link IReductionOperationCalculator} configuration.
     * 
     */
    public void pushResults();

    /**
     * Resets this {@link IReductionOperationCalculator} internal operations variables, if any
     */
    public void resetOperations();

    /**
     * Adds an {@link IOperationCalculatorListener} to the list of {@link IOperationCalculatorListener}s to be
     * called whenever events about this {@link IReductionOperationCalculator} occur.
     * 
     * @param listener The {@link IOperationCalculatorListener} to add.
     */
    public void addOperationCalculatorListener(IOperationCalculatorListener listener);

    /**
     * Removes an {@link IOperationCalculatorListener} from the list of {@link IOperationCalculatorListener}s to be
     * called whenever events about this {@link IReductionOperationCalculator} occur.
     * 
     * @param listener The {@link IOperationCalculatorListener} to remove.
     */
    public void removeOperationCalculatorListener(IOperationCalculatorListener listener);
}
