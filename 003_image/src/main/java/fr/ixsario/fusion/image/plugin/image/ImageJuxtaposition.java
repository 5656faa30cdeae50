/*
 * Toolbar plugin in the ROI category that juxtaposes images through an
 * ImageJuxtapositionProcessor. It extends ImProPlugInFilter directly rather than
 * AbstractImagePlugin, so it does not inherit the 2D menu path. When the viewer is also an
 * IImageContext the processor is not run, and a localized warning is logged instead.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ImageJuxtapositionProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;

public class ImageJuxtaposition extends ImProPlugInFilter {

    public static final DecorableIcon ICON;

    /**
     * Message key whose text is used as a String.format pattern, with the command name as its only
     * argument.
     */
    private static final String MSG_INCOMPATIBLE_MULTI_TRHEAD = "ImPro.Image.Juxtaposition.MultiThread.Incompatible";

    static {
        // Built once and shared, with its decoration switched on by setDecorated(true).
        ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Image.RectangleRoi");
        ICON.setDecorated(true);
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // Cast errors and processor failures are caught and logged as severe under the command
            // name "ImageJuxtaposition".
            ImageJuxtapositionProcessor processor = (ImageJuxtapositionProcessor) proc;
            if (processor != null) {
                if (imageViewer instanceof IImageContext) {
                    String msgInfo = getMessageInfo(processor.getMessageManager());
                    // juxtaposition is not run in an image context: only warn the user
                    log(imageViewer, Level.WARNING, msgInfo);
                } else {
                    processor.doDefaultAction();
                }
            }
        } catch (Exception ex) {
            log(imageViewer, Level.SEVERE, getCommandName() + " failed", ex);
        }
    }

    @Override
    public String getCommandName() {
        return "ImageJuxtaposition";
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

    @Override
    public IProcessor createProcessor() {
        return new ImageJuxtapositionProcessor();
    }

    private String getMessageInfo(MessageManager messageManager) {
        StringBuilder builder = new StringBuilder();
        // Any format placeholder in the localized text receives "ImageJuxtaposition", so the
        // warning names the command that was not run.
        builder.append(String.format(messageManager.getMessage(MSG_INCOMPATIBLE_MULTI_TRHEAD), getCommandName()));
        return builder.toString();
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.Juxtaposition.Title");
    }

    @Override
    public Icon getActionIcon() {
        return ICON;
    }

    @Override
    public boolean isImageToolbarAction() {
        return true;
    }

    @Override
    public String getToolbarCategory() {
        return "Category:ROI";
    }

    @Override
    public boolean insertGapBeforeActionInToolbar() {
        // Returning false places this action in the toolbar with no gap before it.
        return false;
    }

}
