// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): a ROI mode of an image viewer.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;

import java.awt.Cursor;

import javax.swing.AbstractAction;

/**
 * A ROI mode of an image viewer: while it is the viewer's mode, the ROIs the user draws are made
 * by this generator and handed back to it once drawn.
 */
public interface RoiGenerator {

    /**
     * @return The id of this mode's action (e.g. "ModeZoomAction")
     */
    public String getActionCommand();

    /**
     * @return The action that selects this mode
     */
    public AbstractAction getRoiModeAction();

    /**
     * @return The ROI mode number, see IJRoiManager#getRoiMode()
     */
    public int getRoiMode();

    public Cursor getCursor();

    /**
     * Starts a ROI where the user pressed the mouse.
     * 
     * @param sx The image x
     * @param sy The image y
     * @param roiManager The ROI manager of the viewer
     * @return The new ROI, whose type gives the shape to draw (a Line, an OvalRoi, a PointRoi or a
     *         rectangle); <code>null</code> for a mode that draws no ROI
     */
    public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager);

    public boolean isCompatibleWithRoi(Roi roi);

    /**
     * Called once the user has drawn a ROI in this mode.
     */
    public void roiDrawn(Roi roi, ImageViewer viewer);

    /**
     * Called when a viewer takes (or, with <code>false</code>, leaves) this mode.
     */
    public void setSelected(ImageViewer viewer, boolean selected);

    public void registerImageViewer(ImageViewer viewer);

    public void unregisterImageViewer(ImageViewer viewer);

    /**
     * Called by a viewer this generator is registered in when its image changes.
     */
    public void dataChanged(ImageViewer viewer);
}
