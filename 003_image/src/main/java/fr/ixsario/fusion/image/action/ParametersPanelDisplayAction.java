/*
 * Provides a Swing action that asks the menu bar manager's parameters dialog to add a tab for a
 * given parameters panel. The action takes its name and icon from the panel. The panel and the
 * manager are held through weak references, so the action does not keep them reachable.
 */
package fr.ixsario.fusion.image.action;

import fr.ixsario.fusion.image.manager.MenuBarManager;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.lib.project.ObjectUtils;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;

public class ParametersPanelDisplayAction extends AbstractAction {

    private static final long serialVersionUID = -1389679062070231173L;

    private final WeakReference<ParametersPanel> editPanelReference;
    private final WeakReference<MenuBarManager> managerReference;

    public ParametersPanelDisplayAction(final ParametersPanel editPanel,
            final MenuBarManager manager) {
        super();
        // With a null panel, no name or icon is set and actionPerformed can never add a tab.
        if (editPanel == null) {
            editPanelReference = null;
        } else {
            editPanelReference = new WeakReference<ParametersPanel>(editPanel);
            putValue(NAME, editPanel.getTitle());
            putValue(SMALL_ICON, editPanel.getIcon());
        }
        managerReference = manager == null ? null : new WeakReference<MenuBarManager>(manager);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        ParametersPanel editPanel = ObjectUtils.recoverObject(editPanelReference);
        MenuBarManager manager = ObjectUtils.recoverObject(managerReference);
        // If either the panel or the manager is recovered as null, nothing happens.
        if (editPanel != null && manager != null) {
            manager.getParametersDialog().addTab(editPanel.getType());
        }
    }

}
