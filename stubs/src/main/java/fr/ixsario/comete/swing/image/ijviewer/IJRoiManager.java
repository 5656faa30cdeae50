// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): manager of the ImageJ ROIs of a viewer.
package fr.ixsario.comete.swing.image.ijviewer;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.events.IRoiManagerListener;
import fr.ixsario.comete.swing.image.ijviewer.events.RoiEvent;
import fr.ixsario.comete.swing.image.util.ij.roi.RoiGenerator;

import ij.ImagePlus;
import ij.gui.Roi;
import ij.gui.ShapeRoi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The ImageJ ROIs of an image viewer. It is the {@link ImagePlus} the viewer's ROIs and plug-ins
 * work on. Among its ROIs, some are validated as inner ROIs (the region to work on) or outer ROIs
 * (the region to leave out); the validated ROI is the inner ROIs less the outer ones. Some ROIs
 * are special: each belongs to one ROI generator (e.g. the data ROI of a plug-in) and is kept apart
 * from the others. The ROI mode (which ROI generator draws new ROIs) is shared by every manager.
 */
public class IJRoiManager extends ImagePlus {

    /** The ROI mode of plain ImageJ ROIs. */
    public static final int CLASSIC_ROI_MODE = 0;

    private static volatile int roiMode = CLASSIC_ROI_MODE;
    private static volatile int storedRoiMode = CLASSIC_ROI_MODE;

    private List<Roi> rois, innerRois, outerRois;
    private Map<RoiGenerator, Roi> specialRois;
    private List<IRoiManagerListener> listeners;
    private volatile Roi handledRoi, lastCreatedRoi, validatedRoi;
    private volatile boolean validatedUpToDate;
    private AtomicInteger roiCounter;
    private WeakReference<IMaskedImageViewer> viewerReference;

    public IJRoiManager() {
        this(null);
    }

    public IJRoiManager(IMaskedImageViewer viewer) {
        super();
        init();
        setImageViewer(viewer);
    }

    private void init() {
        rois = new CopyOnWriteArrayList<Roi>();
        innerRois = new CopyOnWriteArrayList<Roi>();
        outerRois = new CopyOnWriteArrayList<Roi>();
        specialRois = new java.util.concurrent.ConcurrentHashMap<RoiGenerator, Roi>();
        listeners = new CopyOnWriteArrayList<IRoiManagerListener>();
        roiCounter = new AtomicInteger();
        validatedUpToDate = false;
    }

    // ROI mode

    public static int getRoiMode() {
        return roiMode;
    }

    public static void setRoiMode(int mode) {
        roiMode = mode;
    }

    public static void setClassicRoiMode() {
        setRoiMode(CLASSIC_ROI_MODE);
    }

    public static void storeRoiMode() {
        storedRoiMode = roiMode;
    }

    public static void restoreRoiMode() {
        setRoiMode(storedRoiMode);
    }

    // viewer

    public IMaskedImageViewer getImageViewer() {
        return viewerReference == null ? null : viewerReference.get();
    }

    public void setImageViewer(IMaskedImageViewer viewer) {
        viewerReference = viewer == null ? null : new WeakReference<IMaskedImageViewer>(viewer);
    }

    // listeners

    public void addRoiManagerListener(IRoiManagerListener listener) {
        if ((listener != null) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeRoiManagerListener(IRoiManagerListener listener) {
        listeners.remove(listener);
    }

    public boolean hasRoiManagerListener(IRoiManagerListener listener) {
        return listeners.contains(listener);
    }

    protected void fireRoiAdded(Roi roi) {
        RoiEvent event = new RoiEvent(this, roi);
        for (IRoiManagerListener listener : listeners) {
            listener.roiAdded(event);
        }
    }

    protected void fireRoiChanged(Roi roi) {
        RoiEvent event = new RoiEvent(this, roi);
        for (IRoiManagerListener listener : listeners) {
            listener.roiChanged(event);
        }
    }

    protected void fireRoiDeleted(Roi roi) {
        RoiEvent event = new RoiEvent(this, roi);
        for (IRoiManagerListener listener : listeners) {
            listener.roiDeleted(event);
        }
    }

    // ROIs

    /**
     * Adds a ROI, names it when it has no name, and makes it the handled (current) ROI. A ROI equal
     * to one already held (same type and bounds) is not added: the held one is selected.
     */
    public void addRoi(Roi roi) {
        if (held(roi) != roi) {
            selectRoi(held(roi));
        } else if ((roi != null) && !has(rois, roi)) {
            if ((roi.getName() == null) || roi.getName().trim().isEmpty()) {
                roi.setName("Roi " + roiCounter.incrementAndGet());
            } else {
                roiCounter.incrementAndGet();
            }
            roi.setImage(this);
            rois.add(roi);
            lastCreatedRoi = roi;
            handledRoi = roi;
            fireRoiAdded(roi);
        }
    }

    /**
     * Adds the ROI if needed and selects it; <code>null</code> clears the handled ROI.
     */
    @Override
    public void setRoi(Roi roi) {
        if (roi == null) {
            clearHandledRoi();
        } else {
            addRoi(roi);
            selectRoi(roi);
        }
    }

    @Override
    public void setRoi(Roi roi, boolean updateDisplay) {
        setRoi(roi);
    }

    /**
     * @return The handled (current) ROI
     */
    @Override
    public Roi getRoi() {
        return handledRoi;
    }

    @Override
    public void deleteRoi() {
        Roi roi = handledRoi;
        if (roi != null) {
            deleteRoi(roi);
        }
    }

    public void selectRoi(Roi roi) {
        if ((roi != null) && (has(rois, roi) || isSpecialRoi(roi))) {
            handledRoi = roi;
            fireRoiChanged(roi);
        }
    }

    public Roi getHandledRoi() {
        return handledRoi;
    }

    public void clearHandledRoi() {
        Roi roi = handledRoi;
        handledRoi = null;
        if (roi != null) {
            fireRoiChanged(roi);
        }
    }

    public Roi getLastCreatedRoi() {
        return lastCreatedRoi;
    }

    /**
     * @return All ROIs but the special ones, in creation order
     */
    public List<Roi> getAllRois() {
        return new ArrayList<Roi>(rois);
    }

    public List<Roi> getInnerRois() {
        return new ArrayList<Roi>(innerRois);
    }

    public List<Roi> getOuterRois() {
        return new ArrayList<Roi>(outerRois);
    }

    public void deleteRoi(Roi roi) {
        if (roi != null) {
            boolean removed = drop(rois, roi);
            removed |= drop(innerRois, roi);
            removed |= drop(outerRois, roi);
            for (Map.Entry<RoiGenerator, Roi> entry : specialRois.entrySet()) {
                if (entry.getValue() == roi) {
                    removed |= specialRois.remove(entry.getKey(), roi);
                }
            }
            if (handledRoi == roi) {
                handledRoi = null;
            }
            if (lastCreatedRoi == roi) {
                lastCreatedRoi = null;
            }
            if (removed) {
                validatedUpToDate = false;
                fireRoiDeleted(roi);
            }
        }
    }

    /**
     * Deletes every ROI, special ones included.
     * 
     * @param resetRoiCounter Whether new ROIs are numbered from 1 again
     */
    public void deleteAllRois(boolean resetRoiCounter) {
        for (Roi roi : new ArrayList<Roi>(specialRois.values())) {
            deleteRoi(roi);
        }
        deleteAllRoisButSpecials(resetRoiCounter);
    }

    public void deleteAllRoisButSpecials(boolean resetRoiCounter) {
        for (Roi roi : getAllRois()) {
            deleteRoi(roi);
        }
        innerRois.clear();
        outerRois.clear();
        validatedUpToDate = false;
        if (resetRoiCounter) {
            roiCounter.set(0);
        }
    }

    // validation

    /**
     * Validates a ROI as an inner ROI (added first when unknown).
     */
    public void setInner(Roi roi) {
        if (roi != null) {
            addRoi(roi);
            roi = held(roi);
            drop(outerRois, roi);
            if (!has(innerRois, roi)) {
                innerRois.add(roi);
            }
            validatedUpToDate = false;
            fireRoiChanged(roi);
        }
    }

    /**
     * Validates a ROI as an outer ROI (added first when unknown).
     */
    public void setOuter(Roi roi) {
        if (roi != null) {
            addRoi(roi);
            roi = held(roi);
            drop(innerRois, roi);
            if (!has(outerRois, roi)) {
                outerRois.add(roi);
            }
            validatedUpToDate = false;
            fireRoiChanged(roi);
        }
    }

    /**
     * Takes back the validation of a ROI, which stays in this manager.
     */
    public void invalidateRoi(Roi roi) {
        if ((roi != null) && (drop(innerRois, roi) | drop(outerRois, roi))) {
            validatedUpToDate = false;
            fireRoiChanged(roi);
        }
    }

    /**
     * Turns an inner ROI into an outer one, or an outer ROI into an inner one.
     */
    public void reverseValidatedRoi(Roi roi) {
        if (roi != null) {
            if (has(innerRois, roi)) {
                setOuter(roi);
            } else if (has(outerRois, roi)) {
                setInner(roi);
            }
        }
    }

    /**
     * @return The inner ROIs less the outer ones: a single inner ROI itself, a combined ROI, or
     *         <code>null</code> when nothing is validated. The same object is returned until the
     *         validation changes.
     */
    public Roi getValidatedRoi() {
        if (!validatedUpToDate) {
            synchronized (this) {
                if (!validatedUpToDate) {
                    validatedRoi = computeValidatedRoi();
                    validatedUpToDate = true;
                }
            }
        }
        return validatedRoi;
    }

    protected Roi computeValidatedRoi() {
        Roi result;
        List<Roi> inner = getInnerRois();
        List<Roi> outer = getOuterRois();
        if (inner.isEmpty() && outer.isEmpty()) {
            result = null;
        } else if ((inner.size() == 1) && outer.isEmpty()) {
            result = inner.get(0);
        } else {
            ShapeRoi shape;
            if (inner.isEmpty()) {
                int width = getWidth() > 0 ? getWidth() : Integer.MAX_VALUE / 4;
                int height = getHeight() > 0 ? getHeight() : Integer.MAX_VALUE / 4;
                IMaskedImageViewer viewer = getImageViewer();
                if (viewer != null) {
                    width = viewer.getDimX();
                    height = viewer.getDimY();
                }
                shape = new ShapeRoi(new Roi(0, 0, width, height));
            } else {
                shape = new ShapeRoi(inner.get(0));
                for (int i = 1; i < inner.size(); i++) {
                    shape = shape.or(new ShapeRoi(inner.get(i)));
                }
            }
            for (Roi roi : outer) {
                shape = shape.not(new ShapeRoi(roi));
            }
            shape.setName("Validated Roi");
            result = shape;
        }
        return result;
    }

    // special ROIs

    public Roi getSpecialRoi(RoiGenerator generator) {
        return generator == null ? null : specialRois.get(generator);
    }

    public void setSpecialRoi(RoiGenerator generator, Roi roi) {
        if (generator != null) {
            Roi former = specialRois.get(generator);
            if (former != roi) {
                if (former != null) {
                    deleteRoi(former);
                }
                if (roi != null) {
                    roi.setImage(this);
                    specialRois.put(generator, roi);
                    fireRoiAdded(roi);
                }
            }
        }
    }

    public void deleteSpecialRoi(RoiGenerator generator) {
        Roi roi = getSpecialRoi(generator);
        if (roi != null) {
            deleteRoi(roi);
        }
    }

    public boolean isSpecialRoi(Roi roi) {
        boolean special = false;
        if (roi != null) {
            for (Roi value : specialRois.values()) {
                if (value == roi) {
                    special = true;
                    break;
                }
            }
        }
        return special;
    }

    /**
     * @return The first held ROI equal to the given one (ImageJ's Roi.equals: same type, bounds and
     *         length), or the given one
     */
    private Roi held(Roi roi) {
        Roi found = roi;
        for (Roi item : rois) {
            if (item.equals(roi)) {
                found = item;
                break;
            }
        }
        return found;
    }

    // ImageJ ROIs compare by bounds: these lists compare by identity.

    private static boolean has(List<Roi> list, Roi roi) {
        boolean found = false;
        for (Roi item : list) {
            if (item == roi) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static boolean drop(List<Roi> list, Roi roi) {
        boolean dropped = false;
        synchronized (list) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) == roi) {
                    list.remove(i);
                    dropped = true;
                    break;
                }
            }
        }
        return dropped;
    }

    public List<Roi> getSpecialRois() {
        return new ArrayList<Roi>(specialRois.values());
    }

    /**
     * Takes the ROIs, validations and special ROIs of another manager in place of its own (its
     * listeners and viewer stay).
     */
    public synchronized void takeRoisOf(IJRoiManager other) {
        if ((other != null) && (other != this)) {
            rois.clear();
            innerRois.clear();
            outerRois.clear();
            specialRois.clear();
            rois.addAll(other.rois);
            innerRois.addAll(other.innerRois);
            outerRois.addAll(other.outerRois);
            specialRois.putAll(other.specialRois);
            handledRoi = other.handledRoi;
            lastCreatedRoi = other.lastCreatedRoi;
            roiCounter.set(other.roiCounter.get());
            validatedUpToDate = false;
        }
    }

    /**
     * @return A manager with the same ROIs and validations (no listeners, same viewer)
     */
    @Override
    public synchronized IJRoiManager clone() {
        IJRoiManager clone = (IJRoiManager) super.clone();
        clone.init();
        clone.rois.addAll(rois);
        clone.innerRois.addAll(innerRois);
        clone.outerRois.addAll(outerRois);
        clone.specialRois.putAll(specialRois);
        clone.handledRoi = handledRoi;
        clone.lastCreatedRoi = lastCreatedRoi;
        clone.roiCounter.set(roiCounter.get());
        clone.viewerReference = viewerReference;
        return clone;
    }
}
