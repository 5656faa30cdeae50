/*
 * Swing panel that collects a q range, six initial fit guesses with a lock box for each, and a
 * pixel-splitting choice, then runs a circle-gathering Gaussian fit with them through the
 * calculator registered in the operation manager. The constructor builds the widgets, lays them
 * out and wires the listeners, in that order. Each guess and lock has a field that mirrors its
 * widget: actionPerformed updates one mirror when the user commits a value, and apply reads every
 * widget again before the fit. loadParametersFromFit does the reverse, copying the guesses and
 * range of a selected single-Gaussian fit into both the widgets and the mirrors.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.util.GUIUtilities;
import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.plugin.operation.CircleGatheringAndFit;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.processor.operation.CircleGatheringAndGaussianFitCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.ConstrainedCheckBox;
import fr.ixsario.lib.project.swing.text.StateFocusNumberTextField;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.fit.runnable.GaussianSumFit;
import fr.ixsario.numericalcomputing.tools.SigmaType;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * A panel to specify circle gathering and Gaussian fit parameters, computed through a
 * {@link CircleGatheringAndGaussianFitCalculator} with a given {@link AbstractRunnableFit}.
 * 
 */
public class CircleGatheringAndFitParametersPanel extends TiltedCircleGatheringPanel implements ActionListener {

    private static final long serialVersionUID = 8322897493371556603L;

    /**
     * Message keys for the label and tooltip of the button that loads parameters from a selected
     * fit.
     */
    protected static final String BUTTON_LOAD_PARAM_FIT_NAME = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.name";
    protected static final String BUTTON_LOAD_PARAM_FIT_TOOLTIP = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.Tooltip";

    protected static final Font NORMAL_FONT = GUIUtilities.BIG_FONT;
    protected static final Font DEACTIVATED_FONT = GUIUtilities.NO_VALUE_FONT;
    /**
     * Point size shared by the small fonts of the number fields and the guess labels.
     */
    protected static final int SMALL_SIZE = 9;
    protected static final Font SMALL_FONT = new Font(Font.DIALOG, Font.PLAIN, SMALL_SIZE);
    protected static final Font SMALL_ERROR_FONT = new Font(Font.DIALOG, Font.ITALIC | Font.BOLD, SMALL_SIZE);
    protected static final Font SMALL_NO_VALUE_FONT = new Font(Font.DIALOG, Font.ITALIC, SMALL_SIZE);
    protected static final Font SMALL_TITLE_FONT = new Font(Font.DIALOG, Font.BOLD, SMALL_SIZE);
    /**
     * Icons for the lock boxes: the unlock pair shows when a box is clear and the lock pair when
     * it is selected, with the over variants shown on rollover.
     */
    protected static final ImageIcon LOCK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Lock");
    protected static final ImageIcon LOCK_OVER_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Lock.Over");
    protected static final ImageIcon UNLOCK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Unlock");
    protected static final ImageIcon UNLOCK_OVER_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Unlock.Over");
    /**
     * Initial text of the number fields: ONE for the q range, h, mu and sigma, and ZERO for a, b
     * and c, matching the mirror defaults below.
     */
    protected static final String ONE = "1";
    protected static final String ZERO = "0";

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

    protected JLabel qMinLabel;
    protected JLabel qMaxLabel;
    protected JLabel initialGuessesLabel;
    protected JLabel lockedLabel;
    protected JLabel hLabel;
    protected JLabel muLabel;
    protected JLabel sigmaLabel;
    protected JLabel aLabel;
    protected JLabel bLabel;
    protected JLabel cLabel;

    protected Border defaultBorder;
    protected Border editableBorder;

    /**
     * Runnable fit given to the constructor and handed unchanged to every circleGaussianFit call.
     */
    protected AbstractRunnableFit fit;

    /**
     * NaN in either bound means no q range, and apply then passes a null range to the calculator.
     */
    protected double min = Double.NaN;
    protected double max = Double.NaN;

    /**
     * Mirrors of the six guess fields, in the index order used by loadParametersFromFit: h 0, mu
     * 1, sigma 2, a 3, b 4, c 5.
     */
    protected double hInit = 1d;
    protected double muInit = 1d;
    protected double sigmaInit = 1d;
    protected double aInit = 0d;
    protected double bInit = 0d;
    protected double cInit = 0d;

    /**
     * Mirrors of the six lock boxes; true means the matching guess is locked.
     */
    protected boolean hLocked = false;
    protected boolean muLocked = false;
    protected boolean sigmaLocked = false;
    protected boolean aLocked = false;
    protected boolean bLocked = false;
    protected boolean cLocked = false;

    protected JButton loadParamFitButton;

    public CircleGatheringAndFitParametersPanel(final String applicationId, MessageManager messageManager,
	    AbstractRunnableFit fit) {
	// Components are built before they are laid out, and listeners are attached last, so every
	// field already exists when it is referenced.
	super(applicationId, messageManager, false);
	this.fit = fit;
	initComponents();
	layoutComponents();
	addListeners();
    }

    protected WheelSwitch generateWheelSwitch(final double initialValue) {
	final WheelSwitch wheelSwitch = new WheelSwitch();
	wheelSwitch.setFont(NORMAL_FONT);
	wheelSwitch.setFormatEditable(true);
	wheelSwitch.setNumberValue(initialValue);
	return wheelSwitch;
    }

    /**
     * The number comes from field.getDoubleValue given the current mirror value. When the field is
     * still being edited or shows an error or no-value state, its text is rewritten from that
     * number so the display matches what the caller stores. Otherwise only surrounding spaces are
     * removed, so " 2.5 " becomes "2.5" while the value stays 2.5.
     */
    protected double getDoubleValueSetField(final StateFocusNumberTextField field, final double reference) {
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

    @Override
    public void apply(final String[] mis) {
	// Data transmission, bias use and running all operations are fixed; only pixel splitting, the
	// range, the guesses, the locks and the normalization come from the panel.
	final boolean bTransmitData = false;
	final boolean bpixelSplitCheckBox = pixelSplittingBox.isSelected();
	final boolean bUseBias = true;

	// Every field is read again here, since the q fields have no listener and a guess may have
	// been typed without being committed.
	min = getDoubleValueSetField(qMinField, min);
	max = getDoubleValueSetField(qMaxField, max);

	hInit = getDoubleValueSetField(hInitField, hInit);
	muInit = getDoubleValueSetField(muInitField, muInit);
	sigmaInit = getDoubleValueSetField(sigmaInitField, sigmaInit);
	aInit = getDoubleValueSetField(aInitField, aInit);
	bInit = getDoubleValueSetField(bInitField, bInit);
	cInit = getDoubleValueSetField(cInitField, cInit);

	hLocked = hLockedCheckBox.isSelected();
	muLocked = muLockedCheckBox.isSelected();
	sigmaLocked = sigmaLockedCheckBox.isSelected();
	aLocked = aLockedCheckBox.isSelected();
	bLocked = bLockedCheckBox.isSelected();
	cLocked = cLockedCheckBox.isSelected();

	final OperationManager operationManager = getOperationManager();
	if (operationManager != null) {
	    CircleGatheringAndGaussianFitCalculator calculator = getCalculator();
	    if (calculator != null) {
		// The global-result setting is saved and switched off so this fit does not produce a
		// global result.
		final boolean wasGlobal = calculator.isMakeGlobalResult();
		calculator.setMakeGlobalResult(false);

		double[] minMax = null;
		boolean runAllOperations = true;
		// A range is only sent when both bounds are numbers, for example min 0.1 and max 0.5 give
		// {0.1, 0.5}.
		if (!Double.isNaN(min) && !Double.isNaN(max)) {
		    minMax = new double[2];
		    minMax[0] = min;
		    minMax[1] = max;
		}

		calculator.circleGaussianFit(runAllOperations, operationManager, bpixelSplitCheckBox, bUseBias, minMax,
			hInit, muInit, sigmaInit, aInit, bInit, cInit, hLocked, muLocked, sigmaLocked, aLocked, bLocked,
			cLocked, normalizationPanel.isNormalized(), mis, normalizationPanel.getAppliedFactor(),
			bTransmitData, fit, SigmaType.POISSON);
		// The global-result setting is put back once the fit has run.
		calculator.setMakeGlobalResult(wasGlobal);
	    }
	}
    }

    @Override
    protected String[] getConcernedProperties() {
	return CircleGatheringAndGaussianFitCalculator.PROPERTIES_TO_CHECK;
    }

    @Override
    public String getTitle() {
	return messageManager.getMessage("ImPro.Operation.CircleGatheringAndGaussianFit");
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
	if (e.getSource() == hInitField) {
	    hInit = getDoubleValueSetField(hInitField, hInit);
	} else if (e.getSource() == loadParamFitButton) {
	    loadParametersFromFit();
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
	}
    }

    /**
     * Every selected fit is examined in turn, and each one that qualifies overwrites all the
     * guesses, locks and range, so the last qualifying fit wins. A fit qualifies only when its
     * macro is a GaussianSumFit with exactly one Gaussian and results, and when both its guess
     * array and its lock array have exactly six entries. A null or empty selection leaves the
     * panel as it is.
     */
    protected void loadParametersFromFit() {
	Collection<FitNode> fitNodes = getSelectedFits();
	if (fitNodes != null && !fitNodes.isEmpty()) {

	    for (FitNode fitNode : fitNodes) {
		// This local fit is the selected fit's data and hides the runnable fit field inside the
		// loop.
		Fit fit = fitNode.getData();
		if (fit != null) {
		    AbstractMacro macro = fit.getMacro();
		    if (macro instanceof GaussianSumFit) {
			GaussianSumFit gaussianSumFitFunction = (GaussianSumFit) macro;
			if (gaussianSumFitFunction.getGaussianNumber() == 1
				&& gaussianSumFitFunction.getResults() != null) {

			    MacroInteractableSingle<DoubleSpectrumMacroElement> guesses = FitUtils.getGuessParameter(macro);
			    MacroInteractableSingle<LongSpectrumMacroElement> lockedGuesses = FitUtils
				    .getLockedGuessParameter(macro);
			    if (guesses != null && (guesses.getValue() != null) && lockedGuesses != null
				    && (lockedGuesses.getValue() != null)) {
				double[] guessedValues = guesses.getValue().getValue();
				long[] lockedGuessesValues = lockedGuesses.getValue().getValue();
				if (guessedValues != null && lockedGuessesValues != null && guessedValues.length == 6
					&& lockedGuessesValues.length == guessedValues.length) {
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
				    hLocked = getBoolean(lockedGuessesValues, 0);
				    // setSelected does not fire an ActionEvent, so the lock mirror is assigned
				    // directly instead of relying on actionPerformed.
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
				    // The q range comes from the fit's own bounds rather than from its guess
				    // array.
				    min = fit.getMin();
				    qMinField.setNumberValue(toString(min));
				    max = fit.getMax();
				    qMaxField.setNumberValue(toString(max));
				}
			    }
			}
		    }
		}
	    }
	}
    }

    /**
     * Only an entry equal to exactly 1 counts as true; 0, 2 or -1 all give false.
     */
    protected boolean getBoolean(long[] booleansAsLongArray, int index) {
	return Long.valueOf(1).equals(booleansAsLongArray[index]);
    }

    /**
     * Whole finite values are printed without a decimal part, so 3.0 gives "3" while 2.5 gives
     * "2.5" and NaN gives "NaN". A value beyond the long range such as 1e20 differs from
     * Math.round, which clamps to Long.MAX_VALUE, so it is printed by Double.toString as "1.0E20".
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
    protected String getOperationName() {
	return getTitle();
    }

    /**
     * Builds a right-aligned, 15-column number field showing numberValue. Each font and the margin
     * is applied only when it is not null.
     */
    protected StateFocusNumberTextField generateNumberField(final String numberValue,
	    final boolean addDocumentListener, final Font numberFont, final Font noValueFont, final Font errorFont,
	    final Insets margin) {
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
	    // Revalidation makes the layout take the new margin into account.
	    field.revalidate();
	}
	return field;
    }

    /**
     * Builds an icon-only lock toggle; the empty border keeps it as small as its icon.
     */
    protected ConstrainedCheckBox generateLockBox() {
	ConstrainedCheckBox checkBox = new ConstrainedCheckBox();
	checkBox.setIcon(UNLOCK_ICON);
	checkBox.setSelectedIcon(LOCK_ICON);
	checkBox.setRolloverIcon(UNLOCK_OVER_ICON);
	checkBox.setRolloverSelectedIcon(LOCK_OVER_ICON);
	checkBox.setToolTipText(messageManager.getMessage("ImPro.Fit.Guess.Force.Tooltip"));
	checkBox.setBorder(new EmptyBorder(0, 0, 0, 0));
	return checkBox;
    }

    protected JLabel generateGuessLabel(String text) {
	JLabel label = new JLabel(text);
	label.setFont(SMALL_TITLE_FONT);
	label.setHorizontalAlignment(SwingConstants.RIGHT);
	return label;
    }

    @Override
    protected void initComponents() {
	// The parent components are built first, then this panel's labels, fields, lock boxes and load
	// button.
	super.initComponents();

	qMinLabel = GUIUtilities.createNameLabel("QMin : ", SwingConstants.RIGHT);
	qMaxLabel = GUIUtilities.createNameLabel("QMax : ", SwingConstants.RIGHT);
	qMinField = generateNumberField(ONE, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	qMaxField = generateNumberField(ONE, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());

	initialGuessesLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Fit.Guess.Title"),
		SwingConstants.CENTER);
	lockedLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Fit.Guess.Force.Text"),
		SwingConstants.LEFT);
	hLabel = generateGuessLabel("Imax");
	muLabel = generateGuessLabel("q0");
	sigmaLabel = generateGuessLabel("sigma_q");
	aLabel = generateGuessLabel("a");
	bLabel = generateGuessLabel("b");
	cLabel = generateGuessLabel("c");

	hInitField = generateNumberField(ONE, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	muInitField = generateNumberField(ONE, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	sigmaInitField = generateNumberField(ONE, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	aInitField = generateNumberField(ZERO, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	bInitField = generateNumberField(ZERO, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());
	cInitField = generateNumberField(ZERO, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		CometeUtils.getzInset());

	hLockedCheckBox = generateLockBox();
	muLockedCheckBox = generateLockBox();
	sigmaLockedCheckBox = generateLockBox();
	aLockedCheckBox = generateLockBox();
	bLockedCheckBox = generateLockBox();
	cLockedCheckBox = generateLockBox();

	loadParamFitButton = new JButton(getButtonLoadParamFit());
	loadParamFitButton.setToolTipText(getButtonLoadParamFitTooltip());
	loadParamFitButton.setMargin(CometeUtils.getzInset());
	// Only the load button is wired here; the guess fields and lock boxes get their listeners in
	// addListeners.
	loadParamFitButton.addActionListener(this);
    }

    /**
     * The q fields are left out, so min and max only change in apply and loadParametersFromFit.
     */
    protected void addListeners() {
	hInitField.addActionListener(this);
	muInitField.addActionListener(this);
	sigmaInitField.addActionListener(this);
	aInitField.addActionListener(this);
	bInitField.addActionListener(this);
	cInitField.addActionListener(this);

	hLockedCheckBox.addActionListener(this);
	muLockedCheckBox.addActionListener(this);
	sigmaLockedCheckBox.addActionListener(this);
	aLockedCheckBox.addActionListener(this);
	bLockedCheckBox.addActionListener(this);
	cLockedCheckBox.addActionListener(this);
    }

    @Override
    protected void initMiddlePanel() {
	topPanel = new JPanel(new GridBagLayout());
	topPanel.setBorder(new CompoundBorder(new TitledBorder(new LineBorder(Color.BLACK, 1),
		messageManager.getMessage("ImPro.Operation.GaussianFit.Border"), TitledBorder.LEADING,
		TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT), new EmptyBorder(0, 4, 4, 4)));

	// The row counter is increased after each row except the header row, where the guess header
	// and the lock header share one row.
	int y = 0;
	addGuess(qMinLabel, qMinField, null, y++);
	addGuess(qMaxLabel, qMaxField, null, y++);
	GridBagConstraints gbcLoadParamFitBt = new GridBagConstraints();
	gbcLoadParamFitBt.fill = GridBagConstraints.NONE;
	gbcLoadParamFitBt.gridx = 3;
	gbcLoadParamFitBt.gridy = y++;
	gbcLoadParamFitBt.weightx = 0.0;
	gbcLoadParamFitBt.weighty = 0.0;
	gbcLoadParamFitBt.insets = new Insets(5, 0, 5, 0);
	topPanel.add(loadParamFitButton, gbcLoadParamFitBt);

	// Pixel splitting is off by default, and apply reads its current state for each fit.
	pixelSplittingBox = new JCheckBox(messageManager.getMessage("ImPro.View.Edit.CircleGathering.PixelSplit"));
	pixelSplittingBox.setSelected(false);
	pixelSplittingBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);

	GridBagConstraints checkBoxConstraints = new GridBagConstraints();
	checkBoxConstraints.fill = GridBagConstraints.HORIZONTAL;
	checkBoxConstraints.gridx = 0;
	checkBoxConstraints.gridy = y++;
	checkBoxConstraints.weightx = 1.0;
	checkBoxConstraints.weighty = 0.0;
	checkBoxConstraints.gridwidth = GridBagConstraints.REMAINDER;
	checkBoxConstraints.insets = new Insets(5, 5, 0, 5);
	topPanel.add(pixelSplittingBox, checkBoxConstraints);

	GridBagConstraints separatorConstraints = new GridBagConstraints();
	separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
	separatorConstraints.gridx = 0;
	separatorConstraints.gridy = y++;
	separatorConstraints.weightx = 1.0;
	separatorConstraints.weighty = 0.0;
	separatorConstraints.gridwidth = GridBagConstraints.REMAINDER;
	separatorConstraints.insets = new Insets(5, 5, 0, 5);

	topPanel.add(new JSeparator(JSeparator.HORIZONTAL), separatorConstraints);

	GridBagConstraints initialGuessesLabelConstraints = new GridBagConstraints();
	initialGuessesLabelConstraints.fill = GridBagConstraints.BOTH;
	initialGuessesLabelConstraints.gridx = 0;
	initialGuessesLabelConstraints.gridy = y;
	initialGuessesLabelConstraints.weightx = 0.5;
	initialGuessesLabelConstraints.weighty = 0.0;
	// The guess header spans the label and field columns.
	initialGuessesLabelConstraints.gridwidth = 2;
	topPanel.add(initialGuessesLabel, initialGuessesLabelConstraints);

	GridBagConstraints lockedLabelConstraints = new GridBagConstraints();
	lockedLabelConstraints.fill = GridBagConstraints.BOTH;
	lockedLabelConstraints.gridx = 3;
	lockedLabelConstraints.gridy = y++;
	lockedLabelConstraints.weightx = 0.5;
	lockedLabelConstraints.weighty = 0.0;
	topPanel.add(lockedLabel, lockedLabelConstraints);

	addGuess(hLabel, hInitField, hLockedCheckBox, y++);

	addGuess(muLabel, muInitField, muLockedCheckBox, y++);

	addGuess(sigmaLabel, sigmaInitField, sigmaLockedCheckBox, y++);

	addGuess(aLabel, aInitField, aLockedCheckBox, y++);

	addGuess(bLabel, bInitField, bLockedCheckBox, y++);

	addGuess(cLabel, cInitField, cLockedCheckBox, y++);

    }

    /**
     * Places one label, field and optional lock box on row y; a null lock box, as for the q rows,
     * leaves column 3 empty.
     */
    protected void addGuess(JLabel guessLabel, StateFocusNumberTextField guessField, ConstrainedCheckBox lockedBox,
	    int y) {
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

    @Override
    protected void doRefreshValues() {
	// Refreshing is left entirely to the parent panel.
	super.doRefreshValues();
    }

    /**
     * Returns null when there is no operation manager. The calculator registered for
     * CircleGatheringAndFit is cast to the Gaussian fit calculator, so a calculator of another
     * type would throw a ClassCastException.
     */
    protected CircleGatheringAndGaussianFitCalculator getCalculator() {
	CircleGatheringAndGaussianFitCalculator calculator = null;
	OperationManager operationManager = getOperationManager();
	if (operationManager != null) {
	    calculator = (CircleGatheringAndGaussianFitCalculator) operationManager
		    .getCalculator(CircleGatheringAndFit.class);
	}
	return calculator;
    }

    /**
     * Returns null when no calculator is available, which loadParametersFromFit handles the same
     * way as an empty selection.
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
     * Returns the name of the Load fit parameters button
     * 
     * @return A {@link String}
     */
    protected String getButtonLoadParamFit() {
	return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_NAME);
    }

    /**
     * Returns the tooltip text of the Load fit parameters button
     * 
     * @return A {@link String}
     */
    protected String getButtonLoadParamFitTooltip() {
	return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_TOOLTIP);
    }

}
