// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): takes a beam centre.
package fr.ixsario.cdma.box.target;

import fr.ixsario.data.target.ITarget;

/**
 * Takes the beam centre, in pixels: X (horizontal) and Z (vertical).
 */
public interface IBeamCenterTarget extends ITarget {

    double getCenterX();

    void setCenterX(double x);

    double getCenterZ();

    void setCenterZ(double z);
}
