/*
 * Places every operation plugin built on this class under the operations menu, by resolving its
 * menu path from the operations message key.
 */
package fr.ixsario.fusion.image.plugin.operation;

import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.lib.project.resource.MessageManager;

public abstract class AbstractOperationPlugin extends ImProPlugInFilter {

    /**
     * Simply returns <code>messageManager.getMessage("ImPro.Menu.Operations");</code>
     */
    @Override
    public String getActionPath(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Menu.Operations"); //$NON-NLS-1$
    }

}
