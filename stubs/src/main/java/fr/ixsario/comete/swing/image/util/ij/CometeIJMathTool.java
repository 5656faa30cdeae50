// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): ImageJ math helpers.
package fr.ixsario.comete.swing.image.util.ij;

import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.swing.IMaskedImageViewer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.comete.swing.image.util.ij.roi.MaskManager;
import fr.ixsario.comete.swing.image.util.ij.roi.PixelCenterMaskManager;
import fr.ixsario.data.container.matrix.AbstractNumberMatrix;

import ij.gui.Roi;

import java.awt.Rectangle;
import java.lang.reflect.Array;

/**
 * Reads the values of an image within its validated ROI and outside its mask.
 */
public class CometeIJMathTool {

    private CometeIJMathTool() {
    }

    /**
     * @return The image values as doubles, or <code>null</code>
     */
    protected static double[] toDoubles(Object value, int length) {
        double[] result = null;
        if ((value != null) && value.getClass().isArray() && (Array.getLength(value) >= length)) {
            if (value instanceof double[]) {
                result = ((double[]) value).clone();
            } else {
                result = new double[length];
                for (int i = 0; i < length; i++) {
                    Object item = Array.get(value, i);
                    result[i] = item instanceof Number ? ((Number) item).doubleValue() : Double.NaN;
                }
            }
        }
        return result;
    }

    protected static MaskManager getMaskManager(IMaskedImageViewer viewer) {
        MaskManager manager = viewer instanceof ImageViewer ? ((ImageViewer) viewer).getMaskManager() : null;
        return manager == null ? PixelCenterMaskManager.DEFAULT_INSTANCE : manager;
    }

    /**
     * @return The whole image, row after row, where the pixels outside the validated ROI (when there
     *         is one) and the masked pixels are NaN; <code>null</code> without image
     */
    public static double[] getFlatValuesFromROI(IMaskedImageViewer viewer) {
        double[] values = null;
        if (viewer != null) {
            int width = viewer.getDimX(), height = viewer.getDimY();
            values = toDoubles(viewer.getValue(), width * height);
            if ((values != null) && (width > 0) && (height > 0)) {
                MaskManager manager = getMaskManager(viewer);
                boolean[] region = manager.getValidatedRegion(viewer.getRoiManager(), width, height);
                Mask mask = viewer.getMask();
                boolean[] kept = (mask != null) && (mask.getWidth() == width) && (mask.getHeight() == height) ? mask
                        .getValue() : null;
                for (int i = 0; i < values.length; i++) {
                    if (((region != null) && !region[i]) || ((kept != null) && !kept[i])) {
                        values[i] = Double.NaN;
                    }
                }
            }
        }
        return values;
    }

    /**
     * @return The image as a matrix of its size (see {@link #getFlatValuesFromROI(IMaskedImageViewer)}),
     *         or <code>null</code>
     */
    public static AbstractNumberMatrix<Double> getFlatMatrixValuesFromROI(IMaskedImageViewer viewer) {
        double[] values = getFlatValuesFromROI(viewer);
        AbstractNumberMatrix<Double> matrix = null;
        if (values != null) {
            matrix = new AbstractNumberMatrix<Double>(values, viewer.getDimX(), viewer.getDimY()) {
            };
        }
        return matrix;
    }

    /**
     * @return The rows of the image (see {@link #getFlatValuesFromROI(IMaskedImageViewer)}), or
     *         <code>null</code>
     */
    public static double[][] getMatriceValuesFromROI(IMaskedImageViewer viewer) {
        double[] values = getFlatValuesFromROI(viewer);
        double[][] rows = null;
        if (values != null) {
            int width = viewer.getDimX(), height = viewer.getDimY();
            rows = new double[height][width];
            for (int y = 0; y < height; y++) {
                System.arraycopy(values, y * width, rows[y], 0, width);
            }
        }
        return rows;
    }

    /**
     * @param viewer The viewer
     * @param roi The ROI
     * @param onlyInRoi Whether the pixels of the ROI bounds outside the ROI shape, and the masked
     *            pixels, are NaN
     * @return The values of the ROI bounds (within the image), row after row, or <code>null</code>
     */
    public static double[] getDataAsFlatDoubleMatrixFromROI(ImageViewer viewer, Roi roi, boolean onlyInRoi) {
        double[] result = null;
        if ((viewer != null) && (roi != null)) {
            int width = viewer.getDimX(), height = viewer.getDimY();
            double[] values = toDoubles(viewer.getValue(), width * height);
            Rectangle bounds = roi.getBounds().intersection(new Rectangle(0, 0, width, height));
            if ((values != null) && (bounds.width > 0) && (bounds.height > 0)) {
                Mask mask = viewer.getMask();
                result = new double[bounds.width * bounds.height];
                for (int y = 0; y < bounds.height; y++) {
                    for (int x = 0; x < bounds.width; x++) {
                        int ix = bounds.x + x, iy = bounds.y + y;
                        double value = values[iy * width + ix];
                        if (onlyInRoi && (!roi.contains(ix, iy) || ((mask != null) && !mask.isKept(ix, iy)))) {
                            value = Double.NaN;
                        }
                        result[y * bounds.width + x] = value;
                    }
                }
            }
        }
        return result;
    }
}
