// Stand-in for the outside library fr.ixsario.lib.project (application logging): written from its callers.
package fr.ixsario.lib.project.application.logging;

import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.Icons;
import fr.ixsario.lib.project.swing.panel.ALogViewer;

/**
 * The application log viewer: an {@link ALogViewer} that shows records with their date, newest
 * last.
 */
public class LogViewer extends ALogViewer {

    private static final long serialVersionUID = 8079128618577440460L;

    /**
     * @param applicationIdForErrorFeedback The id of the application whose logger receives this
     *            viewer's own errors
     * @param messageManager Gives the texts (may be <code>null</code>)
     * @param icons Gives the icons (may be <code>null</code>)
     */
    public LogViewer(String applicationIdForErrorFeedback, MessageManager messageManager, Icons icons) {
        super(applicationIdForErrorFeedback, messageManager, icons);
        setPublishDate(true);
    }

    /**
     * @param applicationId The id of the application whose logger receives this viewer's own errors
     */
    public LogViewer(String applicationId) {
        this(applicationId, null, null);
    }

}
