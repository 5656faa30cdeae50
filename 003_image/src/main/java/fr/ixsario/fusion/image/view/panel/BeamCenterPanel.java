/*
 * Coordinates panel for the beam centre: it supplies localized axis titles, panel title and error
 * text to ACoordinatesPanel.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.lib.project.resource.MessageManager;

public class BeamCenterPanel extends ACoordinatesPanel {

    private static final long serialVersionUID = 5114407658333073761L;

    public BeamCenterPanel(MessageManager messageManager) {
	super(messageManager);
    }

    @Override
    protected String getXTitle() {
	return messageManager.getMessage("ImPro.Experiment.Data.Calculation.Beam.Center.X");
    }

    @Override
    protected String getZTitle() {
	return messageManager.getMessage("ImPro.Experiment.Data.Calculation.Beam.Center.Z");
    }

    @Override
    protected String getTitle() {
	return messageManager.getMessage("ImPro.Experiment.Data.Calculation.PONI.Title");
    }

    @Override
    protected String getErrorMessage() {
	return messageManager.getMessage("ImPro.Experiment.Data.Calculation.Beam.Center.Error");
    }

    /**
     * Returns whatever double the X text field currently holds; nothing is checked here.
     */
    public double getBeamX() {
	return xTextField.getDoubleValue();
    }

    /**
     * Returns the Z text field's value as a double, in the same way as getBeamX.
     */
    public double getBeamZ() {
	return zTextField.getDoubleValue();
    }

}
