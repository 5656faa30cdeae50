/*
 * Builds a parameters panel for absolute transmission, computed as Rg times a numerator intensity
 * monitor divided by a denominator one, and forwards its input to the
 * AbsoluteTransmissionCalculator fetched from the processor manager. The constructor creates the
 * widgets, then wires the listeners, then lays the widgets out. Monitor names come from an
 * IAcquisitionDataManager. Setting a manager fills both combo boxes and registers the panel as its
 * listener, and matching data-change events refill them. Show buttons push a monitor's historised
 * values to the calculator's chart. validatePanel checks both selections and the Rg text, and
 * apply passes them on to the calculator.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.plugin.tool.AbsoluteTransmission;
import fr.ixsario.fusion.image.processor.AbsoluteTransmissionCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.icons.DecorableIcon;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * A {@link ParametersPanel} used to compute absolute transmission data, following this formula: <br/>
 * I = Rg x (Intensity monitor of the numerator / Intensity monitor of the denominator)
 * <ul>
 * <li>I: absolute transmission</li>
 * <li>Rg: factor (default 1)</li>
 * <li>Intensity monitor of the denominator can be picked in an intensity monitors list</li>
 * <li>Intensity monitor of the numerator can be picked in an intensity monitors list</li>
 * </ul>
 * 
 * @see AbsoluteTransmissionCalculator
 */
public class AbsoluteTransmissionPanel extends ParametersPanel implements IAcquisitionDataTarget {

    private static final long serialVersionUID = 4808399318470043031L;

    /**
     * Rg starts at 1, so by the formula the default result is the plain ratio: monitors at 200 and
     * 400 give 0.5.
     */
    protected static final String RG_DEFAULT_VALUE = "1";
    /**
     * Insets shared by most cells: 5 px left, right and bottom, none on top.
     */
    protected static final Insets INSETS = new Insets(0, 5, 5, 5);
    protected static final ImageIcon SHOW_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.View.Show");
    /**
     * The Show icon with an exclusive-mode decoration, used by the show-only buttons, which
     * replace chart data instead of adding to it.
     */
    protected static final DecorableIcon SHOW_ONLY_ICON = ImProUtils.GUI_UTILITIES.getDecorableIcon(
            "ImPro.View.Show", "ImPro.View.Decoration.Exclusive");

    protected final String applicationId;
    /**
     * Null until setAcquisitionDataManager is called. While it is null the combo boxes are not
     * filled and the show buttons do nothing.
     */
    protected IAcquisitionDataManager acquisitionDataManager;

    // Numerator (I)
    protected JComboBox<String> nominatorMIComboBox;
    /**
     * Each combo box has two buttons: Show adds its monitor to the chart, and Show-only replaces
     * the chart contents with it.
     */
    protected JButton nominatorMIShowBt, nominatorMIShowOnlyBt;
    private JLabel nominatorMILabel;

    // Denominator (I)
    protected JComboBox<String> denominatorMIComboBox;
    protected JButton denominatorMIShowBt, denominatorMIShowOnlyBt;
    private JLabel denominatorMILabel;

    // Rg
    protected StateFocusNumberTextField rgField;
    private JLabel rgLabel;

    // Reset button
    protected JButton clearButton;

    private JLabel formulaLabel;

    /**
     * Creates an {@link AbsoluteTransmissionPanel}
     * 
     * @param applicationId The id of the associated ImageProcessing application
     * @param messageManager The object that manages the application messages (for message management internationalisation)
     */
    public AbsoluteTransmissionPanel(final String applicationId, final MessageManager messageManager) {
        // The GridBagLayout goes to the superclass so that layoutComponents can place cells with
        // GridBagConstraints. addListeners and layoutComponents use the components created in
        // initComponents, so this call order must be kept.
        super(messageManager, new GridBagLayout());
        this.applicationId = applicationId;
        initComponents();
        addListeners();
        layoutComponents();
    }

    /**
     * Only creates and configures widgets; combo contents arrive later through refreshComboValues.
     */
    protected void initComponents() {
        // The formula label renders HTML built from localised names by buildFunction.
        formulaLabel = new JLabel(buildFunction());

        // Rg
        rgLabel = new JLabel(
                messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Rg.Title"));
        rgLabel.setHorizontalTextPosition(JLabel.RIGHT);
        // All three flags are true here. ACoordinatesPanel fills these same positions with its
        // float, scientific and negative permissions.
        rgField = new StateFocusNumberTextField(true, true, true, messageManager);
        rgField.setNumberValue(RG_DEFAULT_VALUE);

        // Reset button
        clearButton = new JButton(ImProUtils.GUI_UTILITIES.getIcon("ImPro.Data.Meta.IntensityMonitor.Clear"));
        // Zero margins keep the icon-only buttons compact; every button in this panel is set the
        // same way.
        clearButton.setMargin(new Insets(0, 0, 0, 0));
        clearButton.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.Clear"));

        // Numerator (I)
        nominatorMILabel = new JLabel(messageManager
                .getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Nominator.Title"));

        nominatorMIShowBt = new JButton(SHOW_ICON); // To show the values (added to the chart)
        nominatorMIShowBt.setMargin(new Insets(0, 0, 0, 0));
        nominatorMIShowBt.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.Show"));

        nominatorMIShowOnlyBt = new JButton(SHOW_ONLY_ICON); // To show the values in exclusive mode
        nominatorMIShowOnlyBt.setMargin(new Insets(0, 0, 0, 0));
        nominatorMIShowOnlyBt.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.ShowOnly"));

        // Starts empty; refreshComboValues fills it once a data manager is set.
        nominatorMIComboBox = new JComboBox<String>();
        nominatorMIComboBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);

        // Denominator (I)
        denominatorMILabel = new JLabel(messageManager
                .getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Denominator.Title"));

        denominatorMIShowBt = new JButton(SHOW_ICON); // To show the values (added to the chart)
        denominatorMIShowBt.setMargin(new Insets(0, 0, 0, 0));
        denominatorMIShowBt.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.Show"));

        denominatorMIShowOnlyBt = new JButton(SHOW_ONLY_ICON); // To show the values in exclusive mode
        denominatorMIShowOnlyBt.setMargin(new Insets(0, 0, 0, 0));
        denominatorMIShowOnlyBt.setToolTipText(messageManager.getMessage("ImPro.Data.Meta.IntensityMonitor.ShowOnly"));

        denominatorMIComboBox = new JComboBox<String>();
        denominatorMIComboBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
    }

    protected void addListeners() {
        // Four listeners share ShowButtonListener: each combo gets an additive one and an
        // exclusive one.
        nominatorMIShowBt.addActionListener(new ShowButtonListener(nominatorMIComboBox, false));
        denominatorMIShowBt.addActionListener(new ShowButtonListener(denominatorMIComboBox, false));
        nominatorMIShowOnlyBt.addActionListener(new ShowButtonListener(nominatorMIComboBox, true));
        denominatorMIShowOnlyBt.addActionListener(new ShowButtonListener(denominatorMIComboBox, true));
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing is skipped silently when there is no processor manager or no processor
                // is registered under AbsoluteTransmission.class.
                ProcessorManager processorManager = getProcessorManager();
                if (processorManager != null) {
                    // The processor registered under AbsoluteTransmission.class is cast to
                    // AbsoluteTransmissionCalculator. apply, cancel and the show buttons use the
                    // same lookup.
                    AbsoluteTransmissionCalculator calculator = (AbsoluteTransmissionCalculator) processorManager
                            .getProcessor(AbsoluteTransmission.class);
                    if (calculator != null) {
                        calculator.clearDataInChart();
                    }
                }
            }
        });
    }

    protected void layoutComponents() {
        // Row counter: formula on row 0, numerator on row 1, denominator on row 2, Rg on row 3 and
        // the final glue on row 4. y is advanced only on each row's last cell.
        int y = 0;

        GridBagConstraints gridBagConstraints;

        // FORMULA
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y++;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0;
        // REMAINDER lets the formula span every column used by the rows below it.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = INSETS;
        add(formulaLabel, gridBagConstraints);

        // Numerator (I)
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(nominatorMILabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(nominatorMIComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(nominatorMIShowBt, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(nominatorMIShowOnlyBt, gridBagConstraints);

        // Glue in column 4 with weightx 1 takes all extra width. The label, combo and buttons keep
        // their preferred sizes and stay packed to the left.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = y++;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), gridBagConstraints);

        // Denominator (I)
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(denominatorMILabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(denominatorMIComboBox, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(denominatorMIShowBt, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(denominatorMIShowOnlyBt, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = y++;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), gridBagConstraints);

        // Rg
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(rgLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(rgField, gridBagConstraints);

        // The clear button sits beside the Rg field in column 2, so this row's glue starts one
        // column earlier, at 3.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = y;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.insets = INSETS;
        add(clearButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = y++;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), gridBagConstraints);

        // Final glue
        gridBagConstraints = new GridBagConstraints();
        // The only cell with weighty 1, so it takes all spare height and keeps the rows at the top
        // of the panel.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = y++;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), gridBagConstraints);
    }

    protected String buildFunction() {
        // Wrapping the text in HTML and BODY tags makes the JLabel render it as HTML. With
        // localised names T, Rg, N and D, the visible text reads T = Rg x N / D.
        StringBuilder sb = new StringBuilder("<HTML><BODY>");

        sb.append(messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission")).append(" = ");
        sb.append(messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Rg.Name"));
        sb.append(" x ");
        sb.append(messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Nominator.Name"));
        sb.append(" / ");
        sb.append(messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Denominator.Name"));

        sb.append("</BODY></HTML>");
        return sb.toString();
    }

    /**
     * Both mediator methods leave the panel unchanged.
     */
    public void addMediator(Mediator<?> mediator) {
        // nothing to do
    }

    public void removeMediator(Mediator<?> mediator) {
        // nothing to do
    }

    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        // Refreshes only for events from the manager currently set, and only when
        // FusionUtils.acquisitionDataChanged reports a change among
        // AbsoluteTransmissionCalculator.PROPERTIES_TO_CHECK. A null event is ignored.
        if ((event != null) && (event.getSource() == acquisitionDataManager) && FusionUtils.acquisitionDataChanged(
                event, AbsoluteTransmissionCalculator.PROPERTIES_TO_CHECK)) {
            refreshComboValues();
        }
    }

    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        // When ObjectUtils.sameObject reports the same manager, nothing changes. Otherwise the
        // panel detaches from the old manager before attaching to the new one, so it stops
        // receiving the old manager's events.
        if (!ObjectUtils.sameObject(acquisitionDataManager, this.acquisitionDataManager)) {
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.removeAcquisitionDataListener(this);
            }
            this.acquisitionDataManager = acquisitionDataManager;
            // Refreshing before registering fills the combos from the new manager. With a null
            // manager refreshComboValues does nothing, so the previously listed names remain.
            refreshComboValues();
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.addAcquisitionDataListener(this);
            }
        }
    }

    @Override
    public boolean validatePanel() {
        // Valid only when both combos have a selection; the Rg check below can only turn the
        // result to false. For example, empty combos give false even with Rg 2.5. Selections plus
        // Rg "abc" also give false and mark the field in error.
        boolean valid = false;
        if (nominatorMIComboBox.getSelectedItem() instanceof String
                && denominatorMIComboBox.getSelectedItem() instanceof String) {
            valid = true;
        }
        String field = rgField.getText();
        // A null text is treated like unparsable text: the result is invalid and the field is
        // flagged.
        if (field == null) {
            valid = false;
            rgField.setError();
        } else {
            try {
                Double.valueOf(field);
                rgField.setNumberValue(field);
            } catch (NumberFormatException nfe) {
                valid = false;
                rgField.setError();
            }
        }
        return valid;
    }

    @Override
    public void apply() {
        // Reads both selected monitor names and Rg and hands them to the calculator. Nothing
        // happens when no processor is registered under AbsoluteTransmission.class. The String
        // casts hold because the combos only ever receive Strings, and an empty selection passes
        // null.
        ProcessorManager processorManager = getProcessorManager();
        AbsoluteTransmissionCalculator calculator = (AbsoluteTransmissionCalculator) processorManager
                .getProcessor(AbsoluteTransmission.class);
        if (calculator != null) {
            String nomMi = (String) nominatorMIComboBox.getSelectedItem();
            String denomMi = (String) denominatorMIComboBox.getSelectedItem();
            double rg = rgField.getDoubleValue();
            calculator.computeAbsoluteTransmission(nomMi, denomMi, rg);
        }
    }

    @Override
    public void cancel() {
        // Hides the calculator's dialog and leaves this panel's fields as they are.
        ProcessorManager processorManager = getProcessorManager();
        AbsoluteTransmissionCalculator calculator = (AbsoluteTransmissionCalculator) processorManager
                .getProcessor(AbsoluteTransmission.class);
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
        return messageManager.getMessage("ImPro.Experiment.Data.Calculation.AbsoluteTransmission.Title");
    }

    /**
     * Refreshes value of combo boxes
     */
    protected void refreshComboValues() {
        // Both combos are cleared and refilled with the same names in the same order. The default
        // combo model selects the first name added, so after a refresh both combos select the
        // first monitor. A null list leaves both combos empty.
        if (acquisitionDataManager != null) {
            nominatorMIComboBox.removeAllItems();
            denominatorMIComboBox.removeAllItems();
            String[] miList = acquisitionDataManager.getIntensityMonitorList();
            if (miList != null) {
                for (String miName : miList) {
                    nominatorMIComboBox.addItem(miName);
                    denominatorMIComboBox.addItem(miName);
                }
            }
        }
    }

    /**
     * An {@link ActionListener} to show in the chart the values of the intensity monitor selected in a
     * {@link JComboBox}
     */
    protected class ShowButtonListener implements ActionListener {

        /**
         * Combo box whose currently selected monitor this listener sends to the chart.
         */
        private final JComboBox<String> linkedMiList;
        /**
         * True for the show-only buttons, which call setDataInChart to replace chart data. False
         * makes the listener add the series with addDataToChart.
         */
        private final boolean exclusive;

        public ShowButtonListener(JComboBox<String> linkedMiList, boolean exclusive) {
            this.linkedMiList = linkedMiList;
            this.exclusive = exclusive;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // No effect when there is no manager, no selection, no historised values for the
            // monitor or no registered calculator.
            String mi = (String) linkedMiList.getSelectedItem();
            if ((acquisitionDataManager != null) && (mi != null)) {
                double[] miValues = acquisitionDataManager.getIntensityHistorised(mi);
                if (miValues != null) {
                    ProcessorManager processorManager = getProcessorManager();
                    AbsoluteTransmissionCalculator calculator = (AbsoluteTransmissionCalculator) processorManager
                            .getProcessor(AbsoluteTransmission.class);
                    if (calculator != null) {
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
