/*
 * Menu action that opens the tab of one parameters panel in the manager's parameters dialog. It
 * holds the panel and the manager only through weak references, so the action does not keep either
 * of them reachable.
 */
package fr.ixsario.fusion.action;

import fr.ixsario.fusion.manager.MenuBarManager;
import fr.ixsario.fusion.view.panel.ParametersPanel;
import fr.ixsario.lib.project.ObjectUtils;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.AbstractAction;

public class ParametersPanelDisplayAction extends AbstractAction {

    private static final long serialVersionUID = -1400525589211582707L;

    private final WeakReference<ParametersPanel> editPanelReference;
    private final WeakReference<MenuBarManager> managerReference;

    public ParametersPanelDisplayAction(ParametersPanel editPanel, MenuBarManager manager) {
	super();
	// With a null panel, no name or icon is set and the reference stays null, so the action never
	// does anything.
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
	// Nothing happens unless both the panel and the manager are still recovered as non-null.
	if ((editPanel != null) && (manager != null)) {
	    manager.getParametersDialog().addTab(editPanel.getType());
	}
    }

}
