/*
 * Runs the default action of a Polar2ThetaPsiProcessor with no argument. The action label is read
 * from the "ImPro.Image.2ThetaPsi.Tooltip" message, and the decorated icon is built once.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.Polar2ThetaPsiProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

public class Polar2ThetaPsiCoordinates extends AbstractImagePlugin {

    /**
     * Protected, so subclasses can share this same decorated instance.
     */
    protected static final DecorableIcon ICON;

    static {
        // Built once when the class loads; it calls setDecorated(true) instead of setting
        // decoration alignments as the projection and dark icons do.
        ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Image.2ThetaPsi");
        ICON.setDecorated(true);
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // Failures, including a cast error for a processor of another type, are logged as
            // severe under "Polar2ThetaPsi". A null processor does nothing.
            Polar2ThetaPsiProcessor processor = (Polar2ThetaPsiProcessor) proc;
            if (processor != null) {
                processor.doDefaultAction();
            }
        } catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getCommandName() + " failed", ex);
        }
    }

    @Override
    public String getCommandName() {
        return "Polar2ThetaPsi";
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    public IProcessor createProcessor() {
        return new Polar2ThetaPsiProcessor();
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.2ThetaPsi.Tooltip");
    }

    @Override
    public Icon getActionIcon() {
        return ICON;
    }

}
