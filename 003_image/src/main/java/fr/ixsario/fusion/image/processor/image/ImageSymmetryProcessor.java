/*
 * Mirrors the current image about the axis chosen at construction and publishes the result. The
 * command is recorded into macroSource first. The flat pixels are then reshaped to a 2-D array
 * using the real shape, passed to MatrixSymmetry.symmetry, and flattened back under the same
 * shape.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.data.filter.MatrixSymmetry;
import fr.ixsario.lib.project.data.FlatData;
import fr.ixsario.lib.project.math.ArrayUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageSymmetryProcessor extends AbstractImageProcessor {

	/**
	 * Chooses both the recorded command name and the axis index passed to MatrixSymmetry.
	 */
	private final boolean verticalAxis;
	public static final String VERTICAL_SYMMETRY_COMMAND_NAME = "ImageSymmetryZAxis";
	public static final String HORIZONTAL_SYMMETRY_COMMAND_NAME = "ImageSymmetryXAxis";

	public ImageSymmetryProcessor(boolean type) {
		super();
		verticalAxis = type;
	}

	@Override
	public boolean hasDefaultAction() {
		return true;
	}

	@Override
	public void doDefaultAction() {
		symmetry();
	}

	public void symmetry() {
		try {
			macroSource.setData(RoiAndPluginUtil
					.plugInFilterToString(
							verticalAxis ? VERTICAL_SYMMETRY_COMMAND_NAME : HORIZONTAL_SYMMETRY_COMMAND_NAME, 
							 null));
		} catch (Exception e) {
			Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Could not set macroSource", e);
		}		
	    // Axis index expected by MatrixSymmetry: 1 for the vertical axis, 0 for the horizontal one
	    int axis = verticalAxis ? 1 : 0;
		FlatData data = safelyExtractImageData();
		if (data != null) {
		    double[] imageData = (double[]) data.getValue();
		    boolean changed = false;      
		    // If the conversion to 2-D returns null, the image is left alone and nothing is
		    // published.
		    double[][] toTransform = (double[][]) ArrayUtils.convertArrayDimensionFrom1ToN(imageData, data.getRealShape());
		    if (toTransform != null) {
		    	try {
		    		toTransform = (double[][]) MatrixSymmetry.symmetry(toTransform, axis);
		    		imageData = (double[]) ArrayUtils.convertArrayDimensionFromNTo1(toTransform);
		    		if (imageData == null) {
		    			data = null;
		    		} else {
		    			// Mirroring keeps the dimensions, so the original real shape is reused.
		    			data = new FlatData(data.getRealShape(), imageData);
		    		}
		    		// Set after any successful symmetry call. A null flattened result is therefore
		    		// published as null data.
		    		changed = true;
		    	} catch (Exception e) {
		    		// On an exception, changed stays false and no notification is sent.
		    		Logger.getLogger(computeApplicationId()).log(Level.SEVERE, "Failed to compute image symmetry", e);
		    	}
		    }
		    if (changed) {
		    	notifyChangeImageData(data);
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
