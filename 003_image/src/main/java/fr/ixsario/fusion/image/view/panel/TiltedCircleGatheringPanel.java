/*
 * Builds the Swing panel for the tilted circle gathering operation. It shows encoder delta, delta0
 * and gamma0 fields, a step type combo with a custom and a default step, a sigma type combo and
 * two check boxes. When values are refreshed, the three angle fields decide whether the PIXEL step
 * type and the VARIANCE and MAX sigma types are offered. The selected step type then sets the
 * default step and which fields are enabled. On apply, the chosen step, sigma type and options go
 * to the TiltedCircleGatheringCalculator that the operation manager returns.
 */
package fr.ixsario.fusion.image.view.panel;

import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.plugin.operation.TiltedCircleGathering;
import fr.ixsario.fusion.image.processor.operation.TiltedCircleGatheringCalculator;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.renderer.AbscissaTypeComboRenderer;
import fr.ixsario.fusion.image.view.renderer.SigmaTypeComboRenderer;
import fr.ixsario.fusion.util.FusionUtils;
import fr.ixsario.fusion.util.GUIUtilities;
import fr.ixsario.fusion.view.component.StateFocusNumberTextField;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;
import fr.ixsario.numericalcomputing.tools.SigmaType;
import fr.ixsario.numericalcomputing.tools.abscissa.AbscissaType;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.text.JTextComponent;

public class TiltedCircleGatheringPanel extends AbstractCircleGatheringPanel implements ItemListener, ActionListener {

    private static final long serialVersionUID = -3313586785014410434L;

    protected JLabel encoderDeltaLabel;
    protected StateFocusNumberTextField encoderDeltaField;
    protected JLabel delta0Label;
    protected StateFocusNumberTextField delta0Field;
    protected JLabel gamma0Label;
    protected StateFocusNumberTextField gamma0Field;
    /**
     * Position indices last passed to setPositions; updateDelta uses them to fill the encoder
     * delta field, and they stay null until the first call.
     */
    protected int[] positions;

    // middle panel components
    protected JLabel customParameterLabel;
    /**
     * Starts with TWOTHETA and Q only; updateStepChoices adds or removes PIXEL as the angle fields
     * change.
     */
    protected JComboBox<AbscissaType> customStepTypeCombo;
    protected StateFocusNumberTextField customStepField;

    protected JLabel defaultCustomParameterLabel;
    protected StateFocusNumberTextField defaultStepField;

    protected JLabel customSigmaLabel;
    protected JComboBox<SigmaType> sigmaTypeCombo;
    protected JCheckBox xValuesRefinedBox;
    protected JCheckBox pixelSplittingBox;

    /**
     * Step used when the custom field is blank, set by updateFieldsAccordingToStepType and read by
     * apply; NaN until a step type has been handled, and volatile because it is written on the EDT
     * and may be read from another thread.
     */
    protected volatile double defaultStep;
    /**
     * Built once per instance so every updateStepChoicesInEDT call hands the same Runnable to the
     * EDT and does not allocate a new one.
     */
    private final Runnable updateStepChoicesRunnable;

    public TiltedCircleGatheringPanel(final String applicationId, final MessageManager messageManager) {
	// Both constructors reset positions and defaultStep after the superclass constructor has run,
	// so a panel starts with no positions and no default step.
	super(applicationId, messageManager);
	positions = null;
	defaultStep = Double.NaN;
	updateStepChoicesRunnable = new Runnable() {
	    @Override
	    public void run() {
		updateStepChoices();
	    }
	};
    }

    public TiltedCircleGatheringPanel(final String applicationId, final MessageManager messageManager,
	    final boolean doInitCommponents) {
	super(applicationId, messageManager, doInitCommponents);
	positions = null;
	defaultStep = Double.NaN;
	updateStepChoicesRunnable = new Runnable() {
	    @Override
	    public void run() {
		updateStepChoices();
	    }
	};
    }

    // updates the step choices in Event Dispatch Thread
    protected final void updateStepChoicesInEDT() {
	try {
	    // Waits until the EDT has finished updateStepChoices. An interruption or an exception
	    // thrown inside the runnable is logged at SEVERE and not passed on, so the caller goes on
	    // with whatever combo items are present.
	    GUIUtilities.invokeInEDTAndWait(updateStepChoicesRunnable);
	} catch (InvocationTargetException | InterruptedException e) {
	    Logger.getLogger(getApplicationId()).log(Level.SEVERE,
		    messageManager.getMessage("ImPro.Operation.TiltedCircleGathering.Step.Refresh.Error"), e);
	}
    }

    // Needs to be called in Event Dispatch Thread
    protected void updateStepChoices() {
	// A blank or non-numeric field parses to NaN, and NaN == 0 is false, so any unreadable field
	// keeps addPixelStep false.
	double doubleFieldDelta = parseDouble(encoderDeltaField);
	double doubleFieldDelta0 = parseDouble(delta0Field);
	double doubleFieldGamma0 = parseDouble(gamma0Field);
	// The pixel size is scaled by the X binning factor, so with a pixel size of 0.1 and XBin 2 the
	// calculations use 0.2.
	double pixelSize = acquisitionDataManager.getPixelSize() * acquisitionDataManager.getXBin().intValue();
	double distance = acquisitionDataManager.getDistance();
	double wavelength = acquisitionDataManager.getWaveLength();
	double pixelStep = CalculationTools.getDefaultPixelStep(pixelSize, distance, wavelength);
	// PIXEL steps and the extra sigma types are offered only when encoder delta, delta0 and gamma0
	// all read exactly 0.
	boolean addPixelStep = (doubleFieldDelta == 0) && (doubleFieldDelta0 == 0) && (doubleFieldGamma0 == 0);
	// PIXEL is added only when the default pixel step is exactly 1; any other value or a non-zero
	// angle removes it, and removeItem does nothing if PIXEL is absent.
	if (addPixelStep && (pixelStep == 1)) {
	    // The step combo starts with two types (TWOTHETA, Q), so a third item means PIXEL is
	    // already there. This check stops PIXEL from being added again on later refreshes; the
	    // extra sigma types are added once below.
	    if (customStepTypeCombo.getItemCount() < 3) {
		customStepTypeCombo.addItem(AbscissaType.PIXEL);
		// - si on est sans delta et en mode pixel, on sélectionne directement PIXEL
		customStepTypeCombo.setSelectedItem(AbscissaType.PIXEL);
	    }
	} else if (!addPixelStep || (pixelStep != 1)) {
	    customStepTypeCombo.removeItem(AbscissaType.PIXEL);
	}
	if (addPixelStep) {
	    // The sigma combo starts with POISSON only, so fewer than three items means VARIANCE and
	    // MAX are not there yet; this keeps them from being added twice.
	    if (sigmaTypeCombo.getItemCount() < 3) {
		sigmaTypeCombo.addItem(SigmaType.VARIANCE);
		sigmaTypeCombo.addItem(SigmaType.MAX);
	    }
	} else {
	    // With a non-zero or unreadable angle every restricted choice is taken out, including
	    // PIXEL, so the combos go back to their first items.
	    customStepTypeCombo.removeItem(AbscissaType.PIXEL);
	    sigmaTypeCombo.removeItem(SigmaType.VARIANCE);
	    sigmaTypeCombo.removeItem(SigmaType.MAX);
	}
    }

    // call only if EDT or before initialization
    protected void updateFieldsAccordingToStepType() {
	// Only the PIXEL case sets this, so pixel splitting is enabled for PIXEL steps only and
	// disabled for TWOTHETA, Q and any other type.
	boolean enabled = false;
	AbscissaType parameterStepChoice = (AbscissaType) customStepTypeCombo.getSelectedItem();
	// With no selected type nothing changes: defaultStep keeps its value and the check box keeps
	// its state.
	if (parameterStepChoice != null) {
	    double pixelSize = acquisitionDataManager.getPixelSize() * acquisitionDataManager.getXBin().intValue();
	    double distance = acquisitionDataManager.getDistance();
	    double wavelength = acquisitionDataManager.getWaveLength();
	    // The 2θ step comes back in radians and is shown in degrees; all three defaults are
	    // computed, but only the one for the selected type is used.
	    double stepTwoTheta = Math.toDegrees(CalculationTools.getDefault2ThetaStep(pixelSize, distance));
	    double stepQ = CalculationTools.getDefaultQStep(pixelSize, distance, wavelength);
	    double stepPixel = CalculationTools.getDefaultPixelStep(pixelSize, distance, wavelength);
	    switch (parameterStepChoice) {
		case TWOTHETA:
		    customStepField.setOpaque(true);
		    customStepField.setEnabled(true);
		    defaultStep = stepTwoTheta;
		    defaultStepField.setPrecisionValue(10);
		    setFieldValue(defaultStepField, stepTwoTheta);
		    break;
		case PIXEL:
		    // In PIXEL mode the custom step cannot be typed, so apply always uses the default
		    // pixel step, shown without decimals.
		    customStepField.setOpaque(false);
		    customStepField.setEnabled(false);
		    defaultStep = stepPixel;
		    defaultStepField.setPrecisionValue(1);
		    setFieldValue(defaultStepField, stepPixel);
		    enabled = true;
		    break;
		case Q:
		    customStepField.setOpaque(true);
		    customStepField.setEnabled(true);
		    defaultStep = stepQ;
		    defaultStepField.setPrecisionValue(10);
		    setFieldValue(defaultStepField, stepQ);
		    break;
		default:
		    break;
	    }
	    // Reached only when a type is selected, so pixelSplittingBox must already exist;
	    // initComponents creates it before initCustomStepComponents runs.
	    pixelSplittingBox.setEnabled(enabled);
	}
    }

    protected void initCustomStepComponents() {
	customParameterLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Custom.Step"));
	defaultCustomParameterLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Image.Default"));

	// An empty encoder delta field leads to a fresh combo holding TWOTHETA and Q with a renderer
	// for its labels; otherwise updateStepChoicesInEDT runs in place of that creation.
	if (encoderDeltaField.getText().isEmpty()) {
	    customStepTypeCombo = new JComboBox<>(new AbscissaType[] { AbscissaType.TWOTHETA, AbscissaType.Q });
	    customStepTypeCombo.setRenderer(new AbscissaTypeComboRenderer(messageManager, customStepTypeCombo));
	} else {
	    updateStepChoicesInEDT();
	}
	// The panel listens to the combo so a change of step type clears the custom value and updates
	// the default, and to the custom field so that Enter runs actionPerformed.
	customStepTypeCombo.addItemListener(this);
	customStepField = new StateFocusNumberTextField(true, true, false, 6, messageManager);
	customStepField.setColumns(10);
	customStepField.setEditable(true);
	customStepField.setNoValueText("");
	customStepField.setNoValueBackground(customStepField.getNumberBackground());
	customStepField.setNumberValue("");
	customStepField.addActionListener(this);
	defaultStepField = generateNumberTextField(false, 6);
	// The default step stays unknown until a refresh runs updateFieldsAccordingToStepType with a
	// selected type.
	defaultStep = Double.NaN;
	defaultStepField.setNumberValue("");
    }

    @Override
    protected void initComponents() {
	// The angle fields and both check boxes must exist before initCustomStepComponents, which
	// reads encoderDeltaField's text, and before the step type logic, which enables
	// pixelSplittingBox.
	super.initComponents();
	String titleSeparatorKey = "ImPro.Data.Meta.Title.Separator";
	encoderDeltaLabel = GUIUtilities.createNameLabel(messageManager, "fr.ixsario.fusion.view.data.meta.EncoderDelta",
		titleSeparatorKey, 4);
	delta0Label = GUIUtilities.createNameLabel(messageManager, "fr.ixsario.fusion.view.data.meta.Delta0",
		titleSeparatorKey, 4);
	encoderDeltaField = generateNumberTextField(false, 5);
	delta0Field = generateNumberTextField(false, 5);
	gamma0Label = GUIUtilities.createNameLabel(messageManager, "fr.ixsario.fusion.view.data.meta.Gamma0",
		titleSeparatorKey, 4);
	gamma0Field = generateNumberTextField(false, 5);
	xValuesRefinedBox = new JCheckBox("X-axis values refined from actual pixel positions");
	pixelSplittingBox = new JCheckBox(messageManager.getMessage("ImPro.View.Edit.CircleGathering.PixelSplit"));
	initCustomStepComponents();
	initCustomSigmaComponents();
    }

    private void initCustomSigmaComponents() {
	customSigmaLabel = GUIUtilities.createNameLabel(messageManager.getMessage("ImPro.Operation.TiltedCircleGathering.Sigma"));
	// Only POISSON is offered at first; updateStepChoices adds VARIANCE and MAX when all three
	// angle fields read zero.
	sigmaTypeCombo = new JComboBox<>(new SigmaType[] { SigmaType.POISSON });
	sigmaTypeCombo.setRenderer(new SigmaTypeComboRenderer(messageManager, sigmaTypeCombo));
    }

    @Override
    protected void initMiddlePanel() {
	// Row 0 holds the step label, the step controls, the sigma controls and both check boxes from
	// left to right; x starts at 1 because the label takes the first column.
	int y = 0, x = 1;
	topPanel = new JPanel(new GridBagLayout());

	// Parameter step
	GridBagConstraints parameterStepLabelConstraints = new GridBagConstraints();
	parameterStepLabelConstraints.fill = GridBagConstraints.BOTH;
	parameterStepLabelConstraints.weightx = 0;
	parameterStepLabelConstraints.weighty = 0;
	// Only the first label gets this 5-pixel left inset; from the default step label onward the
	// shared constraints switch to DEFAULT_INSETS.
	parameterStepLabelConstraints.insets = new Insets(0, 5, 0, 0);
	parameterStepLabelConstraints.gridy = y;
	topPanel.add(customParameterLabel, parameterStepLabelConstraints);

	parameterStepLabelConstraints.gridx = x++;
	topPanel.add(customStepTypeCombo, parameterStepLabelConstraints);

	parameterStepLabelConstraints.gridx = x++;
	topPanel.add(customStepField, parameterStepLabelConstraints);
	parameterStepLabelConstraints.gridx = x++;
	parameterStepLabelConstraints.insets = DEFAULT_INSETS;
	topPanel.add(defaultCustomParameterLabel, parameterStepLabelConstraints);
	parameterStepLabelConstraints.gridx = x++;
	topPanel.add(defaultStepField, parameterStepLabelConstraints);

	// Sigma Type
	parameterStepLabelConstraints.gridx = x++;
	topPanel.add(customSigmaLabel, parameterStepLabelConstraints);
	parameterStepLabelConstraints.gridx = x++;
	topPanel.add(sigmaTypeCombo, parameterStepLabelConstraints);

	xValuesRefinedBox.setSelected(false);
	xValuesRefinedBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
	parameterStepLabelConstraints.gridx = x++;
	topPanel.add(xValuesRefinedBox, parameterStepLabelConstraints);

	pixelSplittingBox.setSelected(false);
	pixelSplittingBox.setFont(GUIUtilities.DEFAULT_FONT_BOLD);
	parameterStepLabelConstraints.gridx = x++;
	topPanel.add(pixelSplittingBox, parameterStepLabelConstraints);

	GridBagConstraints glueConstraints = new GridBagConstraints();
	glueConstraints.fill = GridBagConstraints.BOTH;
	glueConstraints.gridx = x++;
	glueConstraints.gridy = y++;
	// The glue is the only item in row 0 with a horizontal weight, so it takes all extra width and
	// keeps the controls packed to the left.
	glueConstraints.weightx = 1;
	glueConstraints.weighty = 0;
	topPanel.add(Box.createGlue(), glueConstraints);

	// Separator
	x = 0;
	GridBagConstraints separatorConstraints = new GridBagConstraints();
	separatorConstraints.fill = GridBagConstraints.BOTH;
	separatorConstraints.gridx = x++;
	separatorConstraints.gridy = y++;
	separatorConstraints.weightx = 1;
	separatorConstraints.weighty = 0;
	// REMAINDER makes the separator span every column, drawing a full-width line under the step
	// row.
	separatorConstraints.gridwidth = GridBagConstraints.REMAINDER;
	separatorConstraints.insets = new Insets(5, 0, 5, 0);
	topPanel.add(new JSeparator(SwingConstants.HORIZONTAL), separatorConstraints);
    }

    @Override
    protected void buildSourceMetaDataPanel() {
	// The encoder delta, delta0 and gamma0 rows go in at grid rows 6, 7 and 8 of the panel the
	// superclass has just built.
	int y = 6;
	double refWeight = 0.5;
	super.buildSourceMetaDataPanel();

	// EncoderDelta Field
	GridBagConstraints encoderDeltaLabelConstraints = new GridBagConstraints();
	encoderDeltaLabelConstraints.fill = GridBagConstraints.HORIZONTAL;
	encoderDeltaLabelConstraints.gridx = 0;
	encoderDeltaLabelConstraints.gridy = y;
	encoderDeltaLabelConstraints.weightx = 0;
	encoderDeltaLabelConstraints.weighty = 0;
	encoderDeltaLabelConstraints.insets = DEFAULT_INSETS;
	sourceMetaDataPanel.add(encoderDeltaLabel, encoderDeltaLabelConstraints);

	GridBagConstraints encoderDeltaFieldConstraints = new GridBagConstraints();
	encoderDeltaFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
	encoderDeltaFieldConstraints.gridx = 1;
	encoderDeltaFieldConstraints.gridy = y;
	// Each field and its trailing glue both weigh 0.5, so on a row they split any extra width
	// evenly and the field does not take it all.
	encoderDeltaFieldConstraints.weightx = refWeight;
	encoderDeltaFieldConstraints.weighty = 0;
	encoderDeltaFieldConstraints.insets = DEFAULT_INSETS;
	sourceMetaDataPanel.add(encoderDeltaField, encoderDeltaFieldConstraints);

	GridBagConstraints deltaGlueConstraints = new GridBagConstraints();
	deltaGlueConstraints.fill = GridBagConstraints.HORIZONTAL;
	deltaGlueConstraints.gridx = 2;
	deltaGlueConstraints.gridy = y++;
	deltaGlueConstraints.weightx = refWeight;
	deltaGlueConstraints.weighty = 0;
	// The glue runs to the end of the row, so nothing else can be placed to the right of a field.
	deltaGlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
	deltaGlueConstraints.insets = DEFAULT_INSETS;
	sourceMetaDataPanel.add(Box.createGlue(), deltaGlueConstraints);

	// Delta0 Field
	GridBagConstraints delta0LabelConstraints = new GridBagConstraints();
	delta0LabelConstraints.fill = GridBagConstraints.HORIZONTAL;
	delta0LabelConstraints.gridx = 0;
	delta0LabelConstraints.gridy = y;
	delta0LabelConstraints.weightx = 0;
	delta0LabelConstraints.weighty = 0;
	delta0LabelConstraints.insets = DEFAULT_INSETS;
	sourceMetaDataPanel.add(delta0Label, delta0LabelConstraints);

	GridBagConstraints delta0FieldConstraints = new GridBagConstraints();
	delta0FieldConstraints.fill = GridBagConstraints.HORIZONTAL;
	delta0FieldConstraints.gridx = 1;
	delta0FieldConstraints.gridy = y;
	delta0FieldConstraints.weightx = refWeight;
	delta0FieldConstraints.weighty = 0;
	delta0FieldConstraints.insets = DEFAULT_INSETS;
	sourceMetaDataPanel.add(delta0Field, delta0FieldConstraints);

	GridBagConstraints delta0GlueConstraints = new GridBagConstraints();
	delta0GlueConstraints.fill = GridBagConstraints.HORIZONTAL;
	delta0GlueConstraints.gridx = 2;
	delta0GlueConstraints.gridy = y++;
	delta0GlueConstraints.weightx = refWeight;
	delta0GlueConstraints.weighty = 0;
	delta0GlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
	delta0GlueConstraints.insets = DEFAULT_INSETS;
	sourceMetaDataPanel.add(Box.createGlue(), delta0GlueConstraints);

	// Gamma0 Field
	GridBagConstraints gamma0LabelConstraints = new GridBagConstraints();
	gamma0LabelConstraints.fill = GridBagConstraints.HORIZONTAL;
	gamma0LabelConstraints.gridx = 0;
	gamma0LabelConstraints.gridy = y;
	gamma0LabelConstraints.weightx = 0;
	gamma0LabelConstraints.weighty = 0;
	gamma0LabelConstraints.insets = DEFAULT_INSETS;
	sourceMetaDataPanel.add(gamma0Label, gamma0LabelConstraints);

	GridBagConstraints gamma0FieldConstraints = new GridBagConstraints();
	gamma0FieldConstraints.fill = GridBagConstraints.HORIZONTAL;
	gamma0FieldConstraints.gridx = 1;
	gamma0FieldConstraints.gridy = y;
	gamma0FieldConstraints.weightx = refWeight;
	gamma0FieldConstraints.weighty = 0;
	gamma0FieldConstraints.insets = DEFAULT_INSETS;
	sourceMetaDataPanel.add(gamma0Field, gamma0FieldConstraints);

	GridBagConstraints gamma0GlueConstraints = new GridBagConstraints();
	gamma0GlueConstraints.fill = GridBagConstraints.HORIZONTAL;
	gamma0GlueConstraints.gridx = 2;
	gamma0GlueConstraints.gridy = y++;
	gamma0GlueConstraints.weightx = refWeight;
	gamma0GlueConstraints.weighty = 0;
	gamma0GlueConstraints.gridwidth = GridBagConstraints.REMAINDER;
	gamma0GlueConstraints.insets = DEFAULT_INSETS;
	sourceMetaDataPanel.add(Box.createGlue(), gamma0GlueConstraints);

    }

    @Override
    protected void setNoValue() {
	// The angle fields are emptied along with the superclass fields; once empty they parse to NaN,
	// so the next step update removes PIXEL and the extra sigma types.
	super.setNoValue();
	encoderDeltaField.clear();
	delta0Field.clear();
	gamma0Field.clear();
    }

    @Override
    public boolean validatePanel() {
	boolean valid = super.validatePanel();
	if (valid) {
	    // A blank custom step counts as valid because apply then falls back to defaultStep; only
	    // text that Double.parseDouble rejects marks the field in error and makes the panel
	    // invalid.
	    String fieldText = customStepField.getText().trim();
	    if (!fieldText.isEmpty()) {
		try {
		    Double.parseDouble(fieldText);
		} catch (Exception e) {
		    valid = false;
		    customStepField.setErrorText(customStepField.getText());
		    customStepField.setError();
		}
	    }
	}
	return valid;
    }

    /**
     * Returns NaN in place of throwing for empty or non-numeric text, so callers can compare the
     * result without catching exceptions.
     */
    protected double parseDouble(JTextComponent component) {
	double value;
	try {
	    value = Double.parseDouble(component.getText().trim());
	} catch (Exception e) {
	    value = Double.NaN;
	}
	return value;
    }

    @Override
    protected void doRefreshValues() {
	super.doRefreshValues();
	// The angle fields are filled first because updateStepChoices reads them; the step choices are
	// then rebuilt before the fields are updated, since rebuilding can change the selected type.
	updateDelta();
	setFieldValue(delta0Field, acquisitionDataManager.getDelta0());
	setFieldValue(gamma0Field, acquisitionDataManager.getGamma0());
	updateStepChoicesInEDT();
	updateFieldsAccordingToStepType();
    }

    protected int getRangeOfDoubleValue(double value) {
	BigDecimal decimal = BigDecimal.valueOf(value);
	// Gives the power of ten of the leading digit, without its sign: 123.45 has precision 5 and
	// scale 2, so 5 - 2 - 1 = 2, and 0.001 has precision 1 and scale 3, so |1 - 3 - 1| = 3.
	return Math.abs(decimal.precision() - decimal.scale() - 1);
    }

    @Override
    protected void apply(String[] mis) {
	// The inherited apply always computes; the two-argument form lets a caller skip the
	// calculation with doCompute false.
	apply(true, mis);
    }

    protected void apply(final boolean doCompute, final String[] mis) {
	if (doCompute) {
	    AbscissaType stepType = (AbscissaType) customStepTypeCombo.getSelectedItem();
	    SigmaType sigmaType = (SigmaType) sigmaTypeCombo.getSelectedItem();
	    double step = Double.NaN;
	    // A blank custom field uses defaultStep, which is still NaN if no step type has yet been
	    // handled.
	    if (isCustomFieldEmpty()) {
		step = defaultStep;
	    } else {
		step = customStepField.getDoubleValue();
	    }
	    // The trimmed text is stored back as the field's number value, so the field keeps showing
	    // the step that was applied.
	    customStepField.setNumberValue(customStepField.getText().trim());
	    if (stepType == AbscissaType.PIXEL) {
		// PIXEL steps are cut to whole pixels, so 2.7 becomes 2.0; in this mode the custom field
		// is disabled, so the value usually comes from defaultStep.
		step = (int) step;
	    }
	    // With no operation manager, or no calculator registered for TiltedCircleGathering, the
	    // call does nothing and raises no error.
	    OperationManager operationManager = getOperationManager();
	    if (operationManager != null) {
		TiltedCircleGatheringCalculator calculator = (TiltedCircleGatheringCalculator) operationManager
			.getCalculator(TiltedCircleGathering.class);
		if (calculator != null) {
		    boolean wasGlobal = calculator.isMakeGlobalResult();
		    // The calculator's global result flag is off only for this call; the finally block
		    // puts the previous value back even when the calculation throws.
		    calculator.setMakeGlobalResult(false);
		    try {
			calculator.tiltedCircleGathering(stepType, step, normalizationPanel.isNormalized(), mis,
				normalizationPanel.getAppliedFactor(), sigmaType, xValuesRefinedBox.isSelected(),
				pixelSplittingBox.isSelected());
		    } finally {
			calculator.setMakeGlobalResult(wasGlobal);
		    }
		}
	    }
	}
    }

    protected boolean isCustomFieldEmpty() {
	// Whitespace-only text counts as empty, the same test validatePanel uses.
	return customStepField.getText().trim().isEmpty();
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
	// Only SELECTED events from the step combo count, so the DESELECTED event that comes with
	// every change does not clear and recompute twice.
	if ((e != null) && (e.getSource() == customStepTypeCombo) && (e.getStateChange() == ItemEvent.SELECTED)) {
	    // The old custom value is cleared because it was in the previous type's unit and must not
	    // be applied to the new one.
	    customStepField.clear();
	    updateFieldsAccordingToStepType();
	}
    }

    @Override
    protected String[] getConcernedProperties() {
	return TiltedCircleGatheringCalculator.PROPERTIES_TO_CHECK;
    }

    @Override
    protected String getOperationName() {
	return "tilted circle gathering";
    }

    @Override
    public Icon getIcon() {
	return ImProUtils.GUI_UTILITIES.getIcon("ImPro.Operation.TiltedCirclesGathering");
    }

    @Override
    public String getTitle() {
	return messageManager.getMessage("ImPro.Operation.TiltedCirclesGathering");
    }

    @Override
    public int[] getPositions() {
	return positions;
    }

    @Override
    public void setPositions(int... positions) {
	super.setPositions(positions);
	// The encoder delta is recomputed only when a different positions value arrives, as judged by
	// ObjectUtils.sameObject, so repeated calls with the same value skip the update.
	if (!ObjectUtils.sameObject(positions, this.positions)) {
	    this.positions = positions;
	    updateDelta();
	}
    }

    protected void updateDelta() {
	// A null data manager passes a null delta on to FusionUtils.updatePositionDependentField.
	Object delta = acquisitionDataManager == null ? null : acquisitionDataManager.getEncoderDelta();
	FusionUtils.updatePositionDependentField(encoderDeltaField, delta, positions, false);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
	// Pressing Enter in a number field applies the operation only when the panel validates.
	// Exceptions are printed and shown in an error dialog, and not passed on.
	if (e.getSource() instanceof StateFocusNumberTextField) {
	    if (validatePanel()) {
		try {
		    apply();
		} catch (Exception e1) {
		    e1.printStackTrace();
		    JOptionPane.showMessageDialog(this, e1.getMessage() == null ? e1.toString() : e1.getMessage(),
			    getTitle(), JOptionPane.ERROR_MESSAGE);
		}
	    }
	}
    }
}
