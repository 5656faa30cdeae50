/*
 * Plugin filter that opens a document through a DocumentFileProcessor built from the application
 * id, parent component, message manager, package name and file name fixed at construction. The
 * no-argument constructor points at a PDF under a resource package path. The action has a shared
 * icon, an empty menu path and a name derived from the file name. Running it triggers the
 * processor's default action and needs no macro argument.
 */
package fr.ixsario.fusion.image.plugin;

import fr.ixsario.fusion.image.processor.DocumentFileProcessor;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.viewer.IRoiImageViewer;
import fr.ixsario.lib.project.resource.MessageManager;

import ij.process.ImageProcessor;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class DocumentFilePugin extends ImProPlugInFilter {

    /**
     * Loaded once at class initialization and shared by every instance.
     */
    protected static final ImageIcon ICON = ImProUtils.GUI_UTILITIES
            .getIcon("ImPro.File.Document");

    private final String applicationId;
    private final Component parentComponent;
    private final MessageManager messageManager;
    private final String packageName;
    private final String fileName;

    public DocumentFilePugin(String applicationId, Component parentComponent,
            MessageManager messageManager, String packageName, String fileName) {
        super();
        this.applicationId = applicationId;
        this.parentComponent = parentComponent;
        this.messageManager = messageManager;
        this.packageName = packageName;
        this.fileName = fileName;
    }

    /**
     * The null application id, component and message manager are passed on unchanged to each
     * processor.
     */
    public DocumentFilePugin() {
        this(null, null, null, "/fr/ixsario/fusion/image/doc/",
                "ImageReducer quick start guide.pdf");
    }

    @Override
    public IProcessor createProcessor() {
        // Builds a new processor on each call from this plugin's final fields.
        return new DocumentFileProcessor(applicationId, parentComponent, messageManager, packageName, fileName);
    }

    @Override
    protected void doRun(ImageProcessor ip, IRoiImageViewer imageViewer, IProcessor proc) {
        DocumentFileProcessor processor = (DocumentFileProcessor) proc;
        if (processor != null) {
            processor.doDefaultAction();
        }
    }

    @Override
    public Icon getActionIcon() {
        return ICON;
    }

    @Override
    public String getActionPath(MessageManager msgManager) {
        // Returns an empty path instead of the base class's null.
        return "";
    }

    @Override
    public String getActionName(MessageManager msgManager) {
        String name;
        // Without a package name, fileName is treated as a path and only its last segment is
        // shown, so "docs/guide.pdf" gives "guide.pdf". With a package name, fileName is shown
        // whole. The catch keeps fileName when File construction throws, as it does for a null
        // name.
        if (packageName == null) {
            try {
                name = new File(fileName).getName();
            } catch (Exception e) {
                name = fileName;
            }
        } else {
            name = fileName;
        }
        return name;
    }

    @Override
    public String getCommandName() {
        return "OpenDocumentFile";
    }

    @Override
    protected boolean isArgumentMandatory() {
        return false;
    }

}
