// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): builds masks from ROIs and sectors.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.definition.widget.util.Mask;
import fr.ixsario.comete.definition.widget.util.MaskException;
import fr.ixsario.comete.definition.widget.util.MathematicSector;
import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;

import java.util.Arrays;
import java.util.List;

/**
 * Builds masks from the validated ROIs of an {@link IJRoiManager} and from sectors, and combines
 * masks. A pixel belongs to a ROI as ImageJ's {@link Roi#contains(int, int)} says.
 */
public class MaskManager {

    public MaskManager() {
    }

    /**
     * @return Whether the pixel (x, y) belongs to the ROI
     */
    protected boolean isInRoi(Roi roi, int x, int y) {
        return roi.contains(x, y);
    }

    /**
     * @return One boolean a pixel, <code>true</code> inside the ROI
     */
    public boolean[] getRoiRegion(Roi roi, int width, int height) {
        boolean[] region = new boolean[Math.max(0, width * height)];
        if (roi != null) {
            java.awt.Rectangle bounds = roi.getBounds();
            int xMin = Math.max(0, bounds.x), yMin = Math.max(0, bounds.y);
            int xMax = Math.min(width, bounds.x + bounds.width + 1);
            int yMax = Math.min(height, bounds.y + bounds.height + 1);
            for (int y = yMin; y < yMax; y++) {
                for (int x = xMin; x < xMax; x++) {
                    region[y * width + x] = isInRoi(roi, x, y);
                }
            }
        }
        return region;
    }

    /**
     * @return The kept pixels of the validated ROIs: inside an inner ROI (anywhere when there is
     *         none) and outside every outer ROI; <code>null</code> when no ROI is validated
     */
    public boolean[] getValidatedRegion(IJRoiManager roiManager, int width, int height) {
        boolean[] kept = null;
        if (roiManager != null) {
            List<Roi> inner = roiManager.getInnerRois();
            List<Roi> outer = roiManager.getOuterRois();
            if (!inner.isEmpty() || !outer.isEmpty()) {
                kept = new boolean[width * height];
                if (inner.isEmpty()) {
                    Arrays.fill(kept, true);
                } else {
                    for (Roi roi : inner) {
                        or(kept, getRoiRegion(roi, width, height));
                    }
                }
                for (Roi roi : outer) {
                    boolean[] region = getRoiRegion(roi, width, height);
                    for (int i = 0; i < kept.length; i++) {
                        kept[i] &= !region[i];
                    }
                }
            }
        }
        return kept;
    }

    private static void or(boolean[] target, boolean[] other) {
        for (int i = 0; i < target.length; i++) {
            target[i] |= other[i];
        }
    }

    /**
     * Makes a mask from the validated ROIs; when none is validated, from the handled ROI.
     * 
     * @return The mask, or <code>null</code> when there is no ROI to take
     */
    public Mask setAsMask(IJRoiManager roiManager, int width, int height, int maskId) {
        Mask mask = null;
        if ((roiManager != null) && (width > 0) && (height > 0)) {
            boolean[] kept = getValidatedRegion(roiManager, width, height);
            if ((kept == null) && (roiManager.getRoi() != null)) {
                kept = getRoiRegion(roiManager.getRoi(), width, height);
            }
            if (kept != null) {
                mask = buildMask(kept, width, height, "Mask " + maskId);
            }
        }
        return mask;
    }

    /**
     * Masks the region of the validated ROIs in addition to the current mask.
     */
    public Mask addToMask(Mask current, IJRoiManager roiManager, int width, int height, int maskId) {
        Mask mask = null;
        boolean[] kept = getValidatedRegion(roiManager, width, height);
        if (kept != null) {
            boolean[] value = copyOrFill(current, width, height);
            for (int i = 0; i < value.length; i++) {
                value[i] &= kept[i];
            }
            mask = buildMask(value, width, height, current == null ? "Mask " + maskId : current.getName());
        }
        return mask;
    }

    /**
     * Unmasks the region of the inner validated ROIs.
     */
    public Mask removeFromMask(Mask current, IJRoiManager roiManager, int width, int height, int maskId) {
        Mask mask = null;
        if ((current != null) && (roiManager != null)) {
            boolean[] value = copyOrFill(current, width, height);
            for (Roi roi : roiManager.getInnerRois()) {
                or(value, getRoiRegion(roi, width, height));
            }
            for (Roi roi : roiManager.getOuterRois()) {
                or(value, getRoiRegion(roi, width, height));
            }
            mask = buildMask(value, width, height, current.getName());
        }
        return mask;
    }

    /**
     * Combines a loaded mask with the current one.
     * 
     * @param current The current mask, may be <code>null</code>
     * @param addToCurrentMask Whether the loaded mask adds to the current one (pixels masked by
     *            either stay masked)
     * @param loaded The loaded mask
     * @return The resulting mask, or <code>null</code> when the masks do not combine
     */
    public Mask loadMask(Mask current, boolean addToCurrentMask, Mask loaded) {
        Mask result;
        if (loaded == null) {
            result = null;
        } else if (!addToCurrentMask || (current == null)) {
            result = loaded;
        } else if ((current.getWidth() != loaded.getWidth()) || (current.getHeight() != loaded.getHeight())) {
            result = null;
        } else {
            boolean[] value = current.getValue().clone();
            boolean[] other = loaded.getValue();
            for (int i = 0; i < value.length; i++) {
                value[i] &= other[i];
            }
            result = buildMask(value, current.getWidth(), current.getHeight(), current.getName() + " + "
                    + loaded.getName());
        }
        return result;
    }

    /**
     * @param sector The sector
     * @param width The image width
     * @param height The image height
     * @param pixelCenter Whether pixels are tested at their centre rather than their corner
     * @return The mask keeping the pixels in the sector, or <code>null</code> for no sector
     */
    public Mask updateSectorMask(MathematicSector sector, int width, int height, boolean pixelCenter) {
        Mask mask = null;
        if ((sector != null) && (width > 0) && (height > 0)) {
            double shift = pixelCenter ? 0.5 : 0;
            boolean[] value = new boolean[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    value[y * width + x] = sector.contains(x + shift, y + shift);
                }
            }
            mask = buildMask(value, width, height, sector.getTypeName());
        }
        return mask;
    }

    protected boolean[] copyOrFill(Mask mask, int width, int height) {
        boolean[] value;
        if ((mask != null) && (mask.getWidth() == width) && (mask.getHeight() == height)) {
            value = mask.getValue().clone();
        } else {
            value = new boolean[width * height];
            Arrays.fill(value, true);
        }
        return value;
    }

    protected Mask buildMask(boolean[] value, int width, int height, String name) {
        Mask mask;
        try {
            mask = new Mask(value, width, height, name);
        } catch (MaskException e) {
            mask = null;
        }
        return mask;
    }
}
