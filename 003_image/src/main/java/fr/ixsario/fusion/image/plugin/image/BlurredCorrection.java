/*
 * Runs the default action of an ImageBlurredProcessor on the current image and needs no argument.
 * It has the same projection-decorated icon and the same "ImageSum" command name as ImageSum. Its
 * label comes from the "BlurredCorrection" message.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ImageBlurredProcessor;
import fr.ixsario.fusion.image.processor.image.ImageSumProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Plugin que permet de corriger l'image brouillée
 *
 */
public class BlurredCorrection extends AbstractImagePlugin {

    private static final DecorableIcon SUM_ICON;

    static {
        // Built once when the class loads and shared by all instances, with the decoration centred
        // on the soft image icon.
        SUM_ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Operation.Projection");
        SUM_ICON.setDecorationHorizontalAlignment(SwingConstants.CENTER);
        SUM_ICON.setDecorationVerticalAlignment(SwingConstants.CENTER);
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // A processor of another type makes the cast throw, and the error is logged as severe
            // under the command name. A null processor does nothing.
            ImageBlurredProcessor processor = (ImageBlurredProcessor) proc;
            if (processor != null) {
                processor.doDefaultAction();
            }
        } catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getCommandName() + " failed", ex);
        }
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    public IProcessor createProcessor() {
        return new ImageBlurredProcessor();
    }

    @Override
    public String getCommandName() {
        return "ImageSum";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("BlurredCorrection");
    }

    @Override
    public Icon getActionIcon() {
        return SUM_ICON;
    }

}
