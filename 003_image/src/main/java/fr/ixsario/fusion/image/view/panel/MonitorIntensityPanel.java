/*
 * Swing parameter panel that lets the user pick a numerator and a denominator intensity monitor
 * and an Rg factor, then passes them to the MonitorIntensityCalculator that the processor manager
 * returns for MonitorIntensityPlugin. The constructor builds the components, attaches listeners
 * and then lays them out, in that order. Monitor names come from the acquisition data manager:
 * both combos are refilled when a manager is set and when that manager reports a change to the
 * calculator's checked properties. The show buttons send a monitor's historised values to the
 * calculator's chart, and the clear button empties it. validatePanel checks the selections and the
 * Rg text, apply starts the computation and cancel hides the calculator's dialog.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.cdma.box.util.GUIUtilities;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.fusion.image.plugin.operation.MonitorIntensityPlugin;
import fr.ixsario.fusion.image.processor.operation.MonitorIntensityCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;
import fr.ixsario.lib.project.swing.text.StateFocusNumberTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Implements IAcquisitionDataTarget so that the current acquisition data manager can push change
 * events to acquisitionDataChanged.
 */
public class MonitorIntensityPanel extends ParametersPanel implements IAcquisitionDataTarget {

    private static final long serialVersionUID = 2415183589596156412L;

    /**
     * Rg multiplies the monitor ratio in the displayed formula, so the default of 1 leaves the
     * ratio unscaled.
     */
    protected static final String RG_DEFAULT_VALUE = "1";
    /**
     * No top gap and 5 pixels on the left, bottom and right, shared by every non-glue cell so that
     * the rows line up.
     */
    protected static final Insets INSETS = new Insets(0, 5, 5, 5);
    protected static final ImageIcon SHOW_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.View.Show");
    /**
     * Show icon with an extra decoration, shared by both show-only buttons to tell them apart from
     * the plain show buttons.
     */
    protected static final DecorableIcon SHOW_ONLY_ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon(
            "ImPro.View.Show", "ImPro.View.Decoration.Exclusive");

    /**
     * Null until setAcquisitionDataManager is called. It supplies the monitor names and their
     * historised values, and events from any other source are ignored.
     */
    protected IAcquisitionDataManager acquisitionDataManager;

    protected JComboBox<String> nominatorMIComboBox;
    protected JButton nominatorMIShowBt;
    protected JButton nominatorMIShowOnlyBt;
    private JLabel nominatorMILabel;
    /**
     * Starts selected. When cleared, apply sends an empty string instead of the selected numerator
     * name.
     */
    protected JCheckBox useNominatorMICheckBox;

    protected JComboBox<String> denominatorMIComboBox;
    protected JButton denominatorMIShowBt;
    protected JButton denominatorMIShowOnlyBt;
    private JLabel denominatorMILabel;
    /**
     * Same role as the numerator checkbox, but for the denominator name.
     */
    protected JCheckBox usedenominatorMICheckBox;

    /**
     * Holds the Rg factor as text. validatePanel checks it and writes it back before apply reads
     * it as a double.
     */
    protected StateFocusNumberTextField rgField;
    private JLabel rgLabel;
    protected JButton clearButton;

    private JLabel formulaLabel;

    /**
     * Components must exist before listeners are bound to them and before they are laid out, so
     * this order cannot change. The combos stay empty until a manager is set.
     */
    public MonitorIntensityPanel(final MessageManager messageManager, final String applicationId) {
        super(messageManager, new GridBagLayout());
        initComponents();
        addListeners();
        layoutComponents();
    }

    protected void initComponents() {
        // The label gets HTML text, so JLabel renders it as markup instead of plain text.
        formulaLabel = new JLabel(buildFunction());

        rgLabel = new JLabel(messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Rg.Title"));
        rgLabel.setHorizontalTextPosition(JLabel.RIGHT);
        rgField = new StateFocusNumberTextField(true, true, true, messageManager);
        rgField.setNumberValue(RG_DEFAULT_VALUE);

        clearButton = new JButton(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Data.Meta.IntensityMonitor.Clear"));
        clearButton.setMargin(new Insets(0, 0, 0, 0));
        clearButton.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.Clear"));

        nominatorMILabel = new JLabel(
                messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Nominator.Title"));
        nominatorMIShowBt = new JButton(SHOW_ICON);
        nominatorMIShowBt.setMargin(new Insets(0, 0, 0, 0));
        nominatorMIShowBt.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.Show"));
        nominatorMIShowOnlyBt = new JButton(SHOW_ONLY_ICON);
        nominatorMIShowOnlyBt.setMargin(new Insets(0, 0, 0, 0));
        nominatorMIShowOnlyBt.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.ShowOnly"));
        nominatorMIComboBox = new JComboBox<>();
        nominatorMIComboBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        useNominatorMICheckBox = new JCheckBox();
        useNominatorMICheckBox.setToolTipText("Don't use nominator");
        useNominatorMICheckBox.setMargin(new Insets(0, 0, 0, 0));
        // Both use checkboxes start selected, so by default both monitors take part in the
        // computation.
        useNominatorMICheckBox.setSelected(true);

        denominatorMILabel = new JLabel(
                messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Denominator.Title"));
        denominatorMIShowBt = new JButton(SHOW_ICON);
        denominatorMIShowBt.setMargin(new Insets(0, 0, 0, 0));
        denominatorMIShowBt.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.Show"));
        denominatorMIShowOnlyBt = new JButton(SHOW_ONLY_ICON);
        denominatorMIShowOnlyBt.setMargin(new Insets(0, 0, 0, 0));
        denominatorMIShowOnlyBt.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.ShowOnly"));
        denominatorMIComboBox = new JComboBox<>();
        denominatorMIComboBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
        usedenominatorMICheckBox = new JCheckBox();
        usedenominatorMICheckBox.setToolTipText("Don't use denominator");
        usedenominatorMICheckBox.setMargin(new Insets(0, 0, 0, 0));
        usedenominatorMICheckBox.setSelected(true);
    }

    protected void addListeners() {
        // Each monitor row gets two listeners on the same combo: the plain one adds the monitor's
        // values to the chart, and the exclusive one replaces the chart's content.
        nominatorMIShowBt.addActionListener(new ShowButtonListener(nominatorMIComboBox, false));
        denominatorMIShowBt.addActionListener(new ShowButtonListener(denominatorMIComboBox, false));
        nominatorMIShowOnlyBt.addActionListener(new ShowButtonListener(nominatorMIComboBox, true));
        denominatorMIShowOnlyBt.addActionListener(new ShowButtonListener(denominatorMIComboBox, true));

        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // No processor manager or no registered calculator means the click does nothing.
                ProcessorManager processorManager = getProcessorManager();
                if (processorManager != null) {
                    MonitorIntensityCalculator calculator = (MonitorIntensityCalculator) processorManager
                            .getProcessor(MonitorIntensityPlugin.class);
                    if (calculator != null) {
                        calculator.clearDataInChart();
                    }
                }
            }
        });
    }

    protected void layoutComponents() {
        // Row counter. Row 0 holds the formula, row 1 the numerator, row 2 the denominator, row 3
        // Rg, and row 4 the bottom filler.
        int y = 0;

        // Formula:
        GridBagConstraints formulaGbc = new GridBagConstraints();
        formulaGbc.fill = GridBagConstraints.HORIZONTAL;
        formulaGbc.gridx = 0;
        formulaGbc.gridy = y++;
        formulaGbc.weightx = 1;
        formulaGbc.weighty = 0;
        // REMAINDER makes the formula span every column, so its width does not stretch column 0.
        formulaGbc.gridwidth = GridBagConstraints.REMAINDER;
        formulaGbc.insets = INSETS;
        add(formulaLabel, formulaGbc);

        // Nominator:
        GridBagConstraints nomMiLabelGbc = new GridBagConstraints();
        nomMiLabelGbc.fill = GridBagConstraints.HORIZONTAL;
        nomMiLabelGbc.gridx = 0;
        nomMiLabelGbc.gridy = y;
        nomMiLabelGbc.weightx = 0;
        nomMiLabelGbc.weighty = 0;
        nomMiLabelGbc.insets = INSETS;
        add(nominatorMILabel, nomMiLabelGbc);

        GridBagConstraints nomMiComboBoxGbc = new GridBagConstraints();
        nomMiComboBoxGbc.fill = GridBagConstraints.HORIZONTAL;
        nomMiComboBoxGbc.gridx = 1;
        nomMiComboBoxGbc.gridy = y;
        nomMiComboBoxGbc.weightx = 0;
        nomMiComboBoxGbc.weighty = 0;
        nomMiComboBoxGbc.insets = INSETS;
        add(nominatorMIComboBox, nomMiComboBoxGbc);

        GridBagConstraints nomMiButtonGbc = new GridBagConstraints();
        nomMiButtonGbc.fill = GridBagConstraints.HORIZONTAL;
        nomMiButtonGbc.gridx = 2;
        nomMiButtonGbc.gridy = y;
        nomMiButtonGbc.weightx = 0;
        nomMiButtonGbc.weighty = 0;
        nomMiButtonGbc.insets = INSETS;
        add(nominatorMIShowBt, nomMiButtonGbc);

        GridBagConstraints nomMiShowOnlyButtonGbc = new GridBagConstraints();
        nomMiShowOnlyButtonGbc.fill = GridBagConstraints.HORIZONTAL;
        nomMiShowOnlyButtonGbc.gridx = 3;
        nomMiShowOnlyButtonGbc.gridy = y;
        nomMiShowOnlyButtonGbc.weightx = 0;
        nomMiShowOnlyButtonGbc.weighty = 0;
        nomMiShowOnlyButtonGbc.insets = INSETS;
        add(nominatorMIShowOnlyBt, nomMiShowOnlyButtonGbc);

        GridBagConstraints nomNominatorMiCheckBoxGbc = new GridBagConstraints();
        nomNominatorMiCheckBoxGbc.fill = GridBagConstraints.HORIZONTAL;
        nomNominatorMiCheckBoxGbc.gridx = 4;
        nomNominatorMiCheckBoxGbc.gridy = y;
        nomNominatorMiCheckBoxGbc.weightx = 0;
        nomNominatorMiCheckBoxGbc.weighty = 0;
        nomNominatorMiCheckBoxGbc.insets = INSETS;
        add(useNominatorMICheckBox, nomNominatorMiCheckBoxGbc);

        // The glue at column 5 has weightx 1 and takes all spare width, so the controls in columns
        // 0 to 4 keep their preferred widths and stay on the left.
        GridBagConstraints glue1Constraints = new GridBagConstraints();
        glue1Constraints.fill = GridBagConstraints.HORIZONTAL;
        glue1Constraints.gridx = 5;
        // y is advanced only on the last cell of a row, so every earlier cell of the row shares
        // the same gridy.
        glue1Constraints.gridy = y++;
        glue1Constraints.weightx = 1;
        glue1Constraints.weighty = 0;
        glue1Constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), glue1Constraints);

        // Denominator:
        GridBagConstraints denomMiLabelGbc = new GridBagConstraints();
        denomMiLabelGbc.fill = GridBagConstraints.HORIZONTAL;
        denomMiLabelGbc.gridx = 0;
        denomMiLabelGbc.gridy = y;
        denomMiLabelGbc.weightx = 0;
        denomMiLabelGbc.weighty = 0;
        denomMiLabelGbc.insets = INSETS;
        add(denominatorMILabel, denomMiLabelGbc);

        GridBagConstraints denomMiComboBoxGbc = new GridBagConstraints();
        denomMiComboBoxGbc.fill = GridBagConstraints.HORIZONTAL;
        denomMiComboBoxGbc.gridx = 1;
        denomMiComboBoxGbc.gridy = y;
        denomMiComboBoxGbc.weightx = 0;
        denomMiComboBoxGbc.weighty = 0;
        denomMiComboBoxGbc.insets = INSETS;
        add(denominatorMIComboBox, denomMiComboBoxGbc);

        GridBagConstraints denomMiButtonGbc = new GridBagConstraints();
        denomMiButtonGbc.fill = GridBagConstraints.HORIZONTAL;
        denomMiButtonGbc.gridx = 2;
        denomMiButtonGbc.gridy = y;
        denomMiButtonGbc.weightx = 0;
        denomMiButtonGbc.weighty = 0;
        denomMiButtonGbc.insets = INSETS;
        add(denominatorMIShowBt, denomMiButtonGbc);

        GridBagConstraints denomMiShowOnlyButtonGbc = new GridBagConstraints();
        denomMiShowOnlyButtonGbc.fill = GridBagConstraints.HORIZONTAL;
        denomMiShowOnlyButtonGbc.gridx = 3;
        denomMiShowOnlyButtonGbc.gridy = y;
        denomMiShowOnlyButtonGbc.weightx = 0;
        denomMiShowOnlyButtonGbc.weighty = 0;
        denomMiShowOnlyButtonGbc.insets = INSETS;
        add(denominatorMIShowOnlyBt, denomMiShowOnlyButtonGbc);

        GridBagConstraints nomDenominatorMiCheckBoxGbc = new GridBagConstraints();
        nomDenominatorMiCheckBoxGbc.fill = GridBagConstraints.HORIZONTAL;
        nomDenominatorMiCheckBoxGbc.gridx = 4;
        nomDenominatorMiCheckBoxGbc.gridy = y;
        nomDenominatorMiCheckBoxGbc.weightx = 0;
        nomDenominatorMiCheckBoxGbc.weighty = 0;
        nomDenominatorMiCheckBoxGbc.insets = INSETS;
        add(usedenominatorMICheckBox, nomDenominatorMiCheckBoxGbc);

        GridBagConstraints glue2Constraints = new GridBagConstraints();
        glue2Constraints.fill = GridBagConstraints.HORIZONTAL;
        glue2Constraints.gridx = 5;
        glue2Constraints.gridy = y++;
        glue2Constraints.weightx = 1;
        glue2Constraints.weighty = 0;
        glue2Constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), glue2Constraints);

        // Rg:
        GridBagConstraints rgLabelGbc = new GridBagConstraints();
        rgLabelGbc.fill = GridBagConstraints.HORIZONTAL;
        rgLabelGbc.gridx = 0;
        rgLabelGbc.gridy = y;
        rgLabelGbc.weightx = 0;
        rgLabelGbc.weighty = 0;
        rgLabelGbc.insets = INSETS;
        add(rgLabel, rgLabelGbc);

        GridBagConstraints rgFieldGbc = new GridBagConstraints();
        rgFieldGbc.fill = GridBagConstraints.HORIZONTAL;
        rgFieldGbc.gridx = 1;
        rgFieldGbc.gridy = y;
        rgFieldGbc.weightx = 0;
        rgFieldGbc.weighty = 0;
        rgFieldGbc.insets = INSETS;
        add(rgField, rgFieldGbc);

        GridBagConstraints clearBtGbc = new GridBagConstraints();
        clearBtGbc.fill = GridBagConstraints.HORIZONTAL;
        clearBtGbc.gridx = 2;
        clearBtGbc.gridy = y;
        clearBtGbc.weightx = 0;
        clearBtGbc.weighty = 0;
        clearBtGbc.insets = INSETS;
        add(clearButton, clearBtGbc);

        GridBagConstraints glue3Constraints = new GridBagConstraints();
        glue3Constraints.fill = GridBagConstraints.HORIZONTAL;
        // The Rg row has only three controls, so its filler sits at column 3 instead of 5.
        glue3Constraints.gridx = 3;
        glue3Constraints.gridy = y++;
        glue3Constraints.weightx = 1;
        glue3Constraints.weighty = 0;
        glue3Constraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), glue3Constraints);

        // Extra space
        GridBagConstraints bottomGlueConstraints = new GridBagConstraints();
        // The only cell with weighty 1, so it takes all spare height and keeps the rows pressed to
        // the top.
        bottomGlueConstraints.fill = GridBagConstraints.BOTH;
        bottomGlueConstraints.gridx = 0;
        bottomGlueConstraints.gridy = y++;
        bottomGlueConstraints.weightx = 1;
        bottomGlueConstraints.weighty = 1;
        bottomGlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        bottomGlueConstraints.gridheight = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), bottomGlueConstraints);
    }

    /**
     * Joins four localized strings as "A = R x N / D" inside HTML. For example, messages T, Rg,
     * Nom and Denom give "<HTML><BODY>T = Rg x Nom / Denom</BODY></HTML>".
     */
    protected String buildFunction() {
        StringBuilder sb = new StringBuilder("<HTML><BODY>");
        sb.append(messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission")).append(" = ");
        sb.append(messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Rg.Name"));
        sb.append(" x ");
        sb.append(messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Nominator.Name"));
        sb.append(" / ");
        sb.append(
                messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Denominator.Name"));
        sb.append("</BODY></HTML>");
        return sb.toString();
    }

    /**
     * Mediators are accepted but ignored. The panel's data arrives through the acquisition data
     * manager.
     */
    public void addMediator(Mediator<?> mediator) {
        // nothing to do here
    }

    public void removeMediator(Mediator<?> mediator) {
        // nothing to do here
    }

    /**
     * Refreshes only for non-null events from the current manager whose changes touch
     * MonitorIntensityCalculator.PROPERTIES_TO_CHECK. Other changes leave the user's selections in
     * place.
     */
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        if ((event != null) && (event.getSource() == acquisitionDataManager)
                && FusionUtils.acquisitionDataChanged(event, MonitorIntensityCalculator.PROPERTIES_TO_CHECK)) {
            refreshComboValues();
        }
    }

    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        // Setting the same manager again is a no-op, which avoids registering the listener twice
        // and resetting the combos.
        if (!ObjectUtils.sameObject(acquisitionDataManager, this.acquisitionDataManager)) {
            // Unregisters from the old manager first, so events from it no longer reach this
            // panel.
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.removeAcquisitionDataListener(this);
            }
            this.acquisitionDataManager = acquisitionDataManager;
            // The combos are filled before listening starts. If the new manager is null,
            // refreshComboValues returns at once and the combos keep their previous entries.
            refreshComboValues();
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.addAcquisitionDataListener(this);
            }
        }
    }

    /**
     * Returns whether the panel is valid (when not, the default invalid-fields message shows). Both
     * combos need a selected name even when their use checkbox is cleared, so an empty monitor
     * list always fails. Only the Rg field is marked in error; a missing combo selection just
     * yields the message.
     */
    public boolean validatePanel() {
        // Starts false and becomes true only when both combos hold a String selection.
        // getSelectedItem gives null when a combo is empty.
        boolean valid = false;
        if (nominatorMIComboBox.getSelectedItem() instanceof String
                && denominatorMIComboBox.getSelectedItem() instanceof String) {
            valid = true;
        }
        // The Rg check runs even when the selections already failed, so a bad Rg is still flagged
        // in the same pass.
        String field = rgField.getText();
        if (field == null) {
            valid = false;
            rgField.setError();
        } else {
            try {
                // Parsing is used only as a test. For example, "2.5" passes and "abc" throws and
                // marks the field in error.
                Double.valueOf(field);
                // Writes the accepted text back so that the field's numeric value matches what was
                // typed before apply reads it.
                rgField.setNumberValue(field);
            } catch (final NumberFormatException nfe) {
                valid = false;
                rgField.setError();
            }
        }
        return valid;
    }

    /**
     * For example, with numerator "A", denominator "B", Rg "2" and the denominator box cleared,
     * the calculator receives ("A", "", 2.0).
     */
    public void apply() {
        ProcessorManager processorManager = getProcessorManager();
        MonitorIntensityCalculator calculator = (MonitorIntensityCalculator) processorManager
                .getProcessor(MonitorIntensityPlugin.class);

        if (calculator != null) {
            String nomMi = (String) nominatorMIComboBox.getSelectedItem();
            String denomMi = (String) denominatorMIComboBox.getSelectedItem();
            // Reads the value that validatePanel last stored through setNumberValue.
            double rg = rgField.getDoubleValue();
            if (!usedenominatorMICheckBox.isSelected()) {
                denomMi = "";
            }
            // An empty string, not null, signals that a monitor is left out, so the calculator
            // always gets non-null names for this case.
            if (!useNominatorMICheckBox.isSelected()) {
                nomMi = "";
            }
            calculator.computeAbsoluteTransmission(nomMi, denomMi, rg);
        }
    }

    /**
     * Leaves the computation untouched and only asks the calculator to hide its dialog.
     */
    public void cancel() {
        ProcessorManager processorManager = getProcessorManager();
        MonitorIntensityCalculator calculator = (MonitorIntensityCalculator) processorManager
                .getProcessor(MonitorIntensityPlugin.class);
        if (calculator != null) {
            calculator.hideDialog();
        }
    }

    @Override
    public Icon getIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.AbsoluteTransmission");
    }

    @Override
    public String getTitle() {
        // A fixed title, unlike the other texts, which come from the message manager.
        return "Monitor Intensity";
    }

    /**
     * Both combos are cleared and refilled from the same list, so their entries are always
     * identical. A null list leaves both empty.
     */
    protected void refreshComboValues() {
        if (acquisitionDataManager != null) {
            nominatorMIComboBox.removeAllItems();
            denominatorMIComboBox.removeAllItems();
            String[] miList = acquisitionDataManager.getIntensityMonitorList();
            if (miList != null) {
                for (String miName : miList) {
                    // Adding to an empty combo's default model selects the first item, so after a
                    // refresh both combos select the first monitor.
                    nominatorMIComboBox.addItem(miName);
                    denominatorMIComboBox.addItem(miName);
                }
            }
        }
    }

    /**
     * Sends the monitor selected in its combo to the calculator's chart. The exclusive flag
     * chooses between replacing the chart's data and adding to it.
     */
    protected class ShowButtonListener implements ActionListener {

        private final JComboBox<String> linkedMiList;
        private final boolean exclusive;

        public ShowButtonListener(JComboBox<String> linkedMiList, boolean exclusive) {
            this.linkedMiList = linkedMiList;
            this.exclusive = exclusive;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Null when the combo is empty, which skips the action.
            String mi = (String) linkedMiList.getSelectedItem();
            if ((acquisitionDataManager != null) && (mi != null)) {
                // A monitor without historised values, where the result is null, leaves the chart
                // unchanged.
                double[] miValues = acquisitionDataManager.getIntensityHistorised(mi);
                if (miValues != null) {
                    ProcessorManager processorManager = getProcessorManager();
                    MonitorIntensityCalculator calculator = (MonitorIntensityCalculator) processorManager
                            .getProcessor(MonitorIntensityPlugin.class);
                    if (calculator != null) {
                        // setDataInChart serves the show-only buttons, and addDataToChart serves
                        // the plain show buttons.
                        if (exclusive) {
                            calculator.setDataInChart(mi, miValues);
                        } else {
                            calculator.addDataToChart(mi, miValues);
                        }
                    }
                }
            }
        }
    }
}
