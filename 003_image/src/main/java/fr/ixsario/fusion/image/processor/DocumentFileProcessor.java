/*
 * Command "OpenDocumentFile", which opens one resource document chosen at construction. The
 * package name, file name, parent component for dialogs, application id and message manager are
 * all final fields. The default action passes them unchanged to
 * ImProUtils.openResourceDocumentFile.
 */
package fr.ixsario.fusion.image.processor;

import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Component;

/**
 * An {@link IProcessor} which opens a document file
 */
public class DocumentFileProcessor extends AbstractProcessor {

    public static final String COMMAND_NAME = "OpenDocumentFile";

    private final String applicationId;
    private final Component parentComponent;
    /**
     * This field shadows the inherited messageManager. The constructor fills only this one, so
     * getMessageManager returns the inherited field, which is null unless setMessageManager is
     * called.
     */
    private final MessageManager messageManager;
    private final String packageName;
    private final String fileName;

    public DocumentFileProcessor(String applicationId, Component parentComponent,
            MessageManager messageManager, String packageName, String fileName) {
        this.applicationId = applicationId;
        this.parentComponent = parentComponent;
        this.messageManager = messageManager;
        this.packageName = packageName;
        this.fileName = fileName;
    }

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        // Works only from values given at construction; no viewer or thread context is consulted.
        ImProUtils.openResourceDocumentFile(packageName, fileName, parentComponent, applicationId,
                messageManager);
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
