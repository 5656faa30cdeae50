// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): listener of ROI manager events.
package fr.ixsario.comete.swing.image.ijviewer.events;

import java.util.EventListener;

/**
 * Told of the ROI changes of an IJRoiManager.
 */
public interface IRoiManagerListener extends EventListener {

    public void roiModeChanged(RoiEvent event);

    public void roiAdded(RoiEvent event);

    public void roiChanged(RoiEvent event);

    public void roiDeleted(RoiEvent event);
}
