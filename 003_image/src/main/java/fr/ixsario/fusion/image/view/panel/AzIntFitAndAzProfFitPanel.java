/*
 * Swing panel that collects the settings of a two-stage fit operation and hands them to
 * AzIntegrationFitAzProfileFitCalculator through apply. The user first loads parameters from the
 * selected fits and operation nodes. loadParametersFromFit fills the first fit's range, six
 * initial guesses and lock flags, the Q window and the normalisation settings, and derives
 * starting guesses for the second fit. loadParametersFromSecondFit fills the second fit's range,
 * its centre and width guesses and the psi step. Each guess, range and lock is cached in a double
 * or boolean field that mirrors a text field or check box, and apply re-reads all of them before
 * calling the calculator; a reference value with a margin is shown both in 2θ and in Q, with qMode
 * choosing which pair is editable and document events converting that pair into the other through
 * the acquisition wavelength.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.util.GUIUtilities;
import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.plugin.operation.AzIntegrationFitAzProfileFit;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.processor.operation.AzIntegrationFitAzProfileFitCalculator;
import fr.ixsario.fusion.image.processor.operation.AzimuthalProfileAndFitCalculator;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.panel.ij.macro.BrowseRunnableMacroPanel;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.AbstractRunnableMacro;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.ConstrainedCheckBox;
import fr.ixsario.lib.project.swing.text.StateFocusNumberTextField;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;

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
 * Listens to three kinds of events: document edits on the four 2θ/Q fields drive unit conversion,
 * actions from the load buttons, the psi step field and the guess controls update cached values,
 * and mouse presses on the 2θ/Q fields switch which pair is editable.
 */
public class AzIntFitAndAzProfFitPanel extends AzimuthalIntegrationAndFitPanel implements DocumentListener, ActionListener,
	MouseListener {

    private static final long serialVersionUID = 656267362232248658L;

    /**
     * Insets used around the two fit-function labels in initMiddlePanel.
     */
    private static final Insets STD_GAP = new Insets(5, 5, 5, 5);

    /**
     * Font given to each WheelSwitch built by generateWheelSwitch.
     */
    protected static final Font NORMAL_FONT = GUIUtilities.BIG_FONT;
    protected static final Font DEACTIVATED_FONT = GUIUtilities.NO_VALUE_FONT;

    /**
     * Initial text of the psi step field, and the value formatAndSetValue falls back to when the
     * typed step is unparseable, NaN or not positive.
     */
    protected static final String DEFAULT_PSI_STEP = "1";
    /**
     * Initial text of both the 2θ and the Q reference value fields.
     */
    protected static final String DEFAULT_2THETA_Q = "0";

    /**
     * Message keys resolved through messageManager for the text and tooltip shared by both load
     * buttons.
     */
    protected static final String BUTTON_LOAD_PARAM_FIT_NAME = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.name";
    protected static final String BUTTON_LOAD_PARAM_FIT_TOOLTIP = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.Tooltip";

    /**
     * Small fonts used for the guess and range fields and their labels, all sized from SMALL_SIZE.
     */
    protected static final int SMALL_SIZE = 9;
    protected static final Font SMALL_FONT = new Font("Dialog", Font.PLAIN, SMALL_SIZE);
    protected static final Font SMALL_ERROR_FONT = new Font("Dialog", Font.ITALIC | Font.BOLD, SMALL_SIZE);
    protected static final Font SMALL_NO_VALUE_FONT = new Font("Dialog", Font.ITALIC, SMALL_SIZE);
    protected static final Font SMALL_TITLE_FONT = new Font("Dialog", Font.BOLD, SMALL_SIZE);

    /**
     * LOCK_ICON decorates the first fit's lock column header.
     */
    protected static final ImageIcon LOCK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Lock");
    protected static final ImageIcon LOCK_OVER_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Lock.Over");
    protected static final ImageIcon UNLOCK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Unlock");
    protected static final ImageIcon UNLOCK_OVER_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Unlock.Over");

    protected static final String ONE = "1";
    /**
     * Initial text of both margin fields, so the window starts as value ± 0.
     */
    protected static final String ZERO = "0";

    /**
     * The 2θ pair and the Q pair describe the same reference window in two units; only the pair
     * chosen by qMode is editable, and its edits are converted into the other pair.
     */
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
    /**
     * Label of the psi step row, placed in the second-fit column block.
     */
    private JLabel psiStepLabel;

    /**
     * defaultBorder is the look of a read-only 2θ/Q field, taken from qValueField before any
     * border is replaced; editableBorder is the black line that marks the pair the user may type
     * in.
     */
    protected Border defaultBorder;
    protected Border editableBorder;

    /**
     * False selects 2θ as the editable, source pair and true selects Q; it starts false, matching
     * the read-only Q fields set up in initComponents and initSelection.
     */
    protected boolean qMode;

    /**
     * Set from the constructor argument, with null replaced by EditionMode.BOTH.
     */
    protected EditionMode editionMode;

    /**
     * Text fields of the first fit: range bounds, six initial guesses and a lock box per guess,
     * laid out in columns 0 to 3.
     */
    protected StateFocusNumberTextField qMinField;
    protected StateFocusNumberTextField qMaxField;
    protected StateFocusNumberTextField hInitField;
    protected StateFocusNumberTextField muInitField;
    protected StateFocusNumberTextField sigmaInitField;
    protected StateFocusNumberTextField aInitField;
    protected StateFocusNumberTextField bInitField;
    protected StateFocusNumberTextField cInitField;
    protected ConstrainedCheckBox hLockedCheckBox;
    protected ConstrainedCheckBox muLockedCheckBox;
    protected ConstrainedCheckBox sigmaLockedCheckBox;
    protected ConstrainedCheckBox aLockedCheckBox;
    protected ConstrainedCheckBox bLockedCheckBox;
    protected ConstrainedCheckBox cLockedCheckBox;

    /**
     * Text fields of the second fit; its range, centre and width rows are laid out in columns 5, 6
     * and 10, while its h, a, b and c fields are not placed in the panel and get their values from
     * loadParametersFromFit or their initial text.
     */
    protected StateFocusNumberTextField secondMinField;
    protected StateFocusNumberTextField secondMaxField;
    protected StateFocusNumberTextField hSecondInitField;
    protected StateFocusNumberTextField muSecondInitField;
    protected StateFocusNumberTextField sigmaSecondInitField;
    protected StateFocusNumberTextField aSecondInitField;
    protected StateFocusNumberTextField bSecondInitField;
    protected StateFocusNumberTextField cSecondInitField;
    protected ConstrainedCheckBox hSecondLockedCheckBox;
    protected ConstrainedCheckBox muSecondLockedCheckBox;
    protected ConstrainedCheckBox sigmaSecondLockedCheckBox;
    protected ConstrainedCheckBox aSecondLockedCheckBox;
    protected ConstrainedCheckBox bSecondLockedCheckBox;
    protected ConstrainedCheckBox cSecondLockedCheckBox;

    protected JLabel qMinLabel;
    protected JLabel qMaxLabel;
    protected JLabel secondMinLabel;
    protected JLabel secondMaxLabel;
    protected JLabel initialGuessesLabel;
    protected JLabel lockedLabel;
    protected JLabel initialGuessesSecondFitLabel;
    protected JLabel lockedSecondFitLabel;
    protected JLabel hLabel;
    protected JLabel muLabel;
    protected JLabel sigmaLabel;
    protected JLabel aLabel;
    protected JLabel bLabel;
    protected JLabel cLabel;
    protected JLabel hSecondLabel;
    protected JLabel muSecondLabel;
    protected JLabel sigmaSecondLabel;
    protected JLabel aSecondLabel;
    protected JLabel bSecondLabel;
    protected JLabel cSecondLabel;

    /**
     * The fit macros passed to the calculator; apply refuses to run while either is null, and this
     * class sets fit in loadParametersFromFit and secondFit in loadParametersFromSecondFit.
     */
    protected AbstractRunnableFit fit;
    protected AbstractRunnableFit secondFit;

    /**
     * Cached copies of the range and guess fields; a NaN min or max means no range, and apply then
     * passes null instead of a {min, max} array.
     */
    protected double min;
    protected double max;
    protected double hInit;
    protected double muInit;
    protected double sigmaInit;
    protected double aInit;
    protected double bInit;
    protected double cInit;
    protected double secondMin;
    protected double secondMax;
    protected double hSecondInit;
    protected double muSecondInit;
    protected double sigmaSecondInit;
    protected double aSecondInit;
    protected double bSecondInit;
    protected double cSecondInit;
    /**
     * Cached lock flags, one per guess, read from the check boxes in apply and set from the fit's
     * locked-guess array by the load methods.
     */
    protected boolean hLocked;
    protected boolean muLocked;
    protected boolean sigmaLocked;
    protected boolean aLocked;
    protected boolean bLocked;
    protected boolean cLocked;
    protected boolean hSecondLocked;
    protected boolean muSecondLocked;
    protected boolean sigmaSecondLocked;
    protected boolean aSecondLocked;
    protected boolean bSecondLocked;
    protected boolean cSecondLocked;

    /**
     * First-fit load button, the selector showing the registered fit macro, and a function label;
     * the function text shown in the layout goes to the inherited fitFunction.
     */
    protected JButton loadParamFitButton;
    protected BrowseRunnableMacroPanel fitSelector;
    protected JLabel firstFitFunction;

    /**
     * Second-fit counterparts of the controls above, wired to loadParametersFromSecondFit.
     */
    protected JButton loadParamSecondFitButton;
    protected BrowseRunnableMacroPanel secondFitSelector;
    protected JLabel secondFitFunction;

    /**
     * Factor passed unchanged to the calculator; its field starts at "2" and the cached value at
     * 2, so both agree before any edit.
     */
    protected JLabel sigmaQFactorLabel;
    protected StateFocusNumberTextField sigmaQFactorField;
    protected double sigmaQFactor;

    /**
     * Builds and wires the components before setting the cached values, because the init methods
     * only touch the widgets. The numeric defaults below match the initial texts of the guess
     * fields (1 for h, mu and sigma, 0 for a, b and c), except that the range fields show "1"
     * while min, max, secondMin and secondMax start as NaN.
     */
    public AzIntFitAndAzProfFitPanel(MessageManager messageManager, String applicationId, EditionMode editionMode) {
	super(applicationId, messageManager, new GaussianSumFit(), false);
	// A null mode is replaced with BOTH so later code never sees null here.
	this.editionMode = (editionMode == null) ? EditionMode.BOTH : editionMode;
	initComponents();
	layoutComponents();
	initSelection();
	addListeners();
	min = Double.NaN;
	max = Double.NaN;
	secondMin = Double.NaN;
	secondMax = Double.NaN;
	hInit = 1;
	muInit = 1;
	sigmaInit = 1;
	aInit = 0;
	bInit = 0;
	cInit = 0;
	hSecondInit = 1;
	muSecondInit = 1;
	sigmaSecondInit = 1;
	aSecondInit = 0;
	bSecondInit = 0;
	cSecondInit = 0;
	hLocked = false;
	muLocked = false;
	sigmaLocked = false;
	aLocked = false;
	bLocked = false;
	cLocked = false;
	hSecondLocked = false;
	muSecondLocked = false;
	sigmaSecondLocked = false;
	aSecondLocked = false;
	bSecondLocked = false;
	cSecondLocked = false;
	sigmaQFactor = 2;
    }

    @Override
    protected WheelSwitch generateWheelSwitch(double initialValue) {
	// Each wheel switch uses the panel's normal font, lets the user edit its number format, and
	// starts on the given value.
	WheelSwitch wheelSwitch = new WheelSwitch();
	wheelSwitch.setFont(NORMAL_FONT);
	wheelSwitch.setFormatEditable(true);
	wheelSwitch.setNumberValue(initialValue);
	return wheelSwitch;
    }

    @Override
    public void apply(String[] mis) {

	// Both fits must have been loaded; otherwise only a warning is logged and the calculator is
	// not called.
	if (fit != null && secondFit != null) {

	    // Refreshes every cached value from its field so that text typed without pressing Enter is
	    // still used; getDoubleValueSetField also tidies the field's text as it reads.
	    min = getDoubleValueSetField(qMinField, min);
	    max = getDoubleValueSetField(qMaxField, max);
	    secondMin = getDoubleValueSetField(secondMinField, secondMin);
	    secondMax = getDoubleValueSetField(secondMaxField, secondMax);
	    hInit = getDoubleValueSetField(hInitField, hInit);
	    muInit = getDoubleValueSetField(muInitField, muInit);
	    sigmaInit = getDoubleValueSetField(sigmaInitField, sigmaInit);
	    aInit = getDoubleValueSetField(aInitField, aInit);
	    bInit = getDoubleValueSetField(bInitField, bInit);
	    cInit = getDoubleValueSetField(cInitField, cInit);
	    hSecondInit = getDoubleValueSetField(hSecondInitField, hSecondInit);
	    muSecondInit = getDoubleValueSetField(muSecondInitField, muSecondInit);
	    sigmaSecondInit = getDoubleValueSetField(sigmaSecondInitField, sigmaSecondInit);
	    aSecondInit = getDoubleValueSetField(aSecondInitField, aSecondInit);
	    bSecondInit = getDoubleValueSetField(bSecondInitField, bSecondInit);
	    cSecondInit = getDoubleValueSetField(cSecondInitField, cSecondInit);

	    hLocked = hLockedCheckBox.isSelected();
	    muLocked = muLockedCheckBox.isSelected();
	    sigmaLocked = sigmaLockedCheckBox.isSelected();
	    aLocked = aLockedCheckBox.isSelected();
	    bLocked = bLockedCheckBox.isSelected();
	    cLocked = cLockedCheckBox.isSelected();
	    hSecondLocked = hSecondLockedCheckBox.isSelected();
	    muSecondLocked = muSecondLockedCheckBox.isSelected();
	    sigmaSecondLocked = sigmaSecondLockedCheckBox.isSelected();
	    aSecondLocked = aSecondLockedCheckBox.isSelected();
	    bSecondLocked = bSecondLockedCheckBox.isSelected();
	    cSecondLocked = cSecondLockedCheckBox.isSelected();
	    sigmaQFactor = getDoubleValueSetField(sigmaQFactorField, sigmaQFactor);
	    // Stay null unless both bounds are numbers, and null is what the calculator receives for a
	    // fit with no range.
	    double[] minMax = null;
	    double[] secondMinMax = null;
	    OperationManager operationManager = getOperationManager();
	    if (operationManager != null) {
		AzIntegrationFitAzProfileFitCalculator calculator = (AzIntegrationFitAzProfileFitCalculator) operationManager
			.getCalculator(AzIntegrationFitAzProfileFit.class);
		// The sigma type is read before the calculator null check, so the combo is read even when
		// no calculator is registered.
		SigmaType sigmaType = (SigmaType) sigmaTypeCombo.getSelectedItem();
		if (calculator != null) {
		    StateFocusNumberTextField valueField;
		    StateFocusNumberTextField marginField;
		    // Picks the pair the user can edit; it is only rewritten in canonical form below and
		    // is not passed to the calculator.
		    if (qMode) {
			valueField = qValueField;
			marginField = qMarginField;
		    } else {
			valueField = twoThetaValueField;
			marginField = twoThetaMarginField;
		    }
		    // With min = 0.5 and max = 3.0 the array passed is {0.5, 3.0}; if either is NaN the
		    // fit gets no range.
		    if (!Double.isNaN(min) && !Double.isNaN(max)) {
			minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
			minMax[0] = min;
			minMax[1] = max;
		    }

		    if (!Double.isNaN(secondMin) && !Double.isNaN(secondMax)) {
			secondMinMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
			secondMinMax[0] = secondMin;
			secondMinMax[1] = secondMax;
		    }
		    // Rewrites the active pair through toString, so a typed "2.0" is shown as "2".
		    valueField.setNumberValue(toString(valueField.getDoubleValue()));
		    marginField.setNumberValue(toString(marginField.getDoubleValue()));
		    // Normalises the psi step text before its value is read for the calculator; a
		    // non-positive or unparseable step becomes DEFAULT_PSI_STEP, and a valid one goes
		    // through CalculationTools.get360Divider.
		    formatAndSetValue(psiStepField, psiStepField.getText(), DEFAULT_PSI_STEP, true);
		    // Global-result mode is switched off for this run and restored in the finally block,
		    // so the calculator's previous setting comes back even if the operation throws.
		    boolean wasGlobal = calculator.isMakeGlobalResult();
		    calculator.setMakeGlobalResult(false); // no global result
		    AbscissaType stepType = (AbscissaType) customStepTypeCombo.getSelectedItem();
		    double step = Double.NaN;
		    // An empty custom step field means the inherited defaultStep is used; otherwise the
		    // typed step is.
		    if (isCustomFieldEmpty()) {
			step = defaultStep;
		    } else {
			step = customStepField.getDoubleValue();
		    }
		    // Strips surrounding spaces from the custom step text so the field shows what was
		    // used.
		    customStepField.setNumberValue(customStepField.getText().trim());
		    // In pixel units the step is truncated toward zero, so 2.7 becomes 2.0.
		    if (stepType == AbscissaType.PIXEL) {
			step = (int) step;
		    }
		    try {
			// Passes every setting in one call: step and normalisation, the selected monitors mis,
			// sigma type, the two refinement boxes, both fits with their optional ranges,
			// sigmaQFactor, the psi step, then the six guesses and six locks of the first fit
			// followed by those of the second.
			calculator.azIntFitAndAzProfileFit(operationManager, stepType, step, normalizationPanel.isNormalized(), mis,
				normalizationPanel.getAppliedFactor(), sigmaType, xValuesRefinedBox.isSelected(),
				pixelSplittingBox.isSelected(), fit, minMax, secondFit, secondMinMax, sigmaQFactor,
				psiStepField.getDoubleValue(), hInit, muInit, sigmaInit, aInit, bInit, cInit, hLocked, muLocked, sigmaLocked,
				aLocked, bLocked, cLocked, hSecondInit, muSecondInit, sigmaSecondInit, aSecondInit, bSecondInit,
				cSecondInit, hSecondLocked, muSecondLocked, sigmaSecondLocked, aSecondLocked, bSecondLocked, cSecondLocked);
		    } finally {
			calculator.setMakeGlobalResult(wasGlobal);
		    }
		}
	    }
	} else {
	    // Logged under the application id when either fit has not been loaded.
	    LoggerFactory.getLogger(getApplicationId()).warn("Can't run operation without loading fits");
	}
    }

    @Override
    protected String[] getConcernedProperties() {
	// The property list is taken from AzimuthalProfileAndFitCalculator, not from the calculator
	// used in apply.
	return AzimuthalProfileAndFitCalculator.PROPERTIES_TO_CHECK;
    }

    @Override
    public String getTitle() {
	return messageManager.getMessage("ImPro.Operation.AzIntFitAzProfFit");
    }

    @Override
    public void actionPerformed(ActionEvent e) {

	// Dispatches on the event source by identity; Enter in a 2θ or Q field arrives here too but
	// matches no branch, since those fields are handled through document and mouse events.
	if (e.getSource() == psiStepField) {
	    StateFocusNumberTextField field = (StateFocusNumberTextField) e.getSource();
	    formatAndSetValue(field, field.getText(), DEFAULT_PSI_STEP, true);
	} else if (e.getSource() == hInitField) {
	    // Each guess field and lock box branch updates only its own cached value, which apply
	    // reads again anyway.
	    hInit = getDoubleValueSetField(hInitField, hInit);
	} else if (e.getSource() == loadParamFitButton) {
	    loadParametersFromFit();
	} else if (e.getSource() == loadParamSecondFitButton) {
	    loadParametersFromSecondFit();
	} else if (e.getSource() == muInitField) {
	    muInit = getDoubleValueSetField(muInitField, muInit);
	} else if (e.getSource() == sigmaInitField) {
	    sigmaInit = getDoubleValueSetField(sigmaInitField, sigmaInit);
	} else if (e.getSource() == aInitField) {
	    aInit = getDoubleValueSetField(aInitField, aInit);
	} else if (e.getSource() == bInitField) {
	    bInit = getDoubleValueSetField(bInitField, bInit);
	} else if (e.getSource() == cInitField) {
	    cInit = getDoubleValueSetField(cInitField, cInit);
	} else if (e.getSource() == hSecondInitField) {
	    hSecondInit = getDoubleValueSetField(hSecondInitField, hSecondInit);
	} else if (e.getSource() == muSecondInitField) {
	    muSecondInit = getDoubleValueSetField(muSecondInitField, muSecondInit);
	} else if (e.getSource() == sigmaSecondInitField) {
	    sigmaSecondInit = getDoubleValueSetField(sigmaSecondInitField, sigmaSecondInit);
	} else if (e.getSource() == aSecondInitField) {
	    aSecondInit = getDoubleValueSetField(aSecondInitField, aSecondInit);
	} else if (e.getSource() == bSecondInitField) {
	    bSecondInit = getDoubleValueSetField(bSecondInitField, bSecondInit);
	} else if (e.getSource() == cSecondInitField) {
	    cSecondInit = getDoubleValueSetField(cSecondInitField, cSecondInit);
	} else if (e.getSource() == hLockedCheckBox) {
	    hLocked = hLockedCheckBox.isSelected();
	} else if (e.getSource() == muLockedCheckBox) {
	    muLocked = muLockedCheckBox.isSelected();
	} else if (e.getSource() == sigmaLockedCheckBox) {
	    sigmaLocked = sigmaLockedCheckBox.isSelected();
	} else if (e.getSource() == aLockedCheckBox) {
	    aLocked = aLockedCheckBox.isSelected();
	} else if (e.getSource() == bLockedCheckBox) {
	    bLocked = bLockedCheckBox.isSelected();
	} else if (e.getSource() == cLockedCheckBox) {
	    cLocked = cLockedCheckBox.isSelected();
	} else if (e.getSource() == hSecondLockedCheckBox) {
	    hSecondLocked = hSecondLockedCheckBox.isSelected();
	} else if (e.getSource() == muSecondLockedCheckBox) {
	    muSecondLocked = muSecondLockedCheckBox.isSelected();
	} else if (e.getSource() == sigmaSecondLockedCheckBox) {
	    sigmaSecondLocked = sigmaSecondLockedCheckBox.isSelected();
	} else if (e.getSource() == aSecondLockedCheckBox) {
	    aSecondLocked = aSecondLockedCheckBox.isSelected();
	} else if (e.getSource() == bSecondLockedCheckBox) {
	    bSecondLocked = bSecondLockedCheckBox.isSelected();
	} else if (e.getSource() == cSecondLockedCheckBox) {
	    cSecondLocked = cSecondLockedCheckBox.isSelected();
	} else if (e.getSource() == this.sigmaQFactorField) {
	    sigmaQFactor = getDoubleValueSetField(this.sigmaQFactorField, sigmaQFactor);
	}
    }

    /**
     * parameters loaded from the second fit
     */
    private void loadParametersFromSecondFit() {

	// Both collections come from the calculator and are null when no calculator is registered,
	// which skips both blocks.
	Collection<FitNode> fitNodes = getSelectedFits();
	Collection<OperationNode> operationNodes = getSelectedOperationNodes();
	// get Fit data and Plugin data
	if (operationNodes != null && !operationNodes.isEmpty()) {
	    for (OperationNode operationNode : operationNodes) {

		// Only operation nodes whose name contains "azimAt" are read, and only their "psiStep"
		// parameter; a value that is not a Double raises ClassCastException.
		OperationData opData = operationNode.getData();
		// set the plugin parameters
		if (opData != null && opData.getName().contains("azimAt")) {
		    // get parameters name of the plugin
		    String[] parametersName = opData.getParameterNames();
		    for (int i = 0; i < parametersName.length; i++) {
			if ("psiStep".equals(parametersName[i])) {
			    psiStepField.setNumberValue(toString((Double) opData.getParameters()[i]));
			}
		    }
		}
	    }
	}

	// set fit parameter
	if (fitNodes != null && !fitNodes.isEmpty()) {
	    for (FitNode fitNode : fitNodes) {
		// A fit qualifies when its macro is a GaussianSumFit with one Gaussian, has results, and
		// carries six guesses with a lock array of the same length; others are skipped without a
		// warning.
		Fit fit = fitNode.getData();
		if (fit != null) {
		    AbstractMacro macro = fit.getMacro();
		    if (macro instanceof GaussianSumFit) {
			GaussianSumFit gaussianSumFitFunction = (GaussianSumFit) macro;
			if ((gaussianSumFitFunction.getGaussianNumber() == 1) && (gaussianSumFitFunction.getResults() != null)) {
			    MacroInteractableSingle<DoubleSpectrumMacroElement> guesses = FitUtils.getGuessParameter(macro);
			    MacroInteractableSingle<LongSpectrumMacroElement> lockedGuesses = FitUtils.getLockedGuessParameter(macro);
			    if ((guesses != null) && (guesses.getValue() != null) && (lockedGuesses != null)
				    && (lockedGuesses.getValue() != null)) {

				// Guesses are ordered h, mu, sigma, a, b, c, as loadParametersFromFit reads them;
				// only mu (index 1) and sigma (index 2) and their locks are copied to the second
				// fit.
				double[] guessedValues = guesses.getValue().getValue();
				long[] lockedGuessesValues = lockedGuesses.getValue().getValue();
				if ((guessedValues != null) && (lockedGuessesValues != null) && (guessedValues.length == 6)
					&& (lockedGuessesValues.length == guessedValues.length)) {

				    sigmaSecondInit = guessedValues[2];
				    sigmaSecondInitField.setNumberValue(toString(sigmaSecondInit));
				    sigmaSecondLocked = getBoolean(lockedGuessesValues, 2);
				    sigmaSecondLockedCheckBox.setSelected(sigmaSecondLocked);
				    muSecondInit = guessedValues[1];
				    muSecondInitField.setNumberValue(toString(muSecondInit));
				    muSecondLocked = getBoolean(lockedGuessesValues, 1);
				    muSecondLockedCheckBox.setSelected(muSecondLocked);

				    // The fit's range becomes the second fit's range, and the macro becomes
				    // secondFit; if several selected fits qualify, the last one in iteration order
				    // wins.
				    secondMin = fit.getMin();
				    secondMax = fit.getMax();
				    secondMinField.setNumberValue(toString(secondMin));
				    secondMaxField.setNumberValue(toString(secondMax));
				    secondFitSelector.registerMacro((AbstractRunnableMacro) macro);
				    secondFit = (AbstractRunnableFit) fit.getMacro();
				    secondFitFunction.setText(secondFit.getFitFunction());
				}
			    }
			}
		    }
		}
	    }
	}
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
	// Insert, remove and attribute changes are all handled the same way by treatChange.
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
	// nothing to do
    }

    @Override
    public void mousePressed(MouseEvent e) {
	// Both press and release switch the editable pair, so a click on a read-only field still
	// reaches treatMouseEvent.
	treatMouseEvent(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
	treatMouseEvent(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
	// nothing to do
    }

    @Override
    public void mouseExited(MouseEvent e) {
	// nothing to do
    }

    /**
     * Converts only when the changed document belongs to the editable pair. The converters write
     * into the other pair, which fires document events for that pair; because qMode does not match
     * those fields, the events are ignored, so no back-and-forth conversion loop starts.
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
     * Pressing either 2θ field selects 2θ mode and pressing either Q field selects Q mode; other
     * sources are ignored.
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

    protected void updateTwoThetaAndQFields() {
	// Local copy of qMode so all four fields are set from one reading.
	boolean qMode = this.qMode;
	Border twoThetaBorder, qBorder;
	if (qMode) {
	    twoThetaBorder = defaultBorder;
	    qBorder = editableBorder;
	} else {
	    twoThetaBorder = editableBorder;
	    qBorder = defaultBorder;
	}
	// The editable pair gets the black line border and the other pair the default border, so the
	// source of the conversion is visible.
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
     * A null value leaves the field untouched. After trimming, text that does not parse, is NaN,
     * or is zero or negative is replaced by defaultValue, so "abc" and "-3" both give "1" for the
     * psi step; a positive value is written back through toString, going first through
     * CalculationTools.get360Divider when is360divider is true.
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
	    if ((d == null) || (d.isNaN()) || (d <= 0)) {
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
     * Works in place on a {value, delta} array: converts the two window ends value − delta and
     * value + delta, and the centre, with the acquisition wavelength, in the direction from2Theta
     * gives. On success the converted centre is replaced by the midpoint of the converted ends,
     * since the conversion is not linear. If converted ends are 2.0 and 2.4, delta becomes 0.2 and
     * value 2.2, and reversed ends give the same result because of abs and max.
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
	// A NaN or infinite end, for instance from an input outside the range the conversion accepts,
	// sets both outputs to 0 instead of writing unusable numbers into the fields.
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

    protected void convertTwoTheta() {
	// Reads the 2θ pair, converts it to Q and writes the Q pair; the resulting Q document events
	// are ignored by treatChange while qMode is false.
	double[] refDelta = { twoThetaValueField.getDoubleValue(), twoThetaMarginField.getDoubleValue() };
	convertRefAndDelta(refDelta, true);
	qValueField.setNumberValue(toString(refDelta[0]));
	qMarginField.setNumberValue(toString(refDelta[1]));
    }

    protected void convertQ() {
	// Reads the Q pair, converts it to 2θ and writes the 2θ pair; the resulting 2θ document events
	// are ignored by treatChange while qMode is true.
	double[] refDelta = { qValueField.getDoubleValue(), qMarginField.getDoubleValue() };
	convertRefAndDelta(refDelta, false);
	twoThetaValueField.setNumberValue(toString(refDelta[0]));
	twoThetaMarginField.setNumberValue(toString(refDelta[1]));
    }

    @Override
    protected String toString(double value) {
	String result;
	// A finite whole number prints as a long, so 3.0 gives "3" and 1.0E10 gives "10000000000". A
	// value beyond the long range fails the equality because Math.round saturates, and keeps
	// Double.toString; NaN gives "NaN".
	if (!Double.isNaN(value) && !Double.isInfinite(value) && (value == Math.round(value))) {
	    // use long when possible to avoid exponent notation in
	    // string representation
	    result = Long.toString((long) value);
	} else {
	    result = Double.toString(value);
	}
	return result;
    }

    @Override
    public Icon getIcon() {
	return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.AzimuthalProfile");
    }

    @Override
    protected String getOperationName() {
	// The operation name is the same localised text as the title.
	return getTitle();
    }

    @Override
    protected void initComponents() {

	// The inherited components are built first so the inherited controls exist before this panel
	// adds its own.
	super.initComponents();
	refConstantValueLabel = GUIUtilities
		.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit.Value"), SwingConstants.CENTER);
	refDeltaValueLabel = GUIUtilities
		.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit.Delta"), SwingConstants.CENTER);
	twoThetaLabel = GUIUtilities.createNameLabel(
		ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.2Theta", "ImPro.View.Mode.2Theta.Unit"),
		SwingConstants.CENTER);
	qLabel = GUIUtilities.createNameLabel(
		ImProUtils.buildScaleAndUnitText(messageManager, "ImPro.Image.Q", "ImPro.View.Mode.Q.Unit"), SwingConstants.CENTER);
	sigmaQFactorLabel = GUIUtilities.createNameLabel("sigma Q Factor", SwingConstants.CENTER);
	psiStepLabel = GUIUtilities.createNameLabel(ImProUtils.buildScaleAndUnitText(messageManager,
		"ImPro.Operation.AzimuthalProfile.Step", "ImPro.View.Mode.Psi.Unit"), SwingConstants.CENTER);
	plusMinus2ThetaLabel = GUIUtilities
		.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit.PlusMinus"));
	plusMinus2ThetaLabel.setAlignmentX(0.5f);
	plusMinusQLabel = GUIUtilities
		.createNameLabel(messageManager.getMessage("ImPro.Operation.AzimuthalProfileAndFit.PlusMinus"));
	plusMinusQLabel.setAlignmentX(0.5f);
	// The psi step and sigma Q factor fields start at "1" and "2", matching DEFAULT_PSI_STEP and
	// the constructor's sigmaQFactor.
	psiStepField = new StateFocusNumberTextField(true, true, false, messageManager);
	psiStepField.setColumns(15);
	psiStepField.setHorizontalAlignment(SwingConstants.RIGHT);
	psiStepField.setNumberValue(DEFAULT_PSI_STEP);
	sigmaQFactorField = new StateFocusNumberTextField(true, true, false, messageManager);
	sigmaQFactorField.setColumns(15);
	sigmaQFactorField.setHorizontalAlignment(SwingConstants.RIGHT);
	sigmaQFactorField.setNumberValue(toString(2));
	twoThetaValueField = new StateFocusNumberTextField(true, true, true, messageManager);
	twoThetaValueField.setColumns(15);
	twoThetaValueField.setHorizontalAlignment(SwingConstants.RIGHT);
	twoThetaValueField.setNumberValue(DEFAULT_2THETA_Q);
	// Document listeners are attached to all four 2θ/Q fields; treatChange decides from qMode
	// which ones trigger a conversion.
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
	// The Q pair starts read-only so the first mode is 2θ, matching qMode being false.
	qMarginField.setEditable(false);
	qValueField.setEditable(false);
	// Must be captured before the 2θ fields get editableBorder below, since it is reused as the
	// look of whichever pair is read-only.
	defaultBorder = qValueField.getBorder();
	editableBorder = BorderFactory.createLineBorder(Color.BLACK, 1);
	twoThetaValueField.setBorder(editableBorder);
	twoThetaMarginField.setBorder(editableBorder);
	qMinLabel = GUIUtilities.createNameLabel("QMin : ", SwingConstants.RIGHT);
	qMaxLabel = GUIUtilities.createNameLabel("QMax : ", SwingConstants.RIGHT);
	secondMinLabel = GUIUtilities.createNameLabel("\u03A8Min : ", SwingConstants.RIGHT);
	secondMaxLabel = GUIUtilities.createNameLabel("\u03A8Max : ", SwingConstants.RIGHT);
	// Range fields start with the text "1" although the cached bounds start as NaN; apply reads
	// them back through getDoubleValueSetField.
	qMinField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
	qMaxField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
	secondMinField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
	secondMaxField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
	initialGuessesLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Fit.Guess.Title") + " First Fit",
		SwingConstants.CENTER);
	lockedLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Fit.Guess.Force.Text"), SwingConstants.LEFT);
	lockedLabel.setIcon(LOCK_ICON);
	initialGuessesSecondFitLabel = GUIUtilities.createNameLabel(
		messageManager.getMessage("ImPro.Fit.Guess.Title") + " Second Fit", SwingConstants.CENTER);
	lockedSecondFitLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Fit.Guess.Force.Text"),
		SwingConstants.LEFT);
	hLabel = generateGuessLabel("Imax");
	muLabel = generateGuessLabel("q\u2080");
	sigmaLabel = generateGuessLabel("\u03C3q");
	aLabel = generateGuessLabel("a");
	bLabel = generateGuessLabel("b");
	cLabel = generateGuessLabel("c");
	// Initial guess texts are "1" for h, mu and sigma and "0" for a, b and c, the same numbers the
	// constructor caches.
	hInitField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
	muInitField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
	sigmaInitField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	aInitField = generateNumberField("0", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
	bInitField = generateNumberField("0", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
	cInitField = generateNumberField("0", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT, CometeUtils.getzInset());
	hLockedCheckBox = generateLockBox();
	muLockedCheckBox = generateLockBox();
	sigmaLockedCheckBox = generateLockBox();
	aLockedCheckBox = generateLockBox();
	bLockedCheckBox = generateLockBox();
	cLockedCheckBox = generateLockBox();
	hSecondLabel = generateGuessLabel("Imax2");
	muSecondLabel = generateGuessLabel("\u03A8\u2080");
	sigmaSecondLabel = generateGuessLabel("\u03C3\u03A8");
	aSecondLabel = generateGuessLabel("a");
	bSecondLabel = generateGuessLabel("b");
	cSecondLabel = generateGuessLabel("c");
	hSecondInitField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	muSecondInitField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	sigmaSecondInitField = generateNumberField("1", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	aSecondInitField = generateNumberField("0", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	bSecondInitField = generateNumberField("0", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	cSecondInitField = generateNumberField("0", false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	hSecondLockedCheckBox = generateLockBox();
	muSecondLockedCheckBox = generateLockBox();
	sigmaSecondLockedCheckBox = generateLockBox();
	aSecondLockedCheckBox = generateLockBox();
	bSecondLockedCheckBox = generateLockBox();
	cSecondLockedCheckBox = generateLockBox();
	// BUTTON FIRST FIT
	loadParamFitButton = new JButton(this.getButtonLoadParamFit());
	loadParamFitButton.setToolTipText(this.getButtonLoadParamFitTooltip());
	loadParamFitButton.setMargin(CometeUtils.getzInset());
	loadParamFitButton.addActionListener(this);
	// BROWSE PANEL
	fitSelector = new BrowseRunnableMacroPanel(applicationId, ".", messageManager);
	fitSelector.getBrowseButton().setVisible(false);
	fitSelector.setLabel("Function :");
	fitSelector.setLabelFont(GUIUtilities.DEFAULT_FONT_BOLD);
	fitSelector.setComboFont(GUIUtilities.DEFAULT_FONT);
	fitSelector.setOpaque(false);
	// FIT EDIT FIELD
	firstFitFunction = new JLabel();
	// BUTTON SECOND FIT
	loadParamSecondFitButton = new JButton(this.getButtonLoadParamFit());
	loadParamSecondFitButton.setToolTipText(this.getButtonLoadParamFitTooltip());
	loadParamSecondFitButton.setMargin(CometeUtils.getzInset());
	loadParamSecondFitButton.addActionListener(this);
	// BROWSE PANEL
	secondFitSelector = new BrowseRunnableMacroPanel(applicationId, ".", messageManager);
	secondFitSelector.getBrowseButton().setVisible(false);
	secondFitSelector.setLabel(" Second Function :");
	secondFitSelector.setLabelFont(GUIUtilities.DEFAULT_FONT_BOLD);
	secondFitSelector.setComboFont(GUIUtilities.DEFAULT_FONT);
	secondFitSelector.setOpaque(false);
	// FIT EDIT FIELD
	secondFitFunction = new JLabel();
    }

    protected void initSelection() {
	// Makes the Q pair read-only again after layout, keeping the widgets in line with qMode being
	// false.
	qMarginField.setEditable(false);
	qValueField.setEditable(false);
    }

    @Override
    protected void addListeners() {
	// Mouse listeners on the 2θ/Q fields are what let the user switch the editable pair; action
	// listeners send their Enter presses to actionPerformed.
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

	// Lays out a grid in which the first fit uses columns 0 to 4 and the second-fit block uses
	// columns 5, 6 and 10, with rows counted by y and restarted for the second block.
	topPanel = new JPanel(new GridBagLayout());
	topPanel.setBorder(new CompoundBorder(
		new TitledBorder(new LineBorder(Color.BLACK, 1),
			messageManager.getMessage("ImPro.Operation.AzIntFitAzProfFit.Border"), TitledBorder.LEADING, 0,
			GUIUtilities.TITLE_FONT), new EmptyBorder(0, 4, 4, 4)));

	int y = 0;

	// Rows 0 and 1 hold the first fit's range; the sigma type row follows on row 2.
	addGuess(qMinLabel, qMinField, null, y++);
	addGuess(qMaxLabel, qMaxField, null, y++);

	// sigmaLabel
	GridBagConstraints sigmaComboBox = new GridBagConstraints();
	sigmaComboBox.anchor = GridBagConstraints.LAST_LINE_START;
	sigmaComboBox.gridx = 0;
	sigmaComboBox.gridy = y;
	sigmaComboBox.weightx = 0.5;
	sigmaComboBox.weighty = 0.0;
	sigmaComboBox.insets = new Insets(5, 0, 5, 0);
	topPanel.add(customSigmaLabel, sigmaComboBox);
	// sigmaType
	sigmaComboBox.anchor = GridBagConstraints.LAST_LINE_END;
	sigmaComboBox.gridx = 1;
	sigmaComboBox.gridy = y;
	topPanel.add(sigmaTypeCombo, sigmaComboBox);

	// The right-hand block restarts at row 0: second range on rows 0 and 1, psi step on row 2,
	// sigma Q factor on row 3.
	y = 0;
	addGuessAtLeft(secondMinLabel, secondMinField, null, y++);
	addGuessAtLeft(secondMaxLabel, secondMaxField, null, y++);
	addGuessAtLeft(psiStepLabel, psiStepField, null, y++);
	addGuessAtLeft(sigmaQFactorLabel, sigmaQFactorField, null, y++);
	// The load rows start at a fixed row 7: the first-fit button, selector and function text share
	// row 7, and the second-fit ones share row 8.
	y = 7;
	// paramFit Load Button
	GridBagConstraints gbcLoadParamFitBt = new GridBagConstraints();
	gbcLoadParamFitBt.fill = GridBagConstraints.NONE;
	gbcLoadParamFitBt.gridx = 0;
	gbcLoadParamFitBt.gridy = y;
	gbcLoadParamFitBt.weightx = 0.0;
	gbcLoadParamFitBt.weighty = 0.0;
	gbcLoadParamFitBt.insets = new Insets(5, 0, 5, 0);
	topPanel.add(loadParamFitButton, gbcLoadParamFitBt);
	// fit name label (fitSelector)
	GridBagConstraints gbcFitSelector = new GridBagConstraints();
	gbcFitSelector.fill = GridBagConstraints.NONE;
	gbcFitSelector.gridx = 3;
	gbcFitSelector.gridy = y;
	gbcFitSelector.weightx = 0.0;
	gbcFitSelector.weighty = 0.0;
	gbcFitSelector.insets = new Insets(5, 0, 5, 0);
	topPanel.add(fitSelector, gbcFitSelector);
	// fit name edit (fitFunction)
	GridBagConstraints gbcFtcEdit = new GridBagConstraints();
	gbcFtcEdit.fill = GridBagConstraints.BOTH;
	gbcFtcEdit.gridx = 4;
	gbcFtcEdit.gridy = y++;
	gbcFtcEdit.gridwidth = 5;
	gbcFtcEdit.weightx = 1.0;
	gbcFtcEdit.weighty = 0.0;
	gbcFtcEdit.insets = STD_GAP;
	gbcFtcEdit.anchor = GridBagConstraints.CENTER;
	// The inherited fitFunction label is placed here and receives the macro's function text in
	// loadParametersFromFit.
	topPanel.add(fitFunction, gbcFtcEdit);

	// SECOND FIT
	// paramSecondFit Load Button
	GridBagConstraints gbcLoadParamSecondFitBt = new GridBagConstraints();
	gbcLoadParamSecondFitBt.fill = GridBagConstraints.NONE;
	gbcLoadParamSecondFitBt.gridx = 0;
	gbcLoadParamSecondFitBt.gridy = y;
	gbcLoadParamSecondFitBt.weightx = 0.0;
	gbcLoadParamSecondFitBt.weighty = 0.0;
	gbcLoadParamSecondFitBt.insets = new Insets(5, 0, 5, 0);
	topPanel.add(loadParamSecondFitButton, gbcLoadParamSecondFitBt);
	// second fit name label (secondFitSelector)
	GridBagConstraints gbcSecondFitSelector = new GridBagConstraints();
	gbcSecondFitSelector.fill = GridBagConstraints.NONE;
	gbcSecondFitSelector.gridx = 3;
	gbcSecondFitSelector.gridy = y;
	gbcSecondFitSelector.weightx = 0.0;
	gbcSecondFitSelector.weighty = 0.0;
	gbcSecondFitSelector.insets = new Insets(5, 0, 5, 0);
	topPanel.add(secondFitSelector, gbcSecondFitSelector);
	// second fit name edit (secondFitFunction)
	GridBagConstraints gbcSecondFtcEdit = new GridBagConstraints();
	gbcSecondFtcEdit.fill = GridBagConstraints.BOTH;
	gbcSecondFtcEdit.gridx = 4;
	gbcSecondFtcEdit.gridy = y++;
	gbcSecondFtcEdit.gridwidth = 5;
	gbcSecondFtcEdit.weightx = 1.0;
	gbcSecondFtcEdit.weighty = 0.0;
	gbcSecondFtcEdit.insets = STD_GAP;
	gbcSecondFtcEdit.anchor = GridBagConstraints.CENTER;
	topPanel.add(secondFitFunction, gbcSecondFtcEdit);
	// separator
	GridBagConstraints separatorConstraints = new GridBagConstraints();
	separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
	separatorConstraints.gridx = 0;
	separatorConstraints.gridy = y++;
	separatorConstraints.weightx = 1.0;
	separatorConstraints.weighty = 0.0;
	separatorConstraints.gridwidth = GridBagConstraints.REMAINDER;
	separatorConstraints.insets = new Insets(5, 5, 0, 5);
	// A horizontal separator across every remaining column on row 9.
	topPanel.add(new JSeparator(SwingConstants.HORIZONTAL), separatorConstraints);

	// FIRST FIT
	// initialGuessesLabel
	GridBagConstraints initialGuessesLabelConstraints = new GridBagConstraints();
	initialGuessesLabelConstraints.fill = GridBagConstraints.BOTH;
	initialGuessesLabelConstraints.gridx = 0;
	initialGuessesLabelConstraints.gridy = y;
	initialGuessesLabelConstraints.weightx = 0.5;
	initialGuessesLabelConstraints.weighty = 0.0;
	initialGuessesLabelConstraints.gridwidth = 2;
	topPanel.add(initialGuessesLabel, initialGuessesLabelConstraints);
	// lockedLabel
	GridBagConstraints lockedLabelConstraints = new GridBagConstraints();
	lockedLabelConstraints.fill = GridBagConstraints.BOTH;
	lockedLabelConstraints.gridx = 3;
	lockedLabelConstraints.gridy = y++;
	lockedLabelConstraints.weightx = 0.5;
	lockedLabelConstraints.weighty = 0.0;
	topPanel.add(lockedLabel, lockedLabelConstraints);
	// h
	addGuess(hLabel, hInitField, hLockedCheckBox, y++);
	// mu
	addGuess(muLabel, muInitField, muLockedCheckBox, y++);
	// sigma
	addGuess(sigmaLabel, sigmaInitField, sigmaLockedCheckBox, y++);
	// a
	addGuess(aLabel, aInitField, aLockedCheckBox, y++);
	// b
	addGuess(bLabel, bInitField, bLockedCheckBox, y++);
	// c
	addGuess(cLabel, cInitField, cLockedCheckBox, y++);
	// separator
	GridBagConstraints separatorIGConstraints = new GridBagConstraints();
	// A vertical separator on row 17, after which y is 18.
	separatorIGConstraints.fill = GridBagConstraints.VERTICAL;
	separatorIGConstraints.gridx = 0;
	separatorIGConstraints.gridy = y++;
	separatorIGConstraints.weightx = 1.0;
	separatorIGConstraints.weighty = 0.0;
	separatorIGConstraints.gridwidth = GridBagConstraints.REMAINDER;
	separatorIGConstraints.insets = new Insets(5, 5, 0, 5);
	topPanel.add(new JSeparator(SwingConstants.VERTICAL), separatorIGConstraints);

	// SECOND FIT
	y -= 8;
	// initialGuessesSecondFitLabel
	GridBagConstraints initialGuessesSecondFitLabelConstraints = new GridBagConstraints();
	initialGuessesSecondFitLabelConstraints.fill = GridBagConstraints.BOTH;
	initialGuessesSecondFitLabelConstraints.gridx = 5;
	initialGuessesSecondFitLabelConstraints.gridy = y;
	initialGuessesSecondFitLabelConstraints.weightx = 0.5;
	initialGuessesSecondFitLabelConstraints.weighty = 0.0;
	initialGuessesSecondFitLabelConstraints.gridwidth = 2;
	topPanel.add(initialGuessesSecondFitLabel, initialGuessesSecondFitLabelConstraints);
	// lockedSecondFitLabel
	GridBagConstraints lockedSecondFitLabelConstraints = new GridBagConstraints();
	lockedSecondFitLabelConstraints.fill = GridBagConstraints.BOTH;
	lockedSecondFitLabelConstraints.gridx = 10;
	lockedSecondFitLabelConstraints.gridy = y++;
	lockedSecondFitLabelConstraints.weightx = 0.5;
	lockedSecondFitLabelConstraints.weighty = 0.0;
	topPanel.add(lockedSecondFitLabel, lockedSecondFitLabelConstraints);
	// mu
	addGuessAtLeft(muSecondLabel, muSecondInitField, muSecondLockedCheckBox, y++);
	// sigma
	addGuessAtLeft(sigmaSecondLabel, sigmaSecondInitField, sigmaSecondLockedCheckBox, y++);

    }

    /**
     * Same as addGuess but in the right-hand columns: label in 5, field in 6, lock box in 10; a
     * null lock box, as for the range and step rows, adds only the label and field.
     */
    protected void addGuessAtLeft(JLabel guessLabel, StateFocusNumberTextField guessField, ConstrainedCheckBox lockedBox, int y) {
	GridBagConstraints guessLabelConstraints = new GridBagConstraints();
	guessLabelConstraints.fill = GridBagConstraints.BOTH;
	guessLabelConstraints.gridx = 5;
	guessLabelConstraints.gridy = y;
	guessLabelConstraints.weightx = 0.0;
	guessLabelConstraints.weighty = 0.0;
	guessLabelConstraints.insets = new Insets(0, 5, 2, 2);
	topPanel.add(guessLabel, guessLabelConstraints);
	GridBagConstraints guessFieldConstraints = new GridBagConstraints();
	guessFieldConstraints.fill = GridBagConstraints.BOTH;
	guessFieldConstraints.gridx = 6;
	guessFieldConstraints.gridy = y;
	guessFieldConstraints.weightx = 0.5;
	guessFieldConstraints.weighty = 0.0;
	guessFieldConstraints.insets = new Insets(0, 0, 2, 0);
	topPanel.add(guessField, guessFieldConstraints);
	if (lockedBox != null) {
	    GridBagConstraints lockedBoxConstraints = new GridBagConstraints();
	    lockedBoxConstraints.fill = GridBagConstraints.BOTH;
	    lockedBoxConstraints.gridx = 10;
	    lockedBoxConstraints.gridy = y;
	    lockedBoxConstraints.weightx = 0.5;
	    lockedBoxConstraints.weighty = 0.0;
	    lockedBoxConstraints.insets = new Insets(0, 0, 2, 5);
	    topPanel.add(lockedBox, lockedBoxConstraints);
	}
    }

    @Override
    protected void addGuess(JLabel guessLabel, StateFocusNumberTextField guessField, ConstrainedCheckBox lockedBox, int y) {
	GridBagConstraints guessLabelConstraints = new GridBagConstraints();
	guessLabelConstraints.fill = GridBagConstraints.BOTH;
	guessLabelConstraints.gridx = 0;
	guessLabelConstraints.gridy = y;
	guessLabelConstraints.weightx = 0.0;
	guessLabelConstraints.weighty = 0.0;
	guessLabelConstraints.insets = new Insets(0, 5, 2, 2);
	topPanel.add(guessLabel, guessLabelConstraints);
	GridBagConstraints guessFieldConstraints = new GridBagConstraints();
	guessFieldConstraints.fill = GridBagConstraints.BOTH;
	guessFieldConstraints.gridx = 1;
	guessFieldConstraints.gridy = y;
	guessFieldConstraints.weightx = 0.5;
	guessFieldConstraints.weighty = 0.0;
	guessFieldConstraints.insets = new Insets(0, 0, 2, 0);
	topPanel.add(guessField, guessFieldConstraints);
	if (lockedBox != null) {
	    GridBagConstraints lockedBoxConstraints = new GridBagConstraints();
	    lockedBoxConstraints.fill = GridBagConstraints.BOTH;
	    lockedBoxConstraints.gridx = 3;
	    lockedBoxConstraints.gridy = y;
	    lockedBoxConstraints.weightx = 0.5;
	    lockedBoxConstraints.weighty = 0.0;
	    lockedBoxConstraints.insets = new Insets(0, 0, 2, 5);
	    topPanel.add(lockedBox, lockedBoxConstraints);
	}
    }

    /**
     * Places the 2θ row at row y (label, value, ± sign, margin in columns 0, 1, 2 and 4) and
     * returns the next free row, so a call with 3 returns 4.
     */
    protected int add2ThetaFields(int y) {
	// 2Theta
	GridBagConstraints gbc2ThetaLabel = new GridBagConstraints();
	gbc2ThetaLabel.fill = GridBagConstraints.BOTH;
	gbc2ThetaLabel.gridx = 0;
	gbc2ThetaLabel.gridy = y;
	gbc2ThetaLabel.weightx = 0.0;
	gbc2ThetaLabel.weighty = 0.0;
	topPanel.add(twoThetaLabel, gbc2ThetaLabel);
	GridBagConstraints gbc2ThetaValField = new GridBagConstraints();
	gbc2ThetaValField.fill = GridBagConstraints.BOTH;
	gbc2ThetaValField.gridx = 1;
	gbc2ThetaValField.gridy = y;
	gbc2ThetaValField.weightx = 0.5;
	gbc2ThetaValField.weighty = 0.0;
	topPanel.add(twoThetaValueField, gbc2ThetaValField);
	GridBagConstraints gbc2ThetaPlusMinusField = new GridBagConstraints();
	gbc2ThetaPlusMinusField.fill = GridBagConstraints.BOTH;
	gbc2ThetaPlusMinusField.gridx = 2;
	gbc2ThetaPlusMinusField.gridy = y;
	gbc2ThetaPlusMinusField.weightx = 0.0;
	gbc2ThetaPlusMinusField.weighty = 0.0;
	gbc2ThetaPlusMinusField.insets = new Insets(0, 5, 0, 5);
	topPanel.add(plusMinus2ThetaLabel, gbc2ThetaPlusMinusField);
	GridBagConstraints gbc2ThetaMarginField = new GridBagConstraints();
	gbc2ThetaMarginField.fill = GridBagConstraints.BOTH;
	gbc2ThetaMarginField.gridx = 4;
	gbc2ThetaMarginField.gridy = y++;
	gbc2ThetaMarginField.weightx = 0.5;
	gbc2ThetaMarginField.weighty = 0.0;
	topPanel.add(twoThetaMarginField, gbc2ThetaMarginField);
	return y;
    }

    /**
     * Same layout as add2ThetaFields for the Q row, returning y + 1.
     */
    protected int addQFields(int y) {
	// Q
	GridBagConstraints gbcQLabel = new GridBagConstraints();
	gbcQLabel.fill = GridBagConstraints.BOTH;
	gbcQLabel.gridx = 0;
	gbcQLabel.gridy = y;
	gbcQLabel.weightx = 0.0;
	gbcQLabel.weighty = 0.0;
	topPanel.add(qLabel, gbcQLabel);
	GridBagConstraints gbcQvalField = new GridBagConstraints();
	gbcQvalField.fill = GridBagConstraints.BOTH;
	gbcQvalField.gridx = 1;
	gbcQvalField.gridy = y;
	gbcQvalField.weightx = 0.5;
	gbcQvalField.weighty = 0.0;
	topPanel.add(qValueField, gbcQvalField);
	GridBagConstraints gbcQPlusMinusField = new GridBagConstraints();
	gbcQPlusMinusField.fill = GridBagConstraints.BOTH;
	gbcQPlusMinusField.gridx = 2;
	gbcQPlusMinusField.gridy = y;
	gbcQPlusMinusField.weightx = 0.0;
	gbcQPlusMinusField.weighty = 0.0;
	gbcQPlusMinusField.insets = new Insets(0, 5, 0, 5);
	topPanel.add(plusMinusQLabel, gbcQPlusMinusField);
	GridBagConstraints gbcQMarginField = new GridBagConstraints();
	gbcQMarginField.fill = GridBagConstraints.BOTH;
	gbcQMarginField.gridx = 4;
	gbcQMarginField.gridy = y++;
	gbcQMarginField.weightx = 0.5;
	gbcQMarginField.weighty = 0.0;
	topPanel.add(qMarginField, gbcQMarginField);
	return y;
    }

    @Override
    protected void doRefreshValues() {
	// After the inherited refresh, the read-only pair is recomputed from the editable one so it
	// matches the current wavelength from acquisitionDataManager.
	super.doRefreshValues();
	if (qMode) {
	    convertQ();
	} else {
	    convertTwoTheta();
	}
    }

    @Override
    protected IFitOperation getCalculator() {
	// Returns null when there is no operation manager; a calculator of another type registered for
	// the plugin class would raise ClassCastException at the cast.
	AzIntegrationFitAzProfileFitCalculator calculator = null;
	OperationManager operationManager = getOperationManager();
	if (operationManager != null) {
	    calculator = (AzIntegrationFitAzProfileFitCalculator) operationManager
		    .getCalculator(AzIntegrationFitAzProfileFit.class);
	}
	return calculator;
    }

    /**
     * Returns the fit nodes selected in the calculator.
     * 
     * @return the selected fit nodes, or <code>null</code> if there is no calculator
     */
    private Collection<FitNode> getSelectedFits() {
	Collection<FitNode> fitNodes = null;
	// Returns the calculator's selected fits, or null when there is no calculator.
	IFitOperation calculator = this.getCalculator();
	if (calculator != null) {
	    fitNodes = calculator.getAllFitsSelected();
	}
	return fitNodes;
    }

    private Collection<OperationNode> getSelectedOperationNodes() {
	Collection<OperationNode> operationNodes = null;
	// Reaches the operation nodes through the AzIntegrationFitAzProfileFitCalculator cast; null
	// when there is no calculator.
	IOperationCalculator calculator = (IOperationCalculator) this.getCalculator();
	if (calculator != null) {
	    operationNodes = ((AzIntegrationFitAzProfileFitCalculator) calculator).getOperationNodes();
	}
	return operationNodes;
    }

    @Override
    protected String getButtonLoadParamFit() {
	return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_NAME);
    }

    @Override
    protected String getButtonLoadParamFitTooltip() {
	return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_TOOLTIP);
    }

    @Override
    protected StateFocusNumberTextField generateNumberField(String numberValue, boolean addDocumentListener, Font numberFont,
	    Font noValueFont, Font errorFont, Insets margin) {
	// The fonts and margin are applied only when non-null; each field is 15 columns wide and
	// right-aligned.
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

    @Override
    protected ConstrainedCheckBox generateLockBox() {
	// Lock boxes have no border so they line up with the compact guess rows.
	ConstrainedCheckBox checkBox = new ConstrainedCheckBox();
	checkBox.setToolTipText(messageManager.getMessage("ImPro.Fit.Guess.Force.Tooltip"));
	checkBox.setBorder(new EmptyBorder(0, 0, 0, 0));
	return checkBox;
    }

    @Override
    protected void loadParametersFromFit() {
	// Both collections are null when no calculator is registered, which skips both blocks below.
	Collection<FitNode> fitNodes = getSelectedFits();
	Collection<OperationNode> operationNodes = getSelectedOperationNodes();
	// get Fit data and Plugin data
	if (operationNodes != null && !operationNodes.isEmpty()) {
	    for (OperationNode operationNode : operationNodes) {
		// Only operation nodes whose name contains "azimuthalIntegration" are read; each parameter
		// is matched by name and cast to the type expected for it, so a mismatched type raises
		// ClassCastException.
		OperationData opData = operationNode.getData();
		// set the plugin parameters
		if (opData != null && opData.getName().contains("azimuthalIntegration")) {
		    // get parameters name of the plugin
		    String[] parametersName = opData.getParameterNames();
		    for (int i = 0; i < parametersName.length; i++) {
			if ("qValue".equals(parametersName[i])) {
			    // These writes go to the Q pair directly; in 2θ mode treatChange ignores them, so
			    // the 2θ pair is updated only if the convertQ call further down runs.
			    qValueField.setNumberValue(toString((Double) opData.getParameters()[i]));
			} else if ("qDelta".equals(parametersName[i])) {
			    qMarginField.setNumberValue(toString((Double) opData.getParameters()[i]));
			} else if ("normalizationFactor".equals(parametersName[i])) {
			    float normalizationFactor = ((Float) opData.getParameters()[i]).floatValue();
			    normalizationPanel.setAppliedFactor(normalizationFactor);
			} else if ("normalize".equals(parametersName[i])) {
			    // Sets the normalisation check box and enables or disables its fields to match.
			    boolean normalize = ((Boolean) opData.getParameters()[i]).booleanValue();
			    normalizationPanel.normalizationCheckBox.setSelected(normalize);
			    normalizationPanel.enableNormalisationFields(normalize);
			} else if (parametersName[i].contains("mi") && !parametersName[i].contains("Intensity")) {
			    String mi = (String) opData.getParameters()[i];
			    int tmpNumberMi = ((Integer) normalizationPanel.intensityMonitorCountSpinner.getValue()).intValue();
			    // The monitor index is the text after the last "mi" in the name: "mi" gives 0 and
			    // "mi2" gives 2; a suffix that is not an integer raises NumberFormatException.
			    String nb = parametersName[i].substring(parametersName[i].lastIndexOf("mi") + 2);
			    int index = 0;
			    if (!nb.equalsIgnoreCase("")) {
				index = Integer.valueOf(nb);
			    }
			    // A monitor whose index is not yet covered raises the monitor count spinner to
			    // index + 1 before its combo is selected, so the count follows the highest
			    // monitor index met.
			    if (index >= tmpNumberMi) {
				// add MIs
				normalizationPanel.intensityMonitorCountSpinner.setValue(index + 1);
			    }
			    normalizationPanel.intensityMonitorComboList.get(index).setSelectedItem(mi);
			}
		    }
		}
	    }
	}

	// set fit parameter
	if (fitNodes != null && !fitNodes.isEmpty()) {
	    for (FitNode fitNode : fitNodes) {
		Fit fit = fitNode.getData();
		if (fit != null) {
		    // The macro is cast to AbstractRunnableFit before the instanceof test, so a macro of
		    // another kind raises ClassCastException instead of reaching the warning below.
		    AbstractRunnableFit macro = (AbstractRunnableFit) fit.getMacro();
		    if (macro instanceof GaussianSumFit) {
			GaussianSumFit gaussianSumFitFunction = (GaussianSumFit) macro;
			// A fit qualifies when it has one Gaussian, has results, and carries six guesses with
			// a lock array of the same length; a qualifying fit overwrites the previous one, so
			// the last in iteration order wins.
			if ((gaussianSumFitFunction.getGaussianNumber() == 1) && (gaussianSumFitFunction.getResults() != null)) {
			    MacroInteractableSingle<DoubleSpectrumMacroElement> guesses = FitUtils.getGuessParameter(macro);
			    MacroInteractableSingle<LongSpectrumMacroElement> lockedGuesses = FitUtils.getLockedGuessParameter(macro);
			    if ((guesses != null) && (guesses.getValue() != null) && (lockedGuesses != null)
				    && (lockedGuesses.getValue() != null)) {

				double[] guessedValues = guesses.getValue().getValue();
				long[] lockedGuessesValues = lockedGuesses.getValue().getValue();
				if ((guessedValues != null) && (lockedGuessesValues != null) && (guessedValues.length == 6)
					&& (lockedGuessesValues.length == guessedValues.length)) {

				    hInit = guessedValues[0];
				    hInitField.setNumberValue(toString(hInit));
				    muInit = guessedValues[1];
				    muInitField.setNumberValue(toString(muInit));
				    sigmaInit = guessedValues[2];
				    sigmaInitField.setNumberValue(toString(sigmaInit));
				    aInit = guessedValues[3];
				    aInitField.setNumberValue(toString(aInit));
				    bInit = guessedValues[4];
				    bInitField.setNumberValue(toString(bInit));
				    cInit = guessedValues[5];
				    cInitField.setNumberValue(toString(cInit));
				    // A lock is on only when its stored value is exactly 1.
				    hLocked = getBoolean(lockedGuessesValues, 0);
				    hLockedCheckBox.setSelected(hLocked);
				    muLocked = getBoolean(lockedGuessesValues, 1);
				    muLockedCheckBox.setSelected(muLocked);
				    sigmaLocked = getBoolean(lockedGuessesValues, 2);
				    sigmaLockedCheckBox.setSelected(sigmaLocked);
				    aLocked = getBoolean(lockedGuessesValues, 3);
				    aLockedCheckBox.setSelected(aLocked);
				    bLocked = getBoolean(lockedGuessesValues, 4);
				    bLockedCheckBox.setSelected(bLocked);
				    cLocked = getBoolean(lockedGuessesValues, 5);
				    cLockedCheckBox.setSelected(cLocked);

				    // The fit's range becomes the first fit's range.
				    min = fit.getMin();
				    max = fit.getMax();
				    qMinField.setNumberValue(toString(min));
				    qMaxField.setNumberValue(toString(max));
				    // The Q window is centred on the mu guess with a margin of twice sigma, so mu
				    // = 2.5 and sigma = 0.1 give Q 2.5 ± 0.2; convertQ then updates the 2θ pair
				    // whatever the current mode.
				    qValueField.setNumberValue(toString(muInit));
				    qMarginField.setNumberValue(toString(2 * sigmaInit));
				    convertQ();
				    fitSelector.registerMacro(macro);
				    fitFunction.setText(macro.getFitFunction());
				    // The loop variable fit shadows the field, hence this.fit.
				    this.fit = (AbstractRunnableFit) fit.getMacro();
				    // Starting guesses for the second fit are derived from the first: h2 = h / 2,
				    // so 1000 gives 500, and a2 and b2 are set to 0 and locked.
				    hSecondInit = hInit / 2;
				    hSecondInitField.setNumberValue(toString(hSecondInit));
				    aSecondInit = 0;
				    aSecondInitField.setNumberValue(toString(aSecondInit));
				    aSecondLocked = true;
				    aSecondLockedCheckBox.setSelected(aSecondLocked);
				    bSecondInit = 0;
				    bSecondInitField.setNumberValue(toString(bSecondInit));
				    bSecondLocked = true;
				    bSecondLockedCheckBox.setSelected(bSecondLocked);
				    // c2 is b · mu + c of the first fit, so b = 0.5, mu = 2.5 and c = 10 give
				    // 11.25.
				    cSecondInit = bInit * muInit + cInit;
				    cSecondInitField.setNumberValue(toString(cSecondInit));

				}
			    }
			}
		    } else {
			// Logged for each selected fit whose macro is not a GaussianSumFit.
			LoggerFactory.getLogger(getApplicationId()).warn("Error : Fit to be GaussianSumFit");
		    }
		}
	    }
	}
    }

    @Override
    protected boolean getBoolean(long[] booleansAsLongArray, int index) {
	// 1 means true and any other value, such as 0, 2 or -1, means false; an index past the end of
	// the array throws, which is why callers check for six entries first.
	return booleansAsLongArray[index] == 1;
    }

    @Override
    protected JLabel generateGuessLabel(String text) {
	// Guess labels use the small bold font and are right-aligned against their fields.
	JLabel label = new JLabel(text);
	label.setFont(SMALL_TITLE_FONT);
	label.setHorizontalAlignment(SwingConstants.RIGHT);
	return label;
    }

    @Override
    protected double getDoubleValueSetField(StateFocusNumberTextField field, double reference) {
	// Reads the field's number with the cached value as reference. If the field is being edited or
	// is in an error or no-value state, its text is rewritten from the result through toString;
	// otherwise only surrounding spaces are removed, so " 3 " is shown as "3". The number read is
	// returned either way.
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

}
