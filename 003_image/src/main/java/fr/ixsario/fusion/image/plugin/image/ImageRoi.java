/*
 * Displays and edits image ROIs through an ImageRoiProcessor and a dockable
 * ImageRoiParametersPanel. The view factory and ROI manager are held only through weak references.
 * The panel is linked with the latest processor whichever of the two is created first:
 * createProcessor attaches an existing panel, and createEditPanel attaches a new panel to the last
 * processor if it is still reachable.
 */
package fr.ixsario.fusion.image.plugin.image;

import fr.ixsario.docking.view.IViewFactory;
import fr.ixsario.fusion.image.manager.IImageRoiManager;
import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.image.ImageRoiProcessor;
import fr.ixsario.fusion.image.view.panel.ImageRoiParametersPanel;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

import java.lang.ref.WeakReference;

/**
 * Plugin that displays image ROI
 */
public class ImageRoi extends ImProPlugInFilter {

    /**
     * Weak so the plugin does not keep the factory reachable. Null when no factory was given.
     */
    protected final WeakReference<IViewFactory> factoryReference;
    protected final WeakReference<IImageRoiManager> imageRoiManagerRef;
    /**
     * Tracks only the newest processor; earlier processors are not linked to a panel created
     * later.
     */
    protected WeakReference<ImageRoiProcessor> lastProcessorRef;
    /**
     * Created once, lazily, by createEditPanel and then given to every processor made afterwards.
     */
    protected ImageRoiParametersPanel panel;

    public ImageRoi() {
        this(null, null);
    }

    public ImageRoi(IViewFactory factory, IImageRoiManager imageRoiManager) {
        factoryReference = (factory == null ? null : new WeakReference<IViewFactory>(factory));
        imageRoiManagerRef = (imageRoiManager == null ? null
                : new WeakReference<IImageRoiManager>(imageRoiManager));
        lastProcessorRef = null;
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        ImageRoiProcessor processor = (ImageRoiProcessor) proc;
        // Any exception from the cast or from the action propagates to the caller.
        processor.doDefaultAction();
    }

    @Override
    public IProcessor createProcessor() {
        ImageRoiProcessor processor = new ImageRoiProcessor(ObjectUtils.recoverObject(factoryReference));
        // Remembered so that createEditPanel can link a panel built after this processor.
        lastProcessorRef = new WeakReference<ImageRoiProcessor>(processor);
        if (panel != null) {
            processor.setPanel(panel);
        }
        return processor;
    }

    @Override
    public ParametersPanel createEditPanel(String applicationId, MessageManager messageManager) {
        // Only the first call builds the panel. applicationId is not used, and later calls return
        // the same instance even with another message manager.
        if (panel == null) {
            panel = new ImageRoiParametersPanel(messageManager,
                    ObjectUtils.recoverObject(imageRoiManagerRef));
            ImageRoiProcessor processor = ObjectUtils.recoverObject(lastProcessorRef);
            if (processor != null) {
                processor.setPanel(panel);
            }
        }
        return panel;
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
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
    public boolean isDockableEditPanel() {
        return true;
    }

    @Override
    public String getCommandName() {
        return "RoiImage";
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return messageManager.getMessage("ImPro.Image.Roi");
    }

}
