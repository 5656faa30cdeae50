/*
 * Highlights diffraction positions whose scattering vector q lies within valueMargin of any
 * configured value. The q value is computed from a 2theta angle in radians and the wavelength.
 * isValid stores the acquisition wavelength in lambda once the superclass check passes, and
 * isValidTwoTheta reads that stored lambda. A NaN wavelength makes isValid return false.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.Arrays;

/**
 * A {@link AbstractDiffractionDiagramHighlighter} that highlights 2theta values
 * using q values
 * 
 * 
 */
public class QDiffractionDiagramHighlighter extends AbstractDiffractionDiagramHighlighter {

    /**
     * Copies the default property names into an array with one extra slot, which the static block
     * fills with "WaveLength".
     */
    public static final String[] PROPERTIES_TO_CHECK = Arrays
	    .copyOf(DEFAULT_PROPERTIES_TO_CHECK, DEFAULT_PROPERTIES_TO_CHECK.length + 1);
    static {
	PROPERTIES_TO_CHECK[DEFAULT_PROPERTIES_TO_CHECK.length] = "WaveLength";
    }

    /**
     * wave length
     */
    protected double lambda;

    /**
     * Name of commande handled by this processor
     */
    public static final String COMMAND = "QDiffraction";

    @Override
    public String getCommandName() {
	return COMMAND;
    }

    @Override
    protected boolean isValidTwoTheta(double twoTheta) {
	boolean valid = false;
	// A NaN q skips the search and the angle is rejected. Example: with values {2.0} and margin
	// 0.1, a q of 2.05 is accepted and a q of 2.2 is not.
	double q = CalculationTools.getQFrom2ThetaRadians(twoTheta, lambda);
	if (!Double.isNaN(q)) {
	    double[] values = this.values;
	    double margin = valueMargin;
	    if (values != null) {
		for (double val : values) {
		    if ((val - margin <= q) && (q <= val + margin)) {
			valid = true;
			break;
		    }
		}
	    }
	}
	return valid;
    }

    @Override
    protected boolean isValid(IAcquisitionDataManager acquisitionDataManager) {
	boolean valid = super.isValid(acquisitionDataManager);
	if (valid) {
	    lambda = acquisitionDataManager.getWaveLength();
	    valid = !Double.isNaN(lambda);
	} else {
	    lambda = Double.NaN;
	}
	return valid;
    }

}
