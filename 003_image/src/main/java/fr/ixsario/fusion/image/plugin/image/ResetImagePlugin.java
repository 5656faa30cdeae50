/*
 * Offers the reset processor's default action as an image command. A shared icon is decorated with
 * a centered refresh mark, and the label is localized. doRun casts the processor from
 * createProcessor, runs its default action and logs any failure to the viewer.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ResetImageProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import ij.process.ImageProcessor;

import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.SwingConstants;

public class ResetImagePlugin extends AbstractImagePlugin {

    /**
     * Created once in the static block below and returned by every getActionIcon call.
     */
    private static final DecorableIcon ICON;

    static {
        ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon("ImPro.Image.Soft", "ImPro.Refresh");
        // Both alignments center the decoration over the base icon; they are set before the icon
        // is first handed out.
        ICON.setDecorationHorizontalAlignment(SwingConstants.CENTER);
        ICON.setDecorationVerticalAlignment(SwingConstants.CENTER);
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        try {
            // A processor of any other type causes ClassCastException, which is caught and logged.
            ResetImageProcessor processor = (ResetImageProcessor) proc;
            if (processor != null) {
                processor.doDefaultAction();
            }
        } catch (Exception ex) {
            log(imageViewer, Level.SEVERE, (getCommandName() + " failed"), ex);
        }
    }

    @Override
    public IProcessor createProcessor() {
        return new ResetImageProcessor();
    }

    @Override
    protected boolean isArgumentMandatory() {
        // No argument is needed; the reset uses only the processor's state.
        return false;
    }

    @Override
    public String getCommandName() {
        return "ResetImage";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.Reset");
    }

    @Override
    public Icon getActionIcon() {
        return ICON;
    }

}
