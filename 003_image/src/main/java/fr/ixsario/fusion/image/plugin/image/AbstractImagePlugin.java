/*
 * Base for 2D image plugins that places their actions under the menu path read from the
 * "ImPro.Menu.2D" message.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Abstract class for image plugins
 *
 */
public abstract class AbstractImagePlugin extends ImProPlugInFilter {

    public AbstractImagePlugin() {
        super();
    }

    @Override
    public String getActionPath(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Menu.2D");
    }

}
