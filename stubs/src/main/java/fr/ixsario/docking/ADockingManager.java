// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): the docking manager: a
// main docking area, its views and its layouts (perspectives).
package fr.ixsario.docking;

import fr.ixsario.docking.exception.DockingException;
import fr.ixsario.docking.perspective.IPerspective;
import fr.ixsario.docking.perspective.IPerspectiveFactory;
import fr.ixsario.docking.view.IViewFactory;

import java.awt.Color;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

/**
 * A docking manager: a main docking area (other areas may be made and put in views), the factory
 * of the views, and the layouts (perspectives) of the main area, saved to and loaded from files.
 */
public abstract class ADockingManager {

    /**
     * @return the main docking area
     */
    public abstract JComponent getDockingArea();

    /**
     * Makes another docking area, e.g. to show inside a view.
     * 
     * @param background its background, or null
     */
    public abstract JComponent createNewDockingArea(Color background);

    /**
     * Sets the background of a docking area.
     */
    public abstract void setDockingAreaBeackground(JComponent dockingArea, Color background);

    public abstract IViewFactory getViewFactory();

    public abstract IPerspectiveFactory getPerspectiveFactory();

    /**
     * Lays out the main docking area as a perspective says. Call it on the event dispatch thread.
     */
    public abstract void applyPerspective(IPerspective perspective) throws DockingException;

    /**
     * Stores the current layout of a docking area in a perspective.
     */
    public abstract void updatePerspective(IPerspective perspective, JComponent dockingArea)
            throws DockingException;

    /**
     * Saves the current layout of the main docking area in a file (it also becomes the selected
     * perspective's layout).
     */
    public abstract void saveDefault(File file) throws DockingException;

    /**
     * Saves the selected perspective's name (and layout when small enough) in preferences.
     */
    public abstract void savePreferences(Preferences preferences) throws DockingException;

    /**
     * @return whether a view hidden then shown again comes back at its place, so that no layout
     *         needs saving around it
     */
    public abstract boolean canRestoreExactViewPosition();

}
