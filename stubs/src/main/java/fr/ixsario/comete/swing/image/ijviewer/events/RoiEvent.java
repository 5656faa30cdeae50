// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): event of a ROI manager.
package fr.ixsario.comete.swing.image.ijviewer.events;

import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;

import java.util.EventObject;

/**
 * Sent by an {@link IJRoiManager} when one of its ROIs is added, changed or deleted, or when the
 * ROI mode changes.
 */
public class RoiEvent extends EventObject {

    private static final long serialVersionUID = 6214385012361798301L;

    private final Roi roi;

    public RoiEvent(IJRoiManager source, Roi roi) {
        super(source);
        this.roi = roi;
    }

    public Roi getRoi() {
        return roi;
    }
}
