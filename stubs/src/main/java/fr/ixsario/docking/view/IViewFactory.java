// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): creates the views and
// finds them by id.
package fr.ixsario.docking.view;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Creates views in docking areas and finds them by id. Ids are unique among all the views of a
 * factory.
 */
public interface IViewFactory {

    /**
     * Creates a view and puts it in a docking area. A view with the same id is replaced.
     * 
     * @param title the view title
     * @param icon the view icon (may be null)
     * @param component the component to show
     * @param id the view id
     * @param dockingArea the docking area (one made by the docking manager; another component gets
     *            a docking area inside it; null means the main docking area)
     * @return the view
     */
    IView addView(String title, Icon icon, Component component, Object id, JComponent dockingArea);

    /**
     * @return the view with this id, or null
     */
    IView getView(Object id);

    /**
     * Removes the view with this id from its docking area and from this factory.
     * 
     * @return the removed view, or null
     */
    IView removeView(Object id);

}
