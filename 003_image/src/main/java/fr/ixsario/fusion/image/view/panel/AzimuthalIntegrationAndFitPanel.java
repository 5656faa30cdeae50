/*
 * Builds the panel for an azimuthal integration followed by a fit, adding a q range, a fit
 * function label and one row per fit guess (value field plus lock box) to the top panel from
 * TiltedCircleGatheringPanel. The load button runs loadParametersFromFit, which restores
 * normalization and monitor settings from selected azimuthalIntegration operation nodes, and the
 * fit, guesses and q range from selected fit nodes. apply reads the fields back into min, max,
 * guessesInit and guessesLocked and passes them, with the step, sigma and normalization settings,
 * to the calculator's azimuthalIntegrationAndFit. A fit must be loaded first: until then apply
 * only logs a warning.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.cdma.box.util.GUIUtilities;
import fr.ixsario.comete.swing.WheelSwitch;
import fr.ixsario.comete.swing.util.CometeUtils;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.fit.Fit;
import fr.ixsario.fusion.image.plugin.operation.AzimuthalIntegrationAndFit;
import fr.ixsario.fusion.image.processor.IFitOperation;
import fr.ixsario.fusion.image.processor.operation.AzimuthalIntegrationAndFitCalculator;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.node.FitNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.fusion.image.view.panel.ij.macro.BrowseRunnableMacroPanel;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.lib.project.swing.ConstrainedCheckBox;
import fr.ixsario.lib.project.swing.text.StateFocusNumberTextField;
import fr.ixsario.numericalcomputing.fit.FitUtils;
import fr.ixsario.numericalcomputing.fit.runnable.AbstractRunnableFit;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.LoggerFactory;

/**
 * Panel for the Azimuthal integration desktop operation
 *
 */

public class AzimuthalIntegrationAndFitPanel extends TiltedCircleGatheringPanel implements DocumentListener, ActionListener {

    private static final long serialVersionUID = 6193414090756452227L;
    /**
     * Padding around the fit function label.
     */
    private static final Insets STD_GAP = new Insets(5, 5, 5, 5);

    /**
     * Message keys resolved through messageManager for the load button's text and tooltip.
     */
    protected static final String BUTTON_LOAD_PARAM_FIT_NAME = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.name";
    protected static final String BUTTON_LOAD_PARAM_FIT_TOOLTIP = "ImPro.Operation.AzimuthalFromCGAndFit.LoadParamFitBt.Tooltip";

    protected static final Font NORMAL_FONT = GUIUtilities.BIG_FONT;
    protected static final Font DEACTIVATED_FONT = GUIUtilities.NO_VALUE_FONT;
    /**
     * Point size shared by the small fonts of the q and guess fields and of the guess labels.
     */
    protected static final int SMALL_SIZE = 9;
    protected static final Font SMALL_FONT = new Font(Font.DIALOG, Font.PLAIN, SMALL_SIZE);
    protected static final Font SMALL_ERROR_FONT = new Font(Font.DIALOG, Font.BOLD | Font.ITALIC, SMALL_SIZE);
    protected static final Font SMALL_NO_VALUE_FONT = new Font(Font.DIALOG, Font.ITALIC, SMALL_SIZE);
    protected static final Font SMALL_TITLE_FONT = new Font(Font.DIALOG, Font.BOLD, SMALL_SIZE);

    /**
     * Shown beside the header of the lock column.
     */
    protected static final ImageIcon LOCK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Lock");
    protected static final ImageIcon LOCK_OVER_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Lock.Over");
    protected static final ImageIcon UNLOCK_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Unlock");
    protected static final ImageIcon UNLOCK_OVER_ICON = ImProUtils.GUI_UTILITIES.getIcon("ImPro.Unlock.Over");

    /**
     * Initial text of every number field, replaced once real values are known.
     */
    protected static final String ONE = "1";
    protected static final String ZERO = "0";

    protected StateFocusNumberTextField qMinField, qMaxField;
    /**
     * Parallel to guessesCheckBox and to guessesInit and guessesLocked; rebuilt by
     * updateGuessPanel and null until a fit with guesses is loaded.
     */
    protected StateFocusNumberTextField[] guessesField;
    protected ConstrainedCheckBox[] guessesCheckBox;
    protected JLabel qMinLabel, qMaxLabel;
    protected JLabel initialGuessesLabel, lockedLabel;
    protected JLabel[] guessesLabel;
    protected Border defaultBorder, editableBorder;
    /**
     * Stays null until loadParametersFromFit finds a fit node, and apply refuses to run while it
     * is null.
     */
    protected AbstractRunnableFit fit = null;

    /**
     * NaN means no q bound; apply sends a q range only when both bounds are set.
     */
    protected double min = Double.NaN, max = Double.NaN;
    /**
     * Initial guess values and lock flags, one entry per guess name, filled from the fit macro and
     * from the guess rows.
     */
    protected double[] guessesInit;
    protected boolean[] guessesLocked;

    protected JButton loadParamFitButton;
    protected BrowseRunnableMacroPanel fitSelector;
    protected JLabel fitFunction;
    /**
     * Key for the calculator's guess label lookups and for MAPGUESSFITFUNCTIONLABELS, so it must
     * be set before updateFitFunction or updateGuessPanel runs.
     */
    protected String fitName;
    private String[] guessNames;



    /**
     * The superclass is told not to build components; this panel creates, lays out and wires them
     * itself, and only when calledFromJPanel is true. fit is set to null whatever is passed in, so
     * a fit becomes active only through loadParametersFromFit.
     */
    public AzimuthalIntegrationAndFitPanel(String applicationId, final MessageManager messageManager, AbstractRunnableFit fit,
	    final boolean calledFromJPanel) {
	super(applicationId, messageManager, false);
	this.fit = null;
	if (calledFromJPanel) {
	    initComponents();
	    layoutComponents();
	    addListeners();
	}
    }



    /**
     * Returns a wheel switch in the normal font with an editable format, showing initialValue.
     */
    protected WheelSwitch generateWheelSwitch(final double initialValue) {
	final WheelSwitch wheelSwitch = new WheelSwitch();
	wheelSwitch.setFont(NORMAL_FONT);
	wheelSwitch.setFormatEditable(true);
	wheelSwitch.setNumberValue(initialValue);
	return wheelSwitch;
    }

    /**
     * Reads the field's double, passing reference to getDoubleValue, and keeps the text in line
     * with what was read. If the field is being edited or is in an error or no-value state, its
     * text is rewritten from the result, so a result of 3.0 shows as "3". Otherwise only
     * surrounding whitespace is trimmed, and only when there is some.
     */
    protected double getDoubleValueSetField(final StateFocusNumberTextField field, final double reference) {
	final double result = field.getDoubleValue(reference);
	if (field.isEditing() || field.isErrorOrNoValue()) {
	    field.setNumberValue(toString(result));
	} else {
	    final String text = field.getText();
	    final String trimmed = text.trim();
	    if (!text.equals(trimmed)) {
		field.setNumberValue(trimmed);
	    }
	}
	return result;
    }

    @Override
    public void apply(final String[] mis) {
	if (fit != null) {
	    final boolean bpixelSplitCheckBox = pixelSplittingBox.isSelected();
	    // The current bound is passed as the reference, so the previous min or max is what the
	    // read falls back on.
	    min = getDoubleValueSetField(qMinField, min);
	    max = getDoubleValueSetField(qMaxField, max);


	    // Update values, set fields and checkBox guesses
	    updateValuesSetFieldAndCheckbox();

	    // Run operation
	    OperationManager operationManager = getOperationManager();
	    if (operationManager != null) {
		final AzimuthalIntegrationAndFitCalculator calculator = (AzimuthalIntegrationAndFitCalculator) getCalculator();
		if (calculator != null) {
		    ///////////////////////
		    ////// INPUT DATA  ////
		    ///////////////////////
		    // Min Max
		    final boolean wasGlobal = calculator.isMakeGlobalResult();
		    calculator.setMakeGlobalResult(false);
		    boolean runAllOperations = true;


		    double[] minMax = null;
		    // A range is sent only when both bounds are numbers: min 0.5 with max NaN sends null.
		    if ((!Double.isNaN(min)) && (!Double.isNaN(max))) {
			minMax = new double[] { Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY };
			minMax[0] = min;
			minMax[1] = max;
		    }

		    calculator.setMakeGlobalResult(wasGlobal);

		    final AbscissaType stepType = (AbscissaType) customStepTypeCombo.getSelectedItem();
		    final SigmaType sigmaType = (SigmaType) sigmaTypeCombo.getSelectedItem();

		    double step = Double.NaN;
		    // An empty custom step field means the panel's defaultStep is used instead.
		    if (isCustomFieldEmpty()) {
			step = defaultStep;
		    } else {
			step = customStepField.getDoubleValue();
		    }
		    // Final check on step value
		    customStepField.setNumberValue(customStepField.getText().trim());

		    // Pixel steps are truncated toward zero, so 2.7 becomes 2.0 and 0.4 becomes 0.0.
		    if (stepType == AbscissaType.PIXEL) {
			step = (int) step;
		    }

		    // Run the operation
		    calculator.azimuthalIntegrationAndFit(runAllOperations, operationManager,
			    bpixelSplitCheckBox, minMax, guessesInit, guessesLocked,
			    normalizationPanel.isNormalized(), mis, normalizationPanel.getAppliedFactor(),
			    fit, fitName, stepType, step, sigmaType, xValuesRefinedBox.isSelected(), false,
			    null);
		}
	    }
	} else {
	    // The warning goes to the logger named by the application id.
	    LoggerFactory.getLogger(getApplicationId()).warn("Can't run operation without loading fit");
	}
    }

    /**
     * Copies each guess row into guessesInit and guessesLocked at the same index. It returns early
     * when no guess rows exist, and it relies on the arrays having as many entries as there are
     * rows, which loadParametersFromFit ensures by sizing both from the same guess count.
     */
    private void updateValuesSetFieldAndCheckbox() {
	if (guessesField == null) {
	    return;
	}
	for (int i = 0; i < guessesField.length; i++) {
	    guessesInit[i] = getDoubleValueSetField(guessesField[i], guessesInit[i]);
	    guessesLocked[i] = guessesCheckBox[i].isSelected();
	}
    }



    @Override
    protected String[] getConcernedProperties() {
	// The calculator's property list is what this panel checks.
	return AzimuthalIntegrationAndFitCalculator.PROPERTIES_TO_CHECK;
    }

    @Override
    public String getTitle() {
	return messageManager.getMessage("ImPro.Operation.AzIntAndFit");
    }






    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
	// Only the load button is handled; events from other sources are ignored.
	if (e.getSource() == loadParamFitButton) {
	    loadParametersFromFit();
	}

    }



    /**
     * Load parameters from the selected fit
     *
     */
    protected void loadParametersFromFit() {
	// Reads operation nodes first, then fit nodes, and ends with refreshValues. When several fit
	// nodes are selected, each one overwrites fitName, fit, the guess rows and the q range, so the
	// last one processed wins. Null or empty selections skip their pass.
	final Collection<FitNode> fitNodes = getSelectedFits();
	final Collection<OperationNode> operationNodes = getSelectedOperationNodes();

	// get additionnal parameters for the calculator
	if ((operationNodes != null) && (!operationNodes.isEmpty())) {
	    for (final OperationNode operationNode : operationNodes) {
		OperationData opData = operationNode.getData();
		// Matched by substring, so any operation whose name contains azimuthalIntegration
		// qualifies.
		if ((opData != null) && opData.getName().contains("azimuthalIntegration")) {

		    String[] parametersName = opData.getParameterNames();
		    for (int i = 0; i < parametersName.length; i++) {
			// Parameter names and values are read as parallel arrays: the value for a name sits at
			// the same index and is cast to Float, Boolean or String depending on the name.
			if ("normalizationFactor".equals(parametersName[i])){
			    float normalizationFactor = (Float) opData.getParameters()[i];
			    normalizationPanel.setAppliedFactor(normalizationFactor);
			} else if ("normalize".equals(parametersName[i])) {
			    boolean normalize = (Boolean) opData.getParameters()[i];
			    normalizationPanel.normalizationCheckBox.setSelected(normalize);
			    normalizationPanel.enableNormalisationFields(normalize);
			} else if (parametersName[i].contains("mi") && !parametersName[i].contains("Intensity")) {
			    String mi = (String) opData.getParameters()[i];

			    int tmpNumberMi = (Integer) normalizationPanel.intensityMonitorCountSpinner.getValue();
			    // For "mi2" the suffix "2" gives index 2; for a bare "mi" the suffix is empty and
			    // the index stays 0.
			    String nb = parametersName[i].substring(parametersName[i].lastIndexOf("mi")+2);
			    int index = 0;
			    if (!nb.equalsIgnoreCase("")) {
				index = Integer.valueOf(nb);
			    }

			    // An index beyond the current monitor count raises the count to cover it before the
			    // combo at that index is selected.
			    if (index >= tmpNumberMi) {
				JSpinner intensityMonitorCountSpinner = normalizationPanel.intensityMonitorCountSpinner;
				// With a count of 2 and index 3, the count becomes 4, so indices 0 to 3 exist.
				tmpNumberMi = index + 1;
				intensityMonitorCountSpinner.setValue(tmpNumberMi);
			    }
			    normalizationPanel.intensityMonitorComboList.get(index).setSelectedItem(mi);
			}
		    }
		}

	    }
	}

	// get hypothesis parameters for the calculator
	if ((fitNodes != null) && (!fitNodes.isEmpty())) {
	    for (final FitNode fitNode : fitNodes) {
		final Fit fit = fitNode.getData();
		if (fit != null) {
		    // fitName is set before updateFitFunction, which looks up labels by it.
		    fitName = fit.getName();
		    final AbstractRunnableFit macro = (AbstractRunnableFit) fit.getMacro();
		    fitSelector.registerMacro(macro);
		    fitFunction.setText(updateFitFunction(macro.getFitFunction()));
		    
		    // Update the fit function
		    this.fit = ((AbstractRunnableFit) fit.getMacro());

		    MacroInteractableSingle<DoubleSpectrumMacroElement> guesses = null;
		    MacroInteractableSingle<LongSpectrumMacroElement> lockedGuesses = null;
		    // Guesses are read only when the macro has results; otherwise only the function label
		    // and fit change, and the guess rows and q range keep their previous contents.
		    if (macro.getResults() != null) {
			guesses = FitUtils.getGuessParameter(macro);
			lockedGuesses = FitUtils.getLockedGuessParameter(macro);
		    }
		    if ((guesses != null) && (guesses.getValue() != null) && (lockedGuesses != null)
			    && (lockedGuesses.getValue() != null)) {
			
			final double[] guessedValues = (double[]) guesses.getValue().getValue();

			// refresh everything
			final int size = guessedValues.length;
			this.guessesInit = new double[size];
			this.guessesLocked = new boolean[size];
			this.guessNames = new String[size];

			this.guessesInit = guessedValues;

			final long[] lockedGuessesValues = (long[]) lockedGuesses.getValue()
				.getValue();

			for (int i = 0; i < guessedValues.length; i++) {
			    // Each guess name comes from the macro, by index and the macro's expected guess
			    // length.
			    final String guessName = macro.getGuessName(i, macro.getGuessExpectedLenght());
			    this.guessNames[i] = guessName;
			    // Only a stored 1 locks a guess: {1, 0, 2} gives locked, unlocked, unlocked.
			    this.guessesLocked[i] = lockedGuessesValues[i] == 1;
			}

			if ((guessesInit != null) && (guessesLocked != null)
				&& (guessesLocked.length == guessesInit.length)) {
			    updateGuessPanel(this.guessNames, this.guessesInit, this.guessesLocked);

			    // The q range comes from the fit and is shown in the fields in toString form.
			    min = fit.getMin();
			    max = fit.getMax();
			    qMinField.setNumberValue(toString(min));
			    qMaxField.setNumberValue(toString(max));
			}
		    }
		}
	    }
	}

	// Lets the superclass refresh its own fields after the loaded values are in place.
	super.refreshValues();
    }

    /**
     * Replace the guess of the macro fit by the renamed label
     *
     * @param fitFunction
     */
    private String updateFitFunction(String fitFunction) {
	AzimuthalIntegrationAndFitCalculator calculator = (AzimuthalIntegrationAndFitCalculator) getCalculator();
	Set<String> keys = AzimuthalIntegrationAndFitCalculator.MAPGUESSFITFUNCTIONLABELS.get(fitName).keySet();
	for (String guessName : keys) {
	    fitFunction = fitFunction.replaceAll(guessName, calculator.getFitFunctionGuessLabel(fitName, guessName));
	}
	return fitFunction;
    }

    /**
     * Update the guess panel with the new guess name of the fit
     *
     * @param guessNames
     * @param guessValues
     * @param guessLocked
     */
    private void updateGuessPanel(final String[] guessNames, final double[] guessValues, final boolean[] guessLocked) {
	// Guess rows start at grid row 20, below the last fixed row (10) built by initMiddlePanel, and
	// each following guess takes the next row.
	int y = 20;
	final AzimuthalIntegrationAndFitCalculator calculator = (AzimuthalIntegrationAndFitCalculator) getCalculator();
	// remove all previous guesses
	removelAllGuessPanel();

	// add all new guesses
	guessesField = new StateFocusNumberTextField[guessNames.length];
	guessesCheckBox = new ConstrainedCheckBox[guessNames.length];
	for (int i = 0; i < guessNames.length; i++) {
	    // The visible label comes from the calculator's mapping for this fit, not from the raw
	    // guess name.
	    final String fitGuessLabel = calculator.getFitGuessLabel(fitName, guessNames[i]);
	    final JLabel guessLabel = generateGuessLabel(fitGuessLabel);
	    final StateFocusNumberTextField guessField = generateNumberField(ONE, false, SMALL_FONT, SMALL_NO_VALUE_FONT,
		    SMALL_ERROR_FONT, CometeUtils.getzInset());
	    guessField.setNumberValue(toString(guessValues[i]));
	    final ConstrainedCheckBox guessLockedBox = generateLockBox();
	    guessLockedBox.setSelected(guessLocked[i]);
	    addGuess(guessLabel, guessField, guessLockedBox, y++);
	    guessesField[i] = guessField;
	    guessesCheckBox[i] = guessLockedBox;
	}
    }

    private void removelAllGuessPanel() {
	// Removes components from the end of the top panel until 21 remain; guess rows are appended
	// last, so this removes them.
	while(topPanel.getComponentCount() > 21) {
	    topPanel.remove(topPanel.getComponentCount() - 1);
	}
    }

    /**
     * Get by index the corresponding boolean value from long array
     *
     * @param booleansAsLongArray
     * @param index
     * @return
     */
    protected boolean getBoolean(final long[] booleansAsLongArray, final int index) {
	// Only a stored 1 reads as true; 0, 2 and -1 all read as false.
	return (booleansAsLongArray[index] == 1);
    }

    /**
     * Returns a String representation of the double (without unnecessary decimals)
     *
     * @param value
     * @return
     */
    protected String toString(final double value) {
	String result;
	// Whole finite values print without decimals: 3.0 gives "3" and 2.5 gives "2.5". For 1e20,
	// Math.round caps at Long.MAX_VALUE, which does not equal the value, so it prints as "1.0E20".
	// NaN and infinities use Double.toString.
	if ((!Double.isNaN(value)) && (!Double.isInfinite(value)) && (value == Math.round(value))) {
	    result = Long.toString((long) value);
	} else {
	    result = Double.toString(value);
	}
	return result;
    }


    @Override
    protected String getOperationName() {
        // The operation is named after the panel title.
        return getTitle();
    }

    /**
     * Builds a right-aligned, 15-column number field showing numberValue; each null font or margin
     * argument leaves that setting at its default.
     */
    protected StateFocusNumberTextField generateNumberField(final String numberValue, final boolean addDocumentListener,
	    final Font numberFont, final Font noValueFont, final Font errorFont, final Insets margin) {
	final StateFocusNumberTextField field = new StateFocusNumberTextField(true, true, true, messageManager);
	field.setColumns(15);
	field.setHorizontalAlignment(JTextField.RIGHT);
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
     * The lock box has no border, so it lines up with the guess fields in the row.
     */
    protected ConstrainedCheckBox generateLockBox() {
	final ConstrainedCheckBox checkBox = new ConstrainedCheckBox();
	checkBox.setToolTipText(messageManager.getMessage("ImPro.Fit.Guess.Force.Tooltip"));
	checkBox.setBorder(new EmptyBorder(0, 0, 0, 0));
	return checkBox;
    }

    /**
     * Guess labels use the small bold font and are right-aligned, next to their fields.
     */
    protected JLabel generateGuessLabel(final String text) {
        final JLabel label = new JLabel(text);
        label.setFont(SMALL_TITLE_FONT);
        label.setHorizontalAlignment(JLabel.RIGHT);
        return label;
    }

    @Override
    protected void initComponents() {
	// The superclass components are built first, since later steps and initMiddlePanel add to its
	// panels.
	super.initComponents();
	qMinLabel = GUIUtilities.createNameLabel("QMin : ", JLabel.RIGHT);
	qMaxLabel = GUIUtilities.createNameLabel("QMax : ", JLabel.RIGHT);
	qMinField = generateNumberField(ONE, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		    CometeUtils.getzInset());
	qMaxField = generateNumberField(ONE, false, SMALL_FONT, SMALL_NO_VALUE_FONT, SMALL_ERROR_FONT,
		    CometeUtils.getzInset());
	initialGuessesLabel = GUIUtilities.createNameLabel((messageManager.getMessage("ImPro.Fit.Guess.Title")),
		    JLabel.CENTER);
	lockedLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Fit.Guess.Force.Text"), JLabel.LEFT);
	lockedLabel.setIcon(LOCK_ICON);
	loadParamFitButton = new JButton(getButtonLoadParamFit());
	loadParamFitButton.setToolTipText(getButtonLoadParamFitTooltip());
	loadParamFitButton.setMargin(CometeUtils.getzInset());
	// The panel listens to its own load button, and actionPerformed dispatches on the event
	// source.
	loadParamFitButton.addActionListener(this);
	fitSelector = new BrowseRunnableMacroPanel(applicationId, ".", messageManager);
	// With the browse button hidden, a macro reaches the selector only through registerMacro in
	// loadParametersFromFit.
	fitSelector.getBrowseButton().setVisible(false);
	fitSelector.setLabel("Function :");
	fitSelector.setLabelFont(GUIUtilities.DEFAULT_FONT_BOLD);
	fitSelector.setComboFont(GUIUtilities.DEFAULT_FONT);
	fitSelector.setOpaque(false);
	fitFunction = new JLabel();
    }

    /**
     * Empty here: the only listener this panel uses, the load button's, is added in
     * initComponents.
     */
    protected void addListeners() {
    }

    @Override
    protected void initMiddlePanel() {
	super.initMiddlePanel();
	topPanel.setBorder(new CompoundBorder(
		new TitledBorder(new LineBorder(Color.BLACK, 1), messageManager.getMessage("ImPro.Operation.AzIntAndFit.Border"),
			TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION, GUIUtilities.TITLE_FONT),
		new EmptyBorder(0, 4, 4, 4)));

	// init layers Fit and guess
	int y = 6;

	//---------- LOAD PARAM  ----------
	final GridBagConstraints gbcLoadParamFitBt = new GridBagConstraints();
	gbcLoadParamFitBt.fill = GridBagConstraints.NONE;
	gbcLoadParamFitBt.gridx = 0;
	gbcLoadParamFitBt.gridy = y;
	gbcLoadParamFitBt.weightx = 0;
	gbcLoadParamFitBt.weighty = 0;
	gbcLoadParamFitBt.insets = new Insets(5, 0, 5, 0);
	topPanel.add(loadParamFitButton, gbcLoadParamFitBt);

	//---------- FIT SELECTOR  ----------
	final GridBagConstraints gbcFitSelector = new GridBagConstraints();
	gbcFitSelector.fill = GridBagConstraints.NONE;
	gbcFitSelector.gridx = 3;
	gbcFitSelector.gridy = y;
	gbcFitSelector.weightx = 0;
	gbcFitSelector.weighty = 0;
	gbcFitSelector.insets = new Insets(5, 0, 5, 0);
	topPanel.add(fitSelector, gbcFitSelector);

	//---------- FIT FUNCTION LABEL ----------
	final GridBagConstraints gbcFtcEdit = new GridBagConstraints();
	gbcFtcEdit.fill = GridBagConstraints.BOTH;
	gbcFtcEdit.gridx = 4;
	// After this the row index advances, so the separator goes on the next row.
	gbcFtcEdit.gridy = y++;
	gbcFtcEdit.gridwidth = 5;
	gbcFtcEdit.weightx = 1;
	gbcFtcEdit.weighty = 0;
	gbcFtcEdit.insets = STD_GAP;
	gbcFtcEdit.anchor = GridBagConstraints.CENTER;
	topPanel.add(fitFunction, gbcFtcEdit);

	// add separator
	final GridBagConstraints separatorConstraints = new GridBagConstraints();
	separatorConstraints.fill = GridBagConstraints.HORIZONTAL;
	separatorConstraints.gridx = 0;
	separatorConstraints.gridy = y++;
	separatorConstraints.weightx = 1;
	separatorConstraints.weighty = 0;
	separatorConstraints.gridwidth = GridBagConstraints.REMAINDER;
	separatorConstraints.insets = new Insets(5, 5, 0, 5);
	topPanel.add(new JSeparator(JSeparator.HORIZONTAL), separatorConstraints);

	// Add min / max
	addGuess(qMinLabel, qMinField, null, y++);
	addGuess(qMaxLabel, qMaxField, null, y++);

	// Add guess...

	final GridBagConstraints initialGuessesLabelConstraints = new GridBagConstraints();
	initialGuessesLabelConstraints.fill = GridBagConstraints.BOTH;
	initialGuessesLabelConstraints.gridx = 0;
	initialGuessesLabelConstraints.gridy = y;
	initialGuessesLabelConstraints.weightx = 0.5;
	initialGuessesLabelConstraints.weighty = 0;
	initialGuessesLabelConstraints.gridwidth = 2;
	topPanel.add(initialGuessesLabel, initialGuessesLabelConstraints);

	final GridBagConstraints lockedLabelConstraints = new GridBagConstraints();
	lockedLabelConstraints.fill = GridBagConstraints.BOTH;
	lockedLabelConstraints.gridx = 3;
	lockedLabelConstraints.gridy = y++;
	lockedLabelConstraints.weightx = 0.5;
	lockedLabelConstraints.weighty = 0;
	topPanel.add(lockedLabel, lockedLabelConstraints);

    }

    /**
     * Add a guess (a line on the panel composed of the label, the field for the number and the checkbox for locking/unlocking)
     *
     * @param guessLabel The guess label
     * @param guessField The guess field
     * @param lockedBox The checkbox
     * @param y The row to put that guess on the panel
     */

    protected void addGuess(final JLabel guessLabel, final StateFocusNumberTextField guessField, final ConstrainedCheckBox lockedBox,
	    final int y) {
	// Guess / min / max label
	final GridBagConstraints guessLabelConstraints = new GridBagConstraints();
	guessLabelConstraints.fill = GridBagConstraints.BOTH;
	guessLabelConstraints.gridx = 0;
	guessLabelConstraints.gridy = y;
	guessLabelConstraints.weightx = 0;
	guessLabelConstraints.weighty = 0;
	guessLabelConstraints.insets = new Insets(0, 5, 2, 2);
	topPanel.add(guessLabel, guessLabelConstraints);

	// Guess / min / max field
	final GridBagConstraints guessFieldConstraints = new GridBagConstraints();
	guessFieldConstraints.fill = GridBagConstraints.BOTH;
	guessFieldConstraints.gridx = 1;
	guessFieldConstraints.gridy = y;
	guessFieldConstraints.weightx = 0.5;
	guessFieldConstraints.weighty = 0;
	guessFieldConstraints.insets = new Insets(0, 0, 2, 0);
	topPanel.add(guessField, guessFieldConstraints);

	// Guess lock
	if (lockedBox != null) {
	    final GridBagConstraints lockedBoxConstraints = new GridBagConstraints();
	    lockedBoxConstraints.fill = GridBagConstraints.BOTH;
	    lockedBoxConstraints.gridx = 3;
	    lockedBoxConstraints.gridy = y;
	    lockedBoxConstraints.weightx = 0.5;
	    lockedBoxConstraints.weighty = 0;
	    lockedBoxConstraints.insets = new Insets(0, 0, 2, 5);
	    topPanel.add(lockedBox, lockedBoxConstraints);
	}

    }

    @Override
    protected void doRefreshValues() {
	// Only delegates to the superclass.
	super.doRefreshValues();
    }

    /**
     * Returns null when there is no operation manager; otherwise it fetches the calculator
     * registered for the AzimuthalIntegrationAndFit operation and casts it.
     */
    protected IFitOperation getCalculator() {
	AzimuthalIntegrationAndFitCalculator calculator = null;
        OperationManager operationManager = getOperationManager();
        if (operationManager != null) {
            calculator = (AzimuthalIntegrationAndFitCalculator) operationManager
        	    .getCalculator(AzimuthalIntegrationAndFit.class);
        }
        return calculator;
    }

    /**
     * Returns null without a calculator, which loadParametersFromFit treats like an empty
     * selection.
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
     * Returns null without a calculator; otherwise it returns the operation nodes that the
     * calculator holds.
     */
    private Collection<OperationNode> getSelectedOperationNodes() {
	Collection<OperationNode> operationNodes = null;
	IOperationCalculator calculator = (IOperationCalculator) getCalculator();
	if (calculator != null) {
	    operationNodes = ((AzimuthalIntegrationAndFitCalculator) calculator).getOperationNodes();
	}
	return operationNodes;
    }

    /**
     * @return the load parameters button text
     */
    protected String getButtonLoadParamFit() {
	// Text is resolved through the message manager under BUTTON_LOAD_PARAM_FIT_NAME.
	return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_NAME);
    }

    /**
     * @return the load parameters button tooltip
     */
    protected String getButtonLoadParamFitTooltip() {
	// Tooltip is resolved through the message manager under BUTTON_LOAD_PARAM_FIT_TOOLTIP.
	return messageManager.getMessage(BUTTON_LOAD_PARAM_FIT_TOOLTIP);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void insertUpdate(final DocumentEvent e) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void removeUpdate(final DocumentEvent e) {
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void changedUpdate(final DocumentEvent e) {

    }

}
