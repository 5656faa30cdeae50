// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): builds buttons and menu items from actions.
package fr.ixsario.comete.swing.util;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.jdesktop.swingx.action.ActionContainerFactory;
import org.jdesktop.swingx.action.ActionManager;

/**
 * The swingx {@link ActionContainerFactory} (state actions give toggle buttons and check box menu
 * items) that also builds a menu item for a given container.
 */
public class CometeActionContainerFactory extends ActionContainerFactory {

    public CometeActionContainerFactory(ActionManager manager) {
        super(manager);
    }

    /**
     * @param action The action
     * @param container The component the item goes in (unused: items of a group are grouped
     *            together whatever their container)
     * @return The menu item of the action
     */
    public JMenuItem createMenuItem(Action action, JComponent container) {
        return createMenuItem(action);
    }
}
