/*
 * Edits a beam centre as X and Z coordinates in the two number fields inherited from
 * ACoordinatesPanel, and publishes it to registered mediators. warnMediators validates the fields,
 * stores the values in centerX and centerZ, then sends them as a BeamCenterFullInformation through
 * the TargetDelegate. cancel rewrites both fields from those stored values, so they act as the
 * last sent state. When on-the-fly sending is enabled, an action event on either field triggers
 * the same send.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.target.IBeamCenterTarget;
import fr.ixsario.cdma.box.target.info.BeamCenterFullInformation;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.TargetDelegate;
import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class CenterCoordinatesPanel extends ACoordinatesPanel implements IBeamCenterTarget, ActionListener {

    private static final long serialVersionUID = 2583960638565505663L;

    protected static final String DEFAULT_VALUE = "0";
    /**
     * Five fraction digits. For example 12.3456789 is written through Format.format as 12.34568.
     */
    protected static final String DEFAULT_FORMAT = "%.5f";

    protected final TargetDelegate targetDelegate = new TargetDelegate();

    /**
     * Last values sent to mediators; they stay 0 until the first successful warnMediators.
     */
    protected double centerZ = 0;
    protected double centerX = 0;

    protected String format = DEFAULT_FORMAT;

    public CenterCoordinatesPanel(MessageManager messageManager) {
        super(messageManager);
    }

    /**
     * Builds a pattern of the same form as DEFAULT_FORMAT, for example 3 gives "%.3f".
     */
    protected String createFormat(int maximumFractionDigits) {
        return "%." + maximumFractionDigits + "f";
    }

    @Override
    protected String getXTitle() {
        return messageManager.getMessage("ImPro.Coordinate.X");
    }

    @Override
    protected String getZTitle() {
        return messageManager.getMessage("ImPro.Coordinate.Z");
    }

    @Override
    protected String getTitle() {
        return messageManager.getMessage("ImPro.Coordinate.Center");
    }

    @Override
    protected String getErrorMessage() {
        return messageManager.getMessage("ImPro.Coordinate.Center.Error");
    }

    public void addMediator(Mediator<?> mediator) {
        targetDelegate.addMediator(mediator);
    }

    public void removeMediator(Mediator<?> mediator) {
        targetDelegate.removeMediator(mediator);
    }

    public double getCenterX() {
        return xTextField.getDoubleValue();
    }

    public void setCenterX(double x) {
        // NaN cannot be formatted as a coordinate, so the field is put into its error state
        // instead.
        if (Double.isNaN(x)) {
            xTextField.setError();
        }
        else {
            xTextField.setNumberValue(Format.format(format, x));
        }
    }

    public double getCenterZ() {
        return zTextField.getDoubleValue();
    }

    public void setCenterZ(double z) {
        if (Double.isNaN(z)) {
            zTextField.setError();
        }
        else {
            zTextField.setNumberValue(Format.format(format, z));
        }
    }

    /**
     * Restores the fields to the last sent centre, or to 0 and 0 if nothing has been sent yet.
     */
    public void cancel() {
        xTextField.setNumberValue(Format.format(format, centerX));
        zTextField.setNumberValue(Format.format(format, centerZ));
    }

    public void warnMediators() {
        // Invalid input sends nothing and leaves the stored centre unchanged. The stored values
        // are updated before sending so a later cancel returns to exactly what was sent, in the
        // order X then Z.
        if (validatePanel()) {
            centerX = getCenterX();
            centerZ = getCenterZ();
            targetDelegate.warnMediators((TargetInformation) new BeamCenterFullInformation(this, new double[] {
                    centerX, centerZ }));
        }
    }

    public void setOnTheFlyDataSendingAllowed(boolean allowed) {
        // Removing the listener first keeps it from being registered twice, so repeated calls with
        // true still send only once per action.
        xTextField.removeActionListener(this);
        zTextField.removeActionListener(this);
        if (allowed) {
            xTextField.addActionListener(this);
            zTextField.addActionListener(this);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only actions from the number fields publish the centre.
        if (e.getSource() instanceof StateFocusNumberTextField) {
            warnMediators();
        }
    }

    public String getFormat() {
        return format;
    }

}
