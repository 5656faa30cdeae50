/*
 * Default image mode, registered first by every ModeImageViewer, that keeps raw pixel axes. Its
 * label and tooltip are localized messages.
 */
package fr.ixsario.fusion.view.viewer.tool;

import fr.ixsario.comete.definition.util.IValueConvertor;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * A {@link IImageMode} to use pixels.
 */
public class PixelMode extends AImageMode {
    
    public static final String MODE_PIXEL_ACTION = "ImageModePx";

    public PixelMode(final MessageManager messageManager) {
        super(messageManager);
    }

    @Override
    public String getActionCommand() {
        return MODE_PIXEL_ACTION;
    }

    @Override
    public String getActionName() {
        // Messages are looked up on each call, not cached.
        return messageManager.getMessage("fr.ixsario.fusion.view.Mode.Pixel.Text");
    }

    @Override
    public String getActionShortDescription() {
        return messageManager.getMessage("fr.ixsario.fusion.view.Mode.Pixel.Tooltip");
    }

    /**
     * With null convertors, setImageMode installs no axis conversion and skips converting the beam
     * point. This is what lets applyBeamPointFromClick work in raw pixel positions.
     */
    @Override
    public IValueConvertor getXAxisConvertor() {
        return null;
    }

    @Override
    public IValueConvertor getYAxisConvertor() {
        return null;
    }

}
