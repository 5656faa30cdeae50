// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): builds masks from ROIs, testing pixel centres.
package fr.ixsario.comete.swing.image.util.ij.roi;

import ij.gui.Roi;

/**
 * A {@link MaskManager} for which a pixel belongs to a ROI when its centre does.
 */
public class PixelCenterMaskManager extends MaskManager {

    public static final PixelCenterMaskManager DEFAULT_INSTANCE = new PixelCenterMaskManager();

    @Override
    protected boolean isInRoi(Roi roi, int x, int y) {
        boolean inside;
        if ((roi.getType() == Roi.RECTANGLE) && (roi.getCornerDiameter() == 0)) {
            inside = roi.getFloatBounds().contains(x + 0.5, y + 0.5);
        } else {
            // ImageJ tests the pixel centre here too (containsPoint misses sub-pixel ovals)
            inside = roi.contains(x, y);
        }
        return inside;
    }
}
