/*
 * Result-name scale bound to the "psi" result, with a localized short name and no icon.
 */
package fr.ixsario.fusion.image.view.scale;

import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.Icon;

public class PsiScale extends ResultNameScale {

    public PsiScale() {
        super("psi");
    }

    @Override
    public String getShortName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.View.Mode.Psi.Text");
    }

    @Override
    public Icon getIcon() {
        return null;
    }

}
