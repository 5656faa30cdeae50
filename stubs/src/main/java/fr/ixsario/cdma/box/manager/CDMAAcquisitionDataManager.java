// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): the context
// values of an experiment read from its NeXus file.
package fr.ixsario.cdma.box.manager;

import java.lang.reflect.Array;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.cdma.exception.DataAccessException;
import org.cdma.exception.NoResultException;
import org.cdma.interfaces.IAttribute;
import org.cdma.interfaces.IContainer;
import org.cdma.interfaces.IDataItem;
import org.cdma.interfaces.IGroup;

import fr.ixsario.cdma.box.listener.IAcquisitionDataListener;
import fr.ixsario.cdma.box.reader.AbstractCDMAReader;
import fr.ixsario.cdma.box.util.CDMABoxUtils;
import fr.ixsario.comete.cdma.data.service.CDMAKeyFactory;
import fr.ixsario.lib.project.data.FlatDoubleData;

/**
 * Reads the context values of an experiment group, at the paths its {@link CDMAKeyFactory} gives.
 * Values are read on first use and kept.
 */
public class CDMAAcquisitionDataManager implements IAcquisitionDataManager {

    /** h.c in keV.angstrom, to compute a wavelength from an energy */
    private static final double HC = 12.398419843320026;

    private final IGroup experiment;
    private final CDMAKeyFactory keyFactory;
    private final Map<String, Object> cache;
    private final java.util.Set<IAcquisitionDataListener> listeners;

    public CDMAAcquisitionDataManager(IGroup experiment, CDMAKeyFactory keyFactory) {
        this.experiment = experiment;
        this.keyFactory = keyFactory;
        cache = new HashMap<String, Object>();
        listeners = Collections.newSetFromMap(new WeakHashMap<IAcquisitionDataListener, Boolean>());
    }

    @Override
    public void addAcquisitionDataListener(IAcquisitionDataListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.add(listener);
            }
        }
    }

    @Override
    public void removeAcquisitionDataListener(IAcquisitionDataListener listener) {
        if (listener != null) {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    private IDataItem item(String key) {
        return keyFactory.getDataItem(experiment, key);
    }

    /**
     * @return a Double for one value, a java array of doubles shaped like the item otherwise, NaN
     *         when missing
     */
    private Object value(String key) {
        Object result;
        synchronized (cache) {
            result = cache.get(key);
            if (result == null && !cache.containsKey(key)) {
                IDataItem item = item(key);
                result = Double.valueOf(Double.NaN);
                if (item != null) {
                    try {
                        if (item.getSize() == 1) {
                            result = Double.valueOf(item.readScalarDouble());
                        } else {
                            Object values = AbstractCDMAReader.extractArrayValue(item, null, false);
                            result = values;
                        }
                    } catch (DataAccessException e) {
                        result = Double.valueOf(Double.NaN);
                    }
                }
                cache.put(key, result);
            }
        }
        return result;
    }

    private double number(String key) {
        Object value = value(key);
        return value instanceof Number ? ((Number) value).doubleValue() : CDMABoxUtils.getDoubleValueAt(value, null);
    }

    private Integer integer(String key) {
        double value = number(key);
        return Double.isNaN(value) ? null : Integer.valueOf((int) Math.round(value));
    }

    private String string(String key) {
        return CDMABoxUtils.readString(item(key));
    }

    private double[] array(String key) {
        return CDMABoxUtils.readDoubleArray(item(key));
    }

    private IGroup group(String key) {
        return keyFactory.getGroup(experiment, key);
    }

    private static String[] itemNames(IGroup group) {
        String[] names = null;
        if (group != null) {
            List<IDataItem> items = group.getDataItemList();
            names = new String[items.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = items.get(i).getShortName();
            }
        }
        return names;
    }

    @Override
    public Integer getXBin() {
        return integer(CDMAKeyFactory.X_BIN);
    }

    @Override
    public Integer getZBin() {
        return integer(CDMAKeyFactory.Z_BIN);
    }

    @Override
    public Object getExposureTime() {
        return value(CDMAKeyFactory.EXPOSURE_TIME);
    }

    @Override
    public double getShutterCloseDelay() {
        return number(CDMAKeyFactory.SHUTTER_CLOSE_DELAY);
    }

    @Override
    public double getDistance() {
        return number(CDMAKeyFactory.DISTANCE);
    }

    /**
     * @return the wavelength, or, when the file gives none, the one of the beam energy
     */
    @Override
    public double getWaveLength() {
        double waveLength = number(CDMAKeyFactory.WAVELENGTH);
        if (Double.isNaN(waveLength)) {
            double energy = number(CDMAKeyFactory.ENERGY);
            if (energy > 0) {
                waveLength = HC / energy;
            }
        }
        return waveLength;
    }

    @Override
    public String[] getIntensityMonitorList() {
        return itemNames(group(CDMAKeyFactory.MONITORS));
    }

    private IDataItem monitor(String im) {
        IGroup monitors = group(CDMAKeyFactory.MONITORS);
        return monitors == null || im == null ? null : monitors.getDataItem(im);
    }

    @Override
    public double[] getIntensityHistorised(String im) {
        return CDMABoxUtils.readDoubleArray(monitor(im));
    }

    private double monitorAttribute(String im, String name) {
        IDataItem item = monitor(im);
        IAttribute attribute = item == null ? null : item.getAttribute(name);
        Number value = attribute == null ? null : attribute.getNumericValue();
        return value == null ? Double.NaN : value.doubleValue();
    }

    @Override
    public double getIntensityMonitorGain(String im) {
        return monitorAttribute(im, "gain");
    }

    @Override
    public double getIntensityMonitorBias(String im) {
        return monitorAttribute(im, "bias");
    }

    private IDataItem named(String name) {
        IDataItem item = null;
        if (name != null && experiment != null) {
            try {
                IContainer container = experiment.findContainerByPath(name);
                item = container instanceof IDataItem ? (IDataItem) container : null;
            } catch (NoResultException e) {
                item = null;
            }
        }
        return item;
    }

    @Override
    public FlatDoubleData getNamedData(String name) {
        IDataItem item = named(name);
        double[] values = CDMABoxUtils.readDoubleArray(item);
        return values == null ? null : new FlatDoubleData(item.getShape(), values);
    }

    @Override
    public int[] getNamedDataShape(String name) {
        IDataItem item = named(name);
        return item == null ? null : item.getShape();
    }

    @Override
    public double[] getDark() {
        return array(CDMAKeyFactory.DARK);
    }

    @Override
    public double[] getEnergyScale() {
        return array(CDMAKeyFactory.ENERGY_SCALE);
    }

    @Override
    public double[] getSliceScale() {
        return array(CDMAKeyFactory.SLICE_SCALE);
    }

    @Override
    public Integer getSweeps() {
        return integer(CDMAKeyFactory.SWEEPS);
    }

    @Override
    public String getAcquisitionMode() {
        return string(CDMAKeyFactory.ACQUISITION_MODE);
    }

    @Override
    public String getLensMode() {
        return string(CDMAKeyFactory.LENS_MODE);
    }

    @Override
    public double getPassEnergy() {
        return number(CDMAKeyFactory.PASS_ENERGY);
    }

    @Override
    public double getLowEnergy() {
        return number(CDMAKeyFactory.LOW_ENERGY);
    }

    @Override
    public double getHighEnergy() {
        return number(CDMAKeyFactory.HIGH_ENERGY);
    }

    @Override
    public double getEnergyStep() {
        return number(CDMAKeyFactory.ENERGY_STEP);
    }

    @Override
    public double getStepTime() {
        return number(CDMAKeyFactory.STEP_TIME);
    }

    @Override
    public Integer getFirstXChannel() {
        return integer(CDMAKeyFactory.FIRST_X_CHANNEL);
    }

    @Override
    public Integer getLastXChannel() {
        return integer(CDMAKeyFactory.LAST_X_CHANNEL);
    }

    @Override
    public Integer getFirstYChannel() {
        return integer(CDMAKeyFactory.FIRST_Y_CHANNEL);
    }

    @Override
    public Integer getLastYChannel() {
        return integer(CDMAKeyFactory.LAST_Y_CHANNEL);
    }

    @Override
    public Integer getSlices() {
        return integer(CDMAKeyFactory.SLICES);
    }

    @Override
    public double getX0() {
        return number(CDMAKeyFactory.X0);
    }

    @Override
    public double getZ0() {
        return number(CDMAKeyFactory.Z0);
    }

    @Override
    public Short getDetectorBias() {
        double bias = number(CDMAKeyFactory.BIAS);
        return Double.isNaN(bias) ? null : Short.valueOf((short) Math.round(bias));
    }

    @Override
    public double getDetectorBasedUncertainty() {
        return number(CDMAKeyFactory.UNCERTAINTY);
    }

    @Override
    public double getPixelSize() {
        return number(CDMAKeyFactory.PIXEL_SIZE);
    }

    @Override
    public double getDetectorGain() {
        return number(CDMAKeyFactory.GAIN);
    }

    @Override
    public Object getEncoderDelta() {
        return value(CDMAKeyFactory.ENCODER_DELTA);
    }

    @Override
    public double getDelta0() {
        return number(CDMAKeyFactory.DELTA0);
    }

    @Override
    public double getGamma0() {
        return number(CDMAKeyFactory.GAMMA0);
    }

    @Override
    public double getTwoTheta0() {
        return number(CDMAKeyFactory.TWO_THETA0);
    }

    @Override
    public double getThetaIn() {
        return number(CDMAKeyFactory.THETA_IN);
    }

    @Override
    public double getThetaZ0() {
        return number(CDMAKeyFactory.THETA_Z0);
    }

    @Override
    public double getThetaZCalibrationFactor() {
        return number(CDMAKeyFactory.THETA_Z_CALIBRATION);
    }

    @Override
    public double getSampleSlitDistance() {
        return number(CDMAKeyFactory.SAMPLE_SLIT_DISTANCE);
    }

    @Override
    public String getGeometry() {
        return string(CDMAKeyFactory.GEOMETRY);
    }

    @Override
    public double getChannel0() {
        return number(CDMAKeyFactory.CHANNEL0);
    }

    @Override
    public double[] getQxy() {
        return array(CDMAKeyFactory.QXY);
    }

    @Override
    public double[] getTwoTheta() {
        return array(CDMAKeyFactory.TWO_THETA);
    }

    @Override
    public String[] getPersistingKeys() {
        return itemNames(group(CDMAKeyFactory.PERSISTING));
    }

    @Override
    public String[] getPersistingKeysHeader() {
        return itemNames(group(CDMAKeyFactory.PERSISTING_HEADER));
    }

    @Override
    public IDataItem getPersistingDataItem(String key) {
        IGroup persisting = group(CDMAKeyFactory.PERSISTING);
        IDataItem item = persisting == null || key == null ? null : persisting.getDataItem(key);
        if (item == null) {
            IGroup header = group(CDMAKeyFactory.PERSISTING_HEADER);
            item = header == null || key == null ? null : header.getDataItem(key);
        }
        return item;
    }

    /**
     * @return a Number for one value, a 1D java array otherwise; <code>null</code> if none
     */
    @Override
    public Object getPersistingData(IDataItem item) {
        Object result = null;
        if (item != null) {
            try {
                result = item.getSize() == 1 ? AbstractCDMAReader.extractSignedNumber(item)
                        : AbstractCDMAReader.extractArrayValue(item, null, true);
            } catch (DataAccessException e) {
                result = null;
            }
        }
        return result;
    }

    @Override
    public String getPersistingDataHeader(String key) {
        IGroup header = group(CDMAKeyFactory.PERSISTING_HEADER);
        return header == null || key == null ? null : CDMABoxUtils.readString(header.getDataItem(key));
    }

    /**
     * @return the value for that image: the item's only value, or its value at the flat index when
     *         it holds one value per image; <code>null</code> otherwise
     */
    @Override
    public Number getPersistingData(IDataItem item, int flatIndex, int[] position) {
        Number result = null;
        Object values = getPersistingData(item);
        if (values instanceof Number) {
            result = (Number) values;
        } else if (values != null && values.getClass().isArray() && flatIndex >= 0
                && flatIndex < Array.getLength(values)) {
            Object value = Array.get(values, flatIndex);
            result = value instanceof Number ? (Number) value : null;
        }
        return result;
    }

    @Override
    public String getPersistingDataHeader(String key, int flatIndex, int[] position) {
        String result = null;
        IGroup header = group(CDMAKeyFactory.PERSISTING_HEADER);
        IDataItem item = header == null || key == null ? null : header.getDataItem(key);
        if (item != null) {
            try {
                Object values = item.getData().getStorage();
                int length = Array.getLength(values);
                if (length == 1) {
                    result = String.valueOf(Array.get(values, 0));
                } else if (flatIndex >= 0 && flatIndex < length) {
                    result = String.valueOf(Array.get(values, flatIndex));
                }
            } catch (DataAccessException e) {
                result = null;
            }
        }
        return result;
    }
}
