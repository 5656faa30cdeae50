// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): builds buttons and menu items from actions.
package fr.ixsario.comete.swing.util;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenuItem;

import org.jdesktop.swingx.action.AbstractActionExt;
import org.jdesktop.swingx.action.ActionContainerFactory;
import org.jdesktop.swingx.action.ActionManager;

/**
 * The swingx {@link ActionContainerFactory} (state actions give toggle buttons and check box menu
 * items) that also builds a menu item for a given container.
 */
public class CometeActionContainerFactory extends ActionContainerFactory {

    private final Map<String, ButtonGroup> containerGroups = new HashMap<String, ButtonGroup>();

    public CometeActionContainerFactory(ActionManager manager) {
        super(manager);
    }

    /**
     * @param action The action
     * @param container The component the item goes in: the items of an action group are grouped
     *            per container (like the buttons of {@link #createButton(Action, JComponent)}), so
     *            that an action shown in two containers is once in each group
     * @return The menu item of the action
     */
    public JMenuItem createMenuItem(Action action, JComponent container) {
        JMenuItem item = createMenuItem(action);
        ButtonModel model = item.getModel();
        if ((container != null) && (action instanceof AbstractActionExt) && (model instanceof DefaultButtonModel)
                && (((DefaultButtonModel) model).getGroup() != null)) {
            String key = ((AbstractActionExt) action).getGroup() + "@" + System.identityHashCode(container);
            ButtonGroup group = containerGroups.get(key);
            if (group == null) {
                group = new ButtonGroup();
                containerGroups.put(key, group);
            }
            ((DefaultButtonModel) model).getGroup().remove(item);
            group.add(item);
        }
        return item;
    }
}
