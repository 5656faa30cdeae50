// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): zoom mode.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;

import java.awt.Cursor;

import javax.swing.ImageIcon;

/**
 * The zoom mode: the rectangle the user draws becomes the shown part of the image.
 */
public class ZoomRoiGenerator extends AbstractRoiGenerator {

    public static final String ACTION_COMMAND = "ModeZoomAction";

    public ZoomRoiGenerator(String text, String description) {
        this(text, description, null);
    }

    public ZoomRoiGenerator(String text, String description, ImageIcon icon) {
        super(text, description, icon);
    }

    @Override
    protected String getDefaultText() {
        return "Zoom";
    }

    @Override
    public String getActionCommand() {
        return ACTION_COMMAND;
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
    public void roiDrawn(Roi roi, ImageViewer viewer) {
        if ((roi != null) && (viewer != null)) {
            viewer.zoomTo(roi.getBounds());
        }
    }
}
