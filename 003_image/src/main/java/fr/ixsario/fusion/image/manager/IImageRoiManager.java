package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.target.IScanTarget;

/**
 * Knows the part of the images (the image ROI) to read: its desired position and size, and the
 * size of the whole images. An unset width or height means "up to the image edge".
 */
public interface IImageRoiManager extends IScanTarget {

    public int getRoiX();

    public int getRoiZ();

    public int getRoiWidth();

    public int getRoiHeight();

    public boolean isRoiXSet();

    public boolean isRoiZSet();

    public boolean isRoiWidthSet();

    public boolean isRoiHeightSet();

    public int getOriginalImageWidth();

    public int getOriginalImageHeight();

    /**
     * @param x The desired x origin (0 or less: unset).
     * @param z The desired z origin (0 or less: unset).
     * @param width The desired width (less than 1: unset).
     * @param height The desired height (less than 1: unset).
     */
    public void setDesiredRoi(int x, int z, int width, int height);

    public void setDesiredRoiX(int x);

    public void setDesiredRoiZ(int z);

    public void setDesiredRoiWidth(int width);

    public void setDesiredRoiHeight(int height);

}
