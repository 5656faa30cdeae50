/*
 * Collects the parameters of an azimuthal intensity profile and passes them to the
 * AzimuthalProfileCalculator held by the operation manager. The parameters are a reference value
 * with a ± margin in 2θ or in q, a psi step and a sigma type. The 2θ and q pairs are kept in step:
 * document listeners convert the active pair into the other using the acquisition wavelength. A
 * mouse press or release on a pair makes it the active one through qMode, which also switches
 * editability and borders. The constructor creates components, lays them out, fixes the initial
 * selection and then registers listeners, in that order.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.plugin.operation.AzimuthalProfile;
import fr.ixsario.fusion.image.processor.operation.AzimuthalProfileCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.resource.MessageManager;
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

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Registers itself as document, mouse and action listener on its own fields, so every field event
 * comes back to the handlers below.
 */
public class AzimuthalProfilePanel extends TiltedCircleGatheringPanel implements DocumentListener, MouseListener,
	ActionListener {

    private static final long serialVersionUID = -7133171516428559666L;

    /**
     * Font given to wheel switches built by generateWheelSwitch.
     */
    protected static final Font NORMAL_FONT = GUIUtilities.BIG_FONT;
    protected static final Font DEACTIVATED_FONT = GUIUtilities.NO_VALUE_FONT;

    /**
     * Written into the psi step field at start and whenever its text is not a positive number.
     */
    protected static final String DEFAULT_PSI_STEP = "1";
    /**
     * Initial text of both reference value fields, 2θ and q.
     */
    protected static final String DEFAULT_2THETA_Q = "0";

    protected StateFocusNumberTextField twoThetaValueField;
    protected StateFocusNumberTextField twoThetaMarginField;
    protected StateFocusNumberTextField qValueField;
    protected StateFocusNumberTextField qMarginField;
    protected StateFocusNumberTextField psiStepField;

    protected JLabel refConstantValueLabel;
    protected JLabel refDeltaValueLabel;

    protected JLabel plusMinus2ThetaLabel;
    protected JLabel plusMinusQLabel;

    protected JLabel twoThetaLabel;
    protected JLabel qLabel;
    private JLabel psiStepLabel;

    /**
     * Border captured from the q value field at creation; the passive pair gets it back when the
     * mode switches.
     */
    protected Border defaultBorder;
    /**
     * One-pixel black line that marks the pair currently editable.
     */
    protected Border editableBorder;

    /**
     * True when the q pair is the source and 2θ is derived from it; false for the reverse. It is
     * set per edition mode while the middle panel is built, and afterwards by mouse events.
     */
    protected boolean qMode;

    /**
     * Decides which rows the middle panel shows and which pair starts active.
     */
    protected final EditionMode editionMode;

    public AzimuthalProfilePanel(String applicationId, MessageManager messageManager, EditionMode editionMode) {
	super(applicationId, messageManager, false);
	// A null mode falls back to BOTH, so the switch in initMiddlePanel always has a case to match.
	this.editionMode = editionMode == null ? EditionMode.BOTH : editionMode;
	initComponents();
	layoutComponents();
	initSelection();
	addListeners();
    }

    /**
     * Builds a wheel switch in the normal font whose display format the user can edit, preset to
     * the given value.
     */
    protected WheelSwitch generateWheelSwitch(double initialValue) {
	WheelSwitch wheelSwitch = new WheelSwitch();
	wheelSwitch.setFont(NORMAL_FONT);
	wheelSwitch.setFormatEditable(true);
	wheelSwitch.setNumberValue(initialValue);
	return wheelSwitch;
    }

    @Override
    public void apply(String[] mis) {
	OperationManager operationManager = getOperationManager();
	if (operationManager != null) {
	    AzimuthalProfileCalculator calculator = (AzimuthalProfileCalculator) operationManager
		    .getCalculator(AzimuthalProfile.class);
	    SigmaType sigmaType = (SigmaType) sigmaTypeCombo.getSelectedItem();
	    if (calculator != null) {
		StateFocusNumberTextField valueField;
		StateFocusNumberTextField marginField;
		if (qMode) {
		    valueField = qValueField;
		    marginField = qMarginField;
		} else {
		    valueField = twoThetaValueField;
		    marginField = twoThetaMarginField;
		}
		// Rewrites the active pair with its own parsed value, so the text matches the number
		// actually used, with integral values written without a decimal part.
		valueField.setNumberValue(toString(valueField.getDoubleValue()));
		marginField.setNumberValue(toString(marginField.getDoubleValue()));
		// The psi step is normalised before it is read. A missing, non-numeric or non-positive
		// entry becomes "1", and any other value goes through get360Divider.
		formatAndSetValue(psiStepField, psiStepField.getText(), DEFAULT_PSI_STEP, true);
		// The calculator's global-result flag is switched off for this run and put back to its
		// previous value just after.
		boolean wasGlobal = calculator.isMakeGlobalResult();
		calculator.setMakeGlobalResult(false);
		// Both pairs are sent together with qMode, so the calculator receives the active pair and
		// the one derived from it.
		calculator.azimuthalIntensity(Double.NaN, normalizationPanel.isNormalized(),
			twoThetaValueField.getDoubleValue(), twoThetaMarginField.getDoubleValue(),
			qValueField.getDoubleValue(), qMarginField.getDoubleValue(), psiStepField.getDoubleValue(),
			qMode, mis, normalizationPanel.getAppliedFactor(), sigmaType);
		calculator.setMakeGlobalResult(wasGlobal);
	    }
	}
    }

    @Override
    protected String[] getConcernedProperties() {
	return AzimuthalProfileCalculator.PROPERTIES_TO_CHECK;
    }

    @Override
    public String getTitle() {
	return messageManager.getMessage("ImPro.Operation.AzimuthalProfile");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == psiStepField) {
	    StateFocusNumberTextField field = (StateFocusNumberTextField) e.getSource();
	    formatAndSetValue(field, field.getText(), DEFAULT_PSI_STEP, true);
	}
    }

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
	//Not used
    }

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
	//Not used
    }

    @Override
    public void mouseExited(MouseEvent e) {
	//Not used
    }

    /**
     * A 2θ edit recomputes q only in 2θ mode, and a q edit recomputes 2θ only in q mode. Any
     * document event raised while writing the derived pair therefore fails this check and cannot
     * start a conversion back the other way.
     */
    protected void treatChange(DocumentEvent e) {
	if (e != null) {
	    if ((e.getDocument() == twoThetaValueField.getDocument())
		    || (e.getDocument() == twoThetaMarginField.getDocument())) {
		if (!qMode) {
		    convertTwoTheta();
		}
	    } else if (((e.getDocument() == qValueField.getDocument())
		    || (e.getDocument() == qMarginField.getDocument())) && qMode) {
		convertQ();
	    }
	}
    }

    /**
     * Read-only fields still receive mouse events, so pressing on the passive pair makes it
     * active. A press on any other component leaves qMode unchanged.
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
     * Makes the active pair editable with the black border and sets the other pair read-only with
     * the default border.
     */
    protected void updateTwoThetaAndQFields() {
	Border twoThetaBorder;
	Border qBorder;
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
     * A null value leaves the field untouched. The text is trimmed and parsed: "abc", "0" or "-2"
     * give defaultValue, while a positive number is written, after get360Divider when is360divider
     * is set.
     */
    private void formatAndSetValue(StateFocusNumberTextField fieldToSet, String value, String defaultValue,
	    boolean is360divider) {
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
     * Converts the two ends of the interval value ± delta, not just the centre, and rebuilds the
     * centre and half-width from them. For 2θ = 20 ± 2 the ends are q(18°) and q(22°); because the
     * conversion is not linear, the new centre is the midpoint of that q interval rather than
     * q(20°). The result replaces the array contents in place.
     */
    protected void convertRefAndDelta(double[] refDelta, boolean from2Theta) {
	double value = refDelta[0];
	double delta = refDelta[1];
	double min, max;
	if (from2Theta) {
	    min = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(value - delta),
		    acquisitionDataManager.getWaveLength());
	    max = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(value + delta),
		    acquisitionDataManager.getWaveLength());
	    value = CalculationTools.getQFrom2ThetaRadians(Math.toRadians(value),
		    acquisitionDataManager.getWaveLength());
	} else {
	    min = Math.toDegrees(
		    CalculationTools.get2ThetaRadiansFromQ(value - delta, acquisitionDataManager.getWaveLength()));
	    max = Math.toDegrees(
		    CalculationTools.get2ThetaRadiansFromQ(value + delta, acquisitionDataManager.getWaveLength()));
	    value = Math
		    .toDegrees(CalculationTools.get2ThetaRadiansFromQ(value, acquisitionDataManager.getWaveLength()));
	}
	// If either end cannot be converted to a finite number, both centre and margin are reported as
	// 0 instead of a partial result.
	if (Double.isNaN(min) || Double.isInfinite(min) || Double.isNaN(max) || Double.isInfinite(max)) {
	    value = 0;
	    delta = 0;
	} else {
	    // abs keeps the half-width positive whichever end came out larger, and the centre is taken
	    // from the larger end.
	    delta = Math.abs(max - min) / 2;
	    value = Math.max(max, min) - delta;
	}
	refDelta[0] = value;
	refDelta[1] = delta;
    }

    /**
     * Derives the q pair from the current 2θ pair and writes it into the q fields.
     */
    protected void convertTwoTheta() {
	double[] refDelta = new double[] { twoThetaValueField.getDoubleValue(), twoThetaMarginField.getDoubleValue() };
	convertRefAndDelta(refDelta, true);
	qValueField.setNumberValue(toString(refDelta[0]));
	qMarginField.setNumberValue(toString(refDelta[1]));
    }

    /**
     * Derives the 2θ pair from the current q pair and writes it into the 2θ fields.
     */
    protected void convertQ() {
	double[] refDelta = new double[] { qValueField.getDoubleValue(), qMarginField.getDoubleValue() };
	convertRefAndDelta(refDelta, false);
	twoThetaValueField.setNumberValue(toString(refDelta[0]));
	twoThetaMarginField.setNumberValue(toString(refDelta[1]));
    }

    /**
     * Finite whole numbers are printed as longs: 2.0 gives "2", while 2.5, NaN and infinities keep
     * Double.toString, such as "2.5" or "NaN".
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

    @Override
    protected String getOperationName() {
	return getTitle();
    }

    @Override
    protected void initComponents() {
	super.initComponents();
	refConstantValueLabel = GUIUtilities
		.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfile.Value"), SwingConstants.CENTER);
	refDeltaValueLabel = GUIUtilities
		.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfile.Delta"), SwingConstants.CENTER);
	twoThetaLabel = GUIUtilities.createNameLabel(
		ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.2Theta", "ImPro.View.Mode.2Theta.Unit"),
		SwingConstants.CENTER);
	qLabel = GUIUtilities.createNameLabel(
		ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.Q", "ImPro.View.Mode.Q.Unit"),
		SwingConstants.CENTER);
	psiStepLabel = GUIUtilities.createNameLabel(ImProUtils.buildScaleAndUnitText(messageManager,
		"ImPro.Operation.AzimuthalProfile.Step", "ImPro.View.Mode.Psi.Unit"), SwingConstants.CENTER);
	plusMinus2ThetaLabel = GUIUtilities
		.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfile.PlusMinus"));
	plusMinus2ThetaLabel.setAlignmentX(0.5f);
	plusMinusQLabel = GUIUtilities
		.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfile.PlusMinus"));
	plusMinusQLabel.setAlignmentX(0.5f);
	psiStepField = new StateFocusNumberTextField(true, true, false, messageManager);
	psiStepField.setColumns(15);
	psiStepField.setHorizontalAlignment(SwingConstants.RIGHT);
	psiStepField.setNumberValue(DEFAULT_PSI_STEP);
	twoThetaValueField = new StateFocusNumberTextField(true, true, true, messageManager);
	twoThetaValueField.setColumns(15);
	twoThetaValueField.setHorizontalAlignment(SwingConstants.RIGHT);
	twoThetaValueField.setNumberValue(DEFAULT_2THETA_Q);
	// Only the four pair fields get document listeners, which drive the live conversion. The psi
	// step field is reformatted on Enter or in apply instead.
	twoThetaValueField.getDocument().addDocumentListener(this);
	qValueField = new StateFocusNumberTextField(true, true, true, messageManager);
	qValueField.setColumns(15);
	qValueField.setHorizontalAlignment(SwingConstants.RIGHT);
	qValueField.setNumberValue(DEFAULT_2THETA_Q);
	qValueField.getDocument().addDocumentListener(this);
	twoThetaMarginField = new StateFocusNumberTextField(true, true, false, messageManager);
	twoThetaMarginField.setColumns(15);
	twoThetaMarginField.setHorizontalAlignment(SwingConstants.RIGHT);
	twoThetaMarginField.setNumberValue("0");
	twoThetaMarginField.getDocument().addDocumentListener(this);
	qMarginField = new StateFocusNumberTextField(true, true, false, messageManager);
	qMarginField.setColumns(15);
	qMarginField.setHorizontalAlignment(SwingConstants.RIGHT);
	qMarginField.setNumberValue("0");
	qMarginField.getDocument().addDocumentListener(this);
	// The q pair starts read-only because qMode starts false, matching the black borders given to
	// the 2θ pair below.
	qMarginField.setEditable(false);
	qValueField.setEditable(false);
	// Read before any border change, so it holds the look-and-feel border.
	defaultBorder = qValueField.getBorder();
	editableBorder = BorderFactory.createLineBorder(Color.BLACK, 1);
	twoThetaValueField.setBorder(editableBorder);
	twoThetaMarginField.setBorder(editableBorder);
    }

    /**
     * If qMode is still false at this point, the q pair is forced read-only again.
     */
    protected void initSelection() {
	if (!qMode) {
	    qMarginField.setEditable(false);
	    qValueField.setEditable(false);
	}
    }

    /**
     * Action events from all five fields go to actionPerformed. Mouse events come only from the
     * four pair fields, where they select the active mode.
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

    @Override
    protected void initMiddlePanel() {
	topPanel = new JPanel(new GridBagLayout());
	topPanel.setBorder(new CompoundBorder(new TitledBorder(new LineBorder(Color.BLACK, 1),
		messageManager.getMessage("ImPro.Operation.AzimuthalProfile.Border"), TitledBorder.LEADING,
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
	// Q-only mode starts with q active; TWO_THETA and BOTH start with 2θ active.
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
	// Must come after qMode is set above, so the borders and editability match the starting mode.
	updateTwoThetaAndQFields();
	GridBagConstraints gbcSigma = new GridBagConstraints();
	gbcSigma.anchor = GridBagConstraints.LAST_LINE_START;
	gbcSigma.gridx = 0;
	gbcSigma.gridy = y;
	gbcSigma.weightx = 0.5;
	gbcSigma.weighty = 0;
	gbcSigma.insets = new Insets(5, 0, 5, 0);
	topPanel.add(customSigmaLabel, gbcSigma);
	gbcSigma.anchor = GridBagConstraints.LAST_LINE_END;
	gbcSigma.gridx = 1;
	gbcSigma.gridy = y++;
	// The sigma label and combo share one constraints object, changed between the two add calls;
	// the second call lands in column 1 of the same row.
	topPanel.add(sigmaTypeCombo, gbcSigma);
    }

    /**
     * Adds one row: label in column 0, value in column 1, "±" in column 2 and margin in column 4.
     * It returns the next free row index.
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
     * Same row layout as the 2θ row, but with the q label and fields.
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

    @Override
    protected void doRefreshValues() {
	super.doRefreshValues();
	if (qMode) {
	    convertQ();
	} else {
	    convertTwoTheta();
	}

    }

}
