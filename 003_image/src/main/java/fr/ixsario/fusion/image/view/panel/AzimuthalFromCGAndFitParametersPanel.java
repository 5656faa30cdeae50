/*
 * Swing panel that gathers a reference value and a margin, in either 2theta or Q, plus a psi step,
 * and runs the circle-gathering-and-fit azimuthal calculation with them. Both pairs of fields are
 * kept in step. Only the pair chosen by qMode is editable, and its document edits are converted
 * into the other pair using the acquisition wavelength. Pressing or releasing the mouse on either
 * pair switches qMode, which changes editability and borders. The load button copies the mean and
 * doubled sigma of the first selected Gaussian sum fit into the Q fields and keeps that fit's min
 * and max. apply reads the fields, normalises the psi step and calls the calculator with global
 * results switched off for that call.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.plugin.operation.AzimuthalFromCircleGatheringAndFit;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.processor.operation.AzimuthalFromCircleGatheringAndFitCalculator;
import fr.ixsario.fusion.image.processor.operation.AzimuthalProfileCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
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
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Acts as its own document, mouse and action listener, so every handler has to work out which
 * field or button raised the event by comparing sources or documents.
 */
public class AzimuthalFromCGAndFitParametersPanel extends TiltedCircleGatheringPanel implements DocumentListener,
	MouseListener, ActionListener {

    private static final long serialVersionUID = -1341193855267651468L;

    /**
     * The key of the property containing the name of the <i>Load param fit...</i> button
     */
    private static final String BUTTON_LOAD_PARAM_FIT_NAME = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.name";

    /**
     * The key of the property containing the tooltip of the <i>Load param fit...</i> button
     */
    private static final String BUTTON_LOAD_PARAM_FIT_TOOLTIP = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.Tooltip";

    /**
     * NORMAL_FONT and DEACTIVATED_FONT are exposed for subclasses; within this class only
     * generateWheelSwitch uses NORMAL_FONT.
     */
    protected static final Font NORMAL_FONT = GUIUtilities.BIG_FONT;
    protected static final Font DEACTIVATED_FONT = GUIUtilities.NO_VALUE_FONT;
    /**
     * Fallback psi step written by formatAndSetValue whenever the typed step is unparsable, NaN or
     * not strictly positive.
     */
    protected static final String DEFAULT_PSI_STEP = "1";
    /**
     * Initial text of all four 2theta and Q fields.
     */
    protected static final String DEFAULT_2THETA_Q = "0";
    /**
     * Passed unchanged to the calculator as its sigma delta psi factor argument.
     */
    protected static final double DEFAULT_SIGMA_DELTA_PSI_FACTOR = 2.;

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
    protected JLabel psiStepLabel;

    protected Border defaultBorder, editableBorder;

    protected JButton loadParamFitButton;

    /**
     * True when the Q pair is the editable source and the 2theta pair is derived from it; false
     * for the reverse. It is also passed to the calculator to say which pair applies.
     */
    protected boolean qMode;
    /**
     * Decides which rows initMiddlePanel lays out and the starting qMode; a null argument becomes
     * Q.
     */
    protected final EditionMode editionMode;

    /**
     * The fit given to the calculator when the operation is applied.
     */
    protected AbstractRunnableFit fit;

    /**
     * min and max stay NaN until a Gaussian fit is loaded, and apply only sends a range when both
     * are set. Loading with an empty selection leaves them as they were.
     */
    protected double min = Double.NaN;
    protected double max = Double.NaN;

    public AzimuthalFromCGAndFitParametersPanel(String applicationId, MessageManager messageManager,
	    EditionMode editionMode, AbstractRunnableFit fit) {
	super(applicationId, messageManager, false);
	this.editionMode = (editionMode == null) ? EditionMode.Q : editionMode;
	this.fit = fit;
	// Components must exist before layout places them and before addListeners registers on them,
	// so this call order matters.
	initComponents();
	layoutComponents();
	initSelection();
	addListeners();
    }

    protected WheelSwitch generateWheelSwitch(double initialValue) {
	WheelSwitch wheelSwitch = new WheelSwitch();
	wheelSwitch.setFont(NORMAL_FONT);
	wheelSwitch.setFormatEditable(true);
	wheelSwitch.setNumberValue(initialValue);
	return wheelSwitch;
    }

    /**
     * Collects the field values, rewrites the fields so they show what is applied, then runs the
     * calculator with fixed options: pixel split on, bias on, no data transmission, no custom
     * delta and Poisson sigma. Nothing runs if there is no operation manager or calculator.
     */
    @Override
    public void apply(String[] mis) {
	boolean bTransmitData = false;
	boolean bpixelSplitCheckBox = true;

	boolean bUseBias = true;
	double customDelta = Double.NaN;
	// These values are read before the fields below are reformatted, so the calculator gets the
	// raw field values, not the rewritten text, except the psi step, which is read again once normalised.
	double twoThetaValue = twoThetaValueField.getDoubleValue();
	double twoThetaDelta = twoThetaMarginField.getDoubleValue();
	double qValue = qValueField.getDoubleValue();
	double qDelta = qMarginField.getDoubleValue();
	double psiStep = this.psiStepField.getDoubleValue();

	StateFocusNumberTextField valueField;
	StateFocusNumberTextField marginField;
	if (qMode) {
	    valueField = qValueField;
	    marginField = qMarginField;
	} else {
	    valueField = twoThetaValueField;
	    marginField = twoThetaMarginField;
	}

	// Display what will be applied
	valueField.setNumberValue(toString(valueField.getDoubleValue()));
	// Rewriting the editable pair fires document events, so treatChange also refreshes the derived
	// pair. toString shows 5.0 as "5".
	marginField.setNumberValue(toString(marginField.getDoubleValue()));
	// An invalid step becomes "1"; a valid one is passed through get360Divider before being shown
	// and re-read on the next line.
	formatAndSetValue(this.psiStepField, this.psiStepField.getText(), DEFAULT_PSI_STEP, true);
	psiStep = this.psiStepField.getDoubleValue();

	OperationManager operationManager = getOperationManager();
	if (operationManager != null) {
	    AzimuthalFromCircleGatheringAndFitCalculator calculator = getCalculator();
	    if (calculator != null) {
		// specify the action that will be done,
		boolean wasGlobal = calculator.isMakeGlobalResult();
		calculator.setMakeGlobalResult(false);
		boolean runAllOperations = true;
		double[] minMax = null;
		// The range array is created only when both bounds are known; its infinite starting
		// entries are overwritten at once. Otherwise null is passed.
		if (!Double.isNaN(this.min) && !Double.isNaN(this.max)) {
		    minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
		    minMax[0] = this.min;
		    minMax[1] = this.max;
		}
		String[] guessParamFit = null;
		try {
		    // Both pairs are passed, and qMode tells the calculator which one to use; the fit
		    // given at construction is passed as is.
		    calculator.circleFitAndAzimuthalIntensity(runAllOperations, operationManager, bpixelSplitCheckBox,
			    bUseBias, minMax, guessParamFit, this.normalizationPanel.isNormalized(), mis,
			    this.normalizationPanel.getAppliedFactor(), bTransmitData, customDelta, qMode, twoThetaValue,
			    twoThetaDelta, qValue, qDelta, psiStep, DEFAULT_SIGMA_DELTA_PSI_FACTOR, this.fit, SigmaType.POISSON);
		} finally {
		    calculator.setMakeGlobalResult(wasGlobal);
		}
	    }
	}
    }

    @Override
    protected String[] getConcernedProperties() {
	return AzimuthalProfileCalculator.PROPERTIES_TO_CHECK;
    }

    @Override
    public String getTitle() {
	return messageManager.getMessage("ImPro.Operation.AzimuthalFromCGAndFit");
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	// Pressing Enter in the psi step field normalises it. Enter in the 2theta and Q fields reaches
	// this method but matches neither branch.
	if (e.getSource() == psiStepField) {
	    StateFocusNumberTextField field = (StateFocusNumberTextField) e.getSource();
	    formatAndSetValue(field, field.getText(), DEFAULT_PSI_STEP, true);
	} else if (e.getSource() == loadParamFitButton) {
	    // sync the q fields with the selected fit
	    updateMeanAndSigmaFields();
	    if (!qMode) {
		// treatChange ignores Q edits in 2theta mode, so the 2theta fields are converted here
		qMode = true;
		convertQ();
		qMode = false;
	    }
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
	// Not needed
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
	// Not needed
    }

    @Override
    public void mouseExited(MouseEvent e) {
	// Not needed
    }

    /**
     * Conversion flows only from the editable pair to the derived pair. Writes made by a
     * conversion land on the derived pair's documents, which the mode check ignores, so the two
     * pairs never update each other in a loop.
     */
    protected void treatChange(DocumentEvent e) {
	if (e != null) {
	    if ((e.getDocument() == twoThetaValueField.getDocument())
		    || (e.getDocument() == twoThetaMarginField.getDocument())) {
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
     * A press or release on either field of a pair makes that pair the editable source; clicks
     * elsewhere change nothing. No conversion runs here; it waits for the next edit, refresh or
     * apply.
     */
    protected void treatMouseEvent(MouseEvent e) {
	if (e != null) {
	    boolean update = false;
	    if ((e.getSource() == twoThetaValueField) || (e.getSource() == twoThetaMarginField)) {
		qMode = false;
		update = true;
	    } else if ((e.getSource() == qValueField) || (e.getSource() == qMarginField)) {
		qMode = true;
		update = true;
	    }
	    if (update) {
		updateTwoThetaAndQFields();
	    }
	}
    }

    protected void updateTwoThetaAndQFields() {
	// Shadows the field so all eight calls below see one consistent mode.
	boolean qMode = this.qMode;
	Border twoThetaBorder, qBorder;
	if (qMode) {
	    twoThetaBorder = defaultBorder;
	    qBorder = editableBorder;
	} else {
	    twoThetaBorder = editableBorder;
	    qBorder = defaultBorder;
	}
	// The editable pair gets the black line border from initComponents, and the derived pair gets
	// the text field's original border.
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
     * Updates the Q value and margin fields with the mean and twice the sigma of the first selected Gaussian fit.
     */
    protected void updateMeanAndSigmaFields() {
	// Only the first node of the selection is read, and only when its macro is a GaussianSumFit.
	// Any other fit type leaves the fields, min and max unchanged.
	Collection<FitNode> fit = null;
	fit = getAllFitsSelected();
	if ((fit == null) || (fit.isEmpty())) {
	    // An empty or null selection, for example with no calculator, writes 0 into both Q fields.
	    updateQValueFielddWithMean(0.);
	    updateQDeltaFieldWithSigma(0.);
	} else {
	    Iterator<FitNode> iterator = fit.iterator();
	    if (iterator.hasNext()) {
		DefaultMutableTreeNode treeNode = iterator.next();
		if (treeNode instanceof FitNode) {
		    FitNode fitNodeOnTree = (FitNode) treeNode;
		    Fit fitOnTree = fitNodeOnTree.getData();
		    if (fitOnTree != null) {
			AbstractMacro macro = fitOnTree.getMacro();
			if ((macro != null) && (macro instanceof GaussianSumFit)) {
			    GaussianSumFit functionFit = (GaussianSumFit) macro;
			    // The fit's own range is kept for apply, so the calculation is limited to the
			    // interval the fit was made on.
			    this.min = fitOnTree.getMin();
			    this.max = fitOnTree.getMax();
			    // Each single scalar result is checked by its trimmed description. The μ result
			    // goes to the Q value and the σ result, doubled, goes to the Q margin. For
			    // example, σ = 0.05 gives a margin of 0.1.
			    for (MacroInteractable<?> currentResult : functionFit.getResults()) {
				if ((currentResult != null) && (currentResult instanceof MacroInteractableSingle)) {
				    switch (currentResult.getExpectedElementType()) {
					case SCALAR_INT:
					case SCALAR_FLOAT:
					    String description = currentResult.getDescription().trim();
					    if (FitUtils.matches(description, new String[] { "\u03bc" })) {
						Number numberValue = FitUtils.getResultValue(macro, "\u03bc");
						// The Q fields are written directly. In 2theta mode, actionPerformed then
						// converts them to the 2theta fields, since treatChange ignores Q edits there.
						updateQValueFielddWithMean(numberValue.doubleValue());
					    } else if (FitUtils.matches(description, new String[] { "\u03c3" })) {
						Number numberValue = FitUtils.getResultValue(macro, "\u03c3");
						updateQDeltaFieldWithSigma(numberValue.doubleValue() * 2.0);
					    }
					default:
					    break;
				    }
				}
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * Formats and validates a value in order to be applied to a {@link StateFocusNumberTextField}.
     * 
     * @param fieldToSet
     *            The text field that displays the value to set.
     * @param value
     *            The value to set.
     * @param defaultValue
     *            The default value to apply if <code>value</code> is invalid.
     * @param is360divider
     *            Whether to adjust <code>value</code> with {@link CalculationTools#get360Divider(double)}.
     */
    private void formatAndSetValue(StateFocusNumberTextField fieldToSet, String value, String defaultValue,
	    boolean is360divider) {
	// A null value leaves the field untouched. For example, "abc", "NaN", "0" or "-2" all give the
	// default, while "10" gives get360Divider(10), formatted by toString.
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
		double toSet;
		if (is360divider) {
		    toSet = CalculationTools.get360Divider(d);
		} else {
		    toSet = d;
		}
		fieldToSet.setNumberValue(toString(toSet));
	    }
	}
    }

    /**
     * Computes a <b>Q</b> value and a <b>Q</b> margin from displayed <b>2theta</b> value and margin.
     */
    protected void convertTwoTheta() {
	// The two-element array is converted in place by ImProUtils, with true meaning from 2theta to
	// Q. Its two slots are then read back as the Q value and margin.
	double[] refDelta = new double[] { this.twoThetaValueField.getDoubleValue(),
		this.twoThetaMarginField.getDoubleValue() };
	ImProUtils.convertRefAndDelta(refDelta, true, this.acquisitionDataManager.getWaveLength());
	// In 2theta mode these writes land on the Q documents, which treatChange ignores, so no
	// conversion back takes place.
	qValueField.setNumberValue(toString(refDelta[0]));
	qMarginField.setNumberValue(toString(refDelta[1]));
    }

    /**
     * Computes a <b>2Theta</b> value and a <b>2Theta</b> margin from displayed <b>Q</b> value and margin.
     */
    protected void convertQ() {
	double[] refDelta = new double[] { this.qValueField.getDoubleValue(), this.qMarginField.getDoubleValue() };
	// The same in-place conversion in the other direction, with false meaning from Q to 2theta.
	ImProUtils.convertRefAndDelta(refDelta, false, this.acquisitionDataManager.getWaveLength());
	twoThetaValueField.setNumberValue(toString(refDelta[0]));
	twoThetaMarginField.setNumberValue(toString(refDelta[1]));
    }

    /**
     * Updates the mean fields
     * 
     * @param value
     *            the mean value
     * 
     */
    protected void updateQValueFielddWithMean(double value) {
	// Writing to the Q field raises document events, so in Q mode the 2theta pair is refreshed at
	// once.
	qValueField.setNumberValue(toString(value));
    }

    /**
     * @param value
     *            the delta value which is twice sigma
     */
    protected void updateQDeltaFieldWithSigma(double value) {
	// Callers pass the already doubled sigma; the value is shown as given.
	qMarginField.setNumberValue(toString(value));
    }

    /**
     * Whole numbers are shown without a decimal part, so 3.0 gives "3", while 2.5 gives "2.5" and
     * NaN gives "NaN". Values beyond the long range, such as 1e20, differ from Math.round's
     * clamped result and so keep the double form "1.0E20".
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
	// Uses the azimuthal profile icon key rather than a key of its own.
	return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.AzimuthalProfile");
    }

    @Override
    protected String getOperationName() {
	// Reuses the localised title as the operation name.
	return getTitle();
    }

    @Override
    protected void initComponents() {
	super.initComponents();

	this.refConstantValueLabel = GUIUtilities.createNameLabel(
		messageManager.getMessage("ImPro.Operation.AzimuthalProfile.Value"), 0);
	this.refDeltaValueLabel = GUIUtilities.createNameLabel(
		messageManager.getMessage("ImPro.Operation.AzimuthalProfile.Delta"), 0);

	this.twoThetaLabel = GUIUtilities.createNameLabel(ImProUtils.buildScaleAndUnitText(messageManager,
		"ImPro.Image.Pixel", "ImPro.View.Mode.Pixel.Unit"), 0);
	this.qLabel = GUIUtilities.createNameLabel(ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.Q",
		"ImPro.View.Mode.Q.Unit"), 0);

	this.psiStepLabel = GUIUtilities.createNameLabel(
		messageManager.getMessage("ImPro.Operation.AzimuthalProfile.Step"), 0);

	// "+-"

	this.plusMinus2ThetaLabel = GUIUtilities.createNameLabel(
		messageManager.getMessage("ImPro.Operation.AzimuthalProfile.PlusMinus"));
	plusMinus2ThetaLabel.setAlignmentX(0.5f);

	this.plusMinusQLabel = GUIUtilities.createNameLabel(
		messageManager.getMessage("ImPro.Operation.AzimuthalProfile.PlusMinus"));
	plusMinusQLabel.setAlignmentX(0.5f);

	this.psiStepField = new StateFocusNumberTextField(true, true, false, messageManager);
	psiStepField.setColumns(15);
	psiStepField.setHorizontalAlignment(SwingConstants.RIGHT);
	psiStepField.setNumberValue(DEFAULT_PSI_STEP);

	// Document listeners are attached here, as each field is created, while action and mouse
	// listeners are attached later in addListeners.
	this.twoThetaValueField = new StateFocusNumberTextField(true, true, true, messageManager);
	twoThetaValueField.setColumns(15);
	twoThetaValueField.setHorizontalAlignment(SwingConstants.RIGHT);
	twoThetaValueField.setNumberValue(DEFAULT_2THETA_Q);
	twoThetaValueField.getDocument().addDocumentListener(this);

	this.qValueField = new StateFocusNumberTextField(true, true, true, messageManager);
	qValueField.setColumns(15);
	qValueField.setHorizontalAlignment(SwingConstants.RIGHT);
	qValueField.setNumberValue(DEFAULT_2THETA_Q);
	qValueField.getDocument().addDocumentListener(this);

	this.twoThetaMarginField = new StateFocusNumberTextField(true, true, false, messageManager);
	twoThetaMarginField.setColumns(15);
	twoThetaMarginField.setHorizontalAlignment(SwingConstants.RIGHT);
	twoThetaMarginField.setNumberValue(DEFAULT_2THETA_Q);
	twoThetaMarginField.getDocument().addDocumentListener(this);

	this.qMarginField = new StateFocusNumberTextField(true, true, false, messageManager);
	qMarginField.setColumns(15);
	qMarginField.setHorizontalAlignment(SwingConstants.RIGHT);
	qMarginField.setNumberValue(DEFAULT_2THETA_Q);
	qMarginField.getDocument().addDocumentListener(this);

	// Q fields start read-only with the untouched default border, which is captured here before
	// any border is replaced. The 2theta fields start with the editable border. This matches a
	// 2theta start, and initMiddlePanel realigns it with the chosen mode.
	qMarginField.setEditable(false);
	qValueField.setEditable(false);
	defaultBorder = qValueField.getBorder();
	editableBorder = BorderFactory.createLineBorder(Color.BLACK, 1);
	twoThetaValueField.setBorder(editableBorder);
	twoThetaMarginField.setBorder(editableBorder);

	// The button text and tooltip come from the two message keys declared at the top of the class.
	this.loadParamFitButton = new JButton(getButtonLoadParamFit());
	this.loadParamFitButton.setToolTipText(getButtonLoadParamFitTooltip());
	this.loadParamFitButton.setPreferredSize(new Dimension(80, 20));
	this.loadParamFitButton.addActionListener(this);

    }

    protected void initSelection() {
	// Keeps the Q pair read-only after construction; later changes come only through
	// updateTwoThetaAndQFields.
	qMarginField.setEditable(false);
	qValueField.setEditable(false);
    }

    /**
     * Read-only Q fields still receive mouse events, so clicking them can switch the panel to Q
     * mode.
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
	topPanel.setBorder(new CompoundBorder(new TitledBorder(new LineBorder(Color.BLACK, 1), messageManager
		.getMessage("ImPro.Operation.AzimuthalProfile.Border"), TitledBorder.LEADING,
		TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT), new EmptyBorder(0, 4, 4, 4)));
	int y = 0;
	GridBagConstraints gbcValueLabel = new GridBagConstraints();
	gbcValueLabel.fill = GridBagConstraints.BOTH;
	gbcValueLabel.gridx = 1;
	gbcValueLabel.gridy = y;
	gbcValueLabel.weightx = 0.;
	gbcValueLabel.weighty = 0.;
	topPanel.add(refConstantValueLabel, gbcValueLabel);

	GridBagConstraints gbcDeltaLabel = new GridBagConstraints();
	gbcDeltaLabel.fill = GridBagConstraints.BOTH;
	gbcDeltaLabel.gridx = 4;
	gbcDeltaLabel.gridy = y++;
	gbcDeltaLabel.weightx = 0.;
	gbcDeltaLabel.weighty = 0.;
	topPanel.add(refDeltaValueLabel, gbcDeltaLabel);

	// TWO_THETA and BOTH start in 2theta mode, and Q starts in Q mode. A pair that is not laid out
	// still exists and still receives converted values.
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

	// The psi step and the load button share the row after the last pair.
	GridBagConstraints gbcPsiStepLabel = new GridBagConstraints();
	gbcPsiStepLabel.fill = GridBagConstraints.BOTH;
	gbcPsiStepLabel.gridx = 0;
	gbcPsiStepLabel.gridy = y;
	gbcPsiStepLabel.weightx = 0.;
	gbcPsiStepLabel.weighty = 0.;
	gbcPsiStepLabel.insets = new Insets(5, 0, 5, 0);
	topPanel.add(psiStepLabel, gbcPsiStepLabel);
	GridBagConstraints gbcPsiStepField = new GridBagConstraints();
	gbcPsiStepField.fill = GridBagConstraints.BOTH;
	gbcPsiStepField.gridx = 1;
	gbcPsiStepField.gridy = y;
	gbcPsiStepField.weightx = 0.5;
	gbcPsiStepField.weighty = 0.;
	gbcPsiStepField.insets = new Insets(5, 0, 5, 0);
	topPanel.add(psiStepField, gbcPsiStepField);

	// add button
	GridBagConstraints gbcLoadParamFitBt = new GridBagConstraints();
	gbcLoadParamFitBt.fill = GridBagConstraints.NONE;
	gbcLoadParamFitBt.gridx = 4;
	gbcLoadParamFitBt.gridy = y;
	gbcLoadParamFitBt.weightx = 0.;
	gbcLoadParamFitBt.weighty = 0.;
	gbcLoadParamFitBt.insets = new Insets(5, 0, 5, 0);
	topPanel.add(loadParamFitButton, gbcLoadParamFitBt);

	// Applies borders and editability for the qMode chosen above.
	updateTwoThetaAndQFields();
    }

    /**
     * Places the 2theta label, value, sign and margin on row y and returns the next free row, so y
     * = 1 puts them on row 1 and returns 2.
     */
    protected int add2ThetaFields(int y) {
	GridBagConstraints gbc2ThetaLabel = new GridBagConstraints();
	gbc2ThetaLabel.fill = GridBagConstraints.BOTH;
	gbc2ThetaLabel.gridx = 0;
	gbc2ThetaLabel.gridy = y;
	gbc2ThetaLabel.weightx = 0.;
	gbc2ThetaLabel.weighty = 0.;
	topPanel.add(twoThetaLabel, gbc2ThetaLabel);
	GridBagConstraints gbc2ThetaValField = new GridBagConstraints();
	gbc2ThetaValField.fill = GridBagConstraints.BOTH;
	gbc2ThetaValField.gridx = 1;
	gbc2ThetaValField.gridy = y;
	gbc2ThetaValField.weightx = 0.5;
	gbc2ThetaValField.weighty = 0.;
	topPanel.add(twoThetaValueField, gbc2ThetaValField);
	GridBagConstraints gbc2ThetaPlusMinusField = new GridBagConstraints();
	gbc2ThetaPlusMinusField.fill = GridBagConstraints.BOTH;
	gbc2ThetaPlusMinusField.gridx = 2;
	gbc2ThetaPlusMinusField.gridy = y;
	gbc2ThetaPlusMinusField.weightx = 0.;
	gbc2ThetaPlusMinusField.weighty = 0.;
	gbc2ThetaPlusMinusField.insets = new Insets(0, 5, 0, 5);
	topPanel.add(plusMinus2ThetaLabel, gbc2ThetaPlusMinusField);
	GridBagConstraints gbc2ThetaMarginField = new GridBagConstraints();
	gbc2ThetaMarginField.fill = GridBagConstraints.BOTH;
	gbc2ThetaMarginField.gridx = 4;
	gbc2ThetaMarginField.gridy = y++;
	gbc2ThetaMarginField.weightx = 0.5;
	gbc2ThetaMarginField.weighty = 0.;
	topPanel.add(twoThetaMarginField, gbc2ThetaMarginField);

	return y;
    }

    /**
     * Same layout as add2ThetaFields for the Q pair, returning the next free row.
     */
    protected int addQFields(int y) {
	GridBagConstraints gbcQLabel = new GridBagConstraints();
	gbcQLabel.fill = GridBagConstraints.BOTH;
	gbcQLabel.gridx = 0;
	gbcQLabel.gridy = y;
	gbcQLabel.weightx = 0.;
	gbcQLabel.weighty = 0.;
	topPanel.add(qLabel, gbcQLabel);
	GridBagConstraints gbcQvalField = new GridBagConstraints();
	gbcQvalField.fill = GridBagConstraints.BOTH;
	gbcQvalField.gridx = 1;
	gbcQvalField.gridy = y;
	gbcQvalField.weightx = 0.5;
	gbcQvalField.weighty = 0.;
	topPanel.add(qValueField, gbcQvalField);
	GridBagConstraints gbcQPlusMinusField = new GridBagConstraints();
	gbcQPlusMinusField.fill = GridBagConstraints.BOTH;
	gbcQPlusMinusField.gridx = 2;
	gbcQPlusMinusField.gridy = y;
	gbcQPlusMinusField.weightx = 0.;
	gbcQPlusMinusField.weighty = 0.;
	gbcQPlusMinusField.insets = new Insets(0, 5, 0, 5);
	topPanel.add(plusMinusQLabel, gbcQPlusMinusField);
	GridBagConstraints gbcQMarginField = new GridBagConstraints();
	gbcQMarginField.fill = GridBagConstraints.BOTH;
	gbcQMarginField.gridx = 4;
	gbcQMarginField.gridy = y++;
	gbcQMarginField.weightx = 0.5;
	gbcQMarginField.weighty = 0.;
	topPanel.add(qMarginField, gbcQMarginField);

	return y;
    }

    @Override
    protected void doRefreshValues() {
	// After the inherited refresh, the derived pair is recomputed from the editable one with the
	// current wavelength.
	super.doRefreshValues();
	if (qMode) {
	    convertQ();
	} else {
	    convertTwoTheta();
	}
    }

    /**
     * Returns the message found for the name key of the <i>Load param fit...</i> button
     * 
     * @return A {@link String}
     */
    protected String getButtonLoadParamFit() {
	return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_NAME);
    }

    /**
     * Returns the message found for the tooltip key of the <i>Load param fit...</i> button
     * 
     * @return A {@link String}
     */
    protected String getButtonLoadParamFitTooltip() {
	return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_TOOLTIP);
    }

    /**
     * Returns null when there is no operation manager. The cast relies on the manager registering
     * this calculator type for AzimuthalFromCircleGatheringAndFit.
     */
    protected AzimuthalFromCircleGatheringAndFitCalculator getCalculator() {
	AzimuthalFromCircleGatheringAndFitCalculator calculator = null;
	OperationManager operationManager = getOperationManager();
	if (operationManager != null) {
	    calculator = (AzimuthalFromCircleGatheringAndFitCalculator) operationManager
		    .getCalculator(AzimuthalFromCircleGatheringAndFit.class);
	}
	return calculator;
    }

    /**
     * Returns null when no calculator is available; updateMeanAndSigmaFields treats that like an
     * empty selection.
     */
    private Collection<FitNode> getAllFitsSelected() {
	Collection<FitNode> fitNodes = null;
	IFitOperation calculator = getCalculator();
	if (calculator != null) {
	    fitNodes = calculator.getAllFitsSelected();
	}
	return fitNodes;
    }

}
