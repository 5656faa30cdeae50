package fr.ixsario.fusion.image.action;

import fr.ixsario.cdma.box.util.ProgressDialogContainer;
import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.fusion.image.manager.IMultiLoader;
import fr.ixsario.fusion.image.manager.MacroManager;
import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.plugin.operation.Regrid2DPlugin;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.lib.project.resource.MessageManager;

/**
 * Applies the macro to all images and, just before that, tells a Regrid2DPlugin that it is being
 * run as a mapping over all images.
 */
public class MapImagesAction extends AbstractApplyMacroAllImagesAction {

    /** The serial version UID of this class. */
    private static final long serialVersionUID = 7696192803364247445L;

    /**
     * Stays null until setPlugin is called; prepareMacroManager then notifies nothing but still
     * returns true.
     */
    private ImProPlugInFilter plugin;

    /**
     * The map images action constructor.
     * 
     * @param imageViewer
     *            The image viewer.
     * @param operationManager
     *            The image operation manager.
     * @param multiLoader
     *            The multi-Loader to pause/restart when load all ImageSource.
     * @param macroManager
     *            The macro manager.
     * @param messageManager
     *            The message manager pop up.
     * @param progressDialogContainer
     *            The progress pop up manager.
     */
    public MapImagesAction(String applicationId, ImageViewer imageViewer, OperationManager operationManager,
            IMultiLoader multiLoader, MacroManager macroManager, MessageManager messageManager,
            ProgressDialogContainer progressDialogContainer, boolean useFile) {
        super(applicationId, imageViewer, operationManager, multiLoader, macroManager, messageManager,
                progressDialogContainer, useFile);
    }

    /**
     * Sets the plugin enclosing the macro to manage.
     * 
     * @param regridPlugin The plugin enclosing the macro to manage.
     */
    public void setPlugin(ImProPlugInFilter regridPlugin) {
        plugin = regridPlugin;
    }

    @Override
    protected boolean prepareMacroManager() {
        // Only a Regrid2DPlugin is notified; any other plugin type, or null, is ignored. The
        // method always returns true, so preparation never stops the run.
        if (plugin instanceof Regrid2DPlugin) {
            ((Regrid2DPlugin) plugin).notifyPlugin(true);
        }
        return true;
    }
}
