/*
 * Result-name scale bound to the "Q" result, with a localized short name and no icon.
 */
package fr.ixsario.fusion.image.view.scale;

import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.Icon;

public class QScale extends ResultNameScale {

    public QScale() {
        super("Q");
    }

    @Override
    public String getShortName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.View.Mode.Q.Text");
    }

    @Override
    public Icon getIcon() {
        return null;
    }

}
