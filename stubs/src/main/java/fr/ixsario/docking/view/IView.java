// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): a view: a component
// shown with a title and an icon in a docking area.
package fr.ixsario.docking.view;

import fr.ixsario.docking.listener.IViewListener;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;

/**
 * A view: a component shown with a title and an icon in a docking area. A hidden view keeps its
 * place, so showing it again puts it back where it was.
 */
public interface IView {

    Object getId();

    String getTitle();

    Icon getIcon();

    Component getComponent();

    boolean isVisible();

    /**
     * Shows (and selects) or hides the view.
     */
    void setVisible(boolean visible);

    boolean isClosable();

    /**
     * Sets whether the user can close the view (a close button on its tab).
     */
    void setClosable(boolean closable);

    void setViewBackground(Color background);

    void addViewListener(IViewListener listener);

    void removeViewListener(IViewListener listener);

}
