/*
 * Replaces pixels lying outside [min, max] according to a LimitType for each bound, then logs how
 * many pixels fell below and above. The call and its parameters are recorded into macroSource
 * before the pixels are changed. A new image is published only if at least one pixel was out of
 * range. The one-argument-pair threshold clamps low values to min and turns high values into NaN.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.image.processor.IThresholdProcessor;
import fr.ixsario.lib.project.data.FlatData;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageThresholdProcessor extends AbstractImageProcessor implements IThresholdProcessor {

	public enum LimitType {
		NO_DATA, LIMIT, ZERO;
		/**
		 * Matches a constant name ignoring case, so "zero" gives ZERO. Null or unknown text
		 * returns defaultValue.
		 */
		public static LimitType parseLimitType(String toParse, LimitType defaultValue) {
			LimitType result = defaultValue;
			if (toParse != null) {
				for (LimitType type : values()) {
					if (type.toString().equalsIgnoreCase(toParse)) {
						result = type;
						break;
					}
				}
			}
			return result;
		}
	}

	public static final String COMMAND_NAME = "ImageThreshold";

	public static final LimitType DEFAULT_MIN_TREATMENT = LimitType.LIMIT;
	public static final LimitType DEFAULT_MAX_TREATMENT = LimitType.NO_DATA;

	public static final String MINIMUM_TYPE = "minType";
	public static final String MAXIMUM_TYPE = "maxType";

	@Override
	public boolean hasDefaultAction() {
		return false;
	}

	@Override
	public void doDefaultAction() {
		// Nothing to do
	}

	@Override
	public void threshold(double min, double max) {
		threshold(min, max, DEFAULT_MIN_TREATMENT, DEFAULT_MAX_TREATMENT);
	}

	public void threshold(double min, double max, LimitType minType, LimitType maxType) {
		String applicationId = computeApplicationId();
		try {
			// The four parameters are joined by commas inside one pair of parentheses and recorded
			// with COMMAND_NAME.
			StringBuilder paramBuilder = new StringBuilder("(");
			addParameter("minimum", min, paramBuilder).append(",");
			addParameter("maximum", max, paramBuilder).append(",");
			addParameter(MINIMUM_TYPE, minType, paramBuilder).append(",");
			addParameter(MAXIMUM_TYPE, maxType, paramBuilder).append(")");
			macroSource.setData(RoiAndPluginUtil.plugInFilterToString(COMMAND_NAME, paramBuilder.toString()));
		} catch (Exception e) {
			Logger.getLogger(applicationId).log(Level.SEVERE, "Could not set macroSource", e);
		}	
	    FlatData data = safelyExtractImageData();
	    int underMin = 0;
	    int aboveMax = 0;
	    if (data != null) {
	    	// The extracted array is modified in place and then wrapped in a new FlatData with the
	    	// same shape.
	    	double[] imageData = (double[]) data.getValue();
	    	boolean changed = false;
	    	for (int i = 0; i < imageData.length; i++) {
	    		// A NaN bound never matches, because any comparison with NaN is false, so that
	    		// side changes and counts nothing. With min 10, max 100, LIMIT and NO_DATA, 5
	    		// becomes 10, 150 becomes NaN and 50 stays.
	    		if (imageData[i] < min) {
	    			underMin++;
	    			treatOutOfLimit(imageData, i, min, minType);
	    			changed = true;
	    		}
	    		// Tested on the value left by the min treatment. With min 10, max 5 and LIMIT on
	    		// both sides, a 3 becomes 10 and then 5, and is counted in both totals.
	    		if (imageData[i] > max) {
	    			aboveMax++;
	    			treatOutOfLimit(imageData, i, max, maxType);
	    			changed = true;
	    		}
	    	}
	    	if(changed) {
	    		data = new FlatData(data.getRealShape(), imageData);
	    		notifyChangeImageData(data);
	    	}
	    }
	    
	    StringBuilder builder = new StringBuilder();
	    // A NaN bound omits its count line. messageManager must be set, because both format
	    // strings are read from it.
	    if (!Double.isNaN(min)) {
	    	builder.append(String.format(messageManager.getMessage("ImPro.Image.Count.Min"), underMin));
	    }
	    if (!Double.isNaN(max)) {
	    	if (builder.length() > 0) {
	    		builder.append("\n");
	    	}
	    	builder.append(String.format(messageManager.getMessage("ImPro.Image.Count.Max"), aboveMax));
	    }
	    Logger.getLogger(applicationId).log(Level.INFO, builder.toString());
	}
	
	protected void treatOutOfLimit(double[] array, int index, double limit, LimitType limitType) {
		// limitType must not be null, because a switch on a null enum throws NullPointerException.
		switch (limitType) {
		case NO_DATA:
			array[index] = Double.NaN;
			break;

		case LIMIT:
			array[index] = limit;
			break;

		case ZERO:
			array[index] = 0;
			break;

		default:
			break;
		}
	}

	@Override
	public String getCommandName() {
		return COMMAND_NAME;
	}

	@Override
	public boolean isThreadSafe() {
		return true;
	}

}
