/*
 * Exposes the polar processor's default action as an image command with an icon and a localized
 * name. doRun casts the processor from createProcessor and triggers its default action. Any
 * exception is logged to the image viewer rather than propagated.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.PolarProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

public class PolarCoordinates extends AbstractImagePlugin {

    /**
     * Built once when the class loads and shared by every instance; it is marked decorated before
     * any caller can fetch it.
     */
    protected static final DecorableIcon ICON;
    static {
        ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Image.Polar");
        ICON.setDecorated(true);
    }
    
    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // A wrong processor type raises ClassCastException, which the catch below logs.
            PolarProcessor processor = (PolarProcessor) proc;
            if (processor != null) {
                processor.doDefaultAction();
            }
        }
        catch (Exception ex) {
            log(imageViewer, Level.SEVERE, (getCommandName() + " failed"), ex);
        }
    }

    @Override
    public String getCommandName() {
        return "PolarCoordinates";
    }

    @Override
    protected boolean isArgumentMandatory() {
        // The command runs without any argument; the processor works with its own defaults.
        return false;
    }

    @Override
    public IProcessor createProcessor() {
        return new PolarProcessor();
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        // The label comes from the message bundle, so it follows the application's language.
        return messageManager.getMessage("ImPro.Image.Polar.Tooltip");
    }

    @Override
    public Icon getActionIcon() {
        return ICON;
    }

}
