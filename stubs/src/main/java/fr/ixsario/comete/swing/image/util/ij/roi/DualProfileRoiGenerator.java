// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): dual profile mode.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.ijviewer.components.LineProfileDialog;

import ij.gui.PointRoi;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * The dual profile mode: a click shows the row and the column of the image through the clicked
 * pixel, as the "X Profile" and "Y Profile" curves of a dialog.
 */
public class DualProfileRoiGenerator extends AbstractRoiGenerator {

    public static final String ACTION_COMMAND = "ModeDualProfileAction";

    protected volatile LineProfileDialog dialog;
    protected volatile int lastX = -1, lastY = -1;

    public DualProfileRoiGenerator(String text, String description, ImageViewer viewer) {
        this(text, description, null, viewer);
    }

    public DualProfileRoiGenerator(String text, String description, ImageIcon icon, ImageViewer viewer) {
        super(text, description, icon);
    }

    @Override
    protected String getDefaultText() {
        return "Dual Profile";
    }

    @Override
    public String getActionCommand() {
        return ACTION_COMMAND;
    }

    @Override
    public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager) {
        return new PointRoi(sx, sy);
    }

    @Override
    public void roiDrawn(Roi roi, ImageViewer viewer) {
        if ((roi != null) && (viewer != null)) {
            Rectangle bounds = roi.getBounds();
            lastX = bounds.x;
            lastY = bounds.y;
            updateProfiles(viewer);
        }
    }

    @Override
    public void dataChanged(ImageViewer viewer) {
        if ((dialog != null) && dialog.isVisible()) {
            updateProfiles(viewer);
        }
    }

    protected void updateProfiles(ImageViewer viewer) {
        Object data = viewer.getValue();
        int width = viewer.getDimX(), height = viewer.getDimY();
        int x = lastX, y = lastY;
        if ((data instanceof double[]) && (x > -1) && (y > -1) && (x < width) && (y < height)) {
            double[] values = (double[]) data;
            double[][] row = new double[2][width];
            for (int i = 0; i < width; i++) {
                row[0][i] = i;
                row[1][i] = values[y * width + i];
            }
            double[][] column = new double[2][height];
            for (int i = 0; i < height; i++) {
                column[0][i] = i;
                column[1][i] = values[i * width + x];
            }
            Map<String, Object> profiles = new LinkedHashMap<String, Object>();
            profiles.put("X Profile", row);
            profiles.put("Y Profile", column);
            if (dialog == null) {
                dialog = new LineProfileDialog(SwingUtilities.getWindowAncestor(viewer), getText());
            }
            dialog.setTitle(getText() + " (" + x + ", " + y + ")");
            dialog.showProfiles(profiles);
        }
    }
}
