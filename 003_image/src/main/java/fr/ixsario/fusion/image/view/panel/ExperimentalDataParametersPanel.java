/*
 * Swing settings panel that takes a beam center (X, Z) and a beam distance from the user, runs the
 * experimental-data calculator held by the processor manager, and shows the calculated PONI X,
 * PONI Z and distance beside the same values read from the acquisition data manager. Control comes
 * in four ways: Enter in an input field (validatePanel then apply), events from the registered
 * acquisition data manager, setAcquisitionDataManager, and setPositions for the position-dependent
 * encoder delta. The acquisitionDataManager and positions fields are shared by the refresh, delta
 * and write paths. The write button pushes the calculator's last results back into the manager,
 * but only when that manager is user-editable. The constructor must build components before laying
 * them out, because layout adds the sub-panels that initComponents creates.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.event.AcquisitionDataEvent;
import fr.ixsario.cdma.box.manager.IAcquisitionDataManager;
import fr.ixsario.cdma.box.target.IAcquisitionDataTarget;
import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.data.mediator.Mediator;
import fr.ixsario.data.target.IPositionTarget;
import fr.ixsario.fusion.image.manager.ProcessorManager;
import fr.ixsario.fusion.image.plugin.tool.ExperimentalDataCalculation;
import fr.ixsario.fusion.image.processor.ExperimentalDataCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.manager.UserEditableAcquisitionDataManager;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.Format;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/**
 * A {@link ParametersPanel} used to display experimental data parameters calculation
 */
public class ExperimentalDataParametersPanel extends ParametersPanel implements ActionListener,
        IAcquisitionDataTarget, IPositionTarget {

    private static final long serialVersionUID = 8516067624160221851L;
    /**
     * Icon shared by every button made through createButton; those buttons have no text, only this
     * icon and a tooltip.
     */
    protected static final ImageIcon SEND_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Send");
    /**
     * Printf-style pattern that applyValue uses by default when it formats a value into a field.
     */
    protected static final String DEFAULT_FORMAT = "%.5f";
    /**
     * Top 15, left 5, bottom 0, right 5 padding, used by every grid cell in this panel and its two
     * sub-panels.
     */
    protected static final Insets DEFAULT_INSETS = new Insets(15, 5, 0, 5);

    /**
     * Source of the context values. While it is null, the context fields stay cleared and no
     * listener is registered. While it is set, this panel is registered as its acquisition data
     * listener.
     */
    protected IAcquisitionDataManager acquisitionDataManager;
    /**
     * Last array given to setPositions; updateDelta passes it along to choose which encoder delta
     * value to show.
     */
    protected int[] positions;

    /** Allows to choose beam center */
    protected BeamCenterPanel beamCenterPanel;
    /** Allows to choose beam distance */
    protected BeamDistancePanel beamDistancePanel;
    /** Displays context data parameters */
    protected JPanel contextDataPanel;

    /**
     * Pixel size row: each field shows the manager's pixel size multiplied by the bin on that
     * axis.
     */
    protected JLabel pixelSizeLabel;
    protected StateFocusNumberTextField pixelXField;
    protected JLabel pixelVSLabel;
    protected StateFocusNumberTextField pixelYField;

    protected JLabel encoderDeltaLabel;
    protected StateFocusNumberTextField encoderDeltaField;

    protected JLabel delta0Label;
    protected StateFocusNumberTextField delta0Field;

    protected JLabel gamma0Label;
    protected StateFocusNumberTextField gamma0Field;

    /** Displays calculated data parameters */
    protected JPanel calculatedDataPanel;

    protected JLabel contextLabel, calculatedLabel, writeLabel;

    protected JLabel distanceLabel;
    /**
     * Each quantity has a context field, filled from the manager by doRefreshValues, and a
     * calculated field, filled only by apply from the calculator's last results.
     */
    protected StateFocusNumberTextField contextDistanceField, calculatedDistanceField;
    protected JLabel poniXLabel;
    protected StateFocusNumberTextField contextPONIXField, calculatedPONIXField;
    protected JLabel poniZLabel;
    protected StateFocusNumberTextField contextPONIZField, calculatedPONIZField;

    /**
     * Single button that writes all calculated values to the manager; actionPerformed recognises
     * it by identity.
     */
    protected JButton writeAllButton;

    /**
     * Order matters: layoutComponents adds the sub-panels built in initComponents, so calling it
     * first would add null components.
     */
    public ExperimentalDataParametersPanel(MessageManager messageManager) {
        super(messageManager, new GridBagLayout());
        initComponents();
        layoutComponents();
        initBorder();
    }

    protected void initComponents() {
        // inits beam selection panels
        beamCenterPanel = new BeamCenterPanel(messageManager);
        // The inputs start with no value. checkField accepts an empty field, so an untouched panel
        // still passes validation.
        beamCenterPanel.getXTextField().setNumberValue("");
        beamCenterPanel.getZTextField().setNumberValue("");
        // Enter in any of the three inputs reaches actionPerformed, which validates and
        // recalculates.
        beamCenterPanel.getXTextField().addActionListener(this);
        beamCenterPanel.getZTextField().addActionListener(this);
        beamDistancePanel = new BeamDistancePanel(messageManager);
        beamDistancePanel.getDistanceTextField().setNumberValue("");
        beamDistancePanel.getDistanceTextField().addActionListener(this);

        // inits source data
        final String titleSeparatorKey = "ImPro.Data.Meta.Title.Separator";
        pixelSizeLabel = GUIUtilities.createNameLabel(messageManager,
                "fr.ixsario.fusion.view.data.meta.PixelSize", titleSeparatorKey, 4);
        pixelXField = generateNumberTextField(false, 5);
        // Separator label between the X and Y pixel-size fields.
        pixelVSLabel = new JLabel("\u00d7");
        pixelVSLabel.setFont(GUIUtilities.DEFAULT_FONT);
        pixelVSLabel.setVerticalAlignment(SwingConstants.CENTER);
        pixelYField = generateNumberTextField(false, 5);

        encoderDeltaLabel = GUIUtilities.createNameLabel(messageManager,
                "fr.ixsario.fusion.view.data.meta.EncoderDelta", titleSeparatorKey,
                SwingConstants.RIGHT);
        delta0Label = GUIUtilities.createNameLabel(messageManager,
                "fr.ixsario.fusion.view.data.meta.Delta0", titleSeparatorKey, SwingConstants.RIGHT);
        encoderDeltaField = generateNumberTextField(false, 5);
        delta0Field = generateNumberTextField(false, 5);

        gamma0Label = GUIUtilities.createNameLabel(messageManager,
                "fr.ixsario.fusion.view.data.meta.Gamma0", titleSeparatorKey, SwingConstants.RIGHT);
        gamma0Field = generateNumberTextField(false, 5);

        // inits calculated data
        distanceLabel = GUIUtilities.createNameLabel(messageManager
                .getMessage("fr.ixsario.fusion.view.data.meta.Distance"));
        contextDistanceField = generateNumberTextField(false, 5);
        calculatedDistanceField = generateNumberTextField(false, 5);
        // Calculated fields start empty and stay empty until apply receives a result that is not
        // NaN.
        calculatedDistanceField.setNumberValue("");
        poniXLabel = GUIUtilities.createNameLabel(messageManager,
                "fr.ixsario.fusion.view.data.meta.X0", titleSeparatorKey, SwingConstants.RIGHT);
        contextPONIXField = generateNumberTextField(false, 5);
        calculatedPONIXField = generateNumberTextField(false, 5);
        calculatedPONIXField.setNumberValue("");
        poniZLabel = GUIUtilities.createNameLabel(messageManager,
                "fr.ixsario.fusion.view.data.meta.Z0", titleSeparatorKey, SwingConstants.RIGHT);
        contextPONIZField = generateNumberTextField(false, 5);
        calculatedPONIZField = generateNumberTextField(false, 5);
        calculatedPONIZField.setNumberValue("");

        // labels and button
        contextLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Data.Context"),
                SwingConstants.CENTER);
        contextLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        calculatedLabel = GUIUtilities.createNameLabel(
                messageManager.getMessage("ImPro.Data.Calculated"), SwingConstants.CENTER);
        calculatedLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        // The column header uses the override text and the button tooltip uses the write text.
        // Both fill their message pattern with the same "ImPro.Data.Context" message.
        writeLabel = GUIUtilities.createNameLabel(getOverrideText("ImPro.Data.Context"),
                SwingConstants.CENTER);
        writeLabel.setVerticalAlignment(SwingConstants.BOTTOM);
        writeAllButton = createWriteButton("ImPro.Data.Context");

        // set up panels
        buildSourceMetaDataPanel();
        buildCalculatedDataPanel();
    }

    /**
     * The text becomes only the tooltip. The panel itself listens, so clicks arrive in
     * actionPerformed, where the source is compared against writeAllButton.
     */
    protected JButton createButton(String text) {
        JButton button = new JButton(SEND_ICON);
        button.setToolTipText(text);
        button.addActionListener(this);
        button.setMargin(CometeUtils.getzInset());
        return button;
    }

    protected JButton createWriteButton(String key) {
        return createButton(getWriteText(key));
    }

    /**
     * The "ImPro.Data.Write" message is used as a String.format pattern, and its placeholder
     * receives the translated message for the key.
     */
    protected String getWriteText(String key) {
        return String.format(messageManager.getMessage("ImPro.Data.Write"),
                messageManager.getMessage(key));
    }

    /**
     * Same scheme as getWriteText, but with the "ImPro.Data.Override" pattern.
     */
    protected String getOverrideText(String key) {
        return String.format(messageManager.getMessage("ImPro.Data.Override"),
                messageManager.getMessage(key));
    }

    /**
     * Builds a four-row grid. Row 0 holds the pixel-size label, X field, separator and Y field in
     * columns 0 to 3. The next three rows hold encoder delta, delta0 and gamma0, each a label, a
     * field and a glue cell.
     */
    protected void buildSourceMetaDataPanel() {

        contextDataPanel = new JPanel(new GridBagLayout());

        int y = 0;
        // Fields get horizontal weight 0.5 and labels 0, so extra width goes to the value columns
        // and labels keep their preferred width.
        final double refWeight = 0.5;
        // px size
        final GridBagConstraints pixelSizeLabelConstraints = new GridBagConstraints();
        pixelSizeLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        pixelSizeLabelConstraints.gridx = 0;
        pixelSizeLabelConstraints.gridy = y;
        pixelSizeLabelConstraints.weightx = 0.0;
        pixelSizeLabelConstraints.weighty = 0.0;
        pixelSizeLabelConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(pixelSizeLabel, pixelSizeLabelConstraints);

        final GridBagConstraints pixelXFieldConstraints = new GridBagConstraints();
        pixelXFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        pixelXFieldConstraints.gridx = 1;
        pixelXFieldConstraints.gridy = y;
        pixelXFieldConstraints.weightx = refWeight;
        pixelXFieldConstraints.weighty = 0.0;
        pixelXFieldConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(pixelXField, pixelXFieldConstraints);

        final GridBagConstraints pixelVSLabelConstraints = new GridBagConstraints();
        pixelVSLabelConstraints.fill = GridBagConstraints.NONE;
        pixelVSLabelConstraints.gridx = 2;
        pixelVSLabelConstraints.gridy = y;
        pixelVSLabelConstraints.weightx = 0.0;
        pixelVSLabelConstraints.weighty = 0.0;
        pixelVSLabelConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(pixelVSLabel, pixelVSLabelConstraints);

        final GridBagConstraints pixelYFieldConstraints = new GridBagConstraints();
        pixelYFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        pixelYFieldConstraints.gridx = 3;
        // Post-increment: this cell stays on the current row, and the next component starts a new
        // row. Only the last cell of each row increments y.
        pixelYFieldConstraints.gridy = y++;
        pixelYFieldConstraints.weightx = refWeight;
        pixelYFieldConstraints.weighty = 0.0;
        pixelYFieldConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(pixelYField, pixelYFieldConstraints);

        // delta
        final GridBagConstraints encoderDeltaLabelConstraints = new GridBagConstraints();
        encoderDeltaLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        encoderDeltaLabelConstraints.gridx = 0;
        encoderDeltaLabelConstraints.gridy = y;
        encoderDeltaLabelConstraints.weightx = 0.0;
        encoderDeltaLabelConstraints.weighty = 0.0;
        encoderDeltaLabelConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(encoderDeltaLabel, encoderDeltaLabelConstraints);

        final GridBagConstraints encoderDeltaFieldConstraints = new GridBagConstraints();
        encoderDeltaFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        encoderDeltaFieldConstraints.gridx = 1;
        encoderDeltaFieldConstraints.gridy = y;
        encoderDeltaFieldConstraints.weightx = refWeight;
        encoderDeltaFieldConstraints.weighty = 0.0;
        encoderDeltaFieldConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(encoderDeltaField, encoderDeltaFieldConstraints);

        // Glue from column 2 to the end of the row lets the single-field rows take the same width
        // as the pixel row, which has four columns.
        final GridBagConstraints deltaGlueConstraints = new GridBagConstraints();
        deltaGlueConstraints.fill = GridBagConstraints.HORIZONTAL;
        deltaGlueConstraints.gridx = 2;
        deltaGlueConstraints.gridy = y++;
        deltaGlueConstraints.weightx = refWeight;
        deltaGlueConstraints.weighty = 0.0;
        deltaGlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        deltaGlueConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(Box.createGlue(), deltaGlueConstraints);

        final GridBagConstraints delta0LabelConstraints = new GridBagConstraints();
        delta0LabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        delta0LabelConstraints.gridx = 0;
        delta0LabelConstraints.gridy = y;
        delta0LabelConstraints.weightx = 0.0;
        delta0LabelConstraints.weighty = 0.0;
        delta0LabelConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(delta0Label, delta0LabelConstraints);

        final GridBagConstraints delta0FieldConstraints = new GridBagConstraints();
        delta0FieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        delta0FieldConstraints.gridx = 1;
        delta0FieldConstraints.gridy = y;
        delta0FieldConstraints.weightx = refWeight;
        delta0FieldConstraints.weighty = 0.0;
        delta0FieldConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(delta0Field, delta0FieldConstraints);

        final GridBagConstraints delta0GlueConstraints = new GridBagConstraints();
        delta0GlueConstraints.fill = GridBagConstraints.HORIZONTAL;
        delta0GlueConstraints.gridx = 2;
        delta0GlueConstraints.gridy = y++;
        delta0GlueConstraints.weightx = refWeight;
        delta0GlueConstraints.weighty = 0.0;
        delta0GlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        delta0GlueConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(Box.createGlue(), delta0GlueConstraints);

        // gamma
        final GridBagConstraints gamma0LabelConstraints = new GridBagConstraints();
        gamma0LabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        gamma0LabelConstraints.gridx = 0;
        gamma0LabelConstraints.gridy = y;
        gamma0LabelConstraints.weightx = 0.0;
        gamma0LabelConstraints.weighty = 0.0;
        gamma0LabelConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(gamma0Label, gamma0LabelConstraints);

        final GridBagConstraints gamma0FieldConstraints = new GridBagConstraints();
        gamma0FieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        gamma0FieldConstraints.gridx = 1;
        gamma0FieldConstraints.gridy = y;
        gamma0FieldConstraints.weightx = refWeight;
        gamma0FieldConstraints.weighty = 0.0;
        gamma0FieldConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(gamma0Field, gamma0FieldConstraints);

        final GridBagConstraints gamma0GlueConstraints = new GridBagConstraints();
        gamma0GlueConstraints.fill = GridBagConstraints.HORIZONTAL;
        gamma0GlueConstraints.gridx = 2;
        gamma0GlueConstraints.gridy = y++;
        gamma0GlueConstraints.weightx = refWeight;
        gamma0GlueConstraints.weighty = 0.0;
        gamma0GlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gamma0GlueConstraints.insets = DEFAULT_INSETS;
        contextDataPanel.add(Box.createGlue(), gamma0GlueConstraints);
    }

    /**
     * Builds a grid with a header row, then one row each for distance, PONI X and PONI Z. Column 0
     * holds names, column 1 calculated values, column 2 the write button, and column 3 context
     * values.
     */
    protected void buildCalculatedDataPanel() {
        calculatedDataPanel = new JPanel(new GridBagLayout());

        int y = 0;
        final double refWeight = 0.5;

        // Column 0 of the header row is left empty, so the headers sit above the value columns.
        final GridBagConstraints calculatedLabelConstraints = new GridBagConstraints();
        calculatedLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        calculatedLabelConstraints.gridx = 1;
        calculatedLabelConstraints.gridy = y;
        calculatedLabelConstraints.weightx = refWeight;
        calculatedLabelConstraints.weighty = 0.0;
        calculatedLabelConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(calculatedLabel, calculatedLabelConstraints);

        final GridBagConstraints writeLabelConstraints = new GridBagConstraints();
        writeLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        writeLabelConstraints.gridx = 2;
        writeLabelConstraints.gridy = y;
        writeLabelConstraints.weightx = 0.0;
        writeLabelConstraints.weighty = 0.0;
        writeLabelConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(writeLabel, writeLabelConstraints);

        final GridBagConstraints contextLabelConstraints = new GridBagConstraints();
        contextLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        contextLabelConstraints.gridx = 3;
        contextLabelConstraints.gridy = y++;
        contextLabelConstraints.weightx = refWeight;
        contextLabelConstraints.weighty = 0.0;
        contextLabelConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(contextLabel, contextLabelConstraints);

        // distance
        final GridBagConstraints distanceLabelConstraints = new GridBagConstraints();
        distanceLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        distanceLabelConstraints.gridx = 0;
        distanceLabelConstraints.gridy = y;
        distanceLabelConstraints.weightx = 0.0;
        distanceLabelConstraints.weighty = 0.0;
        distanceLabelConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(distanceLabel, distanceLabelConstraints);

        final GridBagConstraints calculatedDistanceFieldConstraints = new GridBagConstraints();
        calculatedDistanceFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        calculatedDistanceFieldConstraints.gridx = 1;
        calculatedDistanceFieldConstraints.gridy = y;
        calculatedDistanceFieldConstraints.weightx = refWeight;
        calculatedDistanceFieldConstraints.weighty = 0.0;
        calculatedDistanceFieldConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(calculatedDistanceField, calculatedDistanceFieldConstraints);

        // The button spans the three value rows and fills vertically, so one button sits beside
        // distance, PONI X and PONI Z.
        final GridBagConstraints writeAllButtonConstraints = new GridBagConstraints();
        writeAllButtonConstraints.fill = GridBagConstraints.VERTICAL;
        writeAllButtonConstraints.gridx = 2;
        writeAllButtonConstraints.gridy = y;
        writeAllButtonConstraints.weightx = 0.0;
        writeAllButtonConstraints.weighty = 0.0;
        writeAllButtonConstraints.gridheight = 3;
        writeAllButtonConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(writeAllButton, writeAllButtonConstraints);

        final GridBagConstraints contextDistanceFieldConstraints = new GridBagConstraints();
        contextDistanceFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        contextDistanceFieldConstraints.gridx = 3;
        contextDistanceFieldConstraints.gridy = y++;
        contextDistanceFieldConstraints.weightx = refWeight;
        contextDistanceFieldConstraints.weighty = 0.0;
        contextDistanceFieldConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(contextDistanceField, contextDistanceFieldConstraints);

        // PONI X
        final GridBagConstraints poniXLabelConstraints = new GridBagConstraints();
        poniXLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        poniXLabelConstraints.gridx = 0;
        poniXLabelConstraints.gridy = y;
        poniXLabelConstraints.weightx = 0.0;
        poniXLabelConstraints.weighty = 0.0;
        poniXLabelConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(poniXLabel, poniXLabelConstraints);

        final GridBagConstraints calculatedPONIXFieldConstraints = new GridBagConstraints();
        calculatedPONIXFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        calculatedPONIXFieldConstraints.gridx = 1;
        calculatedPONIXFieldConstraints.gridy = y;
        calculatedPONIXFieldConstraints.weightx = refWeight;
        calculatedPONIXFieldConstraints.weighty = 0.0;
        calculatedPONIXFieldConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(calculatedPONIXField, calculatedPONIXFieldConstraints);

        final GridBagConstraints contextPONIXFieldConstraints = new GridBagConstraints();
        contextPONIXFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        contextPONIXFieldConstraints.gridx = 3;
        contextPONIXFieldConstraints.gridy = y++;
        contextPONIXFieldConstraints.weightx = refWeight;
        contextPONIXFieldConstraints.weighty = 0.0;
        contextPONIXFieldConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(contextPONIXField, contextPONIXFieldConstraints);

        // PONI Z
        final GridBagConstraints poniZLabelConstraints = new GridBagConstraints();
        poniZLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
        poniZLabelConstraints.gridx = 0;
        poniZLabelConstraints.gridy = y;
        poniZLabelConstraints.weightx = 0.0;
        poniZLabelConstraints.weighty = 0.0;
        poniZLabelConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(poniZLabel, poniZLabelConstraints);

        final GridBagConstraints calculatedPONIZFieldConstraints = new GridBagConstraints();
        calculatedPONIZFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        calculatedPONIZFieldConstraints.gridx = 1;
        calculatedPONIZFieldConstraints.gridy = y;
        calculatedPONIZFieldConstraints.weightx = refWeight;
        calculatedPONIZFieldConstraints.weighty = 0.0;
        calculatedPONIZFieldConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(calculatedPONIZField, calculatedPONIZFieldConstraints);

        final GridBagConstraints contextPONIZFieldConstraints = new GridBagConstraints();
        contextPONIZFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
        contextPONIZFieldConstraints.gridx = 3;
        contextPONIZFieldConstraints.gridy = y++;
        contextPONIZFieldConstraints.weightx = refWeight;
        contextPONIZFieldConstraints.weighty = 0.0;
        contextPONIZFieldConstraints.insets = DEFAULT_INSETS;
        calculatedDataPanel.add(contextPONIZField, contextPONIZFieldConstraints);

    }

    /**
     * Stacks the four sub-panels in one column, rows 0 to 3.
     */
    protected void layoutComponents() {
        int y = 0;
        // beam center panel
        final GridBagConstraints beamCenterPanelConstraints = new GridBagConstraints();
        beamCenterPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        beamCenterPanelConstraints.gridx = 0;
        beamCenterPanelConstraints.gridy = y++;
        beamCenterPanelConstraints.weightx = 1.0;
        beamCenterPanelConstraints.weighty = 0.0;
        beamCenterPanelConstraints.insets = DEFAULT_INSETS;
        add(beamCenterPanel, beamCenterPanelConstraints);
        // beam distance panel
        final GridBagConstraints beamDistancePanelConstraints = new GridBagConstraints();
        beamDistancePanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        beamDistancePanelConstraints.gridx = 0;
        beamDistancePanelConstraints.gridy = y++;
        beamDistancePanelConstraints.weightx = 1.0;
        beamDistancePanelConstraints.weighty = 0.0;
        beamDistancePanelConstraints.insets = DEFAULT_INSETS;
        add(beamDistancePanel, beamDistancePanelConstraints);
        // context data panel
        final GridBagConstraints contextDataPanelConstraints = new GridBagConstraints();
        contextDataPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        contextDataPanelConstraints.gridx = 0;
        contextDataPanelConstraints.gridy = y++;
        contextDataPanelConstraints.weightx = 1.0;
        contextDataPanelConstraints.weighty = 0.0;
        contextDataPanelConstraints.insets = DEFAULT_INSETS;
        add(contextDataPanel, contextDataPanelConstraints);
        // calculated data panel
        final GridBagConstraints calculatedDataPanelConstraints = new GridBagConstraints();
        calculatedDataPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        calculatedDataPanelConstraints.gridx = 0;
        calculatedDataPanelConstraints.gridy = y++;
        calculatedDataPanelConstraints.weightx = 1.0;
        calculatedDataPanelConstraints.weighty = 0.0;
        calculatedDataPanelConstraints.insets = DEFAULT_INSETS;
        add(calculatedDataPanel, calculatedDataPanelConstraints);
        // glue
        final GridBagConstraints glueConstraints = new GridBagConstraints();
        glueConstraints.fill = GridBagConstraints.BOTH;
        glueConstraints.gridx = 0;
        glueConstraints.gridy = y++;
        glueConstraints.weightx = 1.0;
        glueConstraints.weighty = 1.0;
        glueConstraints.gridwidth = GridBagConstraints.REMAINDER;
        glueConstraints.gridheight = GridBagConstraints.REMAINDER;
        add(Box.createGlue(), glueConstraints);
    }

    /**
     * Title drawn in red with the title font; the inner empty border adds 2, 4, 4, 4 pixels of
     * padding inside the titled frame.
     */
    protected void initBorder() {
        final TitledBorder border = new TitledBorder(null,
                messageManager.getMessage("ImPro.Experiment.Data.Calculation.No"),
                TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT);
        border.setTitleColor(Color.RED);
        setBorder(BorderFactory.createCompoundBorder(border,
                BorderFactory.createEmptyBorder(2, 4, 4, 4)));
    }

    /**
     * Each field is checked in its own statement, so all three are always checked and every error
     * is collected, even after the first failure. One dialog then shows the messages, one per
     * line. Empty fields count as valid.
     */
    @Override
    public boolean validatePanel() {
        StringBuilder builder = new StringBuilder();
        boolean validX = checkField(beamCenterPanel.getXTextField(),
                messageManager.getMessage("ImPro.Experiment.Data.Calculation.Beam.Center.X.Error"),
                builder);
        boolean validZ = checkField(beamCenterPanel.getZTextField(),
                messageManager.getMessage("ImPro.Experiment.Data.Calculation.Beam.Center.Z.Error"),
                builder);
        boolean validDistance = checkField(beamDistancePanel.getDistanceTextField(),
                beamDistancePanel.getErrorMessage(), builder);
        if (builder.length() > 0) {
            JOptionPane.showMessageDialog(this, builder,
                    messageManager.getMessage("ImPro.Error"), JOptionPane.ERROR_MESSAGE);
        }
        return validX && validZ && validDistance;
    }

    /**
     * Reads the three inputs from the sub-panels and runs the calculator registered for
     * ExperimentalDataCalculation. It then copies the calculator's last PONI X, PONI Z and
     * distance into the calculated fields. If no calculator is registered, nothing changes. A NaN
     * result clears its field through applyValue.
     */
    @Override
    public void apply() {
        double beamX = beamCenterPanel.getBeamX();
        double beamZ = beamCenterPanel.getBeamZ();
        double beamDistance = beamDistancePanel.getBeamDistance();
        ProcessorManager processorManager = getProcessorManager();
        ExperimentalDataCalculator calculator = (ExperimentalDataCalculator) processorManager
                .getProcessor(ExperimentalDataCalculation.class);
        if (calculator != null) {
            calculator.calculateData(beamX, beamZ, beamDistance);
            applyValue(calculator.getLastPONIX(), calculatedPONIXField);
            applyValue(calculator.getLastPONIZ(), calculatedPONIZField);
            applyValue(calculator.getLastDistance(), calculatedDistanceField);
        }
    }

    @Override
    public void cancel() {
        // nothing to do here
    }

    @Override
    public Icon getIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Menu.Calculation");
    }

    @Override
    public String getTitle() {
        return messageManager.getMessage("ImPro.Experiment.Data.Calculation.PONI");
    }

    /**
     * Trims the text; empty is valid; otherwise the text must parse as a double. Example: "  1.5 "
     * is valid and is written back as "1.5". "1,5" fails Double.parseDouble, so the message is
     * appended, with a newline first only if the builder already has text. Only valid text is
     * written back to the field.
     */
    protected boolean checkField(StateFocusNumberTextField textField, String errorMessage,
            StringBuilder builder) {
        String text = textField.getText().trim();
        boolean valid;
        if (text.isEmpty()) {
            valid = true;
        } else {
            try {
                Double.parseDouble(text);
                valid = true;
            } catch (Exception e) {
                valid = false;
                if (builder.length() > 0) {
                    builder.append('\n');
                }
                builder.append(errorMessage);
            }
        }
        if (valid) {
            textField.setNumberValue(text);
        }
        return valid;
    }

    /**
     * Formats with DEFAULT_FORMAT.
     */
    protected void applyValue(double value, StateFocusNumberTextField textField) {
        applyValue(value, textField, DEFAULT_FORMAT);
    }

    /**
     * A null field is ignored. NaN clears both the text and the tooltip. Any other value is shown
     * formatted, with the full Double.toString text in the tooltip, so a value such as
     * 0.1234567891 stays visible in full precision even when the display rounds it.
     */
    protected void applyValue(double value, StateFocusNumberTextField textField, String format) {
        if (textField != null) {
            if (Double.isNaN(value)) {
                textField.setNumberValue("");
                textField.setToolTipText(null);
            } else {
                textField.setNumberValue(Format.format(format, value));
                textField.setToolTipText(Double.toString(value));
            }
        }
    }

    /**
     * Context fields are cleared when there is no manager and reloaded from it otherwise. When
     * apply is set, the calculation then reruns only when all three beam inputs are out of edit
     * mode and none reports an error or lacks a value, so a half-typed entry never triggers it.
     */
    public void refreshValues(boolean apply) {
        if (acquisitionDataManager == null) {
            setNoValue();
        } else {
            doRefreshValues();
        }
        // The && chain stops at the first input that is not ready, so later fields are not
        // queried.
        if (apply && isFieldReadyForCalculation(beamCenterPanel.getXTextField())
                && isFieldReadyForCalculation(beamCenterPanel.getZTextField())
                && isFieldReadyForCalculation(beamDistancePanel.getDistanceTextField())) {
            apply();
        }
    }

    /**
     * Ready means the user is not editing the field and it reports neither an error nor a missing
     * value.
     */
    protected boolean isFieldReadyForCalculation(StateFocusNumberTextField field) {
        return (!field.isEditing()) && (!field.isErrorOrNoValue(true));
    }

    /**
     * Requires a non-null manager; refreshValues checks this before calling. The bin values are
     * read as Number and truncated with intValue. Example: pixel size 0.000172 with X bin 2 shows
     * 0.000344 in the X field. updateDelta reads the manager and the current positions to fill the
     * encoder delta field.
     */
    protected void doRefreshValues() {
        applyValue(acquisitionDataManager.getDistance(), contextDistanceField);
        double pixelSize = acquisitionDataManager.getPixelSize();
        applyValue(pixelSize * acquisitionDataManager.getXBin().intValue(), pixelXField);
        applyValue(pixelSize * acquisitionDataManager.getZBin().intValue(), pixelYField);
        applyValue(acquisitionDataManager.getX0(), contextPONIXField);
        applyValue(acquisitionDataManager.getZ0(), contextPONIZField);
        updateDelta();
        applyValue(acquisitionDataManager.getDelta0(), delta0Field);
        applyValue(acquisitionDataManager.getGamma0(), gamma0Field);
    }

    /**
     * Clears only the context fields. The beam inputs and the calculated fields keep their values.
     */
    protected void setNoValue() {
        contextDistanceField.clear();
        pixelXField.clear();
        pixelYField.clear();
        contextPONIXField.clear();
        contextPONIZField.clear();
        encoderDeltaField.clear();
        delta0Field.clear();
        gamma0Field.clear();
    }

    /**
     * Dispatches on the event source by identity. Any of the three inputs triggers validation,
     * followed by a recalculation only when all inputs are valid. The write button writes the last
     * results, but only when a processor manager, a calculator and a user-editable manager are all
     * present; otherwise it does nothing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (e != null) {
            if ((e.getSource() == beamCenterPanel.getXTextField())
                    || (e.getSource() == beamCenterPanel.getZTextField())
                    || (e.getSource() == beamDistancePanel.getDistanceTextField())) {
                if (validatePanel()) {
                    apply();
                }
            } else if (e.getSource() == writeAllButton) {
                // Copies the field into a local, so the instanceof test and the cast act on the
                // same manager object.
                IAcquisitionDataManager acquisitionDataManager = this.acquisitionDataManager;
                ProcessorManager processorManager = getProcessorManager();
                if (processorManager != null) {
                    ExperimentalDataCalculator calculator = (ExperimentalDataCalculator) processorManager
                            .getProcessor(ExperimentalDataCalculation.class);
                    if ((calculator != null)
                            && (acquisitionDataManager instanceof UserEditableAcquisitionDataManager)) {
                        UserEditableAcquisitionDataManager manager = (UserEditableAcquisitionDataManager) acquisitionDataManager;
                        writeContext(calculator, manager);
                    }
                }
            }
        }
    }

    /**
     * Writes X0 only when the last result is not NaN, then marks X0 as user-edited in the manager.
     * writeZ0 and writeDistance follow the same pattern for their values.
     */
    protected void writeX0(ExperimentalDataCalculator calculator,
            UserEditableAcquisitionDataManager manager) {
        double x0 = calculator.getLastPONIX();
        if (!Double.isNaN(x0)) {
            manager.setX0(calculator.getLastPONIX());
            manager.setX0Editable(true);
        }
    }

    protected void writeZ0(ExperimentalDataCalculator calculator,
            UserEditableAcquisitionDataManager manager) {
        double z0 = calculator.getLastPONIZ();
        if (!Double.isNaN(z0)) {
            manager.setZ0(calculator.getLastPONIZ());
            manager.setZ0Editable(true);
        }
    }

    protected void writeDistance(ExperimentalDataCalculator calculator,
            UserEditableAcquisitionDataManager manager) {
        double distance = calculator.getLastDistance();
        if (!Double.isNaN(distance)) {
            manager.setDistance(calculator.getLastDistance());
            manager.setDistanceEditable(true);
        }
    }

    /**
     * If both coordinates are numbers, they go to the manager together through
     * applyNewCenterCoordinates. If X is NaN, only Z0 is written through writeZ0, which itself
     * skips NaN, so when both are NaN nothing is written. If only Z is NaN, only X0 is written.
     */
    protected void writePONI(ExperimentalDataCalculator calculator,
            UserEditableAcquisitionDataManager manager) {
        double x0 = calculator.getLastPONIX();
        double z0 = calculator.getLastPONIZ();
        if (Double.isNaN(x0)) {
            writeZ0(calculator, manager);
        } else if (Double.isNaN(z0)) {
            writeX0(calculator, manager);
        } else {
            manager.applyNewCenterCoordinates(x0, z0);
        }
    }

    /**
     * Writes the PONI coordinates first, then the distance. Each part is skipped independently
     * when its result is NaN.
     */
    protected void writeContext(ExperimentalDataCalculator calculator,
            UserEditableAcquisitionDataManager manager) {
        writePONI(calculator, manager);
        writeDistance(calculator, manager);

    }

    /**
     * Mediators are not used by this panel; both mediator methods do nothing.
     */
    @Override
    public void addMediator(Mediator<?> mediator) {
        // nothing to do
    }

    @Override
    public void removeMediator(Mediator<?> mediator) {
        // nothing to do
    }

    /**
     * Ignores events from any source other than the current manager. A change to a property in
     * PROPERTIES_TO_CHECK refreshes and recalculates. Otherwise, a change in PROPERTIES_TO_APPLY
     * only refreshes the displayed context. The check list is tested first, so an event that
     * matches both lists triggers a recalculation.
     */
    @Override
    public void acquisitionDataChanged(AcquisitionDataEvent event) {
        if ((event != null) && (event.getSource() == acquisitionDataManager)) {
            if (FusionUtils.acquisitionDataChanged(event,
                    ExperimentalDataCalculator.PROPERTIES_TO_CHECK)) {
                refreshValues(true);
            } else if (FusionUtils.acquisitionDataChanged(event,
                    ExperimentalDataCalculator.PROPERTIES_TO_APPLY)) {
                refreshValues(false);
            }
        }
    }

    /**
     * Does nothing when ObjectUtils.sameObject reports the same manager. Otherwise it unregisters
     * from the old manager before the swap, so its events stop arriving. It then refreshes from
     * the new manager and registers with it after the refresh. Passing null clears the context
     * fields and leaves no listener registered.
     */
    @Override
    public void setAcquisitionDataManager(IAcquisitionDataManager acquisitionDataManager) {
        if (!ObjectUtils.sameObject(acquisitionDataManager, this.acquisitionDataManager)) {
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.removeAcquisitionDataListener(this);
            }
            this.acquisitionDataManager = acquisitionDataManager;
            refreshValues(true);
            if (this.acquisitionDataManager != null) {
                this.acquisitionDataManager.addAcquisitionDataListener(this);
            }
        }
    }

    /**
     * Returns the stored array itself, the same reference given to setPositions.
     */
    @Override
    public int[] getPositions() {
        return positions;
    }

    /**
     * Single-position updates are ignored; only setPositions updates the encoder delta.
     */
    @Override
    public void setPositionAt(int shapeIndex, int position) {
        // nothing to do
    }

    /**
     * Stores the caller's array reference and refreshes the encoder delta only when
     * ObjectUtils.sameObject reports a change.
     */
    @Override
    public void setPositions(int... positions) {
        if (!ObjectUtils.sameObject(positions, this.positions)) {
            this.positions = positions;
            updateDelta();
        }
    }

    /**
     * With no manager, null is passed as the delta value. Otherwise the manager's encoder delta
     * and the current positions go to FusionUtils.updatePositionDependentField, which fills the
     * field.
     */
    protected void updateDelta() {
        Object encoderDelta = acquisitionDataManager == null ? null : acquisitionDataManager
                .getEncoderDelta();
        FusionUtils.updatePositionDependentField(encoderDeltaField, encoderDelta, positions, false);
    }

}
