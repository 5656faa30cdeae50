package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.data.source.BasicDataSource;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.processor.AbstractProcessor;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.NumberArrayUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the processors that change the current image. The image is read from the image context
 * of the current thread, or else from the viewer; the changed image goes back to that context, or
 * else to the viewer through {@link #getImageSource()}.
 */
public abstract class AbstractImageProcessor extends AbstractProcessor implements IImageProcessor {

    protected final AbstractDataSource<FlatData> imageSource;
    protected final AbstractDataSource<String> imageNameSource;

    public AbstractImageProcessor() {
        super();
        imageSource = new BasicDataSource<FlatData>(null);
        ((BasicDataSource<FlatData>) imageSource).setIgnoreDuplicationTest(true);
        imageNameSource = new BasicDataSource<String>(null);
    }

    @Override
    public AbstractDataSource<FlatData> getImageSource() {
        return imageSource;
    }

    @Override
    public AbstractDataSource<String> getImageNameSource() {
        return imageNameSource;
    }

    /**
     * @return A copy of the current image as <code>double[]</code> with its {rows, columns} shape, or
     *         <code>null</code>.
     */
    protected FlatData safelyExtractImageData() {
        FlatData result = null;
        try {
            IRoiImageViewer viewer = getMaskedImageViewer();
            if (viewer instanceof IImageContext) {
                result = getDoubleFlatDataInContext((IImageContext) viewer);
            } else if (viewer != null) {
                Object value = viewer.getValue();
                int dimX = viewer.getDimX(), dimY = viewer.getDimY();
                double[] image = value == null ? null : NumberArrayUtils.extractDoubleArray(value, true);
                if ((image != null) && (image.length == dimX * dimY)) {
                    result = new FlatData(new int[] { dimY, dimX }, image);
                }
            }
        } catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Failed to read image data", e);
        }
        return result;
    }

    /**
     * Sends the changed image to the image context of the current thread, or else to the viewer.
     */
    protected void notifyChangeImageData(FlatData data) {
        IRoiImageViewer viewer = getMaskedImageViewer();
        notifyChangeImageData(data, viewer instanceof IImageContext ? (IImageContext) viewer : null);
    }

    /**
     * Sends the changed image to the given context, or to the viewer when it is <code>null</code>.
     */
    protected void notifyChangeImageData(FlatData data, IImageContext context) {
        if (context != null) {
            context.setFlatData(data);
        } else {
            try {
                imageSource.setData(data);
            } catch (Exception e) {
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set imageSource", e);
            }
        }
    }

}
