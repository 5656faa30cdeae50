/*
 * Declares shared constants for processors: a psi coordinate array built with NumberArrayUtils and
 * the names of properties to check.
 */
package fr.ixsario.fusion.image.processor;

import fr.ixsario.lib.project.math.NumberArrayUtils;

public interface I2ThetaPsiProcessor extends IProcessor {

    public final static double[] PSI_COORDINATE = NumberArrayUtils.buildArray(0, 1, 360);
    public final static String[] PROPERTIES_TO_CHECK = new String[] { "X0", "Z0", "EncoderDelta", "Delta0", "Gamma0",
            "PixelSize", "XBin", "Distance", "Bias" };

}
