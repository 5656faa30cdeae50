/*
 * Supplies axis scales for the results of a 2D map operation. getScaledData reads a step pair and
 * the X and Y position arrays from the last three operation parameters and snaps them to grids
 * with CartographyTools.adjustGrid. It then picks a scale by comparing the data's actual array
 * rank with the result rank the operation manager gives for the name. A scale is a single-value
 * array, a coordinate array, or an array of IValueConvertor with one slot per dimension, built by
 * getValueConvertor. Both inner convertors map a fractional index to a position through the outer
 * convertedValue.
 */
package fr.ixsario.fusion.image.view.scale;

import fr.ixsario.comete.definition.util.AbstractValueConvertor;
import fr.ixsario.comete.definition.util.IPiecewiseAffineValueConvertor;
import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.array.INumberArrayTarget;
import fr.ixsario.data.target.matrix.INumberMatrixTarget;
import fr.ixsario.data.target.scalar.INumberTarget;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.AbstractInfoNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.NumberUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CartographyTools;

import java.lang.reflect.Array;

import javax.swing.Icon;

/**
 * View scale specific to a 2D map.
 * 
 */
public class MapScale extends AbstractViewScale {

    // GUI of view
    @Override
    public String getShortName(MessageManager messageManager) {
	return messageManager.getMessage("ImPro.View.Mode.Map.Text");
    }

    @Override
    public String getFullName(MessageManager messageManager) {
	return messageManager.getMessage("ImPro.View.Mode.Map.Tooltip");
    }

    @Override
    public String getUnit(MessageManager messageManager) {
	return null;
    }

    @Override
    public Icon getIcon() {
	return ImProUtils.GUI_UTILITIES.getIcon("ImPro.View.Actuator");
    }

    /**
     * Reads the position at index as a double. Returns NaN when index is outside [0, length) or
     * when an Object[] holds a non-Number in that slot. Primitive arrays are read through
     * Array.getDouble.
     */
    protected double getValueAt(int index, int length, Object positionToUse) {
	double result = Double.NaN;
	if ((index > -1) && (index < length)) {
	    if (positionToUse instanceof Object[]) {
		Object[] objArray = (Object[]) positionToUse;
		if (objArray[index] instanceof Number) {
		    result = ((Number) objArray[index]).doubleValue();
		}
	    }
	    else {
		result = Array.getDouble(positionToUse, index);
	    }
	}
	return result;
    }

    /**
     * Maps an index-space value to a position. NaN, infinite, null, non-array or empty input gives
     * NaN, and so does any exception. Without piecewiseAffine the value is truncated by the int
     * cast, so 2.7 reads index 2.
     */
    public double convertedValue(double value, Object positions, boolean piecewiseAffine) {
	double result = Double.NaN;
	try {
	    if ((!Double.isNaN(value)) && (!Double.isInfinite(value)) && (positions != null)
		    && positions.getClass().isArray()) {
		int length = Array.getLength(positions);
		if (length > 0) {
		    if (piecewiseAffine) {
			double floor = Math.floor(value), ceil = Math.ceil(value);
			// A value within 1e-10 of an integer reads that entry directly, with no interpolation.
			if (NumberUtils.sameDouble(value, floor, 1e-10)) {
			    result = getValueAt((int) floor, length, positions);
			} else if (NumberUtils.sameDouble(value, ceil, 1e-10)) {
			    result = getValueAt((int) ceil, length, positions);
			} else {
			    // A value past the last index, with floor equal to length - 1, shifts both bounds
			    // down one step so the last two entries are extrapolated. For example, length 4
			    // and value 3.5 use the points (2, v2) and (3, v3). Negative values, and values
			    // more than one step past the end, read NaN bounds.
			    if (floor == (length - 1)) {
				floor--;
				ceil--;
			    }
			    double floorVal = getValueAt((int) floor, length, positions);
			    double ceilVal = getValueAt((int) ceil, length, positions);
			    result = NumberUtils.getAffineFunctionValue(value, floor, floorVal, ceil, ceilVal);
			}
		    } else {
			result = getValueAt((int) value, length, positions);
		    }
		}
	    }
	} catch (Exception e) {
	    result = Double.NaN;
	}
	return result;
    }

    /**
     * Only OperationNode parents carry the OperationData needed for a scale, so any other parent
     * gets null.
     */
    @Override
    public Object getScaledData(Object data, String name, AbstractInfoNode<?> parentNode,
	    OperationManager operationManager) {
	Object scale;
	if (parentNode instanceof OperationNode) {
	    OperationNode operationNode = (OperationNode) parentNode;
	    OperationData operationData = operationNode.getData();
	    scale = getScaledData(data, name, operationData, operationManager);
	} else {
	    scale = null;
	}
	return scale;
    }
    
    /**
     * Regroups the flat Y positions into dimZ rows of dimX values, reading them column-major so
     * that [i][j] comes from flat[j*dimZ+i]. For example, dimX 2 and 6 values give dimZ 3, and row
     * 0 is flat[0], flat[3]. Integer division drops any values beyond a multiple of dimX.
     */
    private double[][] getPositionMotorsZ(OperationData operationData ,int dimX){
    double[] positionMotorZ = operationData.getYPositions();
	    int dimZ = positionMotorZ.length/dimX;
	    double[][] posResult = new double[dimZ][dimX];
	    for(int i = 0; i<dimZ ;i++){
		for(int j = 0; j<dimX;j++){
		    posResult[i][j] = positionMotorZ[j*dimZ+i];
		}
	    }
	return posResult;
    }
    

    @Override
    public Object getScaledData(Object data, String name, OperationData operationData,
	    OperationManager operationManager) {
	Object scale;
	if ((operationData != null) && (name != null) && (operationManager != null)) {
	    int[] stackShape = operationData.getStackShape();
	    Object xPositions = null;
	    Object xGrid = null;
	    double[] yPositions = null;
	    double[] yGrid = null;
	    // The last three parameters must be the step (a double[] with the X step at 0 and the Y
	    // step at 1), then the X positions, then the Y positions. They are read outside the try
	    // below, so a shorter array or other types throw to the caller.
	    Object[] parameters=operationData.getParameters();
		if(parameters != null){
		    int lengthParams = parameters.length;
		    double[] step=(double[]) parameters[lengthParams-3];
		    xPositions=parameters[lengthParams-2];
		    xGrid= CartographyTools.adjustGrid((double[]) xPositions, step[0]);
		    yPositions=(double[]) operationData.getParameters()[lengthParams-1];
		    yGrid= CartographyTools.adjustGrid(yPositions, step[1]);
		}
		else{
		    scale = null;
		    return scale;
		}
		// The name is cut at its first underscore before the rank lookup, so "result_2" is looked
		// up as "result".
		if (name.lastIndexOf("_") != -1)
			name = name.substring(0, name.indexOf("_"));
	    // xPositions is null here only when that parameter entry itself is null.
	    if (xPositions == null) {
		scale = null;
	    } else {
		try {
		    if (data == null) {
			scale = null;
		    }
		    // Macro values scale
		    else if (data instanceof IMacroElement) {
			scale = DefaultScale.getIndexes(((IMacroElement) data).getValue());
		    } else {
			// recoverArrayRank gives -1 for an undetermined rank, which ends in a null scale. An
			// operation rank of 0 means the result shape is not known, so the real rank alone
			// picks the scale.
			int realRank = ArrayUtils.recoverArrayRank(data.getClass());
			int theoricRank = operationManager.getTheoricResultRank(name);
			if (realRank > -1) {
			    switch (theoricRank) {
			    case 0:
				// Undetermined data scale
				switch (realRank) {
				case 0:
				    // The image position's last {...} group is parsed as comma-separated integers,
				    // so "{2,5}" gives [2, 5]. A parse error discards both the stack shape and the
				    // position, which makes the scale null.
				    String imagePosition = operationData.getImagePosition();
				    int[] imgPosition = null;
				    
				    try {
					if ((imagePosition != null) && (stackShape != null)) {
					    int firstIndex = imagePosition.lastIndexOf('{');
					    int lastIndex = imagePosition.lastIndexOf('}');
					    if (firstIndex < lastIndex) {
						String[] tmp = imagePosition.substring(firstIndex + 1, lastIndex).split(",");
						imgPosition = new int[tmp.length];
						for (int i = 0; i < tmp.length; i++) {
						    imgPosition[i] = Integer.parseInt(tmp[i]);
						}
					    }
					}
				    } catch (Exception e) {
					stackShape = null;
					imgPosition = null;
				    }
				    
				    // The position must have as many coordinates as the stack shape has
				    // dimensions, otherwise there is no scale.
				    if ((imgPosition != null) && (stackShape != null) && (imgPosition.length != 0)
					    && (imgPosition.length == stackShape.length)) {
					// With no Y positions, the flattened X grid is indexed by the last image
					// coordinate. A grid that cannot be flattened gives the sentinel -1.
					if (yPositions == null) {
					    Object flatPosition = ArrayUtils.convertArrayDimensionFromNTo1(xGrid);
					    if (flatPosition == null) {
						scale = new double[] {-1};
					    }
					    else {
						scale = new double[] { Array.getDouble(flatPosition,
							imgPosition[imgPosition.length - 1]) };
					    }
					}
					else {
					    // With Y positions, only two-coordinate positions are resolved. A 1D X
					    // grid is indexed by the column, and a 2D grid by [row][column], so {2,5}
					    // reads xGrid[2][5]. Any other grid rank or position length gives -1.
					    if(imgPosition.length==2){
					    int rank = ArrayUtils.recoverArrayRank(xGrid.getClass());
					    if (rank == 1) {
						scale = new double[] { Array.getDouble(xGrid,
								imgPosition[imgPosition.length - 1]) };
					    } else if (rank == 2) {
						scale = new double[] { Array.getDouble(Array.get(xGrid, imgPosition[0]),
							imgPosition[1]) };
					    } else {
						scale = new double[] { -1 };
					    }
					    }
					else{
						scale = new double[] { -1 };
					}
					}
				    } else {
					scale = null;
				    }
				    break;

				case 1:
				    // 1D
				    scale = ArrayUtils.convertArrayDimensionFromNTo1(xGrid);
				    break;
				
				default:
				    // 2D
				    IValueConvertor[] convertors = new IValueConvertor[realRank];
				    convertors[realRank - 1] = getValueConvertor(xGrid);
				    convertors[realRank - 2] = getValueConvertor(yGrid);
				    scale = convertors;
				    break;
				}
				break;

			    case 1:
				// Result is 1D
				switch (realRank) {
				case 0:
				    // Scalar has no scale
				    scale = null;
				    break;
				case 1:
				    scale = ImProUtils.computeCoordinates(data);
				    break;
				default:
				    // A 1D result held in a higher-rank array puts X on the second-to-last
				    // dimension, and Y on the third-to-last only when the rank exceeds 2. The last
				    // slot stays null, so rank 3 gives [Y, X, null].
				    IValueConvertor[] convertors = new IValueConvertor[realRank];
				    convertors[realRank - 2] = getValueConvertor(xGrid);
				    if (realRank > 2) {
					convertors[realRank - 3] = getValueConvertor(yGrid);
				    }
				    scale = convertors;
				    break;
				}
				break;

			    case 2:
				// Result is 2D
				switch (realRank) {
				case 0:
				    // Scalar has no scale
				    scale = null;
				    break;
				case 1:
				    // Could be 1D
				    scale = ImProUtils.computeCoordinates(data);
				    break;
				default:
				    // Could be nD
				    IValueConvertor[] convertors = new IValueConvertor[realRank];
				    convertors[realRank - 2] = getValueConvertor(yGrid);
				    convertors[realRank - 1] = getValueConvertor(xGrid);
				    scale = convertors;
				    break;
				}
				break;

			    default:
				// Other result ranks have no scale
				scale = null;
				break;
			    }
			} else {
			    // Could not determine values rank
			    scale = null;
			}
		    }
		} catch (Exception e) {
		    // Any exception while reading the data or grids gives no scale rather than
		    // propagating.
		    scale = null;
		}
	    }
	} else {
	    scale = null;
	}
	return scale;
    }

    /**
     * A numeric rank-1 array gives an ArrayPositionConvertor. A numeric rank-2 array gives a
     * MatrixPositionConvertor reading row 0. Both interpolate. Null, non-numeric or other-rank
     * input gives null.
     */
    protected IValueConvertor getValueConvertor(Object position) {
	IValueConvertor convertor;
	if ((position != null) && position.getClass().isArray()
		&& ObjectUtils.isNumberClass(ArrayUtils.recoverDataType(position))) {
	    int rank = ArrayUtils.recoverArrayRank(position.getClass());
	    if (rank == 1) {
		ArrayPositionConvertor tmp = new ArrayPositionConvertor();
		tmp.setPiecewiseAffine(true);
		tmp.setNumberArray(position);
		convertor = tmp;
	    } else if (rank == 2) {
		MatrixPositionConvertor tmp = new MatrixPositionConvertor();
		tmp.setPiecewiseAffine(true);
		tmp.setNumberMatrix((Object[]) position);
		tmp.setNumberValue(0);
		convertor = tmp;
	    } else {
		convertor = null;
	    }
	} else {
	    convertor = null;
	}
	return convertor;
    }

    /**
     * Converts indexes along one position array and also presents that array as a matrix of height
     * 1 and width equal to the array length.
     */
    protected class ArrayPositionConvertor extends AbstractValueConvertor
	    implements IPiecewiseAffineValueConvertor, INumberArrayTarget, INumberMatrixTarget {

	protected final TargetDelegate targetDelegate;

	protected Object positions;
	protected boolean piecewiseAffine;

	public ArrayPositionConvertor() {
	    super();
	    targetDelegate = new TargetDelegate();
	    positions = null;
	    piecewiseAffine = false;
	}

	@Override
	public boolean isPiecewiseAffine() {
	    return piecewiseAffine;
	}

	@Override
	public void setPiecewiseAffine(boolean piecewiseAffine) {
	    // Listeners are warned only on an actual change.
	    if (piecewiseAffine != this.piecewiseAffine) {
		this.piecewiseAffine = piecewiseAffine;
		warnListeners();
	    }
	}

	protected double getValueAt(int index, int length, Object positionToUse) {
	    double result = Double.NaN;
	    if ((index > -1) && (index < length)) {
		if (positionToUse instanceof Object[]) {
		    Object[] objArray = (Object[]) positionToUse;
		    if (objArray[index] instanceof Number) {
			result = ((Number) objArray[index]).doubleValue();
		    }
		}
		else {
		    result = Array.getDouble(positionToUse, index);
		}
	    }
	    return result;
	}

	@Override
	public double convertValue(double value) {
	    // Interpolation and bounds come from the outer convertedValue, so out-of-range indexes
	    // give NaN.
	    return convertedValue(value, positions, piecewiseAffine);
	}

	@Override
	public boolean isValid() {
	    Object positionToUse = positions;
	    return (positionToUse != null) && positionToUse.getClass().isArray()
		    && (Array.getLength(positionToUse) > 0);
	}

	@Override
	public void addMediator(Mediator<?> mediator) {
	    targetDelegate.addMediator(mediator);
	}

	@Override
	public void removeMediator(Mediator<?> mediator) {
	    targetDelegate.removeMediator(mediator);
	}

	@Override
	public Object getNumberArray() {
	    return positions;
	}

	@Override
	public void setNumberArray(Object value) {
	    boolean changed = false;
	    // Notifies listeners only when the stored positions actually change.
	    if (!ObjectUtils.sameObject(positions, value)) {
		positions = value;
		changed = true;
	    }
	    if (changed) {
		warnListeners();
	    }
	}

	@Override
	public boolean isPreferFlatValues(Class<?> concernedDataClass) {
	    return true;
	}

	@Override
	public int getMatrixDataWidth(Class<?> concernedDataClass) {
	    Object positionToUse = positions;
	    return positionToUse == null ? 0 : Array.getLength(positionToUse);
	}

	@Override
	public int getMatrixDataHeight(Class<?> concernedDataClass) {
	    return positions == null? 0 : 1;
	}

	@Override
	public Object[] getNumberMatrix() {
	    Object[] result;
	    Object positionToUse = positions;
	    if (positionToUse == null) {
		result = null;
	    }
	    else {
		// The new array's component type is the positions' own array type, so a double[] becomes a
		// double[][] whose single row is that same array.
		result = (Object[]) Array.newInstance(positionToUse.getClass(), 1);
		result[0] = positionToUse;
	    }
	    return result;
	}

	@Override
	public void setNumberMatrix(Object[] value) {
	    if (value == null) {
		setNumberArray(null);
	    }
	    else {
		// A matrix is flattened row after row into one array before it is stored as the positions.
		setNumberArray(ArrayUtils.convertArrayDimensionFromNTo1(value));
	    }
	}

	@Override
	public Object getFlatNumberMatrix() {
	    return getNumberArray();
	}

	@Override
	public void setFlatNumberMatrix(Object value, int width, int height) {
	    setNumberArray(value);
	}

    }

    /**
     * Holds a 2D grid and a selected row index. convertValue interpolates along that row through
     * the outer convertedValue.
     */
    protected class MatrixPositionConvertor extends AbstractValueConvertor
	    implements IPiecewiseAffineValueConvertor, INumberMatrixTarget, INumberTarget {

	protected final TargetDelegate targetDelegate;

	protected Object[] matrixData;
	protected int yPosition, width, height;
	protected boolean piecewiseAffine;

	public MatrixPositionConvertor() {
	    super();
	    targetDelegate = new TargetDelegate();
	    matrixData = null;
	    yPosition = width = height = 0;
	    piecewiseAffine = false;
	}

	@Override
	public boolean isPiecewiseAffine() {
	    return piecewiseAffine;
	}

	@Override
	public void setPiecewiseAffine(boolean piecewiseAffine) {
	    if (piecewiseAffine != this.piecewiseAffine) {
		this.piecewiseAffine = piecewiseAffine;
		warnListeners();
	    }
	}

	@Override
	public void setNumberValue(Number value) {
	    // Null and negative values become row 0. Unlike the setters above, this one warns
	    // listeners even when the row does not change.
	    yPosition = Math.max(0, value == null ? 0 : value.intValue());
	    warnListeners();
	}

	@Override
	public double convertValue(double value) {
	    double result = Double.NaN;
	    try {
		int yPosition = this.yPosition;
		Object[] matrixData = this.matrixData;
		// The row must lie below height. height is 0 whenever the stored matrix was not
		// two-dimensional, so conversion then gives NaN.
		if ((matrixData != null) && (yPosition > -1) && (yPosition < height)) {
		    Object line = matrixData[yPosition];
		    result = convertedValue(value, line, piecewiseAffine);
		}
	    } catch (Exception e) {
		result = Double.NaN;
	    }
	    return result;
	}

	@Override
	public boolean isValid() {
	    return (matrixData != null) && (width > 0) && (height > 0);
	}

	@Override
	public void addMediator(Mediator<?> mediator) {
	    targetDelegate.addMediator(mediator);
	}

	@Override
	public void removeMediator(Mediator<?> mediator) {
	    targetDelegate.removeMediator(mediator);
	}

	@Override
	public boolean isPreferFlatValues(Class<?> concernedDataClass) {
	    return false;
	}

	@Override
	public int getMatrixDataWidth(Class<?> concernedDataClass) {
	    return width;
	}

	@Override
	public int getMatrixDataHeight(Class<?> concernedDataClass) {
	    return height;
	}

	@Override
	public Number getNumberValue() {
	    return yPosition;
	}

	@Override
	public Object[] getNumberMatrix() {
	    Object[] result = null;
	    Object[] matrixData = this.matrixData;
	    if (matrixData != null) {
		// Returns a new array of row references, so reordering it leaves matrixData as it is. The
		// rows themselves are shared.
		result = matrixData.clone();
	    }
	    return result;
	}

	@Override
	public void setNumberMatrix(Object[] value) {
	    // A null value or a shape that is not 2D stores the matrix with width and height 0, which
	    // makes isValid false and every conversion NaN.
	    int[] shape = ArrayUtils.recoverShape(value);
	    int height, width;
	    if ((shape == null) || (shape.length != 2)) {
		height = width = 0;
	    } else {
		height = shape[0];
		width = shape[1];
	    }
	    matrixData = value;
	    this.height = height;
	    this.width = width;
	    warnListeners();
	}

	@Override
	public Object getFlatNumberMatrix() {
	    return ArrayUtils.convertArrayDimensionFromNTo1(matrixData);
	}

	@Override
	public void setFlatNumberMatrix(Object value, int width, int height) {
	    // The flat data is rebuilt as height rows of width values before it is stored through
	    // setNumberMatrix.
	    setNumberMatrix((Object[])ArrayUtils.convertArrayDimensionFrom1ToN(value, new int[] { height, width }));
	}

    }

}
