/*
 * Angle calibration on rings given as q values; it fixes isQ, the command name and the action
 * name.
 */
package fr.ixsario.fusion.image.plugin.tool;

import fr.ixsario.lib.project.resource.MessageManager;

/**
 * The angle calibration on rings of known q values.
 */
public class QDiffraction extends AAngleCalibration {

    public static final String COMMAND_NAME = "QDiffraction";

    /**
     * true makes AAngleCalibration build a CalibrationDiagramProcessor with false, since it passes
     * !isQ(), and a q panel.
     */
    @Override
    protected boolean isQ() {
        return true;
    }

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    public String getActionName(MessageManager messageManager) {
        // Trimming the label avoids stray spaces inside the brackets.
        return messageManager.getMessage("ImPro.Image.Angle.Calibration.2D") + " ("
                + messageManager.getMessage("ImPro.Image.Q").trim() + ")";
    }

}
