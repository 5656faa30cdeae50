package fr.ixsario.fusion.image.processor.image;

/**
 * A {@link AbstractDiffractionDiagramHighlighter} that highlights 2theta values
 * using 2theta values
 * 
 * 
 */
public class TwoThetaDiffractionDiagramHighlighter extends AbstractDiffractionDiagramHighlighter {

    /**
     * Name of commande handled by this processor
     */
    public static final String COMMAND = "TwoThetaDiffraction";

    @Override
    public String getCommandName() {
	return COMMAND;
    }

    @Override
    protected boolean isValidTwoTheta(double twoTheta) {
	// 2theta values are expected to be radians, and stored values are
	// degrees.
	// So transform two theta degree
	boolean valid = false;
	double degree = Math.toDegrees(twoTheta);
	double[] values = this.values;
	double margin = valueMargin;
	if (values != null) {
	    for (double val : values) {
		// A NaN angle never matches. The window is inclusive: val 30 with margin 0.5 accepts 29.5
		// to 30.5 degrees. Null values always give false.
		if (!Double.isNaN(degree)) {
		    if ((val - margin <= degree) && (degree <= val + margin)) {
			valid = true;
			break;
		    }
		}
	    }
	}
	return valid;
    }

}
