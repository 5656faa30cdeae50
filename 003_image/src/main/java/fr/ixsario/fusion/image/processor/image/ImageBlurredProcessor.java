/*
 * Keeps a running pixel sum of images across the positions of a stack and publishes the total once
 * the last position is reached. doDefaultAction adds the current image only when the stack
 * position differs from the one last added, accumulating into computedData. setStackShape and
 * setSelected reset the sum. Positions must be set through setPositions before each call, so that
 * repeated frames and completion are detected.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.data.target.IStackShapeTarget;
import fr.ixsario.data.target.scalar.IBooleanTarget;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageBlurredProcessor extends AbstractImageProcessor implements IStackShapeTarget,
        IPositionTarget, IBooleanTarget {

    public final static String SUM_COMMAND_NAME = "ImageSum";

    /**
     * Running sum: null until the first image is added, then reused and added to in place.
     */
    private FlatData computedData = null;
    protected int[] positions = null;
    /**
     * Copy of the positions at the last addition, used to skip adding the same frame twice.
     */
    protected int[] lastTreatedPosition;
    protected int[] shape = null;

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        blurred(safelyExtractImageData());
    }

    /**
     * A new stack shape discards the running sum and position history.
     */
    public void setStackShape(int[] shape) {
        computedData = null;
        positions = null;
        lastTreatedPosition = null;
        this.shape = shape;
    }

    @Override
    public String getCommandName() {
        return SUM_COMMAND_NAME;
    }

    private void blurred(FlatData toblurred) {
        // Summation runs only when no image thread is active; otherwise it only logs a warning.
        if (getCurrentImageThread() == null) {
            // set MacroSource
            try {
                macroSource.setData(RoiAndPluginUtil.plugInFilterToString(getCommandName(), null));
            } catch (Exception e) {
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE,
                        "Could not set macroSource", e);
            }

            if (toblurred != null && !ObjectUtils.sameObject(positions, lastTreatedPosition)) {
                // Cloned so that later changes to the array passed to setPositions don't alter
                // this record.
                lastTreatedPosition = positions == null ? null : positions.clone();
                double[] imageData = (double[]) toblurred.getValue();
                FlatData data = computedData;
                if (data == null) {
                    data = new FlatData(toblurred.getRealShape(), new double[imageData.length]);
                }
                int[] shape = data.getRealShape();
                // An image whose shape differs from the running sum is not added.
                if (ObjectUtils.sameObject(shape, toblurred.getRealShape())) {
                    double[] valueToUpdate = ((double[]) data.getValue());
                    if (valueToUpdate.length == imageData.length) {
                        for (int i = 0; i < imageData.length; i++) {
                            valueToUpdate[i] += imageData[i];
                        }
                        setData(data);
                        // Publishes only when ArrayUtils.isMaxPosition reports the current
                        // positions as the last of the stack shape. Copies keep the running buffer
                        // separate from what listeners receive.
                        if (ArrayUtils.isMaxPosition(this.shape, positions)) {
                            notifyChangeImageData(new FlatData(shape.clone(),
                                    valueToUpdate.clone()));
                        }
                    }
                }
            }
        } else {
            Logger.getLogger(computeApplicationId()).log(Level.WARNING,
                    "Could not sum with multi-threading");
        }
    }

    protected void setData(FlatData data) {
        computedData = data;
    }

    @Override
    public boolean isSelected() {
        // don't care
        return false;
    }

    /**
     * Any call, true or false, clears the sum; isSelected always reports false.
     */
    public void setSelected(boolean bool) {
        // resets the accumulated data
        resetData();
    }

    public int[] getPositions() {
        return positions;
    }

    public void setPositionAt(int shapeIndex, int position) {
        // XXX implement this method?
    }

    public void setPositions(int... positions) {
        this.positions = positions;
    }

    /**
     * Clearing lastTreatedPosition lets the current frame be added again after a reset.
     */
    protected void resetData() {
        computedData = null;
        lastTreatedPosition = null;
    }

}
