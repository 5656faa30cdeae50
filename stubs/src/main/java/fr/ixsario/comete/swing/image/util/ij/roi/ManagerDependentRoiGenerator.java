// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): ROI generator that follows ROI managers.
package fr.ixsario.comete.swing.image.util.ij.roi;

import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;
import fr.ixsario.comete.swing.image.ijviewer.events.IRoiManagerListener;

/**
 * A {@link RoiGenerator} that listens to the ROI managers of the viewers it is registered in.
 */
public interface ManagerDependentRoiGenerator extends RoiGenerator, IRoiManagerListener {

    public void registerRoiManager(IJRoiManager roiManager);

    public void unregisterRoiManager(IJRoiManager roiManager);
}
