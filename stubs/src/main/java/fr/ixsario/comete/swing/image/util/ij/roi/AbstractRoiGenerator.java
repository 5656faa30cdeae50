// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): base of the ROI modes.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.ijviewer.events.RoiEvent;

import ij.gui.Roi;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.ImageIcon;

import org.jdesktop.swingx.action.AbstractActionExt;

/**
 * Base of the ROI modes: a toggle action that selects the mode in the viewers it is registered in,
 * default drawing (rectangles added to the ROI manager) and mouse and key hooks.
 */
public abstract class AbstractRoiGenerator implements RoiGenerator, MouseListener {

    protected final AbstractActionExt roiModeAction;
    protected final List<WeakReference<ImageViewer>> viewers;

    /**
     * @param text The action name, <code>null</code> for the default one
     * @param description The action tooltip, may be <code>null</code>
     * @param icon The action icon, may be <code>null</code>
     */
    public AbstractRoiGenerator(String text, String description, ImageIcon icon) {
        viewers = new CopyOnWriteArrayList<WeakReference<ImageViewer>>();
        roiModeAction = new AbstractActionExt() {

            private static final long serialVersionUID = 2049712645019632451L;

            @Override
            public void actionPerformed(ActionEvent e) {
                ImageViewer viewer = getViewers().isEmpty() ? null : getViewers().get(0);
                treatData(e, viewer);
            }
        };
        roiModeAction.setName(text == null ? getDefaultText() : text);
        if (description != null) {
            roiModeAction.setShortDescription(description);
        }
        if (icon != null) {
            roiModeAction.setSmallIcon(icon);
        }
        roiModeAction.setStateAction();
        roiModeAction.setGroup("RoiMode");
        roiModeAction.setActionCommand(getActionCommand());
    }

    /**
     * @return The action name used when none is given
     */
    protected String getDefaultText() {
        return getClass().getSimpleName().replace("RoiGenerator", "");
    }

    /**
     * Called when the mode action is performed: selects this mode in the registered viewers.
     * 
     * @param e The action event, may be <code>null</code>
     * @param viewer The first registered viewer, may be <code>null</code>
     */
    protected void treatData(ActionEvent e, ImageViewer viewer) {
        for (ImageViewer registered : getViewers()) {
            registered.setRoiGenerator(this);
        }
    }

    public void setText(String text) {
        roiModeAction.setName(text == null ? getDefaultText() : text);
    }

    public String getText() {
        return roiModeAction.getName();
    }

    public void setDescription(String description) {
        roiModeAction.setShortDescription(description);
    }

    @Override
    public AbstractActionExt getRoiModeAction() {
        return roiModeAction;
    }

    @Override
    public int getRoiMode() {
        return getActionCommand().hashCode();
    }

    @Override
    public Cursor getCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    @Override
    public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager) {
        return new Roi(sx, sy, 0, 0);
    }

    @Override
    public boolean isCompatibleWithRoi(Roi roi) {
        return roi != null;
    }

    /**
     * By default, a drawn ROI joins the viewer's ROIs.
     */
    @Override
    public void roiDrawn(Roi roi, ImageViewer viewer) {
        if ((roi != null) && (viewer != null)) {
            viewer.getRoiManager().addRoi(roi);
        }
    }

    @Override
    public void setSelected(ImageViewer viewer, boolean selected) {
        roiModeAction.setSelected(selected);
    }

    @Override
    public void registerImageViewer(ImageViewer viewer) {
        if ((viewer != null) && !getViewers().contains(viewer)) {
            viewers.add(new WeakReference<ImageViewer>(viewer));
        }
    }

    @Override
    public void unregisterImageViewer(ImageViewer viewer) {
        for (WeakReference<ImageViewer> reference : viewers) {
            if ((reference.get() == null) || (reference.get() == viewer)) {
                viewers.remove(reference);
            }
        }
    }

    /**
     * @return The registered viewers still alive
     */
    protected List<ImageViewer> getViewers() {
        List<ImageViewer> result = new ArrayList<ImageViewer>();
        for (WeakReference<ImageViewer> reference : viewers) {
            ImageViewer viewer = reference.get();
            if (viewer != null) {
                result.add(viewer);
            }
        }
        return result;
    }

    /**
     * @return The viewer that holds a component, or <code>null</code>
     */
    protected ImageViewer recoverViewer(Component component) {
        Component comp = component;
        while ((comp != null) && !(comp instanceof ImageViewer)) {
            comp = comp.getParent();
        }
        return (ImageViewer) comp;
    }

    /**
     * @return Whether the viewer uses the alternative key bindings (Alt + key)
     */
    protected boolean isAltKeyCodes(ImageViewer viewer) {
        return (viewer != null) && viewer.isAltKeyCodes();
    }

    @Override
    public void dataChanged(ImageViewer viewer) {
    }

    // mouse and key hooks, called by the viewer while this mode is selected

    public MouseEvent adaptMousePressedEvent(MouseEvent evt) {
        return evt;
    }

    public MouseEvent adaptMouseDraggedEvent(MouseEvent evt) {
        return evt;
    }

    public MouseEvent adaptMouseReleasedEvent(MouseEvent evt) {
        return evt;
    }

    /**
     * @return Whether the key was treated
     */
    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    public boolean keyReleased(KeyEvent e) {
        return false;
    }

    // ROI manager events (for generators that listen to managers)

    public void roiModeChanged(RoiEvent event) {
    }

    public void roiAdded(RoiEvent event) {
    }

    public void roiChanged(RoiEvent event) {
    }

    public void roiDeleted(RoiEvent event) {
    }

    // mouse listener

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }
}
