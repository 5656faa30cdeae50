/*
 * Selects ROIs automatically as they are added to any registered IJRoiManager. A finished ROI that
 * is not a point ROI is selected at once in roiAdded. A ROI still being drawn is instead
 * remembered per manager in roiMap while this generator listens to the viewer's image panel.
 * mouseReleased then selects it once drawing has ended, forgets it and stops listening. Subclasses
 * override selectRoi to add extra marking.
 */
package fr.ixsario.fusion.image.util;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.ijviewer.events.RoiEvent;
import fr.ixsario.comete.swing.image.util.ij.roi.ManagerDependentRoiGenerator;
import fr.ixsario.comete.swing.image.util.ij.roi.SelectionRoiGenerator;

import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link SelectionRoiGenerator} which selects every drawn {@link Roi} without user needing to
 * click on a button to activate {@link Roi} selection
 * 
 * 
 */
public class AutoSelectRoiGenerator extends SelectionRoiGenerator implements ManagerDependentRoiGenerator {

    /**
     * Concurrent map holding at most one in-progress ROI per manager; a newer in-progress ROI on
     * the same manager replaces the older one.
     */
    protected final Map<IJRoiManager, Roi> roiMap;

    public AutoSelectRoiGenerator(String text, String description) {
        super(text, description);
        roiMap = new ConcurrentHashMap<IJRoiManager, Roi>();
    }

    @Override
    public void registerRoiManager(IJRoiManager roiManager) {
        if (roiManager != null) {
            // Removing before adding means that registering the same manager twice still leaves
            // this generator attached only once.
            roiManager.removeRoiManagerListener(this);
            roiManager.addRoiManagerListener(this);
        }
    }

    @Override
    public void unregisterRoiManager(IJRoiManager roiManager) {
        if (roiManager != null) {
            roiManager.removeRoiManagerListener(this);
        }
    }

    @Override
    public void roiAdded(RoiEvent e) {
        if (e != null) {
            Object src = e.getSource();
            if (src instanceof IJRoiManager) {
                IJRoiManager manager = (IJRoiManager) src;
                Roi roi = e.getRoi();
                // The manager's special ROI for this generator is skipped, so it is never
                // auto-selected.
                if ((roi != null) && (roi != manager.getSpecialRoi(this))) {
                    if (roi.getState() == Roi.CONSTRUCTING) {
                        IMaskedImageViewer viewer = manager.getImageViewer();
                        ImageViewer ivViewer = viewer instanceof ImageViewer ? (ImageViewer) viewer : null;
                        if (ivViewer != null) {
                            // The same remove-then-add step keeps a single mouse listener when
                            // several ROIs are started on the same panel.
                            ivViewer.getImagePanel().removeMouseListener(this);
                            ivViewer.getImagePanel().addMouseListener(this);
                            roiMap.put(manager, roi);
                        }
                    }
                    else if (!(roi instanceof PointRoi)) {
                        // Complete ROIs are selected immediately; a finished PointRoi falls
                        // through and stays unselected.
                        selectRoi(manager, roi);
                    }
                }
            }
        }
    }

    @Override
    public void roiChanged(RoiEvent e) {
        // nothing to do
    }

    @Override
    public void roiDeleted(RoiEvent e) {
        // nothing to do
    }

    /**
     * Selects the {@link Roi}, unless it is a special {@link Roi} of the {@link IJRoiManager}
     * 
     * @param roiManager The {@link IJRoiManager} to consider.
     * @param selected the {@link Roi} to select.
     * @return Whether the {@link Roi} was selected
     */
    protected boolean selectRoi(IJRoiManager roiManager, Roi selected) {
        // Starts true and is cleared for a null argument or a special ROI; only the remaining case
        // reaches the manager.
        boolean actionPerfomed = true;
        if ((roiManager == null) || (selected == null)) {
            actionPerfomed = false;
        }
        else if (roiManager.isSpecialRoi(selected)) {
            actionPerfomed = false;
        }
        else {
            roiManager.selectRoi(selected);
        }
        return actionPerfomed;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e != null) {
            ImageViewer viewer = recoverViewer(e.getComponent());
            if (viewer != null) {
                // A manager with no pending ROI means this release belongs to no auto-drawn ROI,
                // so the base selection behaviour runs instead.
                Roi savedRoi = roiMap.get(viewer.getRoiManager());
                if (savedRoi == null) {
                    super.mouseReleased(e);
                }
                else if (savedRoi.getState() != Roi.CONSTRUCTING) {
                    // The entry and the panel listener are dropped before selecting, so the next
                    // drawing starts from a clean state.
                    roiMap.remove(viewer.getRoiManager());
                    viewer.getImagePanel().removeMouseListener(this);
                    selectRoi(viewer.getRoiManager(), savedRoi);
                }
            }
        }
    }

}
