// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): helpers around views.
package fr.ixsario.docking.util;

import fr.ixsario.docking.view.IView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Helpers around views.
 */
public class DockingUtils {

    private DockingUtils() {
        // utility class
    }

    /**
     * @return an action named and decorated as the view, that shows (and selects) it
     */
    public static AbstractAction generateShowViewAction(final IView view) {
        AbstractAction action = new AbstractAction(view.getTitle(), view.getIcon()) {

            private static final long serialVersionUID = 2787316862212394716L;

            @Override
            public void actionPerformed(ActionEvent e) {
                view.setVisible(true);
            }
        };
        action.putValue(AbstractAction.SHORT_DESCRIPTION, view.getTitle());
        return action;
    }

}
