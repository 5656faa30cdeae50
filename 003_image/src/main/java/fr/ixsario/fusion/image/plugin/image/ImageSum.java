/*
 * Sums images through the default action of an ImageSumProcessor, needs no argument, and shows a
 * centred projection icon. ImageMean extends this class and inherits its run logic.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ImageSumProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class ImageSum extends AbstractImagePlugin {

    private static final DecorableIcon SUM_ICON;

    static {
        SUM_ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Operation.Projection");
        SUM_ICON.setDecorationHorizontalAlignment(SwingConstants.CENTER);
        SUM_ICON.setDecorationVerticalAlignment(SwingConstants.CENTER);
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // The passed viewer is replaced by recoverImageContext() before anything runs, so a
            // later failure is logged to the recovered context. If this call itself throws, the
            // original viewer receives the log.
            imageViewer = recoverImageContext();
            // A null processor is skipped. A processor of another type ends in a logged cast
            // failure.
            ImageSumProcessor processor = (ImageSumProcessor) proc;
            if (processor != null) {
                processor.doDefaultAction();
            }
        } catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getCommandName() + " failed", ex);
        }
    }

    @Override
    public IProcessor createProcessor() {
        return new ImageSumProcessor();
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    public String getCommandName() {
        return "ImageSum";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.Sum");
    }

    @Override
    public Icon getActionIcon() {
        return SUM_ICON;
    }

}
