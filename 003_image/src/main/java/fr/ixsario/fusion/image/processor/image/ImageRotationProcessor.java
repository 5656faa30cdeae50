/*
 * Rotates the current image in the direction chosen at construction and publishes the rotated
 * image. The command is first recorded into macroSource. The flat pixel array is then turned by
 * ArrayUtils.flatMatrixRotation and re-wrapped with its two dimensions swapped.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageRotationProcessor extends AbstractImageProcessor {

	public static final String POSITIVE_ROTATION_COMMAND_NAME = "ImagePositiveRotation";
	public static final String NEGATIVE_ROTATION_COMMAND_NAME = "ImageNegativeRotation";

	/**
	 * Chooses both the recorded command name and the direction flag passed to flatMatrixRotation.
	 */
	private final boolean positive;

	public ImageRotationProcessor(boolean positive) {
		super();
		this.positive = positive;
	}

	@Override
	public boolean hasDefaultAction() {
		return true;
	}

	@Override
	public void doDefaultAction() {
		rotation();
	}

	public void rotation() {
		// A failure to record the macro is only logged. The rotation still runs afterwards.
		try {
			macroSource.setData(RoiAndPluginUtil
					.plugInFilterToString(
							positive ? POSITIVE_ROTATION_COMMAND_NAME : NEGATIVE_ROTATION_COMMAND_NAME,
							 null));
		} catch (Exception e) {
			Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
		}
		FlatData data = safelyExtractImageData();
		if (data != null) {
		    double[] imageData = (double[]) data.getValue();     
		    if (imageData != null) {
		    	int dimX, dimY;
		    	int[] shape;
		    	boolean changed = false;
		    	try {
		    		shape = data.getRealShape();
		    		// A shape that is not two-dimensional falls back to 0 by 0 dimensions.
		    		if (shape == null || shape.length != 2) {
		    			dimX = 0;
		    			dimY = 0;
		    		} else {
		    			// The real shape is read as {rows, columns}. A shape of {3, 4} gives dimY
		    			// 3 and dimX 4, and the result is built with shape {4, 3}.
		    			dimX = shape[1];
		    			dimY = shape[0];
		    		}
			    	imageData = (double[]) ArrayUtils.flatMatrixRotation(imageData, dimY, dimX, positive);
			    	// A null rotation result means no notification is sent. Exceptions are logged
			    	// by the catch below without notifying.
			    	if (imageData == null) {
			    		data = null;
			    	} else {
			    		data = new FlatData(new int[] {dimX, dimY}, imageData);
			    		changed = true;
			    	}
			    	if (changed) {
			    		notifyChangeImageData(data);
			    	}
		    	} catch (Exception e) {
		    		Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Failed to compute image rotation", e);
		    	}
		    }
		}
	}

	@Override
	public String getCommandName() {
		return null;
	}

	@Override
	public boolean isThreadSafe() {
		return true;
	}

}
