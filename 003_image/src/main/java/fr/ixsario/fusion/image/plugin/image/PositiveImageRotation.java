/*
 * Wraps ImageRotationProcessor, created with true, as an image command. doRun casts the processor
 * and calls rotation, and logs any exception to the viewer. The remaining methods give its command
 * name, localized label and icon.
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

public class PositiveImageRotation extends AbstractImagePlugin {

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // Casting fails with ClassCastException for another processor type, and the catch
            // below handles it.
            ImageRotationProcessor processor = (ImageRotationProcessor) proc;
            if (processor != null) {
                processor.rotation();
            }
        }
        catch (Exception ex) {
            // The log text is a literal here, not built from getCommandName, which returns a
            // different string.
            log(imageViewer, Level.SEVERE, "PositiveImageRotation failed", ex);
        }
    }

    @Override
    public IProcessor createProcessor() {
        // The true flag is the only setting this plugin passes to the processor.
        return new ImageRotationProcessor(true);
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "ImagePositiveRotation";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.Rotation.Positive");
    }

    @Override
    public Icon getActionIcon() {
        // A new decorable icon is requested on every call instead of being cached in a static
        // field.
        return ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Image.Rotation.Positive");
    }

}
