/*
 * Loads saved context data from a file whose path is given in the plugin argument. The argument is
 * split on commas. The first piece containing "ctxPath" supplies the text after its following "="
 * as the path. That path is passed to the LoadContextFromFileProcessor made by createProcessor,
 * which receives the panel given at construction.
 */
package fr.ixsario.fusion.image.plugin;

import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.processor.LoadContextFromFileProcessor;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.fusion.view.panel.ContextDataFileManagementPanel;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

public class LoadContextPlugin extends ImProPlugInFilter {

    private static final String ARG_LIST_SEPARATOR  = ",";
    private static final String ARG_VALUE_SEPARATOR = "=";
    public static final String  LOAD_CTX_FROM_FILE_NAME = "loadCtxFromFile";

    /**
     * Handed to every processor this plugin creates; null when the no-argument constructor is
     * used.
     */
    private final ContextDataFileManagementPanel panel;

    public LoadContextPlugin() {
        this(null);
    }

    public LoadContextPlugin(ContextDataFileManagementPanel panel) {
        this.panel = panel;
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        // Example: "ctxPath= /data/run.ctx,mode=1" yields "/data/run.ctx" after trimming. A piece
        // holding "ctxPath" with no "=" after it is skipped and the search goes on to the next
        // piece.
        String[] split = argument.split(ARG_LIST_SEPARATOR);
        String filePath = null;
        for (String subArg : split) {
            int index = subArg.indexOf("ctxPath");
            if (index > -1) {
                index = subArg.indexOf(ARG_VALUE_SEPARATOR, index);
                if (index > -1) {
                    filePath = subArg.substring(index + 1).trim();
                    break;
                }
            }
        }
        // Nothing is loaded when no path was found or when the processor is of another type.
        if ((proc instanceof LoadContextFromFileProcessor) && (filePath != null)) {
            ((LoadContextFromFileProcessor) proc).loadCtxFromFile(filePath);
        }
    }

    @Override
    public IProcessor createProcessor() {
        return new LoadContextFromFileProcessor(panel);
    }

    @Override
    protected boolean isArgumentMandatory() {
        // Required because the argument is the only source of the file path used by doRun.
        return true;
    }

    @Override
    public String getCommandName() {
        return LOAD_CTX_FROM_FILE_NAME;
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        return getCommandName();
    }

    @Override
    public boolean hasOtherCommandNames() {
        return false;
    }

}
