/*
 * Scales views by the operation result named "twoTheta", showing a localized short name from the
 * message manager and no icon.
 */
package fr.ixsario.fusion.image.view.scale;

import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.Icon;

public class TwoThetaScale extends ResultNameScale {

    public TwoThetaScale() {
        super("twoTheta");
    }

    @Override
    public String getShortName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.2Theta");
    }

    @Override
    public Icon getIcon() {
        return null;
    }

}
