// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): azimuthal profile of
// a ring of constant Q.
package fr.ixsario.numericalcomputing.tools.abscissa;

import fr.ixsario.numericalcomputing.tools.SigmaType;

/**
 * Azimuthal profile of the ring of pixels whose Q (&aring;<sup>-1</sup>, computed with the
 * wavelength given to the pixel computation) lies within <code>constantValue &plusmn;
 * constantDelta</code>. See {@link TwoThetaConstCalculator}.
 */
public class QConstCalculator extends TwoThetaConstCalculator {

    public QConstCalculator(double constantValue, double constantDelta, double psiStep, double distance,
            double cosDelta, double sinDelta, double cosGamma, double sinGamma, double lambda, double gain,
            double detectorBasedUncertainty, SigmaType sigmaType) {
        super(constantValue, constantDelta, psiStep, distance, cosDelta, sinDelta, cosGamma, sinGamma, lambda, gain,
                detectorBasedUncertainty, sigmaType, true);
    }

}
