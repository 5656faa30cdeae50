/*
 * Directory processor for the "ExternalWorker" command. It inherits the directory source and
 * argument handling, and supplies a localized title for the executable-directory dialog and
 * "ExternalWorkerDirectory=" as its argument identifier.
 */
package fr.ixsario.fusion.image.processor;

import fr.ixsario.lib.project.resource.MessageManager;

/**
 * An {@link IProcessor} that manages an external worker for some data analysis
 */
public class ExternalWorkerProcessor extends AbstractDirectoryProcessor {

    public static final String COMMAND_NAME = "ExternalWorker";

    protected static final String WORKER_DIRECTORY = "ExternalWorkerDirectory=";

    public ExternalWorkerProcessor() {
        super();
    }

    @Override
    public String getDirectoryTitle(MessageManager messageManager) {
        // The title comes from the given message manager, not from the inherited field.
        return messageManager.getMessage("ImPro.File.Executable.Directory");
    }

    @Override
    public String getArgumentIdentifier() {
        return WORKER_DIRECTORY;
    }

    @Override
    public boolean isThreadSafe() {
        return false;
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

}
