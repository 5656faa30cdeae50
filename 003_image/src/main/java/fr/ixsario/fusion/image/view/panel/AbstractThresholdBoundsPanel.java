/*
 * Provides a Swing panel where the user enters a minimum and a maximum bound and sends them to a
 * threshold processor. The constructor builds two labelled number fields and can defer layout;
 * validatePanel rejects the input only when both values parse and max is below min; apply parses
 * both fields, rewrites their text, looks up the processor and forwards the pair. Subclasses
 * supply the plugin class used as the lookup key and may override layoutComponents and
 * transmitBounds. When layoutImmediately is false, the subclass must call layoutComponents itself,
 * or the fields are never added to the panel.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.plugin.AbstractThresholdPlugin;
import fr.ixsario.fusion.image.processor.IThresholdProcessor;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

/**
 * A {@link ParametersPanel} implementation used to transmit bounds to threshold processors.
 * 
 *
 */
public abstract class AbstractThresholdBoundsPanel extends ParametersPanel {
    
    private static final long serialVersionUID = -1565122795631124536L;

    protected final String applicationId;
    
    protected final JLabel minLabel;
    protected final StateFocusNumberTextField minTextField;
    protected final JLabel maxLabel;
    protected final StateFocusNumberTextField maxTextField;
    

    /**
     * Passing false lets a subclass set up its own fields before layoutComponents runs, because an
     * override called from this constructor would run before the subclass's field initialisers.
     */
    protected AbstractThresholdBoundsPanel(String applicationId, MessageManager messageManager, boolean layoutImmediately) {
        super(messageManager, new GridBagLayout());
        this.applicationId = applicationId;
        
        minLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.View.Edit.Threshold.Min"));
        minTextField = new StateFocusNumberTextField(true, true, true, messageManager);
        minTextField.setColumns(6);
        minTextField.setNumberValue("");

        maxLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.View.Edit.Threshold.Max"));
        maxTextField = new StateFocusNumberTextField(true, true, true, messageManager);
        maxTextField.setColumns(6);
        maxTextField.setNumberValue("");

        if (layoutImmediately) {
            layoutComponents();
        }
        
        setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(null, messageManager.getMessage("ImPro.View.Edit.Threshold.Bounds"),
                                                 TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT),
                BorderFactory.createEmptyBorder(2, 4, 4, 4)));
    }
    

    /**
     * Places label, field, label and field in columns 0 to 3 of row 0, with the two fields sharing
     * extra width equally at weight 0.5 each; glue on row 1 takes all remaining space so the
     * bounds row stays at the top.
     */
    protected void layoutComponents() {
        int row = 0;

        GridBagConstraints minLblConstraints = new GridBagConstraints();
        minLblConstraints.fill = GridBagConstraints.VERTICAL;
        minLblConstraints.gridx = 0;
        minLblConstraints.gridy = row;
        minLblConstraints.weightx = 0;
        minLblConstraints.weighty = 0;
        minLblConstraints.insets = new Insets(0, 0, 0, 5);
        add(minLabel, minLblConstraints);

        GridBagConstraints minTxtConstraints = new GridBagConstraints();
        minTxtConstraints.fill = GridBagConstraints.BOTH;
        minTxtConstraints.gridx = 1;
        minTxtConstraints.gridy = row;
        minTxtConstraints.weightx = 0.5;
        minTxtConstraints.weighty = 0;
        minTxtConstraints.insets = new Insets(0, 0, 0, 30);
        add(minTextField, minTxtConstraints);

        GridBagConstraints maxLblConstraints = new GridBagConstraints();
        maxLblConstraints.fill = GridBagConstraints.VERTICAL;
        maxLblConstraints.gridx = 2;
        maxLblConstraints.gridy = row;
        maxLblConstraints.weightx = 0;
        maxLblConstraints.weighty = 0;
        maxLblConstraints.insets = new Insets(0, 0, 0, 5);
        add(maxLabel, maxLblConstraints);

        GridBagConstraints maxTxtConstraints = new GridBagConstraints();
        maxTxtConstraints.fill = GridBagConstraints.BOTH;
        maxTxtConstraints.gridx = 3;
        // Post-increment uses row 0 here, then advances row so the glue lands on row 1.
        maxTxtConstraints.gridy = row++;
        maxTxtConstraints.weightx = 0.5;
        maxTxtConstraints.weighty = 0;
        maxTxtConstraints.insets = new Insets(0, 0, 0, 0);
        add(maxTextField, maxTxtConstraints);
        
        GridBagConstraints glueConstraints = new GridBagConstraints();
        glueConstraints.fill = GridBagConstraints.BOTH;
        glueConstraints.gridx = 0;
        glueConstraints.gridy = row++;
        glueConstraints.weightx = 1;
        glueConstraints.weighty = 1;
        glueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        glueConstraints.gridheight = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), glueConstraints);
    }

    @Override
    public String getInvalidFieldsErrorMessage() {
        return messageManager.getMessage("ImPro.View.Edit.Threshold.Invalid.Bounds");
    }

    @Override
    public boolean validatePanel() {
        // A field that fails to parse becomes NaN and is left out of the comparison, so one empty
        // bound never makes the panel invalid.
        boolean valid = true;
        double min, max;
        try {
            min = Double.parseDouble(minTextField.getText());
        } 
        catch (Exception e) {
            min = Double.NaN;
        }
        try {
            max = Double.parseDouble(maxTextField.getText());
        } 
        catch (Exception e) {
            max = Double.NaN;
        }
        // Example: min "5" and max "2" gives 2 < 5, so the panel is invalid; min "5" and max "abc"
        // leaves max as NaN, so it stays valid.
        if ((!Double.isNaN(max))  && (!Double.isNaN(min)) && (max < min)) {
            valid = false;
        }
        return valid;
    }

    @Override
    public void apply() {
        double min, max;
        // try to get min
        try {
            min = Double.parseDouble(minTextField.getText());
            // Writes back the parsed value in Double's text form, so an entry of "5" is shown as
            // "5.0" after apply.
            minTextField.setNumberValue(Double.toString(min));
        } 
        catch (Exception e) {
            min = Double.NaN;
            // Clears text that does not parse and sends the bound as NaN, so the processor
            // receives NaN for that side.
            minTextField.setNumberValue("");
        }
        // try to get max
        try {
            max = Double.parseDouble(maxTextField.getText());
            maxTextField.setNumberValue(Double.toString(max));
        } 
        catch (Exception e) {
            max = Double.NaN;
            maxTextField.setNumberValue("");
        }
        // try to get threshold processor
        IThresholdProcessor processor = null;
        // Asks the processor manager first and only falls back to the operation manager's
        // calculator when no processor is found; either way the result is cast to
        // IThresholdProcessor without a check.
        ProcessorManager processorManager = getProcessorManager();
        if (processorManager != null) {
            processor = (IThresholdProcessor) processorManager.getProcessor(getPluginClass());
        }
        if (processor == null) {
            OperationManager operationManager = getOperationManager();
            if (operationManager != null) {
                processor = (IThresholdProcessor) operationManager.getCalculator(getPluginClass());
            }
        }
        // try to transmit bounds
        transmitBounds(min, max, processor);
    }
    
    @Override
    public void cancel() {
        // empty by default
    }


    /**
     * When neither manager yields a processor, the bounds are dropped with no error; subclasses
     * can override this to forward them differently.
     */
    protected void transmitBounds(double min, double max, IThresholdProcessor processor) {
        if (processor != null) {
            processor.threshold(min, max);
        }
    }
    
    /**
     * The returned class is the key passed to both getProcessor and getCalculator in apply.
     */
    @SuppressWarnings("rawtypes")
    protected abstract Class<? extends AbstractThresholdPlugin> getPluginClass();
    
}
