/*
 * Adds the images of a stack into one running sum, with one image per stack position. The sum is
 * published only when the position reaches the last one of the stack shape. The positions and the
 * stack shape arrive through the target setters, and each default action adds the currently
 * extracted image. setStackShape and setSelected discard any partial sum.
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

public class ImageSumProcessor extends AbstractImageProcessor implements IStackShapeTarget, IPositionTarget, IBooleanTarget {

	public static final String SUM_COMMAND_NAME = "ImageSum";

	/**
	 * Running sum. After the first image, the same buffer is updated in place on every call.
	 */
	private FlatData computedData = null;
	protected int[] positions = null;
	/**
	 * Copy of the positions of the last image added. A call at the same positions is skipped, so
	 * one position is not counted twice.
	 */
	protected int[] lastTreatedPosition;
	protected int[] shape = null;


	@Override
	public boolean hasDefaultAction() {
		return true;
	}

	@Override
	public void doDefaultAction() {
		sum(safelyExtractImageData());
	}

	/**
	 * A new stack shape starts a fresh sum and forgets the current positions.
	 */
	public void setStackShape(int[] shape) {
		resetData();
		positions = null;
		this.shape = shape;
	}

	@Override
	public String getCommandName() {
		return SUM_COMMAND_NAME;
	}

	private void sum(FlatData toAdd) {
		// Summing runs only when no image thread is active. Otherwise a warning is logged and
		// nothing is added.
		if (getCurrentImageThread() == null) {
			try {
				macroSource.setData(RoiAndPluginUtil.plugInFilterToString(getCommandName(), null));
			} catch (Exception e) {
				Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
			}

			if (toAdd != null && !ObjectUtils.sameObject(positions, lastTreatedPosition)) {
				// Cloned because setPositions keeps the caller's array as is, and later changes to
				// it would otherwise alter the record.
				lastTreatedPosition = positions == null ? null : positions.clone();
				double[] imageData = (double[]) toAdd.getValue();
				FlatData data = computedData;			
				if (data == null) {
					// The first image starts a zero-filled buffer with that image's shape and
					// length.
					data = new FlatData(toAdd.getRealShape(), new double[imageData.length]);
				}
				int[] shape = data.getRealShape();
				// An image whose shape or length differs from the running sum is ignored without
				// any message.
				if (ObjectUtils.sameObject(shape, toAdd.getRealShape())) {
					double[] valueToUpdate = (double[]) data.getValue();
					if (valueToUpdate.length == imageData.length) {
						for (int i = 0; i < imageData.length; i++) {
							valueToUpdate[i] += imageData[i];
						}
						setData(data);
						// Only notify once the last stack position has been added
						if (ArrayUtils.isMaxPosition(this.shape, positions)) {
							// Copies are published, so receivers never share the buffer that later
							// positions keep adding to.
							notifyChangeImageData(new FlatData(shape.clone(), valueToUpdate.clone()));
						}
					}
				}
			}

		} else {
			Logger.getLogger(computeApplicationId()).log(Level.WARNING, "Could not sum with multi-threading");
		}
	}

	protected void setData(FlatData data) {
		computedData = data;
	}

	@Override
	public boolean isSelected() {
		return false;
	}

	/**
	 * Any selection change, true or false, clears the partial sum.
	 */
	public void setSelected(boolean bool) {
		resetData();
	}

	public int[] getPositions() {
		return positions;
	}

	public void setPositionAt(int shapeIndex, int position) {
	}

	public void setPositions(int... positions) {
		this.positions = positions;
	}

	protected void resetData() {
		computedData = null;
		lastTreatedPosition = null;
	}

}
