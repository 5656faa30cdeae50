/*
 * Rotates the image through an ImageRotationProcessor constructed with false, requires no argument
 * and logs any failure as severe.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ImageRotationProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

public class NegativeImageRotation extends AbstractImagePlugin {

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            ImageRotationProcessor processor = (ImageRotationProcessor) proc;
            if (processor != null) {
                // A processor of another type makes the cast throw. The error is caught and logged
                // under the fixed text "NegativeImageRotation" rather than the command name.
                processor.rotation();
            }
        } catch (Exception ex) {
            log(imageViewer, Level.SEVERE, "NegativeImageRotation failed", ex);
        }
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    public IProcessor createProcessor() {
        return new ImageRotationProcessor(false);
    }

    @Override
    public String getCommandName() {
        return "ImageNegativeRotation";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.Rotation.Negative");
    }

    @Override
    public Icon getActionIcon() {
        // A new decorable icon is requested on every call, unlike the plugins that build theirs
        // once in a static block.
        return ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft",
                "ImPro.Image.Rotation.Negative");
    }

}
