package fr.ixsario.fusion.image.manager;

import fr.ixsario.cdma.box.data.scan.ScanData;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.lib.project.data.FlatData;

/**
 * The {@link IImageRoiManager} of the image program. The size of the whole images is read from the
 * first image of the scan it is given. The ROI it gives is the desired one, kept inside the images.
 */
public class ImageRoiManager implements IImageRoiManager {

    protected volatile int desiredX, desiredZ, desiredWidth, desiredHeight;
    protected volatile int imageWidth, imageHeight;
    protected volatile ImageManager imageManager;

    public ImageRoiManager() {
        desiredX = 0;
        desiredZ = 0;
        desiredWidth = -1;
        desiredHeight = -1;
        imageWidth = 0;
        imageHeight = 0;
    }

    @Override
    public void setScan(ScanData scan) {
        int width = 0, height = 0;
        if (scan != null) {
            int[] shape = scan.getStackShape();
            int[] first = new int[shape == null ? 0 : shape.length];
            // -1 as size reads the whole image
            FlatData image = scan.getImageROIAt(0, 0, -1, -1, first);
            int[] imageShape = image == null ? null : image.getRealShape();
            if ((imageShape != null) && (imageShape.length > 1)) {
                // {rows, columns}: rows run along z, columns along x
                height = imageShape[imageShape.length - 2];
                width = imageShape[imageShape.length - 1];
            }
        }
        imageWidth = width;
        imageHeight = height;
    }

    /**
     * Keeps a value between 0 and max - 1 (max of 0 or less: no bound).
     */
    protected static int clampOrigin(int value, int max) {
        int result = Math.max(value, 0);
        if (max > 0) {
            result = Math.min(result, max - 1);
        }
        return result;
    }

    /**
     * The desired size, or what remains of the image from the origin when unset or too large; -1
     * when the image size is not known and the size is unset.
     */
    protected static int computeSize(int desired, int origin, int max) {
        int result;
        if (max > 0) {
            int available = max - origin;
            result = desired > 0 ? Math.min(desired, available) : available;
        } else {
            result = desired > 0 ? desired : -1;
        }
        return result;
    }

    @Override
    public int getRoiX() {
        return clampOrigin(desiredX, imageWidth);
    }

    @Override
    public int getRoiZ() {
        return clampOrigin(desiredZ, imageHeight);
    }

    @Override
    public int getRoiWidth() {
        return computeSize(desiredWidth, getRoiX(), imageWidth);
    }

    @Override
    public int getRoiHeight() {
        return computeSize(desiredHeight, getRoiZ(), imageHeight);
    }

    @Override
    public boolean isRoiXSet() {
        return desiredX > 0;
    }

    @Override
    public boolean isRoiZSet() {
        return desiredZ > 0;
    }

    @Override
    public boolean isRoiWidthSet() {
        return desiredWidth > 0;
    }

    @Override
    public boolean isRoiHeightSet() {
        return desiredHeight > 0;
    }

    @Override
    public int getOriginalImageWidth() {
        return imageWidth;
    }

    @Override
    public int getOriginalImageHeight() {
        return imageHeight;
    }

    @Override
    public void setDesiredRoi(int x, int z, int width, int height) {
        desiredX = x;
        desiredZ = z;
        desiredWidth = width;
        desiredHeight = height;
        // the current image is read again in the new ROI
        ImageManager manager = imageManager;
        if (manager != null) {
            manager.setPositions(manager.getPositions());
        }
    }

    /**
     * @param imageManager The manager that reads the current image again when the desired ROI is
     *            set
     */
    public void setImageManager(ImageManager imageManager) {
        this.imageManager = imageManager;
    }

    @Override
    public void setDesiredRoiX(int x) {
        desiredX = x;
    }

    @Override
    public void setDesiredRoiZ(int z) {
        desiredZ = z;
    }

    @Override
    public void setDesiredRoiWidth(int width) {
        desiredWidth = width;
    }

    @Override
    public void setDesiredRoiHeight(int height) {
        desiredHeight = height;
    }

    @Override
    public void addMediator(Mediator<?> mediator) {
        // nothing to do
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        // nothing to do
    }

}
