/*
 * Base class for image modes. It returns null for the icon, the short description and both axis
 * names, keeps a selection flag that the viewer toggles, and forwards mediator registration and
 * notifications to one TargetDelegate.
 */
package fr.ixsario.fusion.view.viewer.tool;

import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.ImageIcon;

public abstract class AImageMode implements IImageMode {

    protected MessageManager messageManager;
    private final TargetDelegate targetDelegate;
    /**
     * Set by ModeImageViewer.setImageMode when the mode becomes active or is replaced.
     */
    private boolean selected;

    public AImageMode(final MessageManager messageManager) {
        super();
        this.messageManager = messageManager;
        targetDelegate = new TargetDelegate();
    }

    @Override
    public String getActionShortDescription() {
        return null;
    }

    @Override
    public ImageIcon getActionIcon() {
        return null;
    }

    @Override
    public String getXName() {
        return null;
    }

    @Override
    public String getYName() {
        return null;
    }

    public void addMediator(final Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    public void removeMediator(final Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    /**
     * Subclasses call this to push a change to every mediator added through addMediator.
     */
    protected <I, V extends TargetInformation<I>> void warnMediators(V targetInformation) {
        targetDelegate.warnMediators(targetInformation);
    }
}
