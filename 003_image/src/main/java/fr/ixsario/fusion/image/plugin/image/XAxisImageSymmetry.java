/*
 * Defines the X-axis variant of the image symmetry command. Running it is left to
 * AbstractImageSymmetryPlugin. This class only supplies an ImageSymmetryProcessor built with
 * false, plus the command name, label and icon.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ImageSymmetryProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import javax.swing.Icon;

public class XAxisImageSymmetry extends AbstractImageSymmetryPlugin {

    @Override
    public IProcessor createProcessor() {
        // false is the only thing that separates this processor from the Z-axis variant, which
        // passes true.
        return new ImageSymmetryProcessor(false);
    }

    @Override
    public String getCommandName() {
        return "ImageSymmetryXAxis";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        // The shared symmetry message holds a %s slot, filled here with "X".
        return String.format(messageManager.getMessage("ImPro.Image.Symmetry"), "X");
    }

    @Override
    public Icon getActionIcon() {
        return ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Image.Symmetry.Horizontal");
    }

}
