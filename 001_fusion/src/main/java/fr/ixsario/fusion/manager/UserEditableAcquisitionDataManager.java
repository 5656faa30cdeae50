package fr.ixsario.fusion.manager;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.listener.IAcquisitionDataListener;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IScanTarget;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.fusion.util.ILimitedDigits;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.data.FlatDoubleData;
import fr.ixsario.lib.project.math.MathConst;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

import org.cdma.interfaces.IDataItem;

/**
 * A {@link IAcquisitionDataManager} that is decorator of another {@link IAcquisitionDataManager}
 * (the content of its methods rely on the other {@link IAcquisitionDataManager}).<br/>
 * Some methods provide an artificial priority to some information: for each of them, the reference
 * is this {@link UserEditableAcquisitionDataManager}'s own value if it is declared as editable.
 * Otherwise, it is the value provided by {@link #decorated}, unless {@link #decorated} is null or
 * that value is NaN or <code>null</code> (or empty for the geometry), in which case this
 * {@link UserEditableAcquisitionDataManager}'s own value is used.<br/>
 * Here is a list of information for which an artificial priority has been defined:
 * <ul>
 * <li>{@link #getDelta0()} ({@link #delta0})</li>
 * <li>{@link #getGamma0()} ({@link #gamma0})</li>
 * <li>{@link #getEncoderDelta()} ({@link #encoderDelta})</li>
 * <li>{@link #getExposureTime()} ({@link #exposureTime})</li>
 * <li>{@link #getDetectorBias()} ({@link #detectorBias})</li>
 * <li>{@link #getDetectorGain()} ({@link #detectorGain})</li>
 * <li>{@link #getPixelSize()} ({@link #pixelSize})</li>
 * <li>{@link #getShutterCloseDelay()} ({@link #shutterCloseDelay})</li>
 * <li>{@link #getWaveLength()} ({@link #waveLength})</li>
 * <li>{@link #getXBin()} ({@link #xBin})</li>
 * <li>{@link #getZBin()} ({@link #zBin})</li>
 * <li>{@link #getDistance()} ({@link #distance})</li>
 * <li>{@link #getX0()} ({@link #x0})</li>
 * <li>{@link #getZ0()} ({@link #z0})</li>
 * <li>{@link #getDetectorBasedUncertainty()} ({@link #detectorBasedUncertainty})</li>
 * <li>{@link #getTwoTheta0()} ({@link #twoTheta0})</li>
 * <li>{@link #getThetaIn()} ({@link #thetaIn})</li>
 * <li>{@link #getThetaZ0()} ({@link #thetaz0})</li>
 * <li>{@link #getThetaZCalibrationFactor()} ({@link #thetazCalibrationFactor})</li>
 * <li>{@link #getChannel0()} ({@link #channel0})</li>
 * <li>{@link #getGeometry()} ({@link #geometry})</li>
 * <li>{@link #getSampleSlitDistance()} ({@link #sampleSlitDistance})</li>
 * </ul>
 * All other information are provided the same way as in {@link #decorated}. If {@link #decorated} is
 * null, the default returned values are NaN (for <code>double</code>), 0 (for sweeps, channels and
 * slices) or <code>null</code> (for other {@link Object}s).
 * 
 * @see #setScan(ScanData)
 */
public class UserEditableAcquisitionDataManager implements IAcquisitionDataManager,
        IAcquisitionDataListener, IScanTarget, ILimitedDigits {

    /**
     * The delegate that manages the mediators linked to this
     * {@link UserEditableAcquisitionDataManager}
     */
    protected final TargetDelegate targetDelegate;
    /**
     * The listeners linked to this {@link UserEditableAcquisitionDataManager}
     */
    protected final Collection<IAcquisitionDataListener> listeners;
    /**
     * The other {@link IAcquisitionDataManager} used by this
     * {@link UserEditableAcquisitionDataManager} to rely on when the content of some information
     * depend on an artificial priority.
     */
    protected IAcquisitionDataManager decorated = null;
    /**
     * The distance
     */
    protected double distance = 0;
    /**
     * The wave length
     */
    protected double waveLength = 0;
    /**
     * The exposure time
     */
    protected double exposureTime = 0;
    /**
     * The shutter close delay
     */
    protected double shutterCloseDelay = 0;
    /**
     * The pixel size
     */
    protected double pixelSize;
    /**
     * The detector gain
     */
    protected double detectorGain;
    /**
     * The detector bias
     */
    protected short detectorBias = 0;
    /**
     * The detector based uncertainty
     */
    protected double detectorBasedUncertainty;
    /**
     * The X bin
     */
    protected int xBin = 1;
    /**
     * The Z bin
     */
    protected int zBin = 1;
    /**
     * The encoder delta
     */
    protected double encoderDelta;
    /**
     * The delta 0
     */
    protected double delta0;
    /**
     * The gamma 0
     */
    protected double gamma0;
    /**
     * The X coordinate of the center
     */
    protected double x0;
    /**
     * The Z coordinate of the center
     */
    protected double z0;
    /**
     * The two theta 0
     */
    protected double twoTheta0 = Double.NaN;
    /**
     * The theta in
     */
    protected double thetaIn = Double.NaN;
    /**
     * The theta Z 0
     */
    protected double thetaz0 = Double.NaN;
    /**
     * The theta Z calibration factor
     */
    protected double thetazCalibrationFactor = Double.NaN;
    /**
     * The sample slit distance
     */
    protected double sampleSlitDistance = Double.NaN;
    /**
     * The channel 0
     */
    protected double channel0 = Double.NaN;
    /**
     * The acquisition geometry
     */
    protected String geometry = null;
    /**
     * Whether the distance is editable by user
     */
    protected boolean distanceEditable;
    /**
     * Whether the wavelength is editable by user
     */
    protected boolean waveLengthEditable;
    /**
     * Whether the exposure time is editable by user
     */
    protected boolean exposureTimeEditable;
    /**
     * Whether the shutter close delay is editable by user
     */
    protected boolean shutterCloseDelayEditable;
    /**
     * Whether the X bin is editable by user
     */
    protected boolean xBinEditable;
    /**
     * Whether the Z bin is editable by user
     */
    protected boolean zBinEditable;
    /**
     * Whether the pixel size is editable by user
     */
    protected boolean pixelSizeEditable;
    /**
     * Whether the detector gain is editable by user
     */
    protected boolean gainEditable;
    /**
     * Whether the bias is editable by user
     */
    protected boolean biasEditable;
    /**
     * Whether the detector based uncertainty is editable by user
     */
    protected boolean detectorBasedUncertaintyEditable;
    /**
     * Whether the encoder delta is editable by user
     */
    protected boolean encoderDeltaEditable;
    /**
     * Whether the delta 0 is editable by user
     */
    protected boolean delta0Editable;
    /**
     * Whether the gamma 0 is editable by user
     */
    protected boolean gamma0Editable;
    /**
     * Whether the X of center coordinate is editable by user
     */
    protected boolean x0Editable;
    /**
     * Whether the Z of center coordinate is editable by user
     */
    protected boolean z0Editable;
    /**
     * Whether two theta 0 is editable by user
     */
    protected boolean twoTheta0Editable;
    /**
     * Whether theta in is editable by user
     */
    protected boolean thetaInEditable;
    /**
     * Whether theta Z 0 is editable by user
     */
    protected boolean thetaz0Editable;
    /**
     * Whether theta Z calibration factor is editable by user
     */
    protected boolean thetazCalibrationFactorEditable;
    /**
     * Whether the sample slit distance is editable by user
     */
    protected boolean sampleSlitDistanceEditable;
    /**
     * Whether the acquisition geometry is editable by user
     */
    protected boolean geometryEditable;
    /**
     * Whether the channel 0 is editable by user
     */
    protected boolean channel0Editable;
    /**
     * The number of digits to keep for X0.
     * 
     * @see ILimitedDigits
     */
    protected byte digitsForX0;
    /**
     * The number of digits to keep for Z0.
     * 
     * @see ILimitedDigits
     */
    protected byte digitsForZ0;
    /**
     * The number of digits to keep for distance.
     * 
     * @see ILimitedDigits
     */
    protected byte digitsForDistance;
    /**
     * The number of digits to keep for delta 0.
     * 
     * @see ILimitedDigits
     */
    protected byte digitsForDelta0;
    /**
     * The number of digits to keep for gamma 0.
     * 
     * @see ILimitedDigits
     */
    protected byte digitsForGamma0;

    /**
     * Set only while setScan sends its notification, so every event built in that window reports
     * that the change came from a new scan. Being volatile, a warnListeners call on another thread
     * reads the current value.
     */
    private volatile boolean updateByScan;

    /**
     * Constructor
     */
    public UserEditableAcquisitionDataManager() {
        super();
        targetDelegate = new TargetDelegate();
        // Listeners are held through weak keys, so a listener reachable only from this set can be
        // garbage collected and then silently stops receiving events; callers must keep their own
        // reference. The backing WeakHashMap is not synchronized, so every access to the set goes
        // through synchronized (listeners). Being a set, a listener registered twice is told once.
        listeners = Collections.newSetFromMap(new WeakHashMap<IAcquisitionDataListener, Boolean>());
        // With every editable flag false, each prioritized getter starts by asking the decorated
        // manager. unEdit only assigns flags and sends no event, so nothing is told about this
        // reset.
        unEdit();
        // Every limited-digits value starts at 5 digits.
        digitsForX0 = 5;
        digitsForZ0 = 5;
        digitsForDistance = 5;
        digitsForDelta0 = 5;
        digitsForGamma0 = 5;
    }

    /**
     * Declares that all information are not editable
     */
    public void unEdit() {
        distanceEditable = false;
        waveLengthEditable = false;
        exposureTimeEditable = false;
        shutterCloseDelayEditable = false;
        xBinEditable = false;
        zBinEditable = false;
        pixelSizeEditable = false;
        gainEditable = false;
        biasEditable = false;
        detectorBasedUncertaintyEditable = false;
        encoderDeltaEditable = false;
        delta0Editable = false;
        gamma0Editable = false;
        x0Editable = false;
        z0Editable = false;
        twoTheta0Editable = false;
        thetaInEditable = false;
        thetaz0Editable = false;
        thetazCalibrationFactorEditable = false;
        sampleSlitDistanceEditable = false;
        geometryEditable = false;
        channel0Editable = false;
    }

    /**
     * Constructor.
     * 
     * @param acquisitionDataManager The other {@link IAcquisitionDataManager} that should be used
     *            by this {@link UserEditableAcquisitionDataManager}
     */
    public UserEditableAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        // this() must run first so the delegate, the listener set, the flags and the digit counts
        // exist before decorated is set. Unlike setScan, this does not register as a listener on
        // the given manager, so its changes are not relayed to this object's listeners until
        // setScan is called.
        this();
        decorated = acquisitionDataManager;
    }

    /**
     * Mediators are held by targetDelegate; this class only forwards to it.
     */
    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    public void setScan(ScanData energyScan) {
        // Detach from the previous manager first; otherwise its later events would still be
        // relayed after it has been replaced.
        if (decorated != null) {
            decorated.removeAcquisitionDataListener(this);
        }
        // A null scan leaves no decorated manager: every prioritized getter then falls back to its
        // own field, and the pass-through getters return null, NaN or 0.
        if (energyScan == null) {
            decorated = null;
        } else {
            // The scan may return a null manager, which ends up handled the same way as a null
            // scan.
            decorated = energyScan.getAcquisitionDataManager();
        }
        // Registering makes acquisitionDataChanged relay the new manager's events to this object's
        // listeners.
        if (decorated != null) {
            decorated.addAcquisitionDataListener(this);
        }
        // The flag is raised only around this one notification. The event carries no property
        // names, since any value may have changed with the manager.
        updateByScan = true;
        warnListeners();
        updateByScan = false;
    }

    @Override
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        // Relays a change from the decorated manager as a new event whose source is this object
        // and whose scan flag is this object's own. A null event is still relayed, so listeners
        // are told even without a property list.
        warnListeners(event == null ? null : event.getProperties());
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

    /**
     * Only this object's listeners are dropped; its own registration on the decorated manager
     * stays.
     */
    public void removeAllAcquisitionDataListeners() {
        synchronized (listeners) {
            listeners.clear();
        }
    }

    /**
     * Inform listeners that the acquisition data changed
     * 
     * @param properties The properties that changed
     */
    protected void warnListeners(String... properties) {
        // The listener set is copied under the lock and the callbacks run after the lock is
        // released. A listener may therefore add or remove listeners, itself included, during a
        // notification without a ConcurrentModificationException, and no callback runs while
        // holding the lock.
        List<IAcquisitionDataListener> copy = new ArrayList<>();
        // One event is built per call and shared by every listener, and it captures updateByScan
        // at this moment. Called with no arguments, properties is an empty array, not null.
        AcquisitionDataEvent event = new AcquisitionDataEvent(this, updateByScan, properties);
        synchronized (listeners) {
            copy.addAll(listeners);
        }
        // A listener that throws ends the loop, so the listeners after it in the copy are not told
        // of this change.
        for (IAcquisitionDataListener listener : copy) {
            listener.acquisitionDataChanged(event);
        }
        // Only the local snapshot is emptied; the registered listeners stay as they are.
        copy.clear();
    }

    /**
     * Tells if a value is NaN or <code>null</code>
     * 
     * @param value The value
     * @return A boolean value.
     */
    protected boolean isNaNOrNull(Object value) {
        // Any non-null value that is not a Number, such as a String, counts as usable. A Number is
        // tested through doubleValue(), so a Float NaN is caught as well, while an Integer is
        // never NaN.
        boolean ko;
        if (value == null) {
            ko = true;
        } else if (value instanceof Number) {
            ko = Double.isNaN(((Number) value).doubleValue());
        } else {
            ko = false;
        }
        return ko;
    }

    @Override
    public Integer getXBin() {
        Integer result;
        // Priority: the own xBin when editable; otherwise the decorated value, with the own xBin
        // used only when that is null. With no decorated manager and no edit, the own default of 1
        // is returned.
        if (isXBinEditable()) {
            result = Integer.valueOf(xBin);
        } else {
            result = realGetXBin();
            if (result == null) {
                result = Integer.valueOf(xBin);
            }
        }
        return result;
    }

    @Override
    public Integer getZBin() {
        Integer result;
        // A null decorated value, including the case with no decorated manager, falls back to
        // zBin, which starts at 1.
        if (isZBinEditable()) {
            result = Integer.valueOf(zBin);
        } else {
            result = realGetZBin();
            if (result == null) {
                result = Integer.valueOf(zBin);
            }
        }
        return result;
    }

    @Override
    public Object getExposureTime() {
        Object result;
        if (isExposureTimeEditable()) {
            // The own value is boxed as a Double, but the decorated value is returned as whatever
            // Object it provides, unless it is null or a NaN Number.
            result = Double.valueOf(exposureTime);
        } else {
            // This repeats realGetExposureTime() instead of calling it, so an override of
            // realGetExposureTime() does not change this getter. The fallback below relies on
            // MathConst.NAN_FOR_NULL being detected as NaN when there is no decorated manager.
            result = decorated == null ? Double.valueOf(MathConst.NAN_FOR_NULL) : decorated.getExposureTime();
            if (isNaNOrNull(result)) {
                result = Double.valueOf(exposureTime);
            }
        }
        return result;
    }

    @Override
    public double getShutterCloseDelay() {
        double result;
        if (isShutterCloseDelayEditable()) {
            result = shutterCloseDelay;
        } else {
            // Repeats realGetShutterCloseDelay() instead of calling it; an override of that method
            // does not reach this getter.
            result = decorated == null ? MathConst.NAN_FOR_NULL : decorated.getShutterCloseDelay();
            // A NaN from the decorated manager, or the missing manager, selects the own field,
            // which starts at 0. For example, if the decorated value is NaN and shutterCloseDelay
            // is 0, then 0 is returned.
            if (Double.isNaN(result)) {
                result = shutterCloseDelay;
            }
        }
        return result;
    }

    @Override
    public double getDistance() {
        double result;
        if (isDistanceEditable()) {
            result = distance;
        } else {
            // Repeats realGetDistance() instead of calling it; an override of that method does not
            // reach this getter.
            result = decorated == null ? MathConst.NAN_FOR_NULL : decorated.getDistance();
            // For example, when not editable: if the decorated value is 250.0, then 250.0 is
            // returned whatever distance holds; if it is NaN and distance is 0, then 0 is
            // returned.
            if (Double.isNaN(result)) {
                result = distance;
            }
        }
        return result;
    }

    @Override
    public double getWaveLength() {
        double result;
        if (isWaveLengthEditable()) {
            result = waveLength;
        } else {
            // Repeats realGetWaveLength() instead of calling it; an override of that method does
            // not reach this getter.
            result = decorated == null ? MathConst.NAN_FOR_NULL : decorated.getWaveLength();
            if (Double.isNaN(result)) {
                result = waveLength;
            }
        }
        return result;
    }

    @Override
    public String[] getIntensityMonitorList() {
        // Pass-through with no own value: without a decorated manager this returns null.
        return decorated == null ? null : decorated.getIntensityMonitorList();
    }

    @Override
    public double[] getIntensityHistorised(String im) {
        return decorated == null ? null : decorated.getIntensityHistorised(im);
    }

    @Override
    public double getIntensityMonitorGain(String im) {
        // Without a decorated manager this returns Double.NaN directly, not MathConst.NAN_FOR_NULL
        // as the other double pass-throughs do.
        return decorated == null ? Double.NaN : decorated.getIntensityMonitorGain(im);
    }

    @Override
    public double getIntensityMonitorBias(String im) {
        return decorated == null ? Double.NaN : decorated.getIntensityMonitorBias(im);
    }

    @Override
    public FlatDoubleData getNamedData(String name) {
        return decorated == null ? null : decorated.getNamedData(name);
    }

    @Override
    public int[] getNamedDataShape(String name) {
        return decorated == null ? null : decorated.getNamedDataShape(name);
    }

    @Override
    public double[] getDark() {
        return decorated == null ? null : decorated.getDark();
    }

    @Override
    public double[] getEnergyScale() {
        return decorated == null ? null : decorated.getEnergyScale();
    }

    @Override
    public double[] getSliceScale() {
        return decorated == null ? null : decorated.getSliceScale();
    }

    @Override
    public Integer getSweeps() {
        // A null count, whether from the decorated manager or from its absence, becomes 0, so
        // callers never get null here.
        Integer result = decorated == null ? null : decorated.getSweeps();
        if (result == null) {
            result = Integer.valueOf(0);
        }
        return result;
    }

    @Override
    public String getAcquisitionMode() {
        return decorated == null ? null : decorated.getAcquisitionMode();
    }

    @Override
    public String getLensMode() {
        return decorated == null ? null : decorated.getLensMode();
    }

    @Override
    public double getPassEnergy() {
        // No own fallback exists: a NaN from the decorated manager is returned as is.
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getPassEnergy();
    }

    @Override
    public double getLowEnergy() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getLowEnergy();
    }

    @Override
    public double getHighEnergy() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getHighEnergy();
    }

    @Override
    public double getEnergyStep() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getEnergyStep();
    }

    @Override
    public double getStepTime() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getStepTime();
    }

    @Override
    public Integer getFirstXChannel() {
        // Same rule as getSweeps: a null channel becomes 0.
        Integer result = decorated == null ? null : decorated.getFirstXChannel();
        if (result == null) {
            result = Integer.valueOf(0);
        }
        return result;
    }

    @Override
    public Integer getLastXChannel() {
        Integer result = decorated == null ? null : decorated.getLastXChannel();
        if (result == null) {
            result = Integer.valueOf(0);
        }
        return result;
    }

    @Override
    public Integer getFirstYChannel() {
        Integer result = decorated == null ? null : decorated.getFirstYChannel();
        if (result == null) {
            result = Integer.valueOf(0);
        }
        return result;
    }

    @Override
    public Integer getLastYChannel() {
        Integer result = decorated == null ? null : decorated.getLastYChannel();
        if (result == null) {
            result = Integer.valueOf(0);
        }
        return result;
    }

    @Override
    public Integer getSlices() {
        Integer result = decorated == null ? null : decorated.getSlices();
        if (result == null) {
            result = Integer.valueOf(0);
        }
        return result;
    }

    @Override
    public double getX0() {
        double result;
        if (isX0Editable()) {
            result = x0;
        } else {
            // This goes through realGetX0(), so an override of realGetX0() does change this
            // getter.
            result = realGetX0();
            // x0 has no initializer and starts at 0.0, so with no decorated manager and no edit
            // this returns 0.0, not NaN.
            if (Double.isNaN(result)) {
                result = x0;
            }
        }
        return result;
    }

    @Override
    public double getZ0() {
        double result;
        if (isZ0Editable()) {
            result = z0;
        } else {
            result = realGetZ0();
            if (Double.isNaN(result)) {
                result = z0;
            }
        }
        return result;
    }

    @Override
    public Short getDetectorBias() {
        Short result;
        if (isDetectorBiasEditable()) {
            // The short field is autoboxed. Only a null Short from the decorated manager selects
            // it, so any non-null decorated bias, 0 included, wins when not editable.
            result = detectorBias;
        } else {
            result = realGetDetectorBias();
            if (result == null) {
                result = detectorBias;
            }
        }
        return result;
    }

    @Override
    public double getDetectorBasedUncertainty() {
        double result;
        if (isDetectorBasedUncertaintyEditable()) {
            // detectorBasedUncertainty starts at 0.0, so with no decorated value and no edit this
            // returns 0.0.
            result = detectorBasedUncertainty;
        } else {
            result = realGetDetectorBasedUncertainty();
            if (Double.isNaN(result)) {
                result = detectorBasedUncertainty;
            }
        }
        return result;
    }

    @Override
    public double getPixelSize() {
        double result;
        if (isPixelSizeEditable()) {
            result = pixelSize;
        } else {
            // Repeats realGetPixelSize() instead of calling it. pixelSize starts at 0.0, which is
            // what a missing decorated value yields.
            result = decorated == null ? MathConst.NAN_FOR_NULL : decorated.getPixelSize();
            if (Double.isNaN(result)) {
                result = pixelSize;
            }
        }
        return result;
    }

    @Override
    public double getDetectorGain() {
        double result;
        if (isDetectorGainEditable()) {
            result = detectorGain;
        } else {
            // Repeats realGetDetectorGain() instead of calling it. detectorGain starts at 0.0.
            result = decorated == null ? MathConst.NAN_FOR_NULL : decorated.getDetectorGain();
            if (Double.isNaN(result)) {
                result = detectorGain;
            }
        }
        return result;
    }

    @Override
    public Object getEncoderDelta() {
        Object result;
        if (isEncoderDeltaEditable()) {
            result = Double.valueOf(encoderDelta);
        } else {
            // Same Object rule as getExposureTime: a non-Number from the decorated manager is
            // returned unchanged.
            result = realGetEncoderDelta();
            if (isNaNOrNull(result)) {
                result = Double.valueOf(encoderDelta);
            }
        }
        return result;
    }

    @Override
    public double getDelta0() {
        double result;
        if (isDelta0Editable()) {
            result = delta0;
        } else {
            result = realGetDelta0();
            if (Double.isNaN(result)) {
                result = delta0;
            }
        }
        return result;
    }

    @Override
    public double getGamma0() {
        double result;
        if (isGamma0Editable()) {
            result = gamma0;
        } else {
            result = realGetGamma0();
            if (Double.isNaN(result)) {
                result = gamma0;
            }
        }
        return result;
    }

    @Override
    public double getTwoTheta0() {
        double result;
        if (isTwoTheta0Editable()) {
            result = twoTheta0;
        } else {
            // twoTheta0 starts as NaN, so with no decorated value and no edit this returns NaN;
            // the same holds for thetaIn, thetaz0, thetazCalibrationFactor, sampleSlitDistance and
            // channel0.
            result = realGetTwoTheta0();
            if (Double.isNaN(result)) {
                result = twoTheta0;
            }
        }
        return result;
    }

    @Override
    public double getThetaIn() {
        double result;
        if (isThetaInEditable()) {
            result = thetaIn;
        } else {
            result = realGetThetaIn();
            if (Double.isNaN(result)) {
                result = thetaIn;
            }
        }
        return result;
    }

    @Override
    public double getThetaZ0() {
        double result;
        if (isThetaZ0Editable()) {
            result = thetaz0;
        } else {
            result = realGetThetaZ0();
            if (Double.isNaN(result)) {
                result = thetaz0;
            }
        }
        return result;
    }

    @Override
    public double getThetaZCalibrationFactor() {
        double result;
        if (isThetaZCalibrationFactorEditable()) {
            result = thetazCalibrationFactor;
        } else {
            result = realGetThetaZCalibrationFactor();
            if (Double.isNaN(result)) {
                result = thetazCalibrationFactor;
            }
        }
        return result;
    }

    @Override
    public double getSampleSlitDistance() {
        double result;
        if (isSampleSlitDistanceEditable()) {
            result = sampleSlitDistance;
        } else {
            result = realGetSampleSlitDistance();
            if (Double.isNaN(result)) {
                result = sampleSlitDistance;
            }
        }
        return result;
    }

    @Override
    public String getGeometry() {
        String result;
        if (isGeometryEditable()) {
            result = geometry;
        } else {
            result = realGetGeometry();
            // An empty string from the decorated manager counts as missing, but a string of spaces
            // does not. When editable, the own geometry is returned even if it is null.
            if (result == null || result.isEmpty()) {
                result = geometry;
            }
        }
        return result;
    }

    @Override
    public double getChannel0() {
        double result;
        if (isChannel0Editable()) {
            result = channel0;
        } else {
            result = realGetChannel0();
            if (Double.isNaN(result)) {
                result = channel0;
            }
        }
        return result;
    }

    @Override
    public double[] getQxy() {
        return decorated == null ? null : decorated.getQxy();
    }

    @Override
    public double[] getTwoTheta() {
        return decorated == null ? null : decorated.getTwoTheta();
    }

    @Override
    public String[] getPersistingKeys() {
        return decorated == null ? null : decorated.getPersistingKeys();
    }

    @Override
    public String[] getPersistingKeysHeader() {
        return decorated == null ? null : decorated.getPersistingKeysHeader();
    }

    @Override
    public IDataItem getPersistingDataItem(String key) {
        return decorated == null ? null : decorated.getPersistingDataItem(key);
    }

    @Override
    public Object getPersistingData(IDataItem item) {
        return decorated == null ? null : decorated.getPersistingData(item);
    }

    @Override
    public String getPersistingDataHeader(String key) {
        return decorated == null ? null : decorated.getPersistingDataHeader(key);
    }

    @Override
    public Number getPersistingData(IDataItem item, int flatIndex, int[] position) {
        return decorated == null ? null : decorated.getPersistingData(item, flatIndex, position);
    }

    @Override
    public String getPersistingDataHeader(String key, int flatIndex, int[] position) {
        return decorated == null ? null : decorated.getPersistingDataHeader(key, flatIndex, position);
    }

    // --- Real default values

    /**
     * Returns the default value of {@link #getDistance()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetDistance() {
        // Besides feeding getDistance(), this tells setDistance whether the own value is visible:
        // it notifies only when this is NaN or the field is editable.
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getDistance();
    }

    /**
     * Returns the default value of {@link #getWaveLength()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetWaveLength() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getWaveLength();
    }

    /**
     * Returns the default value of {@link #getShutterCloseDelay()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetShutterCloseDelay() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getShutterCloseDelay();
    }

    /**
     * Returns the default value of {@link #getExposureTime()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public Object realGetExposureTime() {
        return decorated == null ? Double.valueOf(MathConst.NAN_FOR_NULL) : decorated.getExposureTime();
    }

    /**
     * Returns the default value of {@link #getZBin()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, <code>null</code>
     * otherwise)
     */
    public Integer realGetZBin() {
        return decorated == null ? null : decorated.getZBin();
    }

    /**
     * Returns the default value of {@link #getXBin()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, <code>null</code>
     * otherwise)
     */
    public Integer realGetXBin() {
        return decorated == null ? null : decorated.getXBin();
    }

    /**
     * Returns the default value of {@link #getX0()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetX0() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getX0();
    }

    /**
     * Returns the default value of {@link #getZ0()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetZ0() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getZ0();
    }

    /**
     * Returns the default value of {@link #getDetectorBias()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, <code>null</code>
     * otherwise)
     */
    public Short realGetDetectorBias() {
        return decorated == null ? null : decorated.getDetectorBias();
    }

    /**
     * Returns the default value of {@link #getPixelSize()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetPixelSize() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getPixelSize();
    }

    /**
     * Returns the default value of {@link #getDetectorGain()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetDetectorGain() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getDetectorGain();
    }

    /**
     * Returns the default value of {@link #getEncoderDelta()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public Object realGetEncoderDelta() {
        return decorated == null ? Double.valueOf(MathConst.NAN_FOR_NULL) : decorated.getEncoderDelta();
    }

    /**
     * Returns the default value of {@link #getDelta0()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetDelta0() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getDelta0();
    }

    /**
     * Returns the default value of {@link #getGamma0()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetGamma0() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getGamma0();
    }

    /**
     * Returns the default value of {@link #getDetectorBasedUncertainty()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetDetectorBasedUncertainty() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getDetectorBasedUncertainty();
    }

    /**
     * Returns the default value of {@link #getTwoTheta0()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetTwoTheta0() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getTwoTheta0();
    }

    /**
     * Returns the default value of {@link #getThetaIn()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetThetaIn() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getThetaIn();
    }

    /**
     * Returns the default value of {@link #getThetaZ0()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetThetaZ0() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getThetaZ0();
    }

    /**
     * Returns the default value of {@link #getThetaZCalibrationFactor()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetThetaZCalibrationFactor() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getThetaZCalibrationFactor();
    }

    /**
     * Returns the default value of {@link #getSampleSlitDistance()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetSampleSlitDistance() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getSampleSlitDistance();
    }

    /**
     * Returns the default value of {@link #getChannel0()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, {@link Double#NaN}
     * otherwise)
     */
    public double realGetChannel0() {
        return decorated == null ? MathConst.NAN_FOR_NULL : decorated.getChannel0();
    }

    /**
     * Returns the default value of {@link #getGeometry()} <br/>
     * (which is the value provided by {@link #decorated} if it is not null, <code>null</code>
     * otherwise)
     */
    public String realGetGeometry() {
        return decorated == null ? null : decorated.getGeometry();
    }

    // --- Setters

    /**
     * Sets the shutter close delay
     * 
     * @param shutterCloseDelay The shutter close delay value
     */
    public void setShutterCloseDelay(double shutterCloseDelay) {
        // Listeners are told only when getShutterCloseDelay() would now return the new value, that
        // is when the field is editable or the decorated value is NaN. Otherwise the value is
        // stored silently and shows only once made editable. Because NaN != NaN is true, setting
        // NaN again still assigns and may notify again.
        if (this.shutterCloseDelay != shutterCloseDelay) {
            this.shutterCloseDelay = shutterCloseDelay;
            if (isShutterCloseDelayEditable() || Double.isNaN(realGetShutterCloseDelay())) {
                warnListeners("ShutterCloseDelay");
            }
        }
    }

    /**
     * Sets the X Bin
     * 
     * @param xBin The X Bin
     */
    public void setXBin(int xBin) {
        // No range check: 0 or negative bins are stored as given. Listeners are told only when
        // editable or when the decorated bin is null.
        if (this.xBin != xBin) {
            this.xBin = xBin;
            if (isXBinEditable() || realGetXBin() == null) {
                warnListeners("XBin");
            }
        }
    }

    /**
     * Sets the Z Bin
     * 
     * @param zBin The Z Bin
     */
    public void setZBin(int zBin) {
        if (this.zBin != zBin) {
            this.zBin = zBin;
            if (isZBinEditable() || realGetZBin() == null) {
                warnListeners("ZBin");
            }
        }
    }

    /**
     * Sets the distance
     * 
     * @param distance The distance value
     */
    public void setDistance(double distance) {
        // For example, when not editable and the decorated distance is 250.0, setDistance(300.0)
        // stores 300.0 without notifying. A later setDistanceEditable(true) makes getDistance()
        // return 300.0 and notifies.
        if (this.distance != distance) {
            this.distance = distance;
            if (isDistanceEditable() || Double.isNaN(realGetDistance())) {
                warnListeners("Distance");
            }
        }
    }

    /**
     * Sets the wavelength
     * 
     * @param waveLength The wavelength value
     */
    public void setWaveLength(double waveLength) {
        if (this.waveLength != waveLength) {
            this.waveLength = waveLength;
            if (isWaveLengthEditable() || Double.isNaN(realGetWaveLength())) {
                warnListeners("WaveLength");
            }
        }
    }

    /**
     * Sets the exposure time
     * 
     * @param exposureTime The exposure time value
     */
    public void setExposureTime(double exposureTime) {
        if (this.exposureTime != exposureTime) {
            this.exposureTime = exposureTime;
            // isNaNOrNull is used because the decorated exposure time is an Object, not a double.
            if (isExposureTimeEditable() || isNaNOrNull(realGetExposureTime())) {
                warnListeners("ExposureTime");
            }
        }
    }

    /**
     * Sets the x0
     * 
     * @param x0 The x0 value
     */
    public void setX0(double x0) {
        if (this.x0 != x0) {
            this.x0 = x0;
            if (isX0Editable() || Double.isNaN(realGetX0())) {
                warnListeners("X0");
            }
        }
    }

    /**
     * Sets the z0
     * 
     * @param z0 The z0 value
     */
    public void setZ0(double z0) {
        if (this.z0 != z0) {
            this.z0 = z0;
            if (isZ0Editable() || Double.isNaN(realGetZ0())) {
                warnListeners("Z0");
            }
        }
    }

    /**
     * Applies new x0 and z0 coordinates
     * 
     * @param x0 The new x0
     * @param z0 The new z0
     */
    public void applyNewCenterCoordinates(double x0, double z0) {
        // No change check: listeners are always told, once, with both properties in a single
        // event. Both editable flags are forced on directly, without the separate events
        // setX0Editable and setZ0Editable would send, so the new center takes priority over the
        // decorated one.
        this.x0 = x0;
        x0Editable = true;
        this.z0 = z0;
        z0Editable = true;
        warnListeners("X0", "Z0");
    }

    /**
     * Sets the detector bias
     * 
     * @param bias The detector bias
     */
    public void setDetectorBias(short bias) {
        // Compared as short values, so a caller passing a wider number must narrow it first.
        if (detectorBias != bias) {
            detectorBias = bias;
            if (isDetectorBiasEditable() || realGetDetectorBias() == null) {
                warnListeners("DetectorBias");
            }
        }
    }

    /**
     * Sets the detector based uncertainty
     * 
     * @param detectorBasedUncertainty the detector based uncertainty
     */
    public void setDetectorBasedUncertainty(double detectorBasedUncertainty) {
        if (detectorBasedUncertainty != this.detectorBasedUncertainty) {
            this.detectorBasedUncertainty = detectorBasedUncertainty;
            if (isDetectorBasedUncertaintyEditable() || Double.isNaN(realGetDetectorBasedUncertainty())) {
                warnListeners("DetectorBasedUncertainty");
            }
        }
    }

    /**
     * Sets the pixel size
     * 
     * @param pixelSize the pixel size value
     */
    public void setPixelSize(double pixelSize) {
        if (this.pixelSize != pixelSize) {
            this.pixelSize = pixelSize;
            if (isPixelSizeEditable() || Double.isNaN(realGetPixelSize())) {
                warnListeners("PixelSize");
            }
        }
    }

    /**
     * Sets the detector gain
     * 
     * @param gain The detector gain
     */
    public void setDetectorGain(double gain) {
        if (detectorGain != gain) {
            detectorGain = gain;
            if (isDetectorGainEditable() || Double.isNaN(realGetDetectorGain())) {
                warnListeners("DetectorGain");
            }
        }
    }

    /**
     * Sets the encoder delta
     * 
     * @param encoderDelta The encoder delta
     */
    public void setEncoderDelta(double encoderDelta) {
        if (this.encoderDelta != encoderDelta) {
            this.encoderDelta = encoderDelta;
            // As with exposure time, the decorated encoder delta is an Object and is tested with
            // isNaNOrNull.
            if (isEncoderDeltaEditable() || isNaNOrNull(realGetEncoderDelta())) {
                warnListeners("EncoderDelta");
            }
        }
    }

    /**
     * Sets the delta 0
     * 
     * @param delta0 The delta 0
     */
    public void setDelta0(double delta0) {
        if (this.delta0 != delta0) {
            this.delta0 = delta0;
            if (isDelta0Editable() || Double.isNaN(realGetDelta0())) {
                warnListeners("Delta0");
            }
        }
    }

    /**
     * Sets the gamma 0
     * 
     * @param gamma0 The gamma 0
     */
    public void setGamma0(double gamma0) {
        if (this.gamma0 != gamma0) {
            this.gamma0 = gamma0;
            if (isGamma0Editable() || Double.isNaN(realGetGamma0())) {
                warnListeners("Gamma0");
            }
        }
    }

    /**
     * Sets the twoTheta0
     * 
     * @param twoTheta0 The twoTheta0
     */
    public void setTwoTheta0(double twoTheta0) {
        if (this.twoTheta0 != twoTheta0) {
            this.twoTheta0 = twoTheta0;
            if (isTwoTheta0Editable() || Double.isNaN(realGetTwoTheta0())) {
                warnListeners("TwoTheta0");
            }
        }
    }

    /**
     * Sets the thetaIn
     * 
     * @param thetaIn The thetaIn
     */
    public void setThetaIn(double thetaIn) {
        if (thetaIn != this.thetaIn) {
            this.thetaIn = thetaIn;
            if (isThetaInEditable() || Double.isNaN(realGetThetaIn())) {
                warnListeners("ThetaIn");
            }
        }
    }

    /**
     * Sets the thetaz0
     * 
     * @param thetaz0 The thetaz0
     */
    public void setThetaZ0(double thetaz0) {
        if (thetaz0 != this.thetaz0) {
            this.thetaz0 = thetaz0;
            if (isThetaZ0Editable() || Double.isNaN(realGetThetaZ0())) {
                warnListeners("ThetaZ0");
            }
        }
    }

    /**
     * Sets the thetazCalibrationFactor
     * 
     * @param thetazCalibrationFactor The thetazCalibrationFactor
     */
    public void setThetaZCalibrationFactor(double thetazCalibrationFactor) {
        if (thetazCalibrationFactor != this.thetazCalibrationFactor) {
            this.thetazCalibrationFactor = thetazCalibrationFactor;
            if (isThetaZCalibrationFactorEditable() || Double.isNaN(realGetThetaZCalibrationFactor())) {
                warnListeners("ThetaZCalibrationFactor");
            }
        }
    }

    /**
     * Sets the sampleSlitDistance
     * 
     * @param sampleSlitDistance The sampleSlitDistance (distance between sample and slit)
     */
    public void setSampleSlitDistance(double sampleSlitDistance) {
        if (sampleSlitDistance != this.sampleSlitDistance) {
            this.sampleSlitDistance = sampleSlitDistance;
            if (isSampleSlitDistanceEditable() || Double.isNaN(realGetSampleSlitDistance())) {
                warnListeners("SampleSlitDistance");
            }
        }
    }

    /**
     * Sets acquisition geometry (trimmed)
     * 
     * @param geometry The geometry
     */
    public void setGeometry(String geometry) {
        // Trimming before the comparison makes " a " and "a" the same stored value, so re-entering
        // it with spaces changes nothing. A null stays null.
        if (geometry != null) {
            geometry = geometry.trim();
        }
        if (!ObjectUtils.sameObject(geometry, this.geometry)) {
            this.geometry = geometry;
            if (isGeometryEditable() || (realGetGeometry() == null || realGetGeometry().isEmpty())) {
                warnListeners("Geometry");
            }
        }
    }

    /**
     * Sets the channel 0
     * 
     * @param channel0 The channel 0
     */
    public void setChannel0(double channel0) {
        if (channel0 != this.channel0) {
            this.channel0 = channel0;
            if (isChannel0Editable() || Double.isNaN(realGetChannel0())) {
                warnListeners("Channel0");
            }
        }
    }

    // --- Getters

    /**
     * Access directly {@link #distance} without semantic or GUI consideration
     * 
     * @return the distance
     */
    public double customGetDistance() {
        // Returns the field as stored, ignoring the editable flag and the decorated manager, so it
        // can differ from getDistance().
        return distance;
    }

    /**
     * Access directly {@link #waveLength} without semantic or GUI consideration
     * 
     * @return the waveLength
     */
    public double customGetWaveLength() {
        return waveLength;
    }

    /**
     * Access directly {@link #exposureTime} without semantic or GUI consideration
     * 
     * @return the exposureTime
     */
    public double customGetExposureTime() {
        return exposureTime;
    }

    /**
     * Access directly {@link #shutterCloseDelay} without semantic or GUI consideration
     * 
     * @return the shutterCloseDelay
     */
    public double customGetShutterCloseDelay() {
        return shutterCloseDelay;
    }

    /**
     * Access directly {@link #pixelSize} without semantic or GUI consideration
     * 
     * @return the pixelSize
     */
    public double customGetPixelSize() {
        return pixelSize;
    }

    /**
     * Access directly {@link #detectorGain} without semantic or GUI consideration
     * 
     * @return the detectorGain
     */
    public double customGetDetectorGain() {
        return detectorGain;
    }

    /**
     * Access directly {@link #detectorBias} without semantic or GUI consideration
     * 
     * @return the detectorBias
     */
    public short customGetDetectorBias() {
        return detectorBias;
    }

    /**
     * Access directly {@link #detectorBasedUncertainty} without semantic or GUI consideration
     * 
     * @return the detectorBasedUncertainty
     */
    public double customGetDetectorBasedUncertainty() {
        return detectorBasedUncertainty;
    }

    /**
     * Access directly {@link #xBin} without semantic or GUI consideration
     * 
     * @return the xBin
     */
    public int customGetXBin() {
        return xBin;
    }

    /**
     * Access directly {@link #zBin} without semantic or GUI consideration
     * 
     * @return the zBin
     */
    public int customGetZBin() {
        return zBin;
    }

    /**
     * Access directly {@link #encoderDelta} without semantic or GUI consideration
     * 
     * @return the encoderDelta
     */
    public double customGetEncoderDelta() {
        return encoderDelta;
    }

    /**
     * Access directly {@link #delta0} without semantic or GUI consideration
     * 
     * @return the delta0
     */
    public double customGetDelta0() {
        return delta0;
    }

    /**
     * Access directly {@link #gamma0} without semantic or GUI consideration
     * 
     * @return the gamma0
     */
    public double customGetGamma0() {
        return gamma0;
    }

    /**
     * Access directly {@link #x0} without semantic or GUI consideration
     * 
     * @return the x0
     */
    public double customGetX0() {
        return x0;
    }

    /**
     * Access directly {@link #z0} without semantic or GUI consideration
     * 
     * @return the z0
     */
    public double customGetZ0() {
        return z0;
    }

    /**
     * Access directly {@link #twoTheta0} without semantic or GUI consideration
     * 
     * @return the twoTheta0
     */
    public double customGetTwoTheta0() {
        return twoTheta0;
    }

    /**
     * Access directly {@link #thetaIn} without semantic or GUI consideration
     * 
     * @return the thetaIn
     */
    public double customGetThetaIn() {
        return thetaIn;
    }

    /**
     * Access directly {@link #thetaz0} without semantic or GUI consideration
     * 
     * @return the thetaz0
     */
    public double customGetThetaZ0() {
        return thetaz0;
    }

    /**
     * Access directly {@link #thetazCalibrationFactor} without semantic or GUI consideration
     * 
     * @return the thetazCalibrationFactor
     */
    public double customGetThetaZCalibrationFactor() {
        return thetazCalibrationFactor;
    }

    /**
     * Access directly {@link #sampleSlitDistance} without semantic or GUI consideration
     * 
     * @return the sampleSlitDistance
     */
    public double customGetSampleSlitDistance() {
        return sampleSlitDistance;
    }

    /**
     * Access directly {@link #geometry} without semantic or GUI consideration
     * 
     * @return the geometry
     */
    public String customGetGeometry() {
        return geometry;
    }

    /**
     * Access directly {@link #channel0} without semantic or GUI consideration
     * 
     * @return the channel0
     */
    public double customGetSampleChannel0() {
        // Returns the raw channel0 field, without the priority rules of getChannel0().
        return channel0;
    }

    // --- Editable Getters and Setters

    /**
     * Returns the {@link #distanceEditable} value
     * 
     * @return A boolean value.
     * @see #setDistanceEditable(boolean)
     */
    public boolean isDistanceEditable() {
        return distanceEditable;
    }

    /**
     * Sets the {@link #distanceEditable} value
     * 
     * @param distanceEditable the {@link #distanceEditable} value to set
     * @see #isDistanceEditable()
     */
    public void setDistanceEditable(boolean distanceEditable) {
        // Every flag change notifies, because getDistance() switches between the own and the
        // decorated value even when neither value changed.
        if (this.distanceEditable != distanceEditable) {
            this.distanceEditable = distanceEditable;
            warnListeners("Distance");
        }
    }

    /**
     * Returns the {@link #waveLengthEditable} value
     * 
     * @return A boolean value.
     * @see #setWaveLengthEditable(boolean)
     */
    public boolean isWaveLengthEditable() {
        return waveLengthEditable;
    }

    /**
     * Sets the {@link #waveLengthEditable} value
     * 
     * @param waveLengthEditable the {@link #waveLengthEditable} value to set
     * @see #isWaveLengthEditable()
     */
    public void setWaveLengthEditable(boolean waveLengthEditable) {
        // Toggling the flag changes which value getWaveLength() returns, hence the event even with
        // both values unchanged.
        if (this.waveLengthEditable != waveLengthEditable) {
            this.waveLengthEditable = waveLengthEditable;
            warnListeners("WaveLength");
        }
    }

    /**
     * Returns the {@link #exposureTimeEditable} value
     * 
     * @return A boolean value.
     * @see #setExposureTimeEditable(boolean)
     */
    public boolean isExposureTimeEditable() {
        return exposureTimeEditable;
    }

    /**
     * Sets the {@link #exposureTimeEditable} value
     * 
     * @param exposureTimeEditable the {@link #exposureTimeEditable} value to set
     * @see #isExposureTimeEditable()
     */
    public void setExposureTimeEditable(boolean exposureTimeEditable) {
        if (this.exposureTimeEditable != exposureTimeEditable) {
            this.exposureTimeEditable = exposureTimeEditable;
            warnListeners("ExposureTime");
        }
    }

    /**
     * Returns the {@link #shutterCloseDelayEditable} value
     * 
     * @return A boolean value.
     * @see #setShutterCloseDelayEditable(boolean)
     */
    public boolean isShutterCloseDelayEditable() {
        return shutterCloseDelayEditable;
    }

    /**
     * Sets the {@link #shutterCloseDelayEditable} value
     * 
     * @param shutterCloseDelayEditable the {@link #shutterCloseDelayEditable} value to set
     * @see #isShutterCloseDelayEditable()
     */
    public void setShutterCloseDelayEditable(boolean shutterCloseDelayEditable) {
        if (this.shutterCloseDelayEditable != shutterCloseDelayEditable) {
            this.shutterCloseDelayEditable = shutterCloseDelayEditable;
            warnListeners("ShutterCloseDelay");
        }
    }

    /**
     * Returns the {@link #xBinEditable} value
     * 
     * @return A boolean value.
     * @see #setXBinEditable(boolean)
     */
    public boolean isXBinEditable() {
        return xBinEditable;
    }

    /**
     * Sets the {@link #xBinEditable} value
     * 
     * @param xBinEditable the {@link #xBinEditable} value to set
     * @see #isXBinEditable()
     */
    public void setXBinEditable(boolean xBinEditable) {
        if (this.xBinEditable != xBinEditable) {
            this.xBinEditable = xBinEditable;
            warnListeners("XBin");
        }
    }

    /**
     * Returns the {@link #zBinEditable} value
     * 
     * @return A boolean value.
     * @see #setZBinEditable(boolean)
     */
    public boolean isZBinEditable() {
        return zBinEditable;
    }

    /**
     * Sets the {@link #zBinEditable} value
     * 
     * @param zBinEditable the {@link #zBinEditable} value to set
     * @see #isZBinEditable()
     */
    public void setZBinEditable(boolean zBinEditable) {
        if (this.zBinEditable != zBinEditable) {
            this.zBinEditable = zBinEditable;
            warnListeners("ZBin");
        }
    }

    /**
     * Returns the {@link #biasEditable} value
     * 
     * @return A boolean value.
     * @see #setDetectorBiasEditable(boolean)
     */
    public boolean isDetectorBiasEditable() {
        return biasEditable;
    }

    /**
     * Sets the {@link #biasEditable} value
     * 
     * @param biasEditable the {@link #biasEditable} value to set
     * @see #isDetectorBiasEditable()
     */
    public void setDetectorBiasEditable(boolean biasEditable) {
        // Only biasEditable drives getDetectorBias(); the event uses the DetectorBias property
        // name.
        if (this.biasEditable != biasEditable) {
            this.biasEditable = biasEditable;
            warnListeners("DetectorBias");
        }
    }

    /**
     * Returns the {@link #detectorBasedUncertaintyEditable} value
     * 
     * @return A boolean value.
     * @see #setDetectorBasedUncertaintyEditable(boolean)
     */
    public boolean isDetectorBasedUncertaintyEditable() {
        return detectorBasedUncertaintyEditable;
    }

    /**
     * Sets the {@link #detectorBasedUncertaintyEditable} value
     * 
     * @param detectorBasedUncertaintyEditable the {@link #detectorBasedUncertaintyEditable} value
     *            to set
     * @see #isDetectorBasedUncertaintyEditable()
     */
    public void setDetectorBasedUncertaintyEditable(boolean detectorBasedUncertaintyEditable) {
        if (detectorBasedUncertaintyEditable != this.detectorBasedUncertaintyEditable) {
            this.detectorBasedUncertaintyEditable = detectorBasedUncertaintyEditable;
            warnListeners("DetectorBasedUncertainty");
        }
    }

    /**
     * Returns the {@link #pixelSizeEditable} value
     * 
     * @return A boolean value.
     * @see #setPixelSizeEditable(boolean)
     */
    public boolean isPixelSizeEditable() {
        return pixelSizeEditable;
    }

    /**
     * Sets the {@link #pixelSizeEditable} value
     * 
     * @param pixelSizeEditable the {@link #pixelSizeEditable} value to set
     * @see #isPixelSizeEditable()
     */
    public void setPixelSizeEditable(boolean pixelSizeEditable) {
        if (this.pixelSizeEditable != pixelSizeEditable) {
            this.pixelSizeEditable = pixelSizeEditable;
            warnListeners("PixelSize");
        }
    }

    /**
     * Returns the {@link #gainEditable} value
     * 
     * @return A boolean value.
     * @see #setDetectorGainEditable(boolean)
     */
    public boolean isDetectorGainEditable() {
        return gainEditable;
    }

    /**
     * Sets the {@link #gainEditable} value
     * 
     * @param gainEditable the {@link #gainEditable} value to set
     * @see #isDetectorGainEditable()
     */
    public void setDetectorGainEditable(boolean gainEditable) {
        // Only gainEditable drives getDetectorGain(); the event uses the DetectorGain property
        // name.
        if (this.gainEditable != gainEditable) {
            this.gainEditable = gainEditable;
            warnListeners("DetectorGain");
        }
    }

    /**
     * Returns the {@link #encoderDeltaEditable} value
     * 
     * @return A boolean value.
     * @see #setEncoderDeltaEditable(boolean)
     */
    public boolean isEncoderDeltaEditable() {
        return encoderDeltaEditable;
    }

    /**
     * Sets the {@link #encoderDeltaEditable} value
     * 
     * @param deltaEditable the {@link #encoderDeltaEditable} value to set
     * @see #isEncoderDeltaEditable()
     */
    public void setEncoderDeltaEditable(boolean deltaEditable) {
        if (encoderDeltaEditable != deltaEditable) {
            encoderDeltaEditable = deltaEditable;
            warnListeners("EncoderDelta");
        }
    }

    /**
     * Returns the {@link #delta0Editable} value
     * 
     * @return A boolean value.
     * @see #setDelta0Editable(boolean)
     */
    public boolean isDelta0Editable() {
        return delta0Editable;
    }

    /**
     * Sets the {@link #delta0Editable} value
     * 
     * @param delta0Editable the {@link #delta0Editable} value to set
     * @see #isDelta0Editable()
     */
    public void setDelta0Editable(boolean delta0Editable) {
        if (this.delta0Editable != delta0Editable) {
            this.delta0Editable = delta0Editable;
            warnListeners("Delta0");
        }
    }

    /**
     * Returns the {@link #gamma0Editable} value
     * 
     * @return A boolean value.
     * @see #setGamma0Editable(boolean)
     */
    public boolean isGamma0Editable() {
        return gamma0Editable;
    }

    /**
     * Sets the {@link #gamma0Editable} value
     * 
     * @param gamma0Editable the {@link #gamma0Editable} value to set
     * @see #isGamma0Editable()
     */
    public void setGamma0Editable(boolean gamma0Editable) {
        if (this.gamma0Editable != gamma0Editable) {
            this.gamma0Editable = gamma0Editable;
            warnListeners("Gamma0");
        }
    }

    /**
     * Returns the {@link #x0Editable} value
     * 
     * @return A boolean value.
     * @see #setX0Editable(boolean)
     */
    public boolean isX0Editable() {
        return x0Editable;
    }

    /**
     * Sets the {@link #x0Editable} value
     * 
     * @param x0Editable the {@link #x0Editable} value to set
     * @see #isX0Editable()
     */
    public void setX0Editable(boolean x0Editable) {
        if (x0Editable != this.x0Editable) {
            this.x0Editable = x0Editable;
            warnListeners("X0");
        }
    }

    /**
     * Returns the {@link #z0Editable} value
     * 
     * @return A boolean value.
     * @see #setZ0Editable(boolean)
     */
    public boolean isZ0Editable() {
        return z0Editable;
    }

    /**
     * Sets the {@link #z0Editable} value
     * 
     * @param z0Editable the {@link #z0Editable} value to set
     * @see #isZ0Editable()
     */
    public void setZ0Editable(boolean z0Editable) {
        if (z0Editable != this.z0Editable) {
            this.z0Editable = z0Editable;
            warnListeners("Z0");
        }
    }

    /**
     * Returns the {@link #twoTheta0Editable} value
     * 
     * @return A boolean value.
     * @see #setTwoTheta0Editable(boolean)
     */
    public boolean isTwoTheta0Editable() {
        return twoTheta0Editable;
    }

    /**
     * Sets the {@link #twoTheta0Editable} value
     * 
     * @param twoTheta0Editable the {@link #twoTheta0Editable} value to set
     * @see #isTwoTheta0Editable()
     */
    public void setTwoTheta0Editable(boolean twoTheta0Editable) {
        if (twoTheta0Editable != this.twoTheta0Editable) {
            this.twoTheta0Editable = twoTheta0Editable;
            warnListeners("TwoTheta0");
        }
    }

    /**
     * Returns the {@link #thetaInEditable} value
     * 
     * @return A boolean value.
     * @see #setThetaInEditable(boolean)
     */
    public boolean isThetaInEditable() {
        return thetaInEditable;
    }

    /**
     * Sets the {@link #thetaInEditable} value
     * 
     * @param thetaInEditable the {@link #thetaInEditable} value to set
     * @see #isThetaInEditable()
     */
    public void setThetaInEditable(boolean thetaInEditable) {
        if (thetaInEditable != this.thetaInEditable) {
            this.thetaInEditable = thetaInEditable;
            warnListeners("ThetaIn");
        }
    }

    /**
     * Returns the {@link #thetaz0Editable} value
     * 
     * @return A boolean value.
     * @see #setThetaZ0Editable(boolean)
     */
    public boolean isThetaZ0Editable() {
        return thetaz0Editable;
    }

    /**
     * Sets the {@link #thetaz0Editable} value
     * 
     * @param thetaz0Editable the {@link #thetaz0Editable} value to set
     * @see #isThetaZ0Editable()
     */
    public void setThetaZ0Editable(boolean thetaz0Editable) {
        if (thetaz0Editable != this.thetaz0Editable) {
            this.thetaz0Editable = thetaz0Editable;
            warnListeners("ThetaZ0");
        }
    }

    /**
     * Returns the {@link #thetazCalibrationFactorEditable} value
     * 
     * @return A boolean value.
     * @see #setThetaZCalibrationFactorEditable(boolean)
     */
    public boolean isThetaZCalibrationFactorEditable() {
        return thetazCalibrationFactorEditable;
    }

    /**
     * Sets the {@link #thetazCalibrationFactorEditable} value
     * 
     * @param thetazCalibrationFactorEditable the {@link #thetazCalibrationFactorEditable} value to set
     * @see #isThetaZCalibrationFactorEditable()
     */
    public void setThetaZCalibrationFactorEditable(boolean thetazCalibrationFactorEditable) {
        if (thetazCalibrationFactorEditable != this.thetazCalibrationFactorEditable) {
            this.thetazCalibrationFactorEditable = thetazCalibrationFactorEditable;
            warnListeners("ThetaZCalibrationFactor");
        }
    }

    /**
     * Returns the {@link #sampleSlitDistanceEditable} value
     * 
     * @return A boolean value.
     * @see #setSampleSlitDistanceEditable(boolean)
     */
    public boolean isSampleSlitDistanceEditable() {
        return sampleSlitDistanceEditable;
    }

    /**
     * Sets the {@link #sampleSlitDistanceEditable} value
     * 
     * @param sampleSlitDistanceEditable the {@link #sampleSlitDistanceEditable} value to set
     * @see #isSampleSlitDistanceEditable()
     */
    public void setSampleSlitDistanceEditable(boolean sampleSlitDistanceEditable) {
        if (sampleSlitDistanceEditable != this.sampleSlitDistanceEditable) {
            this.sampleSlitDistanceEditable = sampleSlitDistanceEditable;
            warnListeners("SampleSlitDistance");
        }
    }

    /**
     * Returns the {@link #geometryEditable} value
     * 
     * @return A boolean value.
     * @see #setGeometryEditable(boolean)
     */
    public boolean isGeometryEditable() {
        return geometryEditable;
    }

    /**
     * Sets the {@link #geometryEditable} value
     * 
     * @param geometryEditable the {@link #geometryEditable} value to set
     * @see #isGeometryEditable()
     */
    public void setGeometryEditable(boolean geometryEditable) {
        // Toggling the flag changes whether getGeometry() returns the own geometry, even a null
        // one, hence the event.
        if (geometryEditable != this.geometryEditable) {
            this.geometryEditable = geometryEditable;
            warnListeners("Geometry");
        }
    }

    /**
     * Returns the {@link #channel0Editable} value
     * 
     * @return A boolean value.
     * @see #setChannel0Editable(boolean)
     */
    public boolean isChannel0Editable() {
        return channel0Editable;
    }

    /**
     * Sets the {@link #channel0Editable} value
     * 
     * @param channel0Editable the {@link #channel0Editable} value to set
     * @see #isChannel0Editable()
     */
    public void setChannel0Editable(boolean channel0Editable) {
        if (channel0Editable != this.channel0Editable) {
            this.channel0Editable = channel0Editable;
            warnListeners("Channel0");
        }
    }

    /**
     * Digit counts are part of ILimitedDigits; this class stores them and does no rounding itself.
     */
    public byte getDigitsForX0() {
        return digitsForX0;
    }

    /**
     * No range check on the count. The event names X0 rather than a digits property, so listeners
     * treat it as an X0 change and refresh what they show for it.
     */
    public void setDigitsForX0(byte digitsForX0) {
        if (this.digitsForX0 != digitsForX0) {
            this.digitsForX0 = digitsForX0;
            warnListeners("X0");
        }
    }

    public byte getDigitsForZ0() {
        return digitsForZ0;
    }

    /**
     * Same rule as setDigitsForX0: the event is named after Z0.
     */
    public void setDigitsForZ0(byte digitsForZ0) {
        if (this.digitsForZ0 != digitsForZ0) {
            this.digitsForZ0 = digitsForZ0;
            warnListeners("Z0");
        }
    }

    public byte getDigitsForDistance() {
        return digitsForDistance;
    }

    /**
     * Same rule: the event is named after Distance.
     */
    public void setDigitsForDistance(byte digitsForDistance) {
        if (this.digitsForDistance != digitsForDistance) {
            this.digitsForDistance = digitsForDistance;
            warnListeners("Distance");
        }
    }

    public byte getDigitsForDelta0() {
        return digitsForDelta0;
    }

    /**
     * Same rule: the event is named after Delta0.
     */
    public void setDigitsForDelta0(byte digitsForDelta0) {
        if (this.digitsForDelta0 != digitsForDelta0) {
            this.digitsForDelta0 = digitsForDelta0;
            warnListeners("Delta0");
        }
    }

    public byte getDigitsForGamma0() {
        return digitsForGamma0;
    }

    /**
     * Same rule: the event is named after Gamma0.
     */
    public void setDigitsForGamma0(byte digitsForGamma0) {
        if (this.digitsForGamma0 != digitsForGamma0) {
            this.digitsForGamma0 = digitsForGamma0;
            warnListeners("Gamma0");
        }
    }

}
