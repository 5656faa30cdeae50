// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): line profile mode.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.ijviewer.components.LineProfileDialog;

import ij.gui.Line;
import ij.gui.Roi;
import ij.process.FloatProcessor;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * The line profile mode: the values along the line the user draws (sampled by ImageJ every pixel,
 * with interpolation) are shown in the viewer's line profile dialog, as the "Line Profile" curve.
 */
public class LineProfileRoiGenerator extends AbstractRoiGenerator {

    public static final String ACTION_COMMAND = "ModeLineProfileAction";
    public static final String PROFILE_NAME = "Line Profile";

    protected final WeakReference<ImageViewer> viewerReference;
    protected volatile Line lastLine;

    public LineProfileRoiGenerator(String text, String description, ImageViewer viewer) {
        this(text, description, null, viewer);
    }

    public LineProfileRoiGenerator(String text, String description, ImageIcon icon, ImageViewer viewer) {
        super(text, description, icon);
        viewerReference = viewer == null ? null : new WeakReference<ImageViewer>(viewer);
    }

    @Override
    protected String getDefaultText() {
        return PROFILE_NAME;
    }

    @Override
    public String getActionCommand() {
        return ACTION_COMMAND;
    }

    @Override
    public Roi createNewRoi(int sx, int sy, IJRoiManager roiManager) {
        return new Line(sx, sy, sx, sy);
    }

    @Override
    public boolean isCompatibleWithRoi(Roi roi) {
        return roi instanceof Line;
    }

    @Override
    public void roiDrawn(Roi roi, ImageViewer viewer) {
        if ((roi instanceof Line) && (viewer != null)) {
            lastLine = (Line) roi;
            updateProfile(viewer);
            doShowDataDialog(viewer);
        }
    }

    @Override
    public void dataChanged(ImageViewer viewer) {
        if ((lastLine != null) && viewer.isLineProfilerDialogVisible()) {
            updateProfile(viewer);
        }
    }

    /**
     * Computes the profile of the last line and gives it to the dialog's chart.
     */
    protected void updateProfile(ImageViewer viewer) {
        Line line = lastLine;
        Object data = viewer.getValue();
        if ((line != null) && (data instanceof double[])) {
            double[] profile = computeProfile((double[]) data, viewer.getDimX(), viewer.getDimY(), line.x1d, line.y1d,
                    line.x2d, line.y2d);
            double[] x = new double[profile.length];
            for (int i = 0; i < x.length; i++) {
                x[i] = i;
            }
            Map<String, Object> profiles = new LinkedHashMap<String, Object>();
            profiles.put(PROFILE_NAME, new double[][] { x, profile });
            viewer.getLineProfilerDialog().getChart().setData(profiles);
        }
    }

    /**
     * @return The values along a segment, one a pixel, interpolated by ImageJ
     */
    public static double[] computeProfile(double[] data, int width, int height, double x1, double y1, double x2,
            double y2) {
        float[] floats = new float[width * height];
        for (int i = 0; i < floats.length; i++) {
            floats[i] = (float) data[i];
        }
        FloatProcessor processor = new FloatProcessor(width, height, floats);
        processor.setInterpolate(true);
        return processor.getLine(x1, y1, x2, y2);
    }

    /**
     * Shows the viewer's line profile dialog.
     */
    protected void doShowDataDialog(ImageViewer imageViewer) {
        ImageViewer viewer = imageViewer;
        if ((viewer == null) && (viewerReference != null)) {
            viewer = viewerReference.get();
        }
        if (viewer != null) {
            LineProfileDialog dialog = viewer.getLineProfilerDialog();
            if (!dialog.isVisible()) {
                dialog.setLocationRelativeTo(viewer);
                dialog.setVisible(true);
            }
        }
    }
}
