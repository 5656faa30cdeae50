package fr.ixsario.fusion.image.docking;

import fr.ixsario.docking.vl.VlDockDockingManager;

import java.awt.Color;

import javax.swing.JComponent;

/**
 * 
 * Extends the available {@link VlDockDockingManager} to support more customized
 * docking area creation.
 * 
 */
public class FoxtrotDockingManager extends VlDockDockingManager {

    /**
     * Background used by createNewDockingArea whenever the caller passes null, so every docking
     * area gets a colour.
     */
    protected static final Color DOCKING_AREA_BACKGROUND = Color.LIGHT_GRAY;

    @Override
    public JComponent createNewDockingArea(Color background) {
        // Fall back to the default background when none is given
        return super.createNewDockingArea(background == null ? DOCKING_AREA_BACKGROUND : background);
    }

}
