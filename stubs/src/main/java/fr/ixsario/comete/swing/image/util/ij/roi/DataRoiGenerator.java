// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): ROI generator of data ROIs.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.ijviewer.events.RoiEvent;

import ij.gui.Roi;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * A mode whose ROI is the special ROI of its referent generator: the data in that ROI is shown or
 * used elsewhere (a dialog, a panel). The ROI can be moved with the arrow keys and deleted with the
 * Delete key.
 */
public class DataRoiGenerator extends AbstractRoiGenerator implements ManagerDependentRoiGenerator {

    protected final WeakReference<ImageViewer> viewerReference;
    private final Map<JDialog, Boolean> adaptedDialogs;

    public DataRoiGenerator(String text, String description, ImageIcon icon, ImageViewer viewer) {
        super(text, description, icon);
        viewerReference = viewer == null ? null : new WeakReference<ImageViewer>(viewer);
        adaptedDialogs = Collections.synchronizedMap(new WeakHashMap<JDialog, Boolean>());
    }

    @Override
    public String getActionCommand() {
        return "ModeDataRoiAction";
    }

    /**
     * @return The viewer this generator works for
     */
    protected ImageViewer getImageViewer() {
        ImageViewer viewer = viewerReference == null ? null : viewerReference.get();
        if ((viewer == null) && !getViewers().isEmpty()) {
            viewer = getViewers().get(0);
        }
        return viewer;
    }

    /**
     * @return The generator the special ROI belongs to
     */
    protected RoiGenerator getReferentRoiGenerator() {
        return this;
    }

    @Override
    public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager) {
        return new Roi(sx, sy, 0, 0);
    }

    public boolean needsNoHandledRoi() {
        return true;
    }

    public boolean isSilentRoi() {
        return false;
    }

    public int getRoiModeMenu() {
        return 0;
    }

    public int getPreferredPositionInMenu() {
        return -1;
    }

    /**
     * @return The ImageJ tool of this mode (0: rectangle)
     */
    protected int getTool() {
        return 0;
    }

    protected Stroke generateRoiStroke() {
        return new BasicStroke(1);
    }

    protected Color generateRoiColor() {
        return Color.ORANGE;
    }

    /**
     * The drawn ROI becomes the special ROI of the referent generator; the data dialog is shown and
     * the data updated.
     */
    @Override
    public void roiDrawn(Roi roi, ImageViewer viewer) {
        if ((roi != null) && (viewer != null) && isCompatibleWithRoi(roi)) {
            roi.setStrokeColor(generateRoiColor());
            Stroke stroke = generateRoiStroke();
            if (stroke instanceof BasicStroke) {
                roi.setStroke((BasicStroke) stroke);
            }
            viewer.getRoiManager().setSpecialRoi(getReferentRoiGenerator(), roi);
            viewer.repaint();
            if (!isDialogVisible(viewer)) {
                doShowDataDialog(viewer);
            }
            updateDataBounds(viewer);
            updateData(viewer);
        }
    }

    @Override
    public void dataChanged(ImageViewer viewer) {
        updateData(viewer);
    }

    protected boolean isDialogVisible(ImageViewer viewer) {
        return false;
    }

    protected void doShowDataDialog(ImageViewer viewer) {
    }

    protected void doHideDataDialog(ImageViewer viewer) {
    }

    protected void updateDataBounds(ImageViewer viewer) {
    }

    protected void updateData(IMaskedImageViewer viewer) {
    }

    /**
     * Hides a data dialog when the viewer's window closes (set up once a dialog).
     */
    protected void checkWindowAdapters(final JDialog dialog, ImageViewer viewer) {
        if ((dialog != null) && (viewer != null) && !adaptedDialogs.containsKey(dialog)) {
            java.awt.Window window = SwingUtilities.getWindowAncestor(viewer);
            if (window != null) {
                adaptedDialogs.put(dialog, Boolean.TRUE);
                window.addWindowListener(new WindowAdapter() {
                    @Override
                    public void windowClosing(WindowEvent e) {
                        dialog.setVisible(false);
                    }
                });
            }
        }
    }

    /**
     * @return Whether the event is about a ROI of this generator
     */
    protected boolean isMyRoi(RoiEvent event) {
        return (event != null) && isCompatibleWithRoi(event.getRoi());
    }

    @Override
    public void registerRoiManager(IJRoiManager roiManager) {
        if (roiManager != null) {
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
    public void roiDeleted(RoiEvent event) {
        if (isMyRoi(event) && (event.getSource() instanceof IJRoiManager)) {
            roiRemoved(event.getRoi(), (IJRoiManager) event.getSource());
        }
    }

    /**
     * Called when the ROI of this generator leaves a manager: the data dialog is hidden.
     */
    public void roiRemoved(Roi roi, IJRoiManager roiManager) {
        ImageViewer viewer = roiManager == null ? null : (roiManager.getImageViewer() instanceof ImageViewer
                ? (ImageViewer) roiManager.getImageViewer() : null);
        if (viewer != null) {
            doHideDataDialog(viewer);
        }
    }

    /**
     * Arrow keys move the special ROI by one pixel, Delete removes it.
     */
    @Override
    public boolean keyPressed(KeyEvent e) {
        boolean treated = false;
        ImageViewer viewer = e == null ? null : recoverViewer(e.getComponent());
        Roi roi = viewer == null ? null : viewer.getRoiManager().getSpecialRoi(getReferentRoiGenerator());
        if (roi != null) {
            Rectangle bounds = roi.getBounds();
            int dx = 0, dy = 0;
            switch (e.getKeyCode()) {
                case KeyEvent.VK_LEFT:
                    dx = -1;
                    break;
                case KeyEvent.VK_RIGHT:
                    dx = 1;
                    break;
                case KeyEvent.VK_UP:
                    dy = -1;
                    break;
                case KeyEvent.VK_DOWN:
                    dy = 1;
                    break;
                case KeyEvent.VK_DELETE:
                    viewer.getRoiManager().deleteSpecialRoi(getReferentRoiGenerator());
                    treated = true;
                    break;
                default:
                    break;
            }
            if ((dx != 0) || (dy != 0)) {
                roi.setLocation(bounds.x + dx, bounds.y + dy);
                updateDataBounds(viewer);
                updateData(viewer);
                treated = true;
            }
            viewer.repaint();
        }
        return treated;
    }

    @Override
    public boolean keyReleased(KeyEvent e) {
        int code = e == null ? -1 : e.getKeyCode();
        return (code == KeyEvent.VK_LEFT) || (code == KeyEvent.VK_RIGHT) || (code == KeyEvent.VK_UP)
                || (code == KeyEvent.VK_DOWN) || (code == KeyEvent.VK_DELETE);
    }
}
