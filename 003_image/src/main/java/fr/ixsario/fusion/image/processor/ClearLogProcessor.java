/*
 * Command "clearLogArea", whose default action empties the log panel of the attached viewer. It
 * does nothing when no viewer is set, when the viewer is not an ImProImageViewer, or when that
 * viewer has no log panel.
 */
package fr.ixsario.fusion.image.processor;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.fusion.image.view.viewer.ImProImageViewer;
import fr.ixsario.lib.project.swing.panel.LogPanel;

/**
 * An {@link IProcessor} which clears log area
 */
public class ClearLogProcessor extends AbstractProcessor {

    public static final String COMMAND_NAME = "clearLogArea";

    @Override
    public boolean hasDefaultAction() {
        return true;
    }

    @Override
    public void doDefaultAction() {
        ImageViewer viewer = getGraphicalImageContext();
        // instanceof is also false for null, so an unset or collected viewer needs no separate
        // check.
        if (viewer instanceof ImProImageViewer) {
            LogPanel logPanel = ((ImProImageViewer) viewer).getLogPanel();
            if (logPanel != null) {
                logPanel.clear();
            }
        }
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
