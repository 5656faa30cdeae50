/*
 * A Swing panel that gathers a radial position (a 2θ pair or a q pair, each a value and a margin),
 * a psi step, a sigma type, a fit range and initial fit guesses, then runs an azimuthal profile
 * and fit through the calculator it gets from the operation manager. Only one pair is the source
 * at a time, set by qMode. Document listeners convert each edit of the source pair into the other
 * pair using the acquisition wavelength, and mouse presses pick which pair is editable. A fit must
 * be loaded with the load button before anything runs: loading reads the calculator's selected
 * operation nodes and fit nodes, fills the fields, and rebuilds the guess rows at the end of
 * topPanel. apply() then reads all fields back and hands them to the calculator.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.util.GUIUtilities;
import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.plugin.operation.AzimuthalProfileAndFit;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.processor.operation.AzimuthalProfileAndFitCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.panel.ij.macro.BrowseRunnableMacroPanel;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.processor.operation.IReductionOperationCalculator;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.ConstrainedCheckBox;
import fr.ixsario.lib.project.swing.text.StateFocusNumberTextField;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.fit.runnable.LorentzianSumFit;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.LoggerFactory;

/**
 * Listens to its own fields: document events drive the 2θ/q conversion, mouse presses switch the
 * source pair, and actions come from the psi step field and the load button.
 */
public class AzimuthalProfileAndFitPanel extends TiltedCircleGatheringPanel implements DocumentListener, MouseListener, ActionListener {

    private static final long serialVersionUID = 1320845886532037049L;
    /**
     * Insets around the fit function label.
     */
    private static final Insets STD_GAP = new Insets(5, 5, 5, 5);
    protected static final Font NORMAL_FONT = GUIUtilities.BIG_FONT;
    protected static final Font DEACTIVATED_FONT = GUIUtilities.NO_VALUE_FONT;

    /**
     * Psi step written back whenever the step text is unparsable, NaN, zero or negative.
     */
    protected static final String DEFAULT_PSI_STEP = "1";
    /**
     * Initial text of both the 2θ and the q value fields.
     */
    protected static final String DEFAULT_2THETA_Q = "0";
    /**
     * Message keys resolved through messageManager for the load button's text and tooltip.
     */
    protected static final String BUTTON_LOAD_PARAM_FIT_NAME = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.name";
    protected static final String BUTTON_LOAD_PARAM_FIT_TOOLTIP = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.Tooltip";
    // fit Macro editor font
    protected static final int SMALL_SIZE = 9;
    /**
     * Small fonts used by the fit range fields and by every generated guess row.
     */
    protected static final Font SMALL_FONT = new Font("Dialog", Font.PLAIN, SMALL_SIZE);
    protected static final Font SMALL_ERROR_FONT = new Font("Dialog", Font.ITALIC | Font.BOLD, SMALL_SIZE);
    protected static final Font SMALL_NO_VALUE_FONT = new Font("Dialog", Font.ITALIC, SMALL_SIZE);
    protected static final Font SMALL_TITLE_FONT = new Font("Dialog", Font.BOLD, SMALL_SIZE);
    /**
     * Shown on the lock column header next to the guess check boxes.
     */
    protected static final ImageIcon LOCK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Lock");
    protected static final ImageIcon LOCK_OVER_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Lock.Over");
    protected static final ImageIcon UNLOCK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Unlock");
    protected static final ImageIcon UNLOCK_OVER_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Unlock.Over");
    protected static final String ONE = "1";
    /**
     * Initial text of both margin fields.
     */
    protected static final String ZERO = "0";

    /**
     * Source-or-derived 2θ pair; which of the two pairs is editable follows qMode.
     */
    protected StateFocusNumberTextField twoThetaValueField;
    protected StateFocusNumberTextField twoThetaMarginField;
    protected StateFocusNumberTextField qValueField;
    protected StateFocusNumberTextField qMarginField;
    /**
     * Psi step, normalized by formatAndSetValue on Enter and again before each run.
     */
    protected StateFocusNumberTextField psiStepField;
    protected JLabel refConstantValueLabel;
    protected JLabel refDeltaValueLabel;
    protected JLabel plusMinus2ThetaLabel;
    protected JLabel plusMinusQLabel;
    protected JLabel twoThetaLabel;
    protected JLabel qLabel;
    private JLabel psiStepLabel;

    /**
     * defaultBorder marks the read-only pair and editableBorder the editable one; swapped in
     * updateTwoThetaAndQFields.
     */
    protected Border defaultBorder;
    protected Border editableBorder;

    /**
     * True when the q pair is the source. It decides which pair apply() reformats, which
     * conversion treatChange and doRefreshValues run, and which pair is editable.
     */
    protected boolean qMode;
    /**
     * Chooses which pairs initMiddlePanel lays out; a null argument becomes BOTH.
     */
    protected final EditionMode editionMode;

    // GuessParts

    protected StateFocusNumberTextField qMinField;

    /**
     * Together with qMinField, holds the fit range that apply() reads into min and max.
     */
    protected StateFocusNumberTextField qMaxField;
    /**
     * Built by updateGuessPanel, one field and one check box per guess. Index i matches
     * guessesInit[i] and guessesLocked[i]. Null until a fit with guesses has been loaded.
     */
    protected StateFocusNumberTextField[] guessesField;
    protected ConstrainedCheckBox[] guessesCheckBox;
    protected JLabel qMinLabel;
    protected JLabel qMaxLabel;
    protected JLabel initialGuessesLabel;
    protected JLabel lockedLabel;
    protected JLabel[] guessesLabel;

    /*
     * infos for the fit
     */
    protected AbstractRunnableFit fit;
    /**
     * NaN until a fit with guesses is loaded. While either one is NaN, apply() passes a null range
     * to the calculator.
     */
    protected double min;
    protected double max;
    protected double[] guessesInit;
    protected boolean[] guessesLocked;

    /**
     * The button triggers loadParametersFromFit. fitSelector only ever receives macros through
     * registerMacro, and fitFunction shows the loaded fit's formula with display labels.
     */
    protected JButton loadParamFitButton;
    protected BrowseRunnableMacroPanel fitSelector;
    protected JLabel fitFunction;
    /**
     * Name of the loaded fit. It is the key for the label lookups in updateFitFunction and
     * updateGuessPanel, so it must be set before either of them runs.
     */
    protected String fitName;

    /**
     * One name per guess, parallel to guessesInit.
     */
    private String[] guessNames;

    /**
     * editionMode is stored before initComponents and layoutComponents run. fit is left null at
     * the end, so apply() refuses to run until loadParametersFromFit sets it.
     */
    public AzimuthalProfileAndFitPanel(String applicationId, MessageManager messageManager, AbstractRunnableFit fit, EditionMode editionMode) {
        super(applicationId, messageManager, false);
        this.editionMode = (editionMode == null ? EditionMode.BOTH : editionMode);
        initComponents();
        layoutComponents();

        initSelection();
        addListeners();
        min = Double.NaN;
        max = Double.NaN;
        this.fit = null;
    }

    /**
     * Builds an editable-format WheelSwitch in NORMAL_FONT that starts at initialValue.
     */
    protected WheelSwitch generateWheelSwitch(double initialValue) {
        WheelSwitch wheelSwitch = new WheelSwitch();
        wheelSwitch.setFont(NORMAL_FONT);
        wheelSwitch.setFormatEditable(true);
        wheelSwitch.setNumberValue(initialValue);
        return wheelSwitch;
    }

    /**
     * Runs the operation only once a fit is loaded. It first pulls every typed-in value out of the
     * fields, then normalizes the active pair and the psi step, then calls the calculator. The
     * calculator's global-result flag is turned off for the call.
     */
    @Override
    public void apply(String[] mis) {
        if (fit != null) {
            // save number value enter (not press enter key)
            min = getDoubleValueSetField(qMinField, min);
            max = getDoubleValueSetField(qMaxField, max);
            // Copies the guess fields and lock boxes into guessesInit and guessesLocked before
            // they are passed to the calculator.
            updateValuesSetFieldAndCheckbox();
            double[] minMax = null;

            // get parameters
            OperationManager operationManager = getOperationManager();
            if (operationManager != null) {
                // No calculator registered for AzimuthalProfileAndFit means nothing runs and
                // nothing is logged.
                AzimuthalProfileAndFitCalculator calculator = (AzimuthalProfileAndFitCalculator) operationManager
                        .getCalculator(AzimuthalProfileAndFit.class);
                SigmaType sigmaType = (SigmaType) sigmaTypeCombo.getSelectedItem();

                if (calculator != null) {
                    StateFocusNumberTextField valueField;
                    StateFocusNumberTextField marginField;
                    // Only the source pair is reformatted. The derived pair was already refreshed
                    // by the document listeners.
                    if (qMode) {
                        valueField = qValueField;
                        marginField = qMarginField;
                    } else {
                        valueField = twoThetaValueField;
                        marginField = twoThetaMarginField;
                    }
                    if (!Double.isNaN(min) && !Double.isNaN(max)) {
                        // The range is built only when both bounds are numbers; the infinities are
                        // overwritten at once. For example, min 10 and max 80 give {10, 80}.
                        minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
                        minMax[0] = min;
                        minMax[1] = max;
                    }
                    // Rewrites the value in canonical form, for example 2.0 becomes "2" and 2.50
                    // becomes "2.5". Because the field's document changes, this also refreshes the
                    // derived pair.
                    valueField.setNumberValue(toString(valueField.getDoubleValue()));
                    marginField.setNumberValue(toString(marginField.getDoubleValue()));
                    formatAndSetValue(psiStepField, psiStepField.getText(), DEFAULT_PSI_STEP, true);

                    // The previous flag is saved so the finally block can put it back even if the
                    // run throws.
                    boolean wasGlobal = calculator.isMakeGlobalResult();
                    calculator.setMakeGlobalResult(false);
                    // run operation
                    try {
                        // Both pairs are passed, together with qMode, the normalization state, the
                        // monitors, the sigma type, the fit, its name, the range (possibly null)
                        // and the guess arrays.
                        calculator.azProfileAndGaussianFit(operationManager, Double.NaN, twoThetaValueField.getDoubleValue(),
                                twoThetaMarginField.getDoubleValue(), qValueField.getDoubleValue(), qMarginField.getDoubleValue(),
                                psiStepField.getDoubleValue(), qMode, normalizationPanel.isNormalized(), mis,
                                normalizationPanel.getAppliedFactor(), sigmaType, fit, fitName, minMax, guessesInit, guessesLocked);
                    } finally {
                        calculator.setMakeGlobalResult(wasGlobal);
                    }
                }
            }
        } else {
            // Logged under the application id when apply() is called before any fit was loaded.
            LoggerFactory.getLogger(getApplicationId()).warn("Can't run operation without loading fit");
        }

    }

    @Override
    protected String[] getConcernedProperties() {
        // The property list is owned by the calculator class.
        return AzimuthalProfileAndFitCalculator.PROPERTIES_TO_CHECK;
    }

    @Override
    public String getTitle() {
        return messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Enter in the psi step field normalizes its text. Action events from the 2θ and q fields
        // match neither branch.
        if (e.getSource() == psiStepField) {
            StateFocusNumberTextField field = (StateFocusNumberTextField) e.getSource();
            formatAndSetValue(field, field.getText(), DEFAULT_PSI_STEP, true);
        } else if (e.getSource() == loadParamFitButton) {
            loadParametersFromFit();
        }
    }

    /**
     * Every text change goes to treatChange, including changes made by setNumberValue, so
     * programmatic writes also trigger conversion.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
        treatChange(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        treatChange(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        treatChange(e);
    }

    @Override
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Both press and release select the source pair. Clicks, enters and exits are ignored.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        treatMouseEvent(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        treatMouseEvent(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Converts only from the source pair. When a conversion writes into the derived pair, that
     * pair's events come back here but fail the qMode test, so the two pairs never convert back
     * and forth.
     */
    protected void treatChange(DocumentEvent e) {
        if (e != null) {
            if ((e.getDocument() == twoThetaValueField.getDocument()) || (e.getDocument() == twoThetaMarginField.getDocument())) {
                if (!qMode) {
                    convertTwoTheta();
                }
            } else if ((e.getDocument() == qValueField.getDocument()) || (e.getDocument() == qMarginField.getDocument())) {
                if (qMode) {
                    convertQ();
                }
            }
        }
    }

    /**
     * A press on either field of a pair makes that pair the source and updates editability. Values
     * are not converted here; the next edit converts them.
     */
    protected void treatMouseEvent(MouseEvent e) {
        if (e != null) {
            if ((e.getSource() == twoThetaValueField) || (e.getSource() == twoThetaMarginField)) {
                qMode = false;
                updateTwoThetaAndQFields();
            } else if ((e.getSource() == qValueField) || (e.getSource() == qMarginField)) {
                qMode = true;
                updateTwoThetaAndQFields();
            }
        }
    }

    /**
     * Keeps exactly one pair editable, with editableBorder on it and defaultBorder on the other.
     * For example, qMode true makes both q fields editable with the black line border and both 2θ
     * fields read-only.
     */
    protected void updateTwoThetaAndQFields() {
        Border twoThetaBorder;
        Border qBorder;
        boolean qMode = this.qMode;
        if (qMode) {
            twoThetaBorder = defaultBorder;
            qBorder = editableBorder;
        } else {
            twoThetaBorder = editableBorder;
            qBorder = defaultBorder;
        }
        qValueField.setEditable(qMode);
        qValueField.setBorder(qBorder);
        qMarginField.setEditable(qMode);
        qMarginField.setBorder(qBorder);
        twoThetaValueField.setEditable(!qMode);
        twoThetaValueField.setBorder(twoThetaBorder);
        twoThetaMarginField.setEditable(!qMode);
        twoThetaMarginField.setBorder(twoThetaBorder);
    }

    /**
     * A null value leaves the field unchanged. Unparsable, NaN, zero or negative text writes
     * defaultValue, so " 0 " and "-3" both become "1". Other values pass through
     * CalculationTools.get360Divider when is360divider is set, then through toString.
     */
    private void formatAndSetValue(StateFocusNumberTextField fieldToSet, String value, String defaultValue, boolean is360divider) {
        if (value != null) {
            value = value.trim();
            Double d;
            try {
                d = Double.valueOf(value);
            } catch (Exception e) {
                d = null;
            }
            if ((d == null) || d.isNaN() || (d <= 0)) {
                fieldToSet.setNumberValue(defaultValue);
            } else {
                double toSet = d.doubleValue();
                if (is360divider) {
                    toSet = CalculationTools.get360Divider(toSet);
                }
                fieldToSet.setNumberValue(toString(toSet));
            }
        }
    }

    /**
     * @param refDelta What it must contain on enter: [0] = ref [1] = delta Eventually, it will contain: [0] = val [1] = margin
     * @param from2Theta <code>true</code> if the data identified by ref and delta come from a 2Theta data (== input for Q compute), <code>false</code> if this data comes from a Q data (
     *            == input for 2Theta compute).
     */
    protected void convertRefAndDelta(double[] refDelta, boolean from2Theta) {
        double value = refDelta[0];
        double delta = refDelta[1];
        double min;
        double max;
        if (from2Theta) {
            min = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(value - delta), acquisitionDataManager.getWaveLength());
            max = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(value + delta), acquisitionDataManager.getWaveLength());
            value = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(value), acquisitionDataManager.getWaveLength());
        } else {
            min = Math.toDegrees(CalculationTools.get2ThetaRadiansFromQ(value - delta, acquisitionDataManager.getWaveLength()));
            max = Math.toDegrees(CalculationTools.get2ThetaRadiansFromQ(value + delta, acquisitionDataManager.getWaveLength()));
            value = Math.toDegrees(CalculationTools.get2ThetaRadiansFromQ(value, acquisitionDataManager.getWaveLength()));
        }
        // If either converted end is NaN or infinite, both outputs become 0.
        if (Double.isNaN(min) || Double.isInfinite(min) || Double.isNaN(max) || Double.isInfinite(max)) {
            value = 0;
            delta = 0;
        } else {
            delta = Math.abs(max - min) / 2;
            value = Math.max(max, min) - delta;
        }
        refDelta[0] = value;
        refDelta[1] = delta;
    }

    /**
     * Reads the 2θ pair and writes the q pair. The writes fire the q listeners, which ignore them
     * while qMode is false.
     */
    protected void convertTwoTheta() {
        double[] refDelta = new double[] { twoThetaValueField.getDoubleValue(), twoThetaMarginField.getDoubleValue() };
        convertRefAndDelta(refDelta, true);
        qValueField.setNumberValue(toString(refDelta[0]));
        qMarginField.setNumberValue(toString(refDelta[1]));
    }

    /**
     * Reads the q pair and writes the 2θ pair. The writes are ignored by the 2θ listeners while
     * qMode is true.
     */
    protected void convertQ() {
        double[] refDelta = new double[] { qValueField.getDoubleValue(), qMarginField.getDoubleValue() };
        convertRefAndDelta(refDelta, false);
        twoThetaValueField.setNumberValue(toString(refDelta[0]));
        twoThetaMarginField.setNumberValue(toString(refDelta[1]));
    }

    /**
     * Finite whole values print without a fraction: 3.0 gives "3", while 3.5 gives "3.5" and NaN
     * gives "NaN". Values beyond the long range fail the test, because Math.round saturates: for
     * 1e20 it returns Long.MAX_VALUE, which differs from 1e20, so Double.toString is used and the
     * cast never overflows.
     */
    protected String toString(double value) {
        String result;
        if (Double.isNaN(value) || Double.isInfinite(value) || (value != Math.round(value))) {
            result = Double.toString(value);
        } else {
            result = Long.toString((long) value);
        }
        return result;
    }

    @Override
    public Icon getIcon() {
        return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.AzimuthalProfile");
    }

    /**
     * The operation name is the localized title.
     */
    @Override
    protected String getOperationName() {
        return getTitle();
    }

    /**
     * The superclass components are built first. The four 2θ/q fields get this panel as document
     * listener. The q pair starts read-only to match the initial qMode of false.
     */
    @Override
    protected void initComponents() {
        super.initComponents();

        refConstantValueLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit.Value"),
                SwingConstants.CENTER);
        refDeltaValueLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit.Delta"),
                SwingConstants.CENTER);
        twoThetaLabel = GUIUtilities.createNameLabel(
                ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.2Theta", "ImPro.View.Mode.2Theta.Unit"),
                SwingConstants.CENTER);
        qLabel = GUIUtilities.createNameLabel(ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.Q", "ImPro.View.Mode.Q.Unit"),
                SwingConstants.CENTER);
        psiStepLabel = GUIUtilities.createNameLabel(
                ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Operation.AzimuthalProfile.Step", "ImPro.View.Mode.Psi.Unit"),
                SwingConstants.CENTER);
        plusMinus2ThetaLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit.PlusMinus"));
        plusMinus2ThetaLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        plusMinusQLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit.PlusMinus"));
        plusMinusQLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        psiStepField = new StateFocusNumberTextField(true, true, false, messageManager);
        psiStepField.setColumns(15);
        psiStepField.setHorizontalAlignment(SwingConstants.RIGHT);
        psiStepField.setNumberValue(DEFAULT_PSI_STEP);
        twoThetaValueField = new StateFocusNumberTextField(true, true, true, messageManager);
        twoThetaValueField.setColumns(15);
        twoThetaValueField.setHorizontalAlignment(SwingConstants.RIGHT);
        twoThetaValueField.setNumberValue(DEFAULT_2THETA_Q);
        twoThetaValueField.getDocument().addDocumentListener(this);
        qValueField = new StateFocusNumberTextField(true, true, true, messageManager);
        qValueField.setColumns(15);
        qValueField.setHorizontalAlignment(SwingConstants.RIGHT);
        qValueField.setNumberValue(DEFAULT_2THETA_Q);
        qValueField.getDocument().addDocumentListener(this);
        twoThetaMarginField = new StateFocusNumberTextField(true, true, false, messageManager);
        twoThetaMarginField.setColumns(15);
        twoThetaMarginField.setHorizontalAlignment(SwingConstants.RIGHT);
        twoThetaMarginField.setNumberValue(ZERO);
        twoThetaMarginField.getDocument().addDocumentListener(this);
        qMarginField = new StateFocusNumberTextField(true, true, false, messageManager);
        qMarginField.setColumns(15);
        qMarginField.setHorizontalAlignment(SwingConstants.RIGHT);
        qMarginField.setNumberValue(ZERO);
        qMarginField.getDocument().addDocumentListener(this);
        qMarginField.setEditable(false);
        qValueField.setEditable(false);
        // Captured before any border is replaced, so it keeps the field's original border for the
        // read-only pair.
        defaultBorder = qValueField.getBorder();
        editableBorder = BorderFactory.createLineBorder(Color.BLACK, 1);
        twoThetaValueField.setBorder(editableBorder);
        twoThetaMarginField.setBorder(editableBorder);

        // GuessesPanel
        qMinLabel = GUIUtilities.createNameLabel("\u03A8Min : ", SwingConstants.RIGHT);
        // The fit range rows use small-font number fields that start at "1"; apply() reads them
        // back into min and max.
        qMaxLabel = GUIUtilities.createNameLabel("\u03A8Max : ", SwingConstants.RIGHT);
        qMinField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
        qMaxField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());

        initialGuessesLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Fit.Guess.Title"), SwingConstants.CENTER);
        lockedLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Fit.Guess.Force.Text"), SwingConstants.LEFT);
        // Heads the column that holds each guess's lock check box.
        lockedLabel.setIcon(LOCK_ICON);

        // Button LoadParamFit
        loadParamFitButton = new JButton(getButtonLoadParamFit());
        // The button's action listener calls loadParametersFromFit through actionPerformed.
        loadParamFitButton.setToolTipText(getButtonLoadParamFitTooltip());
        loadParamFitButton.setMargin(CometeUtils.getzInset());
        loadParamFitButton.addActionListener(this);

        // fit selector
        fitSelector = new BrowseRunnableMacroPanel(applicationId, ".", messageManager);
        // With browsing hidden, the selector only shows macros registered by
        // loadParametersFromFit.
        fitSelector.getBrowseButton().setVisible(false);
        fitSelector.setLabel("Function :");
        fitSelector.setLabelFont(GUIUtilities.DEFAULT_FONT_BOLD);
        fitSelector.setComboFont(GUIUtilities.DEFAULT_FONT);
        fitSelector.setOpaque(false);

        // Empty until a fit is loaded; then it shows the fit function with display labels
        // substituted.
        fitFunction = new JLabel();
    }

    /**
     * Repeats the read-only state of the q pair set in initComponents.
     */
    protected void initSelection() {
        qMarginField.setEditable(false);
        qValueField.setEditable(false);
    }

    /**
     * The mouse listeners on the four 2θ/q fields drive switching between the pairs; the action
     * listener on the psi step field drives its normalization.
     */
    protected void addListeners() {
        psiStepField.addActionListener(this);
        twoThetaValueField.addActionListener(this);
        twoThetaValueField.addMouseListener(this);
        twoThetaMarginField.addActionListener(this);
        twoThetaMarginField.addMouseListener(this);
        qMarginField.addActionListener(this);
        qMarginField.addMouseListener(this);
        qValueField.addActionListener(this);
        qValueField.addMouseListener(this);
    }

    /**
     * Lays out topPanel on a grid: column 0 holds labels, 1 values, 2 the ± sign, 3 the lock boxes
     * and the selector, 4 the margins and the fit function. In BOTH mode the rows are: headers 0,
     * 2θ 1, q 2, psi step 3, sigma 4, fit range 6 and 7, button 8, separator 9, guess headers 10.
     * Guess rows are added later from row 20.
     */
    @Override
    protected void initMiddlePanel() {
        // Top panel (select 2theta or q)

        topPanel = new JPanel(new GridBagLayout());
        topPanel.setBorder(new CompoundBorder(new TitledBorder(new LineBorder(Color.BLACK, 1),
                messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit.Border"), TitledBorder.LEADING,
                TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT), new EmptyBorder(0, 4, 4, 4)));

        int y = 0;
        GridBagConstraints gbcValueLabel = new GridBagConstraints();
        gbcValueLabel.fill = GridBagConstraints.BOTH;
        gbcValueLabel.gridx = 1;
        gbcValueLabel.gridy = y;
        gbcValueLabel.weightx = 0;
        gbcValueLabel.weighty = 0;
        topPanel.add(refConstantValueLabel, gbcValueLabel);
        GridBagConstraints gbcDeltaLabel = new GridBagConstraints();
        gbcDeltaLabel.fill = GridBagConstraints.BOTH;
        gbcDeltaLabel.gridx = 4;
        gbcDeltaLabel.gridy = y++;
        gbcDeltaLabel.weightx = 0;
        gbcDeltaLabel.weighty = 0;
        topPanel.add(refDeltaValueLabel, gbcDeltaLabel);

        // qMode is set to the only pair shown; BOTH starts with the 2θ pair as source.
        switch (editionMode) {
        case TWO_THETA:
            y = add2ThetaFields(y);
            qMode = false;
            break;
        case Q:
            y = addQFields(y);
            qMode = true;
            break;
        case BOTH:
            y = add2ThetaFields(y);
            y = addQFields(y);
            qMode = false;
            break;
        default:
            break;
        }

        GridBagConstraints gbcPsiStepLabel = new GridBagConstraints();
        gbcPsiStepLabel.fill = GridBagConstraints.BOTH;
        gbcPsiStepLabel.gridx = 0;
        gbcPsiStepLabel.gridy = y;
        gbcPsiStepLabel.weightx = 0;
        gbcPsiStepLabel.weighty = 0;
        gbcPsiStepLabel.insets = new Insets(5, 0, 5, 0);
        topPanel.add(psiStepLabel, gbcPsiStepLabel);
        GridBagConstraints gbcPsiStepField = new GridBagConstraints();
        gbcPsiStepField.fill = GridBagConstraints.BOTH;
        gbcPsiStepField.gridx = 1;
        gbcPsiStepField.gridy = y++;
        gbcPsiStepField.weightx = 0.5;
        gbcPsiStepField.weighty = 0;
        gbcPsiStepField.insets = new Insets(5, 0, 5, 0);
        topPanel.add(psiStepField, gbcPsiStepField);
        // Runs after qMode is set, so in Q mode the q pair becomes the editable one.
        updateTwoThetaAndQFields();

        // One constraints object serves both the label and the combo. This works because
        // GridBagLayout copies the constraints when a component is added.
        GridBagConstraints sigmaComboBox = new GridBagConstraints();
        sigmaComboBox.anchor = GridBagConstraints.LAST_LINE_START;
        sigmaComboBox.gridx = 0;
        sigmaComboBox.gridy = y;
        sigmaComboBox.weightx = 0.5;
        sigmaComboBox.weighty = 0;
        sigmaComboBox.insets = new Insets(5, 0, 5, 0);
        topPanel.add(customSigmaLabel, sigmaComboBox);
        sigmaComboBox.anchor = GridBagConstraints.LAST_LINE_END;
        sigmaComboBox.gridx = 1;
        sigmaComboBox.gridy = y++;
        topPanel.add(sigmaTypeCombo, sigmaComboBox);

        // Guess part
        y = 6;
        // The fit range rows have no lock box, so each adds only two components.
        addGuess(qMinLabel, qMinField, null, y++);
        addGuess(qMaxLabel, qMaxField, null, y++);

        // The load button and the fit selector share one row; the fit function label spans five
        // columns from column 4.
        GridBagConstraints gbcLoadParamFitBt = new GridBagConstraints();
        gbcLoadParamFitBt.fill = GridBagConstraints.NONE;
        gbcLoadParamFitBt.gridx = 0;
        gbcLoadParamFitBt.gridy = y;
        gbcLoadParamFitBt.weightx = 0;
        gbcLoadParamFitBt.weighty = 0;
        gbcLoadParamFitBt.insets = new Insets(5, 0, 5, 0);
        topPanel.add(loadParamFitButton, gbcLoadParamFitBt);
        GridBagConstraints gbcFitSelector = new GridBagConstraints();
        gbcFitSelector.fill = GridBagConstraints.NONE;
        gbcFitSelector.gridx = 3;
        gbcFitSelector.gridy = y;
        gbcFitSelector.weightx = 0;
        gbcFitSelector.weighty = 0;
        gbcFitSelector.insets = new Insets(5, 0, 5, 0);
        topPanel.add(fitSelector, gbcFitSelector);

        GridBagConstraints gbcFtcEdit = new GridBagConstraints();
        gbcFtcEdit.fill = GridBagConstraints.BOTH;
        gbcFtcEdit.gridx = 4;
        gbcFtcEdit.gridy = y++;
        gbcFtcEdit.gridwidth = 5;
        gbcFtcEdit.weightx = 1;
        gbcFtcEdit.weighty = 0;
        gbcFtcEdit.insets = STD_GAP;
        gbcFtcEdit.anchor = GridBagConstraints.CENTER;
        topPanel.add(fitFunction, gbcFtcEdit);

        // The separator spans all remaining columns of its row.
        GridBagConstraints separatorConstraints = new GridBagConstraints();
        separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
        separatorConstraints.gridx = 0;
        separatorConstraints.gridy = y++;
        separatorConstraints.weightx = 1;
        separatorConstraints.weighty = 0;
        separatorConstraints.gridwidth = GridBagConstraints.REMAINDER;
        separatorConstraints.insets = new Insets(5, 5, 0, 5);
        topPanel.add(new JSeparator(SwingConstants.HORIZONTAL), separatorConstraints);

        // The guess header spans columns 0 and 1, above the guess labels and fields. The lock
        // header sits in column 3, above the check boxes.
        GridBagConstraints initialGuessesLabelConstraints = new GridBagConstraints();
        initialGuessesLabelConstraints.fill = GridBagConstraints.BOTH;
        initialGuessesLabelConstraints.gridx = 0;
        initialGuessesLabelConstraints.gridy = y;
        initialGuessesLabelConstraints.weightx = 0.5;
        initialGuessesLabelConstraints.weighty = 0;
        initialGuessesLabelConstraints.gridwidth = 2;
        topPanel.add(initialGuessesLabel, initialGuessesLabelConstraints);
        GridBagConstraints lockedLabelConstraints = new GridBagConstraints();
        lockedLabelConstraints.fill = GridBagConstraints.BOTH;
        lockedLabelConstraints.gridx = 3;
        lockedLabelConstraints.gridy = y++;
        lockedLabelConstraints.weightx = 0.5;
        lockedLabelConstraints.weighty = 0;
        topPanel.add(lockedLabel, lockedLabelConstraints);

    }

    /**
     * Adds a label in column 0, a field in column 1 and, if one is given, a lock box in column 3,
     * all on row y. removelAllGuessPanel relies on guess rows having all three.
     */
    protected void addGuess(JLabel guessLabel, StateFocusNumberTextField guessField, ConstrainedCheckBox lockedBox, int y) {
        GridBagConstraints guessLabelConstraints = new GridBagConstraints();
        guessLabelConstraints.fill = GridBagConstraints.BOTH;
        guessLabelConstraints.gridx = 0;
        guessLabelConstraints.gridy = y;
        guessLabelConstraints.weightx = 0;
        guessLabelConstraints.weighty = 0;
        guessLabelConstraints.insets = new Insets(0, 5, 2, 2);
        topPanel.add(guessLabel, guessLabelConstraints);
        GridBagConstraints guessFieldConstraints = new GridBagConstraints();
        guessFieldConstraints.fill = GridBagConstraints.BOTH;
        guessFieldConstraints.gridx = 1;
        guessFieldConstraints.gridy = y;
        guessFieldConstraints.weightx = 0.5;
        guessFieldConstraints.weighty = 0;
        guessFieldConstraints.insets = new Insets(0, 0, 2, 0);
        topPanel.add(guessField, guessFieldConstraints);
        if (lockedBox != null) {
            GridBagConstraints lockedBoxConstraints = new GridBagConstraints();
            lockedBoxConstraints.fill = GridBagConstraints.BOTH;
            lockedBoxConstraints.gridx = 3;
            lockedBoxConstraints.gridy = y;
            lockedBoxConstraints.weightx = 0.5;
            lockedBoxConstraints.weighty = 0;
            lockedBoxConstraints.insets = new Insets(0, 0, 2, 5);
            topPanel.add(lockedBox, lockedBoxConstraints);
        }
    }

    /**
     * Places the 2θ label, value, ± and margin on row y and returns the next free row.
     */
    protected int add2ThetaFields(int y) {
        GridBagConstraints gbc2ThetaLabel = new GridBagConstraints();
        gbc2ThetaLabel.fill = GridBagConstraints.BOTH;
        gbc2ThetaLabel.gridx = 0;
        gbc2ThetaLabel.gridy = y;
        gbc2ThetaLabel.weightx = 0;
        gbc2ThetaLabel.weighty = 0;
        topPanel.add(twoThetaLabel, gbc2ThetaLabel);
        GridBagConstraints gbc2ThetaValField = new GridBagConstraints();
        gbc2ThetaValField.fill = GridBagConstraints.BOTH;
        gbc2ThetaValField.gridx = 1;
        gbc2ThetaValField.gridy = y;
        gbc2ThetaValField.weightx = 0.5;
        gbc2ThetaValField.weighty = 0;
        topPanel.add(twoThetaValueField, gbc2ThetaValField);
        GridBagConstraints gbc2ThetaPlusMinusField = new GridBagConstraints();
        gbc2ThetaPlusMinusField.fill = GridBagConstraints.BOTH;
        gbc2ThetaPlusMinusField.gridx = 2;
        gbc2ThetaPlusMinusField.gridy = y;
        gbc2ThetaPlusMinusField.weightx = 0;
        gbc2ThetaPlusMinusField.weighty = 0;
        gbc2ThetaPlusMinusField.insets = new Insets(0, 5, 0, 5);
        topPanel.add(plusMinus2ThetaLabel, gbc2ThetaPlusMinusField);
        GridBagConstraints gbc2ThetaMarginField = new GridBagConstraints();
        gbc2ThetaMarginField.fill = GridBagConstraints.BOTH;
        gbc2ThetaMarginField.gridx = 4;
        gbc2ThetaMarginField.gridy = y++;
        gbc2ThetaMarginField.weightx = 0.5;
        gbc2ThetaMarginField.weighty = 0;
        topPanel.add(twoThetaMarginField, gbc2ThetaMarginField);
        return y;
    }

    /**
     * Same layout as add2ThetaFields for the q pair; returns the next free row.
     */
    protected int addQFields(int y) {
        GridBagConstraints gbcQLabel = new GridBagConstraints();
        gbcQLabel.fill = GridBagConstraints.BOTH;
        gbcQLabel.gridx = 0;
        gbcQLabel.gridy = y;
        gbcQLabel.weightx = 0;
        gbcQLabel.weighty = 0;
        topPanel.add(qLabel, gbcQLabel);
        GridBagConstraints gbcQvalField = new GridBagConstraints();
        gbcQvalField.fill = GridBagConstraints.BOTH;
        gbcQvalField.gridx = 1;
        gbcQvalField.gridy = y;
        gbcQvalField.weightx = 0.5;
        gbcQvalField.weighty = 0;
        topPanel.add(qValueField, gbcQvalField);
        GridBagConstraints gbcQPlusMinusField = new GridBagConstraints();
        gbcQPlusMinusField.fill = GridBagConstraints.BOTH;
        gbcQPlusMinusField.gridx = 2;
        gbcQPlusMinusField.gridy = y;
        gbcQPlusMinusField.weightx = 0;
        gbcQPlusMinusField.weighty = 0;
        gbcQPlusMinusField.insets = new Insets(0, 5, 0, 5);
        topPanel.add(plusMinusQLabel, gbcQPlusMinusField);
        GridBagConstraints gbcQMarginField = new GridBagConstraints();
        gbcQMarginField.fill = GridBagConstraints.BOTH;
        gbcQMarginField.gridx = 4;
        gbcQMarginField.gridy = y++;
        gbcQMarginField.weightx = 0.5;
        gbcQMarginField.weighty = 0;
        topPanel.add(qMarginField, gbcQMarginField);
        return y;
    }

    /**
     * After the inherited refresh, converts the source pair again so the derived pair reflects the
     * current wavelength.
     */
    @Override
    protected void doRefreshValues() {
        super.doRefreshValues();
        if (qMode) {
            convertQ();
        } else {
            convertTwoTheta();
        }
    }

    /**
     * Null when there is no operation manager or no calculator registered for
     * AzimuthalProfileAndFit.
     */
    protected AzimuthalProfileAndFitCalculator getCalculator() {
        AzimuthalProfileAndFitCalculator calculator = null;
        OperationManager operationManager = getOperationManager();
        if (operationManager != null) {
            calculator = (AzimuthalProfileAndFitCalculator) operationManager.getCalculator(AzimuthalProfileAndFit.class);
        }
        return calculator;
    }

    /**
     * Null when there is no calculator; otherwise the calculator's current fit selection.
     */
    private Collection<FitNode> getSelectedFits() {
        Collection<FitNode> fitNodes = null;
        IFitOperation calculator = getCalculator();
        if (calculator != null) {
            fitNodes = calculator.getAllFitsSelected();
        }
        return fitNodes;
    }

    /**
     * Null when there is no calculator; otherwise the calculator's operation nodes.
     */
    private Collection<OperationNode> getSelectedOperationNodes() {
        Collection<OperationNode> operationNodes = null;
        AzimuthalProfileAndFitCalculator calculator = getCalculator();
        if (calculator != null) {
            operationNodes = calculator.getOperationNodes();
        }
        return operationNodes;
    }

    /**
     * Label and tooltip are resolved from the keys at call time.
     */
    protected String getButtonLoadParamFit() {
        return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_NAME);
    }

    protected String getButtonLoadParamFitTooltip() {
        return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_TOOLTIP);
    }

    /**
     * Generates a number field with given properties
     * 
     * @param numberValue The {@link StateFocusNumberTextField}'s number value
     * @param addDocumentListener Not used
     * @param numberFont The {@link StateFocusNumberTextField}'s number {@link Font}
     * @param noValueFont The {@link StateFocusNumberTextField}'s noValue {@link Font}
     * @param errorFont The {@link StateFocusNumberTextField}'s error {@link Font}
     * @param margin The inset margin
     * @return A {@link StateFocusNumberTextField}
     */
    protected StateFocusNumberTextField generateNumberField(String numberValue, boolean addDocumentListener, Font numberFont,
            Font noValueFont, Font errorFont, Insets margin) {
        // The field is built with the same three flags as the value fields. The font is applied
        // both to the component and as the number font. revalidate follows a margin change so the
        // new insets take effect.
        StateFocusNumberTextField field = new StateFocusNumberTextField(true, true, true, messageManager);
        field.setColumns(15);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        field.setNumberValue(numberValue);
        if (numberFont != null) {
            field.setFont(numberFont);
            field.setNumberFont(numberFont);
        }
        if (noValueFont != null) {
            field.setNoValueFont(noValueFont);
        }
        if (errorFont != null) {
            field.setErrorFont(errorFont);
        }
        if (margin != null) {
            field.setMargin(margin);
            field.revalidate();
        }
        return field;
    }

    /**
     * The empty border keeps the check box compact inside its guess row.
     */
    protected ConstrainedCheckBox generateLockBox() {
        ConstrainedCheckBox checkBox = new ConstrainedCheckBox();
        checkBox.setToolTipText(messageManager.getMessage("ImPro.Fit.Guess.Force.Tooltip"));
        checkBox.setBorder(new EmptyBorder(0, 0, 0, 0));
        return checkBox;
    }

    /**
     * Works in two passes. First, operation nodes whose data name contains "azimAt" restore the q
     * pair, normalization and monitors. Second, every selected fit node loads the fit, its formula
     * and, for supported fit types, the guesses and range. When several nodes match, the last
     * one's values remain.
     */
    protected void loadParametersFromFit() {
        Collection<FitNode> fitNodes = getSelectedFits();
        Collection<OperationNode> operationNodes = getSelectedOperationNodes();
        // initiailization from operation parameters
        if (operationNodes != null && !operationNodes.isEmpty()) {
            for (OperationNode operationNode : operationNodes) {
                OperationData opData = operationNode.getData();
                if (opData != null) {
                    // Parameters are matched by name. Their values are cast directly, so a qValue
                    // that is not a Double, for example, throws ClassCastException.
                    if (opData.getName().contains("azimAt")) {// get fit data from this operation
                        String[] parametersName = opData.getParameterNames();
                        for (int i = 0; i < parametersName.length; i++) {
                            if ("qValue".equals(parametersName[i])) {
                                qValueField.setNumberValue(toString(((Double) opData.getParameters()[i]).doubleValue()));
                            } else if ("qDelta".equals(parametersName[i])) {
                                qMarginField.setNumberValue(toString(((Double) opData.getParameters()[i]).doubleValue()));
                            } else if ("normalizationFactor".equals(parametersName[i])) {
                                float normalizationFactor = ((Float) opData.getParameters()[i]).floatValue();
                                normalizationPanel.setAppliedFactor(normalizationFactor);
                            } else if ("normalize".equals(parametersName[i])) {
                                boolean normalize = ((Boolean) opData.getParameters()[i]).booleanValue();
                                normalizationPanel.normalizationCheckBox.setSelected(normalize);
                                normalizationPanel.enableNormalisationFields(normalize);
                            } else if (parametersName[i].contains("mi") && !parametersName[i].contains("Intensity")) {
                                String mi = (String) opData.getParameters()[i];
                                // update the number of mi on spinner
                                int tmpNumberMi = ((Integer) normalizationPanel.intensityMonitorCountSpinner.getValue()).intValue();
                                String nb = parametersName[i].substring(parametersName[i].lastIndexOf("mi") + 2);
                                int index = 0;
                                if (!nb.equalsIgnoreCase("")) {
                                    index = Integer.valueOf(nb).intValue();
                                }
                                if (index > 0) {
                                    normalizationPanel.intensityMonitorCountSpinner.setValue(Math.max(tmpNumberMi, index + 1));
                                }
                                normalizationPanel.intensityMonitorComboList.get(index).setSelectedItem(mi);

                            }
                        }
                        // Fills the 2θ pair from the q values just loaded. qMode itself is not
                        // changed.
                        convertQ();
                    }
                }
            }
        }

        // initialization from fit
        if (fitNodes != null && !fitNodes.isEmpty()) {
            // Inside this loop, fit is the local Fit and this.fit is the field that holds its
            // macro.
            for (FitNode fitNode : fitNodes) {
                Fit fit = fitNode.getData();
                if (fit != null) {
                    // fitName must be set before updateFitFunction, which looks up its labels by
                    // that name.
                    fitName = fit.getName();
                    this.fit = (AbstractRunnableFit) fit.getMacro();

                    AbstractRunnableFit macro = (AbstractRunnableFit) fit.getMacro();
                    fitSelector.registerMacro(macro);
                    fitFunction.setText(updateFitFunction(macro.getFitFunction()));

                    this.fit = (AbstractRunnableFit) fit.getMacro();

                    // Guesses are read only from a GaussianSumFit with exactly one gaussian and
                    // non-null results, or from a LorentzianSumFit with non-null results. For any
                    // other fit, the fit and formula are still loaded but the guess rows and range
                    // keep their earlier state.
                    MacroInteractableSingle<DoubleSpectrumMacroElement> guesses = null;
                    MacroInteractableSingle<LongSpectrumMacroElement> lockedGuesses = null;
                    if (macro instanceof GaussianSumFit) {
                        GaussianSumFit gaussianSumFitFunction = (GaussianSumFit) macro;
                        if (gaussianSumFitFunction.getGaussianNumber() == 1 && gaussianSumFitFunction.getResults() != null) {
                            guesses = FitUtils.getGuessParameter(macro);
                            lockedGuesses = FitUtils.getLockedGuessParameter(macro);
                        }
                    } else if (macro instanceof LorentzianSumFit) {
                        LorentzianSumFit lorentzianSumFitFunction = (LorentzianSumFit) macro;
                        if (lorentzianSumFitFunction.getResults() != null) {
                            guesses = FitUtils.getGuessParameter(macro);
                            lockedGuesses = FitUtils.getLockedGuessParameter(macro);
                        }
                    }
                    // Both the guess element and the lock element must be present with values
                    // before the guess arrays are replaced.
                    if (guesses != null && guesses.getValue() != null && lockedGuesses != null && lockedGuesses.getValue() != null) {
                        double[] guessedValues = guesses.getValue().getValue();
                        int size = guessedValues.length;
                        guessesInit = new double[size];
                        guessesLocked = new boolean[size];
                        guessNames = new String[size];
                        // Replaces the freshly allocated array with the macro's own guess array,
                        // so later edits in apply() write into it.
                        guessesInit = guessedValues;
                        long[] lockedGuessesValues = lockedGuesses.getValue().getValue();
                        // A lock value of exactly 1 means locked. The lock array must be at least
                        // as long as the guess array.
                        for (int i = 0; i < guessedValues.length; i++) {
                            String guessName = macro.getGuessName(i, macro.getGuessExpectedLenght());
                            guessNames[i] = guessName;
                            guessesLocked[i] = lockedGuessesValues[i] == 1;
                        }
                        if (guessesInit != null && guessesLocked != null && guessesLocked.length == guessesInit.length) {
                            // Rebuilds the guess rows, then takes the range from the Fit data and
                            // shows it in the two range fields.
                            updateGuessPanel(guessNames, guessesInit, guessesLocked);
                            min = fit.getMin();
                            max = fit.getMax();
                            qMinField.setNumberValue(toString(min));
                            qMaxField.setNumberValue(toString(max));
                            fitSelector.registerMacro(macro);
                            this.fit = (AbstractRunnableFit) fit.getMacro();
                        }
                    }

                }
            }
        }
    }

    /**
     * Creates a boolean array (from the given long array encoded as booleans) and returns the boolean at the given index.
     * <p>
     * The long array's values must be 0 or 1 (0 is converted to <code>false</code> whereas 1 is converted to <code>true</code>.
     * 
     * @param booleansAsLongArray the long array
     * @param index the index (in the intended boolean array) to consider
     * @return a boolean. <code>true</code> if and only if the intended boolean array as <code>true</code> at the given index.
     */
    protected boolean getBoolean(long[] booleansAsLongArray, int index) {
        // Any value other than 1, for example 2, yields false.
        return booleansAsLongArray[index] == 1L;
    }

    /**
     * Generates a {@link JLabel} used to provide a title for the couple [name, value]
     * 
     * @param text The {@link JLabel}'s text
     * @return A {@link JLabel}
     */
    protected JLabel generateGuessLabel(String text) {
        // Right-aligned, in the small bold title font, so it sits against its field in column 1.
        JLabel label = new JLabel(text);
        label.setFont(SMALL_TITLE_FONT);
        label.setHorizontalAlignment(SwingConstants.RIGHT);
        return label;
    }

    /**
     * Reads the number with reference as the fallback. While the field is being edited, or shows
     * an error or no value, its text is rewritten from the result so the display matches what was
     * taken. Otherwise only surrounding whitespace is removed: " 5 " becomes "5".
     */
    protected double getDoubleValueSetField(StateFocusNumberTextField field, double reference) {
        double result = field.getDoubleValue(reference);
        if (field.isEditing() || field.isErrorOrNoValue()) {
            field.setNumberValue(toString(result));
        } else {
            String text = field.getText();
            String trimmed = text.trim();
            if (!text.equals(trimmed)) {
                field.setNumberValue(trimmed);
            }
        }
        return result;
    }

    /**
     * Starts at row 20, below every fixed row. Each label comes from the calculator by fitName and
     * guess name. The fields start at "1" and are then set to the guess values.
     */
    private void updateGuessPanel(String[] guessNames, double[] guessValues, boolean[] guessLocked) {
        int y = 20;

        AzimuthalProfileAndFitCalculator calculator = getCalculator();
        // remove the previously added guess components
        removelAllGuessPanel();
        guessesField = new StateFocusNumberTextField[guessNames.length];
        guessesCheckBox = new ConstrainedCheckBox[guessNames.length];
        for (int i = 0; i < guessNames.length; i++) {
            String fitGuessLabel = calculator.getFitGuessLabel(fitName, guessNames[i]);
            JLabel guessLabel = generateGuessLabel(fitGuessLabel);
            StateFocusNumberTextField guessField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
                    CometeUtils.getzInset());
            guessField.setNumberValue(toString(guessValues[i]));
            ConstrainedCheckBox guessLockedBox = generateLockBox();
            guessLockedBox.setSelected(guessLocked[i]);
            addGuess(guessLabel, guessField, guessLockedBox, y++);
            guessesField[i] = guessField;
            guessesCheckBox[i] = guessLockedBox;

        }
    }

    private void removelAllGuessPanel() {
        // Guess rows are always added after every fixed component, so removing from the end the
        // three components of each previous guess row clears only guess rows. A fixed component
        // added after the guess block breaks this.
        if (guessesField != null) {
            // For example, 20 fixed components plus 2 earlier guess rows give 26 components.
            // fixedCount is then 20, so the last 6 are removed. On the first load guessesField is
            // null and nothing is removed.
            int fixedCount = topPanel.getComponentCount() - 3 * guessesField.length;
            while ((topPanel).getComponentCount() > fixedCount) {
                topPanel.remove(topPanel.getComponentCount() - 1);
            }
        }
    }

    /**
     * For each guess key registered for fitName, replaces the key in the formula with its display
     * label; the map must have an entry for fitName. replaceAll reads the key as a regular
     * expression and treats $ and \ in the label specially.
     */
    private String updateFitFunction(String fitFunction) {
        AzimuthalProfileAndFitCalculator calculator = getCalculator();
        Set<String> keys = AzimuthalProfileAndFitCalculator.MAPGUESSFITFUNCTIONLABELS.get(fitName).keySet();
        for (String guessName : keys) {
            fitFunction = fitFunction.replaceAll(guessName, calculator.getFitFunctionGuessLabel(fitName, guessName));
        }
        return fitFunction;
    }

    /**
     * Copies each guess field and lock box back by index. guessesField was sized from the same
     * guesses as guessesInit, so the indexes line up.
     */
    private void updateValuesSetFieldAndCheckbox() {
        if (guessesField != null) {
            for (int i = 0; i < guessesField.length; i++) {
                guessesInit[i] = getDoubleValueSetField(guessesField[i], guessesInit[i]);
                guessesLocked[i] = guessesCheckBox[i].isSelected();
            }
        }

    }

}
