// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): plug-in that validates the current ROI as outer.
package fr.ixsario.comete.swing.image.util.ij.plugin;

import fr.ixsario.comete.swing.image.ijviewer.IJRoiManager;

import ij.gui.Roi;

/**
 * Validates the handled ROI as an outer ROI: run("validateOuterRoi").
 */
public class ValidateOuterRoiPlugin extends ValidateRoiPlugin {

    public static final String COMMAND_NAME = "validateOuterRoi";

    @Override
    public String getCommandName() {
        return COMMAND_NAME;
    }

    @Override
    protected void validate(IJRoiManager roiManager, Roi roi) {
        roiManager.setOuter(roi);
    }
}
