/*
 * Shows one editable distance as a right-aligned label beside a number field, inside a titled,
 * padded border. The constructor builds the label, field limits, default text and border from
 * overridable hooks, so a subclass changes wording or input rules by overriding them. Those hooks
 * run while this constructor is still executing, so an override must not depend on the subclass's
 * own instance fields. Validation parses the field text as a double, and getBeamDistance reads the
 * number back through the field.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class BeamDistancePanel extends JPanel {

    private static final long serialVersionUID = 8389092003000183125L;
    
    /**
     * Text placed in the field at construction through getDefaultDistanceValue.
     */
    protected static final String DEFAULT_VALUE = "0";
    
    protected final JLabel distanceLabel;
    protected final StateFocusNumberTextField distanceTextField;
    protected final MessageManager messageManager;
    
    public BeamDistancePanel(MessageManager messageManager) {
        super(new BorderLayout());
        // Must be assigned before the next lines, because getDistanceTitle, the field constructor
        // and getTitle all read messageManager.
        this.messageManager = messageManager;
        distanceLabel = new JLabel(getDistanceTitle(), SwingConstants.RIGHT);
        distanceTextField = new StateFocusNumberTextField(isAllowFloatValues(), isAllowScientificValues(), isAllowNegativeValues(),
                messageManager);
        distanceTextField.setNumberValue(getDefaultDistanceValue());
        add(distanceLabel, BorderLayout.WEST);
        add(distanceTextField, BorderLayout.CENTER);
        // Outer titled border carries the panel title; the inner empty border adds 2 pixels of
        // padding on top and 4 on the other sides.
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(null, getTitle(), TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT),
                BorderFactory.createEmptyBorder(2, 4, 4, 4)));
    }
    
    /**
     * Shows an error dialog when the text does not parse.
     */
    public boolean validatePanel() {
        return validatePanel(true);
    }
    
    /**
     * Any exception from parsing makes the panel invalid, whether the text is malformed or null.
     * For example "1e-3" passes, while "abc" fails and shows the error dialog when
     * showErrorMessage is true.
     */
    public boolean validatePanel(boolean showErrorMessage) {
        boolean valid = true;
        try {
            Double.parseDouble(distanceTextField.getText());
        }
        catch (Exception e) {
            valid = false;
            if (showErrorMessage) {
                JOptionPane.showMessageDialog(this, getErrorMessage(),
                                          messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
            }
        }
        return valid;
    }
    
    protected String getDistanceTitle() {
        return messageManager.getMessage("ImPro.Experiment.Data.Calculation.Beam.Distance");
    }
    
    protected String getTitle() {
        return messageManager.getMessage("ImPro.Experiment.Data.Calculation.Distance.Title");
    }
    
    public String getErrorMessage() {
        return messageManager.getMessage("ImPro.Experiment.Data.Calculation.Beam.Distance.Error");
    }
    
    protected boolean isAllowFloatValues() {
        return true;
    }
    
    protected boolean isAllowScientificValues() {
        return true;
    }
    
    protected boolean isAllowNegativeValues() {
        return true;
    }
    
    protected String getDefaultDistanceValue() {
        return DEFAULT_VALUE;
    }
    
    public StateFocusNumberTextField getDistanceTextField() {
        return distanceTextField;
    }
    
    /**
     * Conversion is left to the field, so call validatePanel first when the text may not be a
     * number.
     */
    public double getBeamDistance() {
        return distanceTextField.getDoubleValue();
    }
    
}
