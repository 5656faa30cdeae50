// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): contrast 5-95 mode.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;

import java.awt.Rectangle;
import java.util.Arrays;

import javax.swing.ImageIcon;

/**
 * The contrast 5-95 mode: in the region the user draws, the colour scale is set from the 5th to the
 * 95th percentile of the (unmasked, finite) values.
 */
public class Focus595RoiGenerator extends AbstractRoiGenerator {

    public static final String ACTION_COMMAND = "ModeFocusAction";

    public Focus595RoiGenerator(String text, String description) {
        this(text, description, ImageViewer.CONTRAST_DEFAULT);
    }

    public Focus595RoiGenerator(String text, String description, ImageIcon icon) {
        super(text, description, icon);
    }

    @Override
    protected String getDefaultText() {
        return "Contrast 5-95";
    }

    @Override
    public String getActionCommand() {
        return ACTION_COMMAND;
    }

    @Override
    public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager) {
        return new Roi(sx, sy, 0, 0);
    }

    @Override
    public void roiDrawn(Roi roi, ImageViewer viewer) {
        fivePercentContrast(roi, viewer);
    }

    /**
     * Sets the viewer's colour scale from the 5th to the 95th percentile of the values in a ROI.
     */
    protected void fivePercentContrast(Roi roi, ImageViewer viewer) {
        if ((roi != null) && (viewer != null)) {
            double[] percentiles = computePercentiles(roi, viewer, 0.05, 0.95);
            if (percentiles != null) {
                viewer.setAutoBestFit(false);
                viewer.setFitMinMax(percentiles[0], percentiles[1]);
                viewer.repaint();
            }
        }
    }

    /**
     * @return The two percentiles of the finite, unmasked values in the ROI, or <code>null</code>
     */
    public static double[] computePercentiles(Roi roi, ImageViewer viewer, double low, double high) {
        double[] result = null;
        Object data = viewer.getValue();
        int width = viewer.getDimX(), height = viewer.getDimY();
        if ((data instanceof double[]) && (width > 0) && (height > 0)) {
            double[] values = (double[]) data;
            Mask mask = viewer.getMask();
            Rectangle bounds = roi.getBounds().intersection(new Rectangle(0, 0, width, height));
            double[] selected = new double[Math.max(0, bounds.width * bounds.height)];
            int count = 0;
            for (int y = bounds.y; y < bounds.y + bounds.height; y++) {
                for (int x = bounds.x; x < bounds.x + bounds.width; x++) {
                    double value = values[y * width + x];
                    boolean kept = (mask == null) || mask.isKept(x, y);
                    if (kept && !Double.isNaN(value) && !Double.isInfinite(value) && roi.contains(x, y)) {
                        selected[count++] = value;
                    }
                }
            }
            if (count > 0) {
                Arrays.sort(selected, 0, count);
                result = new double[] { selected[(int) Math.floor(low * (count - 1))],
                        selected[(int) Math.ceil(high * (count - 1))] };
            }
        }
        return result;
    }
}
