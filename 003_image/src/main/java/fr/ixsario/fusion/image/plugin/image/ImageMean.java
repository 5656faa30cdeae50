package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ImageMeanProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * doRun is inherited from ImageSum and casts to ImageSumProcessor. The processor returned here
 * must be one for the action to run; otherwise the failure is only logged.
 */
public class ImageMean extends ImageSum {

    private static final DecorableIcon MEAN_ICON;

    static {
        MEAN_ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Operation.MeanProjection");
        MEAN_ICON.setDecorationHorizontalAlignment(SwingConstants.CENTER);
        MEAN_ICON.setDecorationVerticalAlignment(SwingConstants.CENTER);
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.Mean");
    }

    @Override
    public Icon getActionIcon() {
        return MEAN_ICON;
    }

    @Override
    public String getCommandName() {
        return "ImageMean";
    }

    @Override
    public IProcessor createProcessor() {
        return new ImageMeanProcessor();
    }

}
