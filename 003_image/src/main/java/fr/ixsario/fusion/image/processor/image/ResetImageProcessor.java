/*
 * Restores an image viewer's data to its original values, and also accepts number matrices as a
 * target. setNumberMatrix and setFlatNumberMatrix store incoming data in the data field.
 * doDefaultAction records the reset macro, then takes the origin data from the viewer when the
 * viewer is an IImageContext, or the stored data otherwise. It passes that data, rebuilt as a new
 * FlatData, to notifyChangeImageData. The width and height getters read the stored shape, which is
 * ordered height then width.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.target.matrix.INumberMatrixTarget;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link IImageProcessor} targeting number matrixes that resets images to
 * their original data
 * 
 * 
 */
public class ResetImageProcessor extends AbstractImageProcessor implements INumberMatrixTarget {

    public static final String RESET_COMMAND_NAME = "ResetImage";
    /**
     * Last matrix received through the setters, held as a {height, width} shape plus flat values;
     * null when there is none or the input was not two-dimensional.
     */
    private FlatData data;

    public ResetImageProcessor() {
        super();
        data = null;
    }

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        // build macro associated to default behavior
        try {
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(RESET_COMMAND_NAME, null));
        } catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE,
                    "Could not set macroSource", e);
        }
        // execute default action
        try {
            // Without a masked image viewer, data stays null and nothing is changed.
            FlatData data = null;
            IImageContext contextImg = null;
            IRoiImageViewer imageViewer = getMaskedImageViewer();
            if (imageViewer != null) {
                if (imageViewer instanceof IImageContext) {
                    contextImg = (IImageContext) imageViewer;
                    data = contextImg.getFlatDataOrigin();
                } else {
                    data = this.data;
                }
            }
            if (data != null) {
                // Builds a new FlatData from the source's real shape and values before notifying;
                // contextImg is still null when the viewer is not an IImageContext.
                data = new FlatData(data.getRealShape(), data.getValue());
                notifyChangeImageData(data, contextImg);
            }
        } catch (Exception e) {
            Logger.getLogger(computeApplicationId()).log(Level.SEVERE,
                    "Failed to compute image rotation", e);
        }

    }

    @Override
    public boolean isPreferFlatValues(Class<?> concernedDataClass) {
        // always prefers flat values
        return true;
    }

    @Override
    public int getMatrixDataWidth(Class<?> concernedDataClass) {
        FlatData data = this.data;
        // Shape index 1 holds the width; the result is 0 when no data is stored.
        return (data == null ? 0 : data.getRealShape()[1]);
    }

    @Override
    public int getMatrixDataHeight(Class<?> concernedDataClass) {
        FlatData data = this.data;
        return (data == null ? 0 : data.getRealShape()[0]);
    }

    @Override
    public Object[] getNumberMatrix() {
        // Always returns null; this target only receives matrices.
        return null;
    }

    @Override
    public void setNumberMatrix(Object[] value) {
        int shape[] = ArrayUtils.recoverShape(value);
        // Only input whose recovered shape has exactly two dimensions is kept, flattened to one
        // dimension; anything else, including a null shape, clears the stored data.
        if ((shape == null) || (shape.length != 2)) {
            data = null;
        } else {
            data = new FlatData(shape, ArrayUtils.convertArrayDimensionFromNTo1(value));
        }
    }

    @Override
    public Object getFlatNumberMatrix() {
        return null;
    }

    @Override
    public void setFlatNumberMatrix(Object value, int width, int height) {
        if (value == null) {
            data = null;
        } else {
            // Stored as {height, width}, matching getMatrixDataHeight reading index 0. Example:
            // width 5 and height 3 give the shape {3, 5}.
            data = new FlatData(new int[] { height, width }, value);
        }
    }

    @Override
    public String getCommandName() {
        return RESET_COMMAND_NAME;
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

}
