/*
 * Collects operation results intercepted during a reduction run, along with the X and Z motor
 * positions, and turns them into 2-D regridded maps that are sent to the registered listeners.
 * interceptData is the entry point. It refuses operations whose results have a rank above zero and
 * cancels the run. Otherwise it records, in turn, the origin operation name, the motor positions
 * and the result shape, picks up global regrid bounds, and appends the data to inputData.
 * doDefaultAction later branches on the rank of shapeInput and builds one map per result through
 * createOperationAndSendIt, then empties inputData. clean resets the per-run state between runs.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.data.iterator.CalculationIterator;
import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.data.interceptor.IDataInterceptor;
import fr.ixsario.fusion.image.event.OperationEvent;
import fr.ixsario.fusion.exception.DataReductionException;
import fr.ixsario.fusion.image.iterator.IImageCalculationIteratorProducer;
import fr.ixsario.fusion.image.task.ImageFinalTaskManagementIterator;
import fr.ixsario.fusion.image.listener.IOperationCalculatorListener;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.processor.operation.IReductionOperationCalculator;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.ICancelable;
import fr.ixsario.numericalcomputing.tools.CartographyTools;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.ArrayUtils;
import org.cdma.interfaces.IGroup;
import org.slf4j.LoggerFactory;

/**
 * An {@link IDataInterceptor} that collects intercepted operation data and computes a regridded
 * cartography from it, using the motor positions.
 */
public class Regrid2DCalculator<V, C extends Callable<V>, E extends DataReductionException> extends
		AbstractOperationCalculator implements IImageCalculationIteratorProducer, IDataInterceptor {

	private static final String CARTO_VIEWER_BUG_TRACE = "There is a problem with imageViewer in carto calculator";
	// The cartography operation name
	public static final String CARTOGRAPHY_OPERATION_NAME = "map";
	public static final String CARTOGRAPHY_RESULT_NAME = "map";
	public static final String NAME_SEPARATOR = "_";
	public static final String[] CARTOGRAPHY_OPERATION_RESULTS = new String[] { CARTOGRAPHY_RESULT_NAME };

	/**
	 * Filled by updateData during interception, read and then cleared by doCartography, and
	 * replaced by clean.
	 */
	private List<AbstractData> inputData;
	/**
	 * Motor X positions, one row per line of the scan; a 0-D run is wrapped into a single row. Its
	 * length is passed as one map dimension when the map is built.
	 */
	protected double[][] posMotX;
	/**
	 * Motor Z positions as rebuilt by getPositionMotorsZ, dimZ rows of dimX values; its length is
	 * the other map dimension.
	 */
	protected double[][] posMotZ;
	/**
	 * Its length selects the branch in doCartography, so it must be set before the cartography
	 * runs or shapeInput.length throws.
	 */
	protected int[] shapeInput;
	/**
	 * Only its length is read: in the rank-2 branch, a length of 1 means the stored result is
	 * indexed once per result name.
	 */
	protected int[] stackShape;
	protected String[] resultNames;
	protected String originOperationName;
	private boolean makeCartoResult;
	/**
	 * Written by refresh and transmitOperationData and read by canTransmitDataToView; volatile
	 * makes each write visible to other threads.
	 */
	private volatile boolean canTransmitData;
	protected ICancelable cancelable;
	
	protected final OperationManager operationManager;
	protected final String applicationId;
	
	/**
	 * The global bounds and step are filled from persisting data in interceptData, but they only
	 * take effect when setGlobalMode(true) was called.
	 */
	private double xminGlobal;
	private double xmaxGlobal;
	private double yminGlobal;
	private double ymaxGlobal;
	private double setGlobalStepRegrid;
	private boolean globalMode;
	// Constructors //
	/** @param operationManager The {@link OperationManager} who created this processor */
	public Regrid2DCalculator(final OperationManager operationManager, final String applicationId) {
	    this.operationManager = operationManager;
        // A null id falls back to this fixed logger name.
        this.applicationId = applicationId == null ? "DataConnectionManagement" : applicationId;
		this.inputData = new ArrayList<AbstractData>();
		this.shapeInput = null;
		this.posMotX =  null;
		this.posMotZ =  null;
		this.originOperationName = null;
		this.resultNames = null;
		this.stackShape = null;
		this.globalMode = false;
		// makeCartoResult starts false, so canTransmitData starts true.
		refresh();
	}
	
	@Override
	public String getOperationName() {
		// For example, originOperationName "sum" gives "map_sum"; before the origin is known,
		// string concatenation gives "map_null".
		return CARTOGRAPHY_OPERATION_NAME + NAME_SEPARATOR + originOperationName;
	}
	
	public String[] getKnownResultNames() {
		return new String[] {CARTOGRAPHY_RESULT_NAME};
	}

	public String[] getEffectiveResultNames() {
		return new String[] {CARTOGRAPHY_RESULT_NAME};
	}
	
	@Override
	public Integer getTheoricResultRank(String resultName) {
		// Every result name reports rank 2, whatever name is passed.
		return 2;
	}
	
	@Override
	public Object[][] recoverParametersAndResults(final IGroup group, final Object q, final boolean singleImage) {
		Object[][] results = null;
		return results;
	}
	
	@Override
	public boolean hasDefaultAction() {
		return true;
	}

	/** Computes and transmits the cartography from the collected data. */
	@Override
	public void doDefaultAction() { 
		// Requires at least one intercepted datum and a set shapeInput, because the parameters are
		// read from inputData.get(0).
		doCartography();
	}

	public void setPositionX(double[][] posMotX) {
		this.posMotX = posMotX;
	}

	/** Set the z position of the moving motor if any.
	 * @param posMotZ The postion of the moving motor */
	public void setPositionZ(double[][] posMotZ) {
		this.posMotZ = posMotZ;
	}

	public int[] getShapeInput() {
		return shapeInput;
	}

	public void setResultName(String[] resultNames) {
		this.resultNames = resultNames;
	}
	
	public String[] getResultNames() {
		return resultNames;
	}
	
	private void doCartography() {
		IImageContext imageContext = null;
		int[] position = null;
		String origin = getExperimentUri();
		String shortOrigin = createShortOrigin();
		IRoiImageViewer imageViewer = getMaskedImageViewer();
		// Viewer positions are only available when the viewer is also an IImageContext; otherwise
		// position stays null and is still passed on.
		if(imageViewer instanceof IImageContext ) {
			imageContext = (IImageContext) imageViewer;
			position = imageContext.getPositions();
		}else {
			LoggerFactory.getLogger(applicationId).debug(CARTO_VIEWER_BUG_TRACE);
		}
		if(inputData!=null) {
			// Rank of each result: 0 is one scalar per datum, 1 a vector, 2 a matrix or a stack of
			// vectors, 3 a stack of matrices.
			int dim = shapeInput.length;
			// Parameter values and names come from the first datum only and are shared by every
			// map sent below.
			Object[] parametersData = prepareParametersData();
			String[] parametersName = prepareParametersName();
			switch (dim) {
			case 0:
				// Scalars from all data are gathered into one row in arrival order. For example,
				// three data with results 1, 2 and 3 give {{1.0, 2.0, 3.0}}.
				double[][] point = new double[1][];
				Object[] pointValues = (Object[]) prepareInputData();
				point[0] = new double[pointValues.length];
				for(int k = 0; k < pointValues.length; k++) {
					point[0][k] = ((Number) pointValues[k]).doubleValue();
				}
				String name = resultNames[0];
				createOperationAndSendIt(point, position, origin, shortOrigin, name, parametersData, parametersName);
				break;
			case 1:
				// Only the first datum's vector is mapped. Its name comes from resultNames when
				// set, otherwise from that datum's name.
				double[][] tpData = new double[1][];
				tpData[0] = (double[]) prepareInputData();
				String resultName = null;
				if(resultNames!=null) {
					resultName = resultNames[0];
				} else {
					resultName = inputData.get(0).getName();
				}
				createOperationAndSendIt(tpData, position, origin, shortOrigin, resultName, parametersData, parametersName);
				break;
			case 2:
				if(posMotX!=null && posMotZ!=null) {
					if(resultNames!=null) {
						// With a one-dimensional stack the result holds one vector per result
						// name. Each vector is sent as its own single-row map, for example names
						// {"a","b"} send two maps.
						if(stackShape.length==1) { 
							int nbResult = resultNames.length;
							for(int i = 0; i < nbResult; i++) {
								final double[][] tmpData = new double[1][];
								tmpData[0] = (double[]) Array.get(prepareInputData(),i);
								String opName = resultNames[i];
								createOperationAndSendIt(tmpData, position, origin, shortOrigin, opName, parametersData, parametersName);
							}
						} else {
							// Otherwise the whole 2-D result is one map, named after the first
							// result name.
							createOperationAndSendIt((double[][]) prepareInputData(), position, origin, shortOrigin, resultNames[0], parametersData, parametersName);
						}
					} else {
						System.out.println("problem on result map names") ;
					}
					
				} else {
					// Without motor positions, each OperationData result is sent as is, with an
					// empty result name.
					for(int i = 0; i < inputData.size(); i++) {
						AbstractData data = inputData.get(i);
						if(data instanceof OperationData) {
						    final double[][] tmpData = (double[][]) ((OperationData)data).getResult();
							createOperationAndSendIt(tmpData, position, origin, shortOrigin, "", parametersData, parametersName);
						}
					}
				}
				break;
			case 3:
				// Each 2-D slice i of the result is paired with resultNames[i]; nothing is sent
				// unless positions and names are all set.
				if(posMotX!=null && posMotZ!=null && resultNames!=null) {
					int nbResult = resultNames.length;
					for(int i = 0; i < nbResult; i++) {
						final double[][] tmpData = (double[][]) Array.get(prepareInputData(),i);
						String resultNam = resultNames[i];
						createOperationAndSendIt(tmpData, position, origin, shortOrigin, resultNam, parametersData, parametersName);						
					}
				}
				break;
			default:
				if(posMotX==null && posMotZ==null) {
					for(int i = 0; i < inputData.size(); i++) {
						AbstractData data = inputData.get(i);
						if(data instanceof OperationData) {
						    final double[][] tmpData = (double[][]) ((OperationData)data).getResult();
							createOperationAndSendIt(tmpData, position, origin, shortOrigin, "", parametersData, parametersName);
						}
					}
				}
				break;
			}
		}
		// The list is emptied even when no map was sent, so the next run starts from nothing.
		inputData.clear();
	}
	
	/**
	 * For rank 0 the array is aligned with inputData, and slots for data that are not
	 * OperationData stay null. For other ranks only the first datum's result is returned, or null
	 * if reading it throws.
	 */
	private Object prepareInputData(){
		Object inputDataArray = null;
		if(shapeInput.length==0) {
			Object[] resultArray = new Object[inputData.size()];
			int i = 0;
			for(final AbstractData tmpData : inputData) {
				if(tmpData instanceof OperationData) {
					resultArray[i] = ((OperationData)tmpData).getResult();
				}
				i++;
			}
			inputDataArray = resultArray;
		} else {
			AbstractData abData = inputData.get(0);
			if(abData instanceof OperationData) {
				final OperationData opData = (OperationData)abData;
				try {
					inputDataArray = opData.getResult();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return inputDataArray;
	}
	
	/**
	 * Returns null when the first datum is not an OperationData or its parameters cannot be read.
	 */
	private Object[] prepareParametersData(){
		AbstractData abData = inputData.get(0);
		Object[] parametersData = null; 
		if(abData instanceof OperationData) {
			final OperationData opData = (OperationData)abData;
			try {
				parametersData = opData.getParameters();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return parametersData;
	}
	
	/**
	 * Same rule as prepareParametersData, for the parameter names.
	 */
	private String[] prepareParametersName() {
		AbstractData abData = inputData.get(0);
		String[] parametersName = null;
		if(abData instanceof OperationData) {
			final OperationData opData = (OperationData)abData;
			try {
				parametersName = opData.getParameterNames();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return parametersName;
	}
	
	/** Creates the regridded {@link OperationData} and transmits it. */
	public void createOperationAndSendIt(final double[][] data, final int[] position, final String origin, final String shortOrigin, 
			final String resultName, Object[] parametersData, String[] parametersName) {
		String imagePosition = getImagePosition(position);
		// For example, shortOrigin "scan", originOperationName "sum" and resultName "I" give
		// "scan_map_sum_I".
		String nameOperation = shortOrigin + NAME_SEPARATOR + getOperationName() + NAME_SEPARATOR + resultName;
		double[] steps = null;
		double[] gridX = null;
		double[] gridZ = null;
		// In global mode both axes share one step and the grids span the stored bounds, so maps
		// from different runs line up. Otherwise the steps and grids are derived from this run's
		// motor positions.
		if(globalMode) {
			double globalStep = setGlobalStepRegrid;
			steps = new double[] {globalStep, globalStep};
			gridX = CartographyTools.initGrid(xminGlobal, xmaxGlobal, steps[0]);
			gridZ = CartographyTools.initGrid(yminGlobal, ymaxGlobal, steps[1]);
		} else {
			steps = CartographyTools.computeCentralSteps(posMotX, posMotZ);
			gridX = CartographyTools.initGrid(posMotX, steps[0]);
			gridZ = CartographyTools.initGrid(posMotZ, steps[1]);			
		}
		double[][] parametersGridDouble = new double[][]{steps, gridX, gridZ};
		String[] parametersGridName = new String[]{"steps", "gridX", "gridZ"};
		// The grid names are appended after the origin parameter names. ArrayUtils.addAll copies
		// the second array when the first is null.
		String[] cartoParametersName = ArrayUtils.addAll(parametersName, parametersGridName);
		List<Object> cartoParamList = new ArrayList<Object>();
		// Null parameter values are skipped; the steps, gridX and gridZ arrays always follow them.
		if(parametersData !=null) {
			for(Object param : parametersData) {
				if(param!= null) {
					cartoParamList.add(param);
				}
			}
		} if(parametersGridDouble !=null) {
			for(Object param : parametersGridDouble) {
				if(param!= null) {
					cartoParamList.add(param);
				}
			}
		}
		Object[] cartoParameters = cartoParamList.toArray();
		OperationData cartographyData = createOperationData(null, nameOperation, origin, shortOrigin, 
				imagePosition, posMotX.length, posMotZ.length, cartoParameters, cartoParametersName);
		// For example, "map_sum_I" for origin "sum" and result "I".
		String finalResultName = 
				CARTOGRAPHY_OPERATION_RESULTS[0] + NAME_SEPARATOR + originOperationName + NAME_SEPARATOR + resultName;
		cartographyData.setResultNames(new String[] {finalResultName});
		// The regrid gets each grid's first value and point count, so both grids need at least one
		// point.
		cartographyData.setResult(CartographyTools.computeRegrid(data, posMotX, posMotZ, steps, 
				gridX[0], gridX.length, gridZ[0], gridZ.length));
		
		transmitOperationData(cartographyData);
	}
	
	/** Returns whether the cartography should be done.
	 * @return Whether the cartography should be done */
	public boolean isMakeCartoResult() {
		return makeCartoResult;
	}

	/** Sets whether the cartography should be done.
	 * @param doCarto Whether the cartography should be done */
	public void setMakeCartoResult(final boolean doCarto) {
		// canTransmitData depends on this flag, so refresh is called at once.
		makeCartoResult = doCarto;
		// We refresh for updating canTransmitData
		refresh();
	}
	
	/** Sets the name of the operation whose results are mapped.
	 * @param originOperationName The name of the origin operation */
	public void setOriginOperationName(String originOperationName) {
		this.originOperationName = originOperationName;
	}

	/** Set the shape of input data for carto */
	public void setShapeInput(int[] shapeInput) {
		this.shapeInput = shapeInput;
		// The inherited shape field is reset together with the input shape.
		this.shape = null;
	}

	// ///////////////////////////// //
	// From AbstractOperationCalculator //
	// ///////////////////////////// //

	/** Transmits the {@link OperationData} to the {@link IOperationCalculatorListener}s. */
	@Override
	protected void transmitOperationData(final OperationData operation) {
		// Once a map has been sent, data may again reach the view until the next refresh.
		canTransmitData = true;
		final OperationEvent event = new OperationEvent(this, operation);
		for (final IOperationCalculatorListener listener : operationCalculatorListeners) {
			if(listener != null) {
				listener.operationCalculationChanged(event);
			}
		}
	}

	/** Refreshes this {@link IDataInterceptor}. */
	public void refresh() {
		// While a cartography is requested, data is held back from the view until
		// transmitOperationData runs.
		canTransmitData = !isMakeCartoResult();
	}

	public void updateData(final AbstractData operationData) {
		// Null data are ignored.
		if(operationData!=null) {
			inputData.add(operationData);
		}
	}

	// /////////////////////////////////////// //
	// For IDataReductionCalculationIterators //
	// /////////////////////////////////////// //

	/** Produces the {@link CalculationIterator} used for this calculator. */
	public CalculationIterator<IImageContext, Callable<IImageContext>, DataReductionException> produceCalculationIterator() {
		// The iterator receives both the cartography flag and the global-result flag of this
		// calculator.
		return new ImageFinalTaskManagementIterator(this, operationManager, messageManager, true, makeCartoResult, isMakeGlobalResult() );
	}

	/** Notifies this {@link IReductionOperationCalculator} if it is selected or not.
	 * @param selected Whether this {@link IReductionOperationCalculator} is selected or not  */
	@Override
	public void setSelected(final boolean selected) {
		super.setSelected(selected);
		// On deselection, every calculator that is not a Regrid2DCalculator gets this calculator's
		// global-result flag. Cartography is then turned off, which also recomputes
		// canTransmitData.
		if(!selected) {
			// Propagate the global result setting to the other calculators
			boolean global = isMakeGlobalResult();
			for(final IOperationCalculator processor : operationManager.getOperationCalculators()) {
				if(!( processor instanceof Regrid2DCalculator) ) {
					processor.setMakeGlobalResult(global);
				}
			}
			setMakeCartoResult(false);
		}
	}

	@Override
	public boolean canTransmitDataToView() {
		return canTransmitData;
	}

	/** Does the data interception.
	 * @return Whether the data interception should be allowed. */
	@Override
	public synchronized boolean interceptData(OperationEvent event) {
		CalculationData calData = event.getData();
		final AbstractData data = (AbstractData) calData;
		// Data that are not OperationData are reported as intercepted but are not stored.
		boolean interceptedData = true;
		if (data instanceof OperationData) {
			final OperationData operationData = (OperationData) data;
			try {
				stackShape = operationData.getStackShape();
				IOperationCalculator sourceCalculator = event.getSource();
			    String[] resultNames = operationData.getResultNames();
			    // A single result with a theoretical rank above 0 cancels the run, turns off
			    // cartography and makes the method return false. For example, a rank-1 profile
			    // stops the loop at once.
			    for(int i = 0; i < resultNames.length; i++) {
			    	int rankResult = sourceCalculator.getTheoricResultRank(resultNames[i]);
			    	if(rankResult>0) {
				    	cancelable.setCanceled(true);
			    		interceptedData = false;
			    		makeCartoResult = false;
			    		LoggerFactory.getLogger(applicationId).error("Not mappable operation, please launch macro without mapping");
			    		break;
			    	}
			    }
				if(interceptedData) {
					// Only one branch runs per event. The first datum sets the origin name, the
					// next one with no positions sets the positions, and a later one sets the
					// shape. Every accepted datum is still stored.
					if(originOperationName==null) {
						setOriginOperationName(operationData.getName());
					} else if (posMotX!=null && posMotZ!=null) {
						if(shapeInput==null) {
							setShapeInput(operationData.getResultShape());
						}
					}else {
						double[][] initPositionX = null;
						 //treat position for Regrid0D to keep it coherent with Regrid1D
						if(operationData.getXPositions() instanceof double[]){
							initPositionX = new double[1][];
							initPositionX[0] = (double[]) operationData.getXPositions();
						} else {
							initPositionX = (double[][]) operationData.getXPositions();
						}
						if(initPositionX!=null) {
						// Z positions are reshaped to match the number of X rows.
						double[][] initPositionZ = getPositionMotorsZ(operationData, initPositionX.length);	
						setPositionX(initPositionX);
						setPositionZ(initPositionZ);
						}
					}
					if (operationData != null) {
						Object stepGlobal =  operationData.getPersistingData("step_global_regrid");
				        Object xMinGlobalRegrid = operationData.getPersistingData("xmin_global_regrid");
				        Object xMaxGlobalRegrid = operationData.getPersistingData("xmax_global_regrid");
				        Object yMinGlobalRegrid = operationData.getPersistingData("ymin_global_regrid");
				        Object yMaxGlobalRegrid = operationData.getPersistingData("ymax_global_regrid");
				        // The bounds are stored only when all five keys are present; each value is
				        // cast to Double.
				        if(stepGlobal!=null && xMinGlobalRegrid!=null && xMaxGlobalRegrid!=null 
				        		&& yMinGlobalRegrid!=null && yMaxGlobalRegrid!= null) {
				        	setGlobalStepRegrid((Double) stepGlobal);
				        	setXminGlobal((Double)xMinGlobalRegrid);
				        	setXmaxGlobal((Double)xMaxGlobalRegrid);
				        	setYminGlobal((Double)yMinGlobalRegrid);
				        	setYmaxGlobal((Double)yMaxGlobalRegrid);
				        }
					}
					updateData(operationData);
				}
				return interceptedData; 
			} catch (Exception e) {
				// Any exception while reading the datum makes the interception fail instead of
				// propagating.
				interceptedData = false;
				e.printStackTrace();
			}
		}
		return interceptedData;
	}
	
	 /**
	  * dimZ is the integer quotient of the flat Z length by dimX. For dimX above 1 the flat array
	  * is read column by column: with dimX 2 and 6 values, dimZ is 3 and row 0 is {flat[0],
	  * flat[3]}. With dimX 1 the whole array becomes the single row. A dimX of 0 throws
	  * ArithmeticException.
	  */
	 private double[][] getPositionMotorsZ(final OperationData operationData, final int dimX) {
		 double[] positionMotorZ = operationData.getYPositions();
		 int dimZ = positionMotorZ.length/dimX;
		 double posResult[][] = new double[dimZ][dimX];
		 if(dimX>1) {
			 for(int i = 0; i < dimZ; i++) {
				 for(int j = 0; j < dimX; j++) {
					 posResult[i][j] = positionMotorZ[j*dimZ + i];		 
				 }
			 }
		 } else {
			posResult = new double[dimX][dimZ];
			posResult[0] = positionMotorZ;
		 }
	    return posResult;
	}
	 
	@Override
	public List<AbstractData> getInputData() {
		 // Returns the live list, so callers see and can change the pending data.
		 return inputData;
	}
	
	public void clean(){
		// A new list replaces the old one instead of clearing it, so any list handed out earlier
		// by getInputData keeps its contents.
		this.inputData = new ArrayList<AbstractData>();
		this.shapeInput = null;
		this.posMotX =  null;
		this.posMotZ =  null;
		this.originOperationName = null;
		this.resultNames = null;
		refresh();
	}

	@Override
	public void setCancelable(ICancelable cancelable) {
		this.cancelable =cancelable;
	}
	
	public void setXminGlobal(double xmin) {
		this.xminGlobal = xmin;
	}
	
	public void setXmaxGlobal(double xmax) {
		this.xmaxGlobal = xmax;
	}
		
	public void setYminGlobal(double ymin) {
		this.yminGlobal = ymin;
	}
		
	public void setYmaxGlobal(double ymax) {
		this.ymaxGlobal = ymax;
	}
	
	/**
	 * This step is used for both axes when global mode is on.
	 */
	public void setGlobalStepRegrid(double step) {
		this.setGlobalStepRegrid = step;
	}
	

	/**
	 * Chooses between the stored global bounds and the per-run motor positions when the grids are
	 * built.
	 */
	public void setGlobalMode(boolean isGlobalMode) {
		this.globalMode = isGlobalMode;
	}

}
