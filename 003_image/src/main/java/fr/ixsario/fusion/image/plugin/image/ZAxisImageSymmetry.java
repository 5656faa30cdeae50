/*
 * Defines the Z-axis variant of the image symmetry command. AbstractImageSymmetryPlugin does the
 * running. This class supplies an ImageSymmetryProcessor built with true, along with its own
 * command name, label and icon.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ImageSymmetryProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.Icon;

public class ZAxisImageSymmetry extends AbstractImageSymmetryPlugin {

    @Override
    public IProcessor createProcessor() {
        // true sets this processor apart from the X-axis variant, which passes false.
        return new ImageSymmetryProcessor(true);
    }

    @Override
    public String getCommandName() {
        return "ImageSymmetryZAxis";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        // Fills the %s slot of the shared symmetry message with "Z".
        return String.format(messageManager.getMessage("ImPro.Image.Symmetry"), "Z");
    }

    @Override
    public Icon getActionIcon() {
        return ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Image.Symmetry.Vertical");
    }

}
