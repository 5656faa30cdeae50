/*
 * Applies context data read from a file to an acquisition data manager, and emits each load as a
 * loadCtxFromFile macro string. It listens to a ContextDataFileManagementPanel. A load event emits
 * the macro and records the file's parent directory, and a save event only records the directory.
 * loadCtxFromFile uses the masked viewer's own delegate and manager when that viewer is an
 * IImageContext, and otherwise this processor's delegate and the manager given through
 * setAcquisitionDataManager.
 */
package fr.ixsario.fusion.image.processor;

import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.comete.swing.image.util.ij.RoiAndPluginUtil;
import fr.ixsario.fusion.event.ContextDataEvent;
import fr.ixsario.fusion.image.manager.IImageContext;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.listener.IContextDataListener;
import fr.ixsario.fusion.util.ContextDataDelegate;
import fr.ixsario.fusion.util.ContextDataUtils;
import fr.ixsario.fusion.view.panel.ContextDataFileManagementPanel;
import fr.ixsario.lib.project.resource.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LoadContextFromFileProcessor extends AbstractDirectoryProcessor implements IContextDataListener {

    protected static final String CONTEXT_PATH_IDENTIFIER = "ContextDirectory=";

    public static final String LOAD_CTX_FROM_FILE_NAME = "loadCtxFromFile";
    public static final String CTX_PATH_ARG = "ctxPath";

    /**
     * Fallback delegate for loadCtxFromFile when the masked viewer is not an IImageContext.
     */
    protected final ContextDataDelegate contextDataDelegate;

    public LoadContextFromFileProcessor(final ContextDataFileManagementPanel contextDataFileManagementPanel) {
        super();
        // From construction on, the panel's load and save events reach contextDataLoaded and
        // contextDataSaved.
        contextDataFileManagementPanel.addContextDataListener(this);
        contextDataDelegate = new ContextDataDelegate();
    }

    @Override
    public void setAcquisitionDataManager(final IAcquisitionDataManager acquisitionDataManager) {
        super.setAcquisitionDataManager(acquisitionDataManager);
        // Re-analyzes each newly set manager into the fallback delegate, so the fallback delegate
        // and manager stay matched.
        ContextDataUtils.analyzeAcquisitionDataManager(acquisitionDataManager, contextDataDelegate);
    }

    @Override
    public boolean hasDefaultAction() {
        return false;
    }

    @Override
    public String getCommandName() {
        return LOAD_CTX_FROM_FILE_NAME;
    }

    public void loadCtxFromFile(final String filePath) {
        ContextDataDelegate contextDataDelegate = null;
        IAcquisitionDataManager dataManager = null;
        final IRoiImageViewer imageViewer = getMaskedImageViewer();
        // A viewer that is also an IImageContext supplies its own delegate and manager, and these
        // take precedence; a null viewer fails instanceof and takes the fallback.
        if (imageViewer instanceof IImageContext) {
            final IImageContext imageContext = (IImageContext) imageViewer;
            contextDataDelegate = imageContext.getContextDataDelegate();
            dataManager = imageContext.getAcquisitionDataManager();
        }
        else {
            contextDataDelegate = this.contextDataDelegate;
            dataManager = acquisitionDataManager;
        }

        final StringBuilder ctxPathBuilder = new StringBuilder();
        addParameter(CTX_PATH_ARG, filePath, ctxPathBuilder);
        try {
            // The macro is emitted before the path is checked, so a path that is not a file still
            // produces a macro; exceptions while building or sending it are only printed.
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(LOAD_CTX_FROM_FILE_NAME, ctxPathBuilder
                    .toString()));
        } catch (final Exception e) {
            e.printStackTrace();
        }

        File contextFile = null;
        final File tmp = new File(filePath);
        // Directories and missing paths leave contextFile null, and then nothing is applied.
        if (tmp.isFile()) {
            contextFile = tmp;
        }

        if (contextFile != null) {
            try {
                ContextDataUtils.applyContextDataToManager(dataManager, contextDataDelegate,
                        ContextDataUtils.readResources(new FileInputStream(contextFile)));
            } catch (final FileNotFoundException e) {
                // A file that cannot be opened is logged under the application id rather than
                // rethrown.
                Logger.getLogger(computeApplicationId()).log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    @Override
    public void doDefaultAction() {
        // Nothing to do
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    @Override
    public String getDirectoryTitle(final MessageManager mng) {
        // Returning null is permitted by the IDirectoryProcessor contract.
        return null;
    }

    @Override
    public String getArgumentIdentifier() {
        return CONTEXT_PATH_IDENTIFIER;
    }

    @Override
    public void contextDataLoaded(final ContextDataEvent e) {
        final StringBuilder ctxPathBuilder = new StringBuilder();
        addParameter(CTX_PATH_ARG, e.getFile(), ctxPathBuilder);
        try {
            macroSource.setData(RoiAndPluginUtil.plugInFilterToString(LOAD_CTX_FROM_FILE_NAME, ctxPathBuilder
                    .toString()));
            // The loaded file's parent directory becomes the directory source data;
            // File.getParentFile gives null for a bare file name.
            directorySource.setData(new File(e.getFile()).getParentFile());
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void contextDataSaved(final ContextDataEvent e) {
        // Saving only updates the directory; unlike loading, no macro is emitted.
        directorySource.setData(new File(e.getFile()).getParentFile());
    }

}
