// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): a beam centre chosen on a
// target's side.
package fr.ixsario.cdma.box.target.info;

import fr.ixsario.data.target.ITarget;
import fr.ixsario.data.target.information.TargetInformation;

/**
 * A beam centre chosen on a target's side: <code>{x, z}</code> in pixels.
 */
public class BeamCenterFullInformation extends TargetInformation<double[]> {

    public BeamCenterFullInformation(ITarget concernedTarget, double[] center) {
        super(concernedTarget, center);
    }
}
