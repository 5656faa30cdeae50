/*
 * Applies the default dark correction of a DarkCorrectionProcessor with no argument required. It
 * is labelled by the "ImPro.Image.Dark.Correction" message and shows a soft image icon decorated
 * with the dark marker.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.DarkCorrectionProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Plugin that applies a dark correction.
 * 
 *
 */
public class ImageDarkCorrection extends AbstractImagePlugin {

    private static final DecorableIcon DARK_ICON;

    static {
        // Created once when the class loads. The dark decoration sits in the lower right corner,
        // unlike the centred decorations of the projection icons.
        DARK_ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Image.Dark");
        DARK_ICON.setDecorationHorizontalAlignment(SwingConstants.RIGHT);
        DARK_ICON.setDecorationVerticalAlignment(SwingConstants.BOTTOM);
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // Failures, including a cast error when the processor is of another type, are logged
            // as severe with the command name rather than thrown. A null processor is ignored.
            DarkCorrectionProcessor processor = (DarkCorrectionProcessor) proc;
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
    public String getCommandName() {
        return "ImageDarkCorrection";
    }

    @Override
    public IProcessor createProcessor() {
        return new DarkCorrectionProcessor();
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.Dark.Correction");
    }

    @Override
    public Icon getActionIcon() {
        return DARK_ICON;
    }

}
