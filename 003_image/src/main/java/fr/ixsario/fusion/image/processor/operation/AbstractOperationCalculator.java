/*
 * Shared base for operation calculators. It holds the stack shape, the current positions and the
 * scan, and reads monitor intensities and gains from the acquisition data manager. It also builds
 * NaN-filled result arrays and wraps results into OperationData along with persisting metadata.
 * Results stored in operationMap reach listeners through pushResults, which then clears the map.
 * setSelected(false) triggers this only when continuous sending is off. Changing the shape clears
 * stored results, and changing positions resets the operation index.
 */
package fr.ixsario.fusion.image.processor.operation;

import fr.ixsario.cdma.box.data.SoftData;
import fr.ixsario.cdma.box.data.acquisition.Acquisition;
import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.data.sensor.Sensor;
import fr.ixsario.cdma.box.data.sensor.SensorConfig;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.data.service.GenericDescriptor;
import fr.ixsario.data.service.IKey;
import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.fusion.data.AbstractData;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.util.PersistingData;
import fr.ixsario.fusion.image.event.OperationEvent;
import fr.ixsario.fusion.image.file.NexusImporter;
import fr.ixsario.fusion.image.listener.IOperationCalculatorListener;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.processor.AbstractProcessor;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.MathConst;

import java.lang.reflect.Array;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IGroup;

public abstract class AbstractOperationCalculator extends AbstractProcessor implements IOperationCalculator {
	public static final Object ACCESS_LOCK = new Object();
	/** Generic error double */
	protected static final Double NO_DATA = MathConst.NAN_FOR_NULL;
	
	protected static final double DEFAULT_INTENSITY = 1;
	
	protected static final double DEFAULT_GAIN = 1;

	/** Zero double */
	protected static final Double ZERO = Double.valueOf(0);
	
	protected static final Double ONE = Double.valueOf(1);
	
	protected static final Double NAN = Double.valueOf(Double.NaN);

	/** Zero short */
	protected static final Short ZERO_S = Short.valueOf((short) 0);
	
	/** One Integer */
	protected static final Integer ONE_I = Integer.valueOf(1);

	public static final String SIGMA_TYPE = "sigmaType";

	/** True for global data, false for image data */
	protected volatile boolean makeGlobalResult = false;
	/** Defines if the result will be automatically sent to client */
	protected volatile boolean continuousSend = true;

	/** The image stack shape */
	protected int[] shape = null;

	/**
	 * Current point in the stack, read together with shape to get the flat index used by the
	 * intensity lookup.
	 */
	protected int[] positions=null;

	/**
	 * Reset to zero by setPositions and by resetOperations.
	 */
	protected int operationIndex = 0;

	/** For map-grid processing */
	protected final ConcurrentHashMap<Integer, OperationData> operationMap = new ConcurrentHashMap<Integer, OperationData>();

	/**
	 * Backed by a ConcurrentHashMap, so listeners can be added or removed while events are being
	 * sent. A listener added twice is stored once, and the add and remove methods filter out null
	 * because the map cannot hold null keys.
	 */
	protected final Collection<IOperationCalculatorListener> operationCalculatorListeners = Collections
			.newSetFromMap(new ConcurrentHashMap<IOperationCalculatorListener, Boolean>());

	/**
	 * Supplies shape, axis positions, energy, detector, origin and comments when no image context
	 * is given; while it is null those getters return null or NaN.
	 */
	protected ScanData scan = null;

	@Override
	public boolean hasOtherOperationNames() {
		return false;
	}
	
	@Override
	public String[] getOtherOperationNames() {
		return null;
	}
	
	@Override
	public String[] getErrorResultNames() {
		return null;
	}
	
	/**
	 * @return Data names that won't have a graph displayed for them in the Inspector panel
	 */
	@Override
	public String[] getHiddenResultNames() {
		return null;
	}

	/**
	 * @return Data names that won't be impacted by log scale
	 */
	@Override
	public String[] getScaleResultNames() {
		return null;
	}
	
	/**
	 * Q is given in inverse ångströms, twoTheta and psi in degrees; any other name, including
	 * null, has no unit.
	 */
	@Override
	public String getResultUnit(String resultName) {
		String result;
		if ("Q".equals(resultName)) {
			result="\u212b\u207b\u00b9";
		} else if ("twoTheta".equals(resultName)) {
			result = "°";
		} else if ("psi".equals(resultName)) {
			result = "°";
		} else {
			result = null;
		}
		return result;
	}

	@Override
	public AbstractDataSource<String> getMacroSource() {
		return macroSource;
	}

	@Override
	public boolean isMakeGlobalResult() {
		return makeGlobalResult;
	}

	@Override
	public void setMakeGlobalResult(boolean makeGlobalResult) {
		this.makeGlobalResult = makeGlobalResult;
	}

	@Override
	public boolean isContinuousSend() {
		return continuousSend;
	}

	@Override
	public void setContinuousSend(boolean continuouSend) {
		this.continuousSend = continuouSend;
	}


	public int[] getPositions() {
		return this.positions;
	}

	public void setPositionAt(int shapeIndex, int position) {
		// nothing to do in map mode
	}
	/**
	 * @param positions the positions to set
	 */
	public void setPositions(int... positions) {
		// A new point restarts the operation counter; the array is stored by reference.
		this.operationIndex = 0;
		this.positions = positions;
	}

	/**
	 * Synchronized with pushResults and resetOperations, so the map is not cleared while
	 * pushResults is sending its entries.
	 */
	public synchronized void setStackShape(int[] shape) {
		this.shape = shape;
		this.operationMap.clear();
	}

	public void setScan(ScanData scan) {
		this.scan = scan;
	}
	
	@Override
	public boolean isSelected() {
		return false;
	}

	public void setSelected(boolean selected) {
		// Deselecting flushes stored results only when continuous sending is off; selecting does
		// nothing.
		if (!selected && !isContinuousSend()) {
			pushResults();
		}
	}

	@Override
	public final boolean isMyOperationGroup(IGroup group) {
		boolean result;
		if (group == null) {
			result = false;
		} else {
			result = isMyOperationGroupName(group.getShortName());
		}
		return result;
	}
	
	/**
	 * Matches by substring, not equality: with operation name "Sum", a group named "Sum_3"
	 * matches. Alternate names are tried only when hasOtherOperationNames returns true, which is
	 * false unless overridden, and null entries among them are skipped.
	 */
	protected final boolean isMyOperationGroupName(String name) {
		boolean ok;
		if (name == null) {
			ok = false;
		}
		// if the group name contains the operation name
		else if (name.contains(this.getOperationName())) {
			ok = true;
		} else if (hasOtherOperationNames()) {
			ok = false;
			String[] names = getOtherOperationNames();
			if(names!=null) {
				// test with all other names
				for (String opName : names) {
					if (opName != null && name.contains(opName)) {
						ok = true;
						break;
					}
				}
			}
		} else {
			ok = false;
		}
		return ok;
	}

	@Override
	public synchronized void pushResults() {
		for (Integer index : this.operationMap.keySet()) {
			transmitOperationData(this.operationMap.get(index));
		}
		resetOperations();
	}

	@Override
	public synchronized void resetOperations() {
		this.operationMap.clear();
		this.operationIndex = 0;
	}

	protected void transmitOperationData(OperationData operation) {
		// One event object is shared by all listeners; null entries are skipped.
		OperationEvent event = new OperationEvent(this, operation);
		for (IOperationCalculatorListener listener : this.operationCalculatorListeners) {
			if (listener != null) {
				listener.operationCalculationChanged(event);
			}
		}
	}

	@Override
	public void addOperationCalculatorListener(IOperationCalculatorListener listener) {
		if (listener != null) {
			this.operationCalculatorListeners.add(listener);
		}
	}

	@Override
	public void removeOperationCalculatorListener(IOperationCalculatorListener listener) {
		if (listener != null) {
			this.operationCalculatorListeners.remove(listener);
		}
	}
	
	protected String getImagePosition(int... position) {
		// Global results carry no position label; otherwise position {2,3} gives "img{2,3}".
		return isMakeGlobalResult() ? null : appendImagePosition(null, position).toString();
	}

	/**
	 * Works on any array type through reflection, so primitive elements come back boxed; a null or
	 * empty array gives null.
	 */
	protected Object extractFirst(Object array) {
		Object result;
		if (array == null || Array.getLength(array) == 0) {
			result = null;
		} else {
			result = Array.get(array, 0);
		}
		return result;
	}

	/**
	 * Builds xIndex double arrays shaped as stackShape plus one trailing axis of length yLength,
	 * all set to NaN. For xIndex 3, yLength 100 and stackShape {4,5} the result holds three
	 * double[4][5][100]. For xIndex 1 the single double[4][5][100] is itself returned as the
	 * Object[]. A yLength of 0 or less leaves the trailing axis at size 0. xIndex below 1 or an
	 * empty shape gives null, and stackShape must not be null.
	 */
	protected Object[] createSpectrumStacks(int xIndex, int yLength, int[] stackShape) {
		Object[] result;
		if ((xIndex < 1) || (stackShape.length < 1)) {
			result = null;
		} else {
			int[] temp = new int[stackShape.length + 1];
			System.arraycopy(stackShape, 0, temp, 0, stackShape.length);
			if (yLength > 0) {
				temp[stackShape.length] = yLength;
			}
			if (xIndex == 1) {
				result = (Object[]) Array.newInstance(double.class, temp);
			} else {
				result = new Object[xIndex];
				for (int j = 0; j < xIndex; j++) {
					result[j] = Array.newInstance(double.class, temp);
				}
			}
		}
		fillWithNaN(result);
		return result;
	}

	/**
	 * Recurses through nested arrays and sets only double[] leaves to NaN. Leaves of other types
	 * are left unchanged, and null or non-array input is ignored.
	 */
	protected void fillWithNaN(Object obj) {
		if (obj != null && obj.getClass().isArray()) {
			int length = Array.getLength(obj);
			if (obj instanceof double[]) {
				final double[] temp = (double[]) obj;
				for (int i = 0; i < length; i++) {
					temp[i] = Double.NaN;
				}
			} else {
				for (int i = 0; i < length; i++) {
					fillWithNaN(Array.get(obj, i));
				}
			}
		}
	}

	/**
	 * The count becomes the leading axis: number 2 with stackShape {4,5} gives double[2][4][5],
	 * while number 1 returns double[4][5] directly. Below 1 or with an empty shape the result is
	 * null; values start as NaN.
	 */
	protected Object createPointStacks(int number, int[] stackShape) {
		Object result;
		if ((number < 1) || (stackShape.length < 1)) {
			result = null;
		} else if (number == 1) {
			result = Array.newInstance(double.class, stackShape);
		} else {
			int[] temp = new int[stackShape.length + 1];
			temp[0] = number;
			System.arraycopy(stackShape, 0, temp, 1, stackShape.length);
			result = Array.newInstance(double.class, temp);
		}
		fillWithNaN(result);
		return result;
	}

	/**
	 * Length of the longest given array, skipping null ones; 0 when there are none.
	 */
	protected int extractLength(double[]... values) {
		int length = 0;
		if (values != null) {
			for (double[] datas : values) {
				if (datas != null) {
					length = Math.max(length, datas.length);
				}
			}
		}
		return length;
	}

	/**
	 * Truncates the stored shape to its first position.length axes, so shape {10,20,512} with
	 * position {3,4} gives {10,20}. The stored array itself is returned when the position is not
	 * shorter than the shape, or when either is null or empty.
	 */
	protected int[] getStackShape(int[] position) {
		int[] stackShape = shape;
		if (position != null && position.length > 0 && stackShape != null && stackShape.length > position.length) {
			int[] temp = new int[position.length];
			System.arraycopy(stackShape, 0, temp, 0, temp.length);
			stackShape = temp;
		}
		return stackShape;
	}
	
	/**
	 * Appends "img{", then each coordinate followed by a comma, then swaps the final comma for
	 * "}". A null position appends nothing.
	 */
	protected static StringBuilder appendImagePosition(StringBuilder builder, int[] position) {
		StringBuilder result = builder;
		if (result == null) {
			result = new StringBuilder();
		}
		if (position != null) {
			result.append("img{");
			for (int pos : position) {
				result.append(pos).append(",");
			}
			if (result.lastIndexOf(",") == result.length() - 1) {
				result.replace(result.length() - 1, result.length(), "}");
			}
		}
		return result;
	}

	/**
	 * Returns one monitor intensity per name for the current point. The flat index of positions
	 * within shape selects an entry of each name's historised series. The value falls back to 1
	 * when the manager, the name, a valid index or that entry is missing, and is then multiplied
	 * by its gain. Example: series {5,6,7}, flat index 1, gain 2 gives 12.
	 */
	protected double[] getIntensities(String[] ims) {
		double[] gains = getGains(ims);
		double[] intensities;
		if (ims == null) {
			intensities = null;
		} else {
			intensities = new double[ims.length];
			IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
			if (acquisitionDataManager == null) {
				Arrays.fill(intensities, DEFAULT_INTENSITY);
			} else {
				for (int i = 0; i < ims.length; i++) {
					String im = ims[i];
					double intensity;
					if (im == null) {
						intensity = DEFAULT_INTENSITY;
					} else {
						// Uses the fields set by setPositions and setStackShape rather than a
						// parameter.
						int flatIndex = ArrayUtils.getFlatIndex(positions, shape);
						if (flatIndex > -1) {
							double[] miValue = acquisitionDataManager.getIntensityHistorised(im);
							if (miValue == null) {
								intensity = DEFAULT_INTENSITY;
							} else if (flatIndex < miValue.length) {
								intensity = miValue[flatIndex];
							} else {
								intensity = DEFAULT_INTENSITY;
							}
						} else {
							intensity = DEFAULT_INTENSITY;
						}
					}
					intensities[i] = intensity;
				}
			}
		}
		// getGains sizes its result like ims, so this scaling applies whenever ims is not null.
		if (gains != null && intensities != null && gains.length == intensities.length) {
			intensities = intensities.clone();
			for (int i = 0; i < intensities.length; i++) {
				double g = gains[i];
				if (!Double.isNaN(g)) {
					intensities[i] *= g;
				}
			}
		}
		return intensities;
	}
	
	/**
	 * Same lookup as the protected overload, but the point and shape are passed in instead of read
	 * from the fields, so it can serve points other than the current one.
	 */
	public double[] getIntensities(String[] ims, int[] pos, int[] stackShape) {
		double[] gains = getGains(ims);
		double[] intensities;
		if (ims == null) {
			intensities = null;
		} else {
			intensities = new double[ims.length];
			IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
			if (acquisitionDataManager == null) {
				Arrays.fill(intensities, DEFAULT_INTENSITY);
			} else {
				for (int i = 0; i < ims.length; i++) {
					String im = ims[i];
					double intensity;
					if (im == null) {
						intensity = DEFAULT_INTENSITY;
					} else {
						int flatIndex = ArrayUtils.getFlatIndex(pos, stackShape);
						if (flatIndex > -1) {
							double[] miValue = acquisitionDataManager.getIntensityHistorised(im);
							if (miValue == null) {
								intensity = DEFAULT_INTENSITY;
							} else if (flatIndex < miValue.length) {
								intensity = miValue[flatIndex];
							} else {
								intensity = DEFAULT_INTENSITY;
							}
						} else {
							intensity = DEFAULT_INTENSITY;
						}
					}
					intensities[i] = intensity;
				}
			}
		}
		if (gains != null && intensities != null && gains.length == intensities.length) {
			intensities = intensities.clone();
			for (int i = 0; i < intensities.length; i++) {
				double g = gains[i];
				if (!Double.isNaN(g)) {
					intensities[i] *= g;
				}
			}
		}
		return intensities;
	}

	/**
	 * Returns, per monitor name, a copy of its whole historised series scaled by its gain, leaving
	 * rows null where the name or series is missing. Without a manager every row is one shared
	 * array of 1s with one entry per position axis, so writing to one row changes all rows.
	 * position must not be null when ims is not null.
	 */
	protected double[][] getFullIntensities(String[] ims, int[] position) {
		double[] gains = getGains(ims);
		double[][] intensities;
		if (ims == null) {
			intensities = null;
		} else {
			intensities = new double[ims.length][];
			double[] intensity = new double[position.length];
			IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
			if (acquisitionDataManager == null) {
				Arrays.fill(intensity, DEFAULT_INTENSITY);
				Arrays.fill(intensities, intensity);
			} else {
				for (int i = 0; i < ims.length; i++) {
					String im = ims[i];
					if (im != null) {
						double[] miValues = acquisitionDataManager.getIntensityHistorised(im);
						if (miValues != null) {
							// Copied so the scaling below writes to this copy and not to the array
							// the manager returned.
							miValues = miValues.clone();
							intensities[i] = miValues;
						}
					}
				}
				if (gains != null && gains.length == ims.length) {
					int i = 0;
					for (double[] miValues : intensities) {
						if (miValues != null && !Double.isNaN(gains[i])) {
							for (int j = 0; j < miValues.length; j++) {
								miValues[j] *= gains[i];
							}
						}
						i++;
					}
				}
			}
		}
		return intensities;
	}

	/**
	 * Falls back to 1 when there is no manager, the name is null or the manager reports NaN, so
	 * the result holds no NaN.
	 */
	protected double[] getGains(String[] ims) {
		double[] gains;
		if (ims == null) {
			gains = null;
		} else {
			gains = new double[ims.length];
			IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
			if (acquisitionDataManager == null) {
				Arrays.fill(gains, DEFAULT_GAIN);
			} else {
				for (int i = 0; i < ims.length; i++) {
					String im = ims[i];
					double gain;
					if (im == null) {
						gain = DEFAULT_GAIN;
					} else {
						gain = acquisitionDataManager.getIntensityMonitorGain(im);
						if (Double.isNaN(gain)) {
							gain = DEFAULT_GAIN;
						}
					}
					gains[i] = gain;
				}
			}
		}
		return gains;
	}

	/**
	 * Without a q index the per-image intensities already computed are returned; with one, the
	 * full series of every monitor is returned as a double[][].
	 */
	protected Object getMiArray(String[] mis, double[] misIntensities, Integer qIndex, int[] position) {
		Object intensity;
		if (qIndex == null) {
			intensity = misIntensities;
		} else {
			intensity = getFullIntensities(mis, position);
		}
		return intensity;
	}

	protected int[] getStackShape() {
		return scan == null ? null : scan.getStackShape();
	}

	/**
	 * X data is returned as whatever object the scan holds, whereas Y data below is cast and must
	 * be a double[].
	 */
	protected Object getXPositions() {
		Object xPositions = null;
		if (scan != null) {
			SoftData<?> xSoft = scan.getPositionData(ScanData.Dimension.X);
			if (xSoft != null) {
				xPositions = xSoft.getData();
			}
		}
		return xPositions;
	}

	protected double[] getYPositions() {
		double[] yPositions = null;
		if (scan != null) {
			SoftData<?> ySoft = scan.getPositionData(ScanData.Dimension.Y);
			if (ySoft != null) {
				yPositions = (double[]) ySoft.getData();
			}
		}
		return yPositions;
	}

	protected double getEnergy() {
		return scan == null ? Double.NaN : scan.getEnergy();
	}

	/**
	 * Prefers the sensor's text, then the sensor configuration's. The result is null without a
	 * scan, acquisition or configuration.
	 */
	protected String getDetector() {
		String detector = null;
		if (scan != null) {
			Acquisition acquisition = scan.getParent();
			if (acquisition != null) {
				SensorConfig config = acquisition.getSensorConfig();
				if (config == null) {
					detector = null;
				} else {
					Sensor sensor = config.getSensor();
					if (sensor == null) {
						detector = config.toString();
					} else {
						detector = sensor.toString();
					}
				}
			}
		}
		return detector;
	}

	protected String getLocation() {
		return scan == null ? null : scan.getScanOrigin();
	}

	protected String getComments() {
		return scan == null ? null : scan.getComments();
	}

	/**
	 * With no context, this acts as a map calculator and takes point, shape, axes, energy,
	 * detector, origin and comments from its own positions and scan. With a context, those values
	 * come from the context. In both cases the persisting data and header are read at that point.
	 */
	protected OperationData createOperationData(IImageContext context, String operationName, String experimentURI, String experiment,
			String name, int dimensionX, int dimensionY, Object[] operationResult, String[] dataNames) {
		OperationData operData = null;
		if (context == null) {
			PersistingData mapEnv = extractPersistingData(getPositions(), getStackShape());
			Map<String, Object> persistingData;
			Map<String, String> persistingDataFormat;
			if(mapEnv==null) {
				persistingData=null;
				persistingDataFormat=null;
			} else {
				persistingData=mapEnv.getPersistingData();
				persistingDataFormat=mapEnv.getPersistingDataFormat();
			}
			// Map calculator
			operData = new OperationData(operationName, experimentURI, experiment, name, getComments(), dimensionX, dimensionY,
					generateContext(), getStackShape(), getXPositions(), getYPositions(), getEnergy(), getDetector(), getLocation(),
					operationResult, dataNames, persistingData,
					persistingDataFormat, 
					extractPersistingDataHeader(getPositions(), getStackShape()));
		} else {
			// Vector or Point processor
			PersistingData mapEnv = extractPersistingData(context.getPositions(), context.getStackShape());
			Map<String, Object> persistingData;
			Map<String, String> persistingDataFormat;
			if(mapEnv==null) {
				persistingData=null;
				persistingDataFormat=null;
			} else {
				persistingData=mapEnv.getPersistingData();
				persistingDataFormat=mapEnv.getPersistingDataFormat();
			}
			operData = new OperationData(operationName, experimentURI, experiment, name, context.getComments(), dimensionX, dimensionY,
					generateContext(), context.getStackShape(), context.getXPositions(), context.getYPositions(), context.getEnergy(),
					context.getDetector(), context.getLocation(), operationResult, dataNames, persistingData,
					persistingDataFormat,
					extractPersistingDataHeader(context.getPositions(), context.getStackShape()));
		}
		return operData;

	}

	/**
	 * Keys are sorted in locale collation order. In global mode each key maps to its whole data
	 * object, and keys with no data are skipped. Otherwise each key maps to its value at the flat
	 * index of pos in stackShape, or to NO_DATA when that value is missing. Mismatched lengths or
	 * a negative flat index leave the maps empty; a PersistingData is always returned.
	 */
	protected PersistingData extractPersistingData(int[] pos, int[] stackShape) {
		Map<String, Object> xData = new TreeMap<String, Object>(Collator.getInstance());
		Map<String, String> xDataFormat = new HashMap<String, String>();
		IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
		if (acquisitionDataManager != null) {
			String[] keys = acquisitionDataManager.getPersistingKeys();
			if (keys != null && keys.length > 0) {
				if (isMakeGlobalResult()) {
					for (String key : keys) {
						IDataItem item = acquisitionDataManager.getPersistingDataItem(key);
						Object obj = acquisitionDataManager.getPersistingData(item);
						if (obj != null) {
							xData.put(key, obj);
							String format = NexusImporter.getPersistingDataFormat(item);
							if (format != null) {
								xDataFormat.put(key, format);
							}
						}
					}
				} else if (stackShape != null && pos != null && stackShape.length == pos.length && stackShape.length > 0) {
					int flatIndex = ArrayUtils.getFlatIndex(pos, stackShape);
					if (flatIndex > -1) {
						for (String key : keys) {
							IDataItem item = acquisitionDataManager.getPersistingDataItem(key);
							Number persData = acquisitionDataManager.getPersistingData(item, flatIndex, pos);
							String format = NexusImporter.getPersistingDataFormat(item);
							if (persData == null) {
								xData.put(key, NO_DATA);
							} else {
								xData.put(key, persData);
							}
							if (format != null) {
								xDataFormat.put(key, format);
							}
						}
					}
				}
			}
		}
		return new PersistingData(xData, xDataFormat);
	}

	/**
	 * Works like extractPersistingData but over header keys, without a format map. Missing values
	 * are left out rather than set to NO_DATA.
	 */
	protected Map<String, Object> extractPersistingDataHeader(int[] pos, int[] stackShape) {
		Map<String, Object> xData = new TreeMap<String, Object>(Collator.getInstance());
		IAcquisitionDataManager acquisitionDataManager = getAcquisitionDataManager();
		if (acquisitionDataManager != null) {
			String[] keys = acquisitionDataManager.getPersistingKeysHeader();
			if (keys != null && keys.length > 0) {
				if (isMakeGlobalResult()) {
					for (String key : keys) {
						Object obj = acquisitionDataManager.getPersistingDataHeader(key);
						if (obj != null) {
							xData.put(key, obj);
						}
					}
				} else if (stackShape != null && pos != null && stackShape.length == pos.length && stackShape.length > 0) {
					int flatIndex = ArrayUtils.getFlatIndex(pos, stackShape);
					if (flatIndex > -1) {
						for (String key : keys) {
							String persData = acquisitionDataManager.getPersistingDataHeader(key, flatIndex, pos);
							if (persData != null) {
								xData.put(key, persData);
							}
						}
					}
				}
			}
		}
		return xData;
	}

	@Override
	public String getCommandName() {
		return this.getOperationName();
	}

	/**
	 * Holds the latest OperationData. setData ignores its argument, so results are published only
	 * through setOperationData, which stores them and notifies mediators.
	 */
	protected static class OperationSource extends AbstractDataSource<AbstractData> {

		private OperationData operationData = null;

		public OperationSource(IKey key) {
			super(key);
		}

		@Override
		public OperationData getData() {
			return operationData;
		}

		@Override
		public void setData(AbstractData data) {
		}

		public void setOperationData(OperationData operationData) {
			this.operationData = operationData;
			notifyMediators();
		}

		public GenericDescriptor getDataType() {
			return new GenericDescriptor(AbstractData.class);
		}

	}

}
