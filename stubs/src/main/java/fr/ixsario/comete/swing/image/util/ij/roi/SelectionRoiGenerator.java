// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): selection mode.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;

import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

/**
 * The selection mode: the user draws ROIs with the viewer's current shape tool, and they join the
 * viewer's ROIs; a click on a ROI selects it.
 */
public class SelectionRoiGenerator extends AbstractRoiGenerator {

    public static final String ACTION_COMMAND = "ModeSelectionAction";

    public SelectionRoiGenerator(String text, String description) {
        this(text, description, null);
    }

    public SelectionRoiGenerator(String text, String description, ImageIcon icon) {
        super(text, description, icon);
    }

    @Override
    protected String getDefaultText() {
        return "Selection";
    }

    @Override
    public String getActionCommand() {
        return ACTION_COMMAND;
    }

    @Override
    public int getRoiMode() {
        return IJRoiManager.CLASSIC_ROI_MODE;
    }

    /**
     * The viewer's shape tool draws the ROI.
     */
    @Override
    public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager) {
        return null;
    }

    /**
     * A release with no drag selects the ROI under the mouse.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        if (e != null) {
            ImageViewer viewer = recoverViewer(e.getComponent());
            if (viewer != null) {
                viewer.selectRoiAt(e.getPoint());
            }
        }
    }
}
