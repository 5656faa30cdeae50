/*
 * Builds a clever-average macro whose settings are a spectra input plus seven numeric values: min,
 * max and A0 percent for a first and a second range, and a standard deviation. It turns those
 * settings into selected frame indexes. The overriding computeSelectedIndexes entry point passes
 * indexed spectra to adaptComput, which unpacks them into raw arrays and calls the array overload.
 * That overload reads the settings by position from the shared parameters array, appends them to
 * the macro text and delegates the selection to CleverAverage. The slot order built in
 * initCleverSelectParameters is relied on by the bound getters and by the sequential reads, so all
 * three must change together.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.data.IndexedSpectrum;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.CleverAverage;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

public class CleverAverageBatchBufferBisMacro extends ACleverAverageMacro {

    /**
     * Message key resolved through messageManager and inserted between each parameter description
     * and its default value.
     */
    protected static final String DEFAULT_VALUE = "ImPro.Image.Macro.Parameter.Description.DefaultValue";

    /**
     * Shared by the constructor to derive the input short name, result suffix and result name. For
     * example, inputShortName becomes "CABatchBuffer".
     */
    protected static final String MACRO_SUFFIX = "BatchBuffer";

    protected static final String FIRST_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Min.Description";
    /**
     * The display names are the labels shown to the user. The short names below are also reused by
     * updateMacroName as prefixes in the macro text.
     */
    protected static final String FIRST_MIN_DISPLAY_NAME = "First Min : ";
    protected static final String FIRST_MIN_SHORT_NAME = "first min: ";
    /**
     * The seven *_DEFAULT_VALUE constants are used twice: as the defaults array handed to
     * initializeParameters, and as the fallbacks for percent and standard deviation when a
     * parameter has no value.
     */
    protected static final double FIRST_MIN_DEFAULT_VALUE = 0.3;

    protected static final String FIRST_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Max.Description";
    protected static final String FIRST_MAX_DISPLAY_NAME = "First Max : ";
    protected static final String FIRST_MAX_SHORT_NAME = "first max: ";
    protected static final double FIRST_MAX_DEFAULT_VALUE = 0.5;

    protected static final String FIRST_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Ao.Percent.Description";
    protected static final String FIRST_A0_PERCENT_DISPLAY_NAME = "First A0 Percent : ";
    protected static final String FIRST_A0_PERCENT_SHORT_NAME = "first A0%: ";
    protected static final double FIRST_A0_PERCENT_DEFAULT_VALUE = 4;

    protected static final String SECOND_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Min.Description";
    protected static final String SECOND_MIN_DISPLAY_NAME = "Second Min : ";
    protected static final String SECOND_MIN_SHORT_NAME = "2nd min: ";
    protected static final double SECOND_MIN_DEFAULT_VALUE = 0.01;

    protected static final String SECOND_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Max.Description";
    protected static final String SECOND_MAX_DISPLAY_NAME = "Second Max : ";
    protected static final String SECOND_MAX_SHORT_NAME = "2nd max: ";
    protected static final double SECOND_MAX_DEFAULT_VALUE = 0.015;

    protected static final String SECOND_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Ao.Percent.Description";
    protected static final String SECOND_A0_PERCENT_DISPLAY_NAME = "Second A0 Percent : ";
    protected static final String SECOND_A0_PERCENT_SHORT_NAME = "2nd A0%: ";
    protected static final double SECOND_A0_PERCENT_DEFAULT_VALUE = 2;

    protected static final String STD_DEV_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Standard.Deviation.Description";
    protected static final String STD_DEV_DISPLAY_NAME = "Standard Deviation : ";
    protected static final String STD_DEV_SHORT_NAME = "stdDev: ";
    protected static final double STD_DEV_DEFAULT_VALUE = 15;

    public CleverAverageBatchBufferBisMacro(final String applicationId, final MessageManager messageManager,
	    final UserMacrosManager userMacrosManager, final boolean withChartBounds) {
	// Delegates with hiddenParameters set to true.
	this(applicationId, messageManager, userMacrosManager, withChartBounds, true);
    }

    public CleverAverageBatchBufferBisMacro(final String applicationId, final MessageManager messageManager,
	    final UserMacrosManager userMacrosManager, final boolean withChartBounds, boolean hiddenParameters) {
	super(applicationId, messageManager, userMacrosManager, withChartBounds, hiddenParameters);
	// These run after super(...), so they replace whatever the superclass set. resultName is
	// extended rather than replaced.
	inputShortName = "CA" + MACRO_SUFFIX;
	resultSuffix = "CA" + MACRO_SUFFIX;
	resultName += MACRO_SUFFIX;
    }

    @Override
    protected int getCleverAverageIndex() {
	return 1;
    }

    @Override
    public MacroInteractable<?> getMinBoundParameter() {
	// Slot 1 holds the first-range min, because slot 0 is the spectra input element created in
	// initCleverSelectParameters.
	return parameters[1];
    }

    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
	// Slot 2 holds the first-range max. The second range's bounds, in slots 4 and 5, are not
	// exposed here.
	return parameters[2];
    }

    @Override
    protected MacroInteractable<?>[] initCleverSelectParameters() throws MacroCompatibilityException {
	MacroInteractable<?>[] result = null;

	// The order here fixes the order of tabDefaultParam as read below. Each builder consumes one
	// entry through parameterIdx++, so reordering this array without reordering the builders would
	// attach the wrong default to a label.
	double[] doubleParameters = new double[] { FIRST_MIN_DEFAULT_VALUE, FIRST_MAX_DEFAULT_VALUE,
		FIRST_A0_PERCENT_DEFAULT_VALUE, SECOND_MIN_DEFAULT_VALUE, SECOND_MAX_DEFAULT_VALUE,
		SECOND_A0_PERCENT_DEFAULT_VALUE, STD_DEV_DEFAULT_VALUE };
	boolean[] boolParameters = new boolean[] { true, false };
	int[] indexesParametersToHide = new int[] { 0 };
	// The returned array is indexed in the same order as doubleParameters, and its entries are
	// what the descriptions display as defaults.
	double[] tabDefaultParam = initializeParameters(boolParameters, doubleParameters, indexesParametersToHide);
	int parameterIdx = 0;

	StringBuilder aParamFirstMinBuilder = new StringBuilder();
	// The description text is the localized description, a space, the localized default-value
	// label, a space and the default. For example, this gives "<first min text> <default label>
	// 0.3" when tabDefaultParam[0] is 0.3.
	aParamFirstMinBuilder.append(messageManager.getMessage(FIRST_MIN_DESCRIPTION)).append(" ")
		.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
		.append(tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> firstMinParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamFirstMinBuilder.toString(), FIRST_MIN_SHORT_NAME, FIRST_MIN_DISPLAY_NAME,
		MacroElementType.SCALAR_FLOAT);

	StringBuilder aParamFirstMaxBuilder = new StringBuilder();
	aParamFirstMaxBuilder.append(messageManager.getMessage(FIRST_MAX_DESCRIPTION)).append(" ")
		.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
		.append(tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> firstMaxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamFirstMaxBuilder.toString(), FIRST_MAX_SHORT_NAME, FIRST_MAX_DISPLAY_NAME,
		MacroElementType.SCALAR_FLOAT);

	StringBuilder aParamFirstAoPercentBuilder = new StringBuilder();
	aParamFirstAoPercentBuilder.append(messageManager.getMessage(FIRST_A0_PERCENT_DESCRIPTION)).append(" ")
		.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
		.append(tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> firstPercentParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamFirstAoPercentBuilder.toString(), FIRST_A0_PERCENT_SHORT_NAME, FIRST_A0_PERCENT_DISPLAY_NAME,
		MacroElementType.SCALAR_FLOAT);

	StringBuilder aParamSecondMinBuilder = new StringBuilder();
	aParamSecondMinBuilder.append(messageManager.getMessage(SECOND_MIN_DESCRIPTION)).append(" ")
		.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
		.append(tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> secondMinParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamSecondMinBuilder.toString(), SECOND_MIN_SHORT_NAME, SECOND_MIN_DISPLAY_NAME,
		MacroElementType.SCALAR_FLOAT);

	StringBuilder aParamSecondMaxBuilder = new StringBuilder();
	aParamSecondMaxBuilder.append(messageManager.getMessage(SECOND_MAX_DESCRIPTION)).append(" ")
		.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
		.append(tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> secondMaxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamSecondMaxBuilder.toString(), SECOND_MAX_SHORT_NAME, SECOND_MAX_DISPLAY_NAME,
		MacroElementType.SCALAR_FLOAT);

	StringBuilder aParamSecondAoPercentBuilder = new StringBuilder();
	aParamSecondAoPercentBuilder.append(messageManager.getMessage(SECOND_A0_PERCENT_DESCRIPTION)).append(" ")
		.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
		.append(tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> secondPercentParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamSecondAoPercentBuilder.toString(), SECOND_A0_PERCENT_SHORT_NAME, SECOND_A0_PERCENT_DISPLAY_NAME,
		MacroElementType.SCALAR_FLOAT);

	StringBuilder aParamStandardDeviationBuilder = new StringBuilder();
	aParamStandardDeviationBuilder.append(messageManager.getMessage(STD_DEV_DESCRIPTION)).append(" ")
		.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
		.append(tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamStandardDeviationBuilder.toString(), STD_DEV_SHORT_NAME, STD_DEV_DISPLAY_NAME,
		MacroElementType.SCALAR_FLOAT);

	// The final slot layout is: 0 spectra input, 1 first min, 2 first max, 3 first A0 percent, 4
	// second min, 5 second max, 6 second A0 percent, 7 standard deviation. computeSelectedIndexes
	// reads slots 1 to 7 in exactly this order.
	result = new MacroInteractable<?>[] { createSpectraInputElement(), firstMinParameter,
		firstMaxParameter, firstPercentParameter, secondMinParameter, secondMaxParameter, secondPercentParameter,
		standardDeviationParameter };
	return result;
    }

    /**
     * Turns the seven parameter values into scale indexes and scalars, records them in the macro
     * text, and returns the indexes chosen by CleverAverage. The method throws when either input
     * is null.
     */
    protected int[] computeSelectedIndexes(double[] usableScale, double[][][] usableSpectra) throws MacroCompatibilityException {
	int[] result = null;
	// Starts at 1 to skip the spectra input in slot 0. Each read below advances it by one, so the
	// reads must stay in slot order.
	int parameterIdx = 1;
	// Both inputs must be non-null to compute. When both are null, the spectra message is the one
	// thrown, because that branch is tested first.
	if ((usableScale != null) && (usableSpectra != null)) {

	    // first min
	    double firstMinValue;
	    int firstMinIndex;
	    @SuppressWarnings("unchecked")
	    MacroInteractableSingle<DoubleScalarMacroElement> firstMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
	    // Falls back when the parameter, its element or its boxed value is null. A missing min
	    // selects index 0, so usableScale needs at least one element in that case.
	    if ((firstMinMacroInteractable == null) || (firstMinMacroInteractable.getValue() == null)
		    || (firstMinMacroInteractable.getValue().getValue() == null)) {
		firstMinIndex = 0;
		firstMinValue = usableScale[firstMinIndex];
	    } else {
		firstMinValue = firstMinMacroInteractable.getValue().getValue().doubleValue();
		// The min bound is converted to an index with the "superior" lookup, while max bounds use
		// the "inferior" one. The raw value, not the scale value at the index, is what later goes
		// into the macro text.
		firstMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, firstMinValue);
	    }

	    // first max
	    double firstMaxValue;
	    int firstMaxIndex;
	    @SuppressWarnings("unchecked")
	    MacroInteractableSingle<DoubleScalarMacroElement> firstMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
	    if ((firstMaxMacroInteractable == null) || (firstMaxMacroInteractable.getValue() == null)
		    || (firstMaxMacroInteractable.getValue().getValue() == null)) {
		// A missing max selects the last scale index, so the range spans the whole scale when both
		// bounds are missing.
		firstMaxIndex = usableScale.length - 1;
		firstMaxValue = usableScale[firstMaxIndex];
	    } else {
		firstMaxValue = firstMaxMacroInteractable.getValue().getValue().doubleValue();
		firstMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, firstMaxValue);
	    }

	    // first percent
	    double firstPercent;
	    @SuppressWarnings("unchecked")
	    MacroInteractableSingle<DoubleScalarMacroElement> firstPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
	    if ((firstPercentMacroInteractable == null) || (firstPercentMacroInteractable.getValue() == null)
		    || (firstPercentMacroInteractable.getValue().getValue() == null)) {
		// Percent and standard deviation have no scale to snap to, so a missing value falls back
		// straight to the class constant. Here that gives 4.0.
		firstPercent = FIRST_A0_PERCENT_DEFAULT_VALUE;
	    } else {
		firstPercent = firstPercentMacroInteractable.getValue().getValue().doubleValue();
	    }

	    // second min
	    double secondMinValue;
	    int secondMinIndex;
	    @SuppressWarnings("unchecked")
	    MacroInteractableSingle<DoubleScalarMacroElement> secondMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
	    if ((secondMinMacroInteractable == null) || (secondMinMacroInteractable.getValue() == null)
		    || (secondMinMacroInteractable.getValue().getValue() == null)) {
		// The second range uses the same fallbacks as the first: index 0 for min and the last
		// index for max.
		secondMinIndex = 0;
		secondMinValue = usableScale[secondMinIndex];
	    } else {
		secondMinValue = secondMinMacroInteractable.getValue().getValue().doubleValue();
		secondMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, secondMinValue);
	    }

	    // second max
	    double secondMaxValue;
	    int secondMaxIndex;
	    @SuppressWarnings("unchecked")
	    MacroInteractableSingle<DoubleScalarMacroElement> secondMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
	    if ((secondMaxMacroInteractable == null) || (secondMaxMacroInteractable.getValue() == null)
		    || (secondMaxMacroInteractable.getValue().getValue() == null)) {
		secondMaxIndex = usableScale.length - 1;
		secondMaxValue = usableScale[secondMaxIndex];
	    } else {
		secondMaxValue = secondMaxMacroInteractable.getValue().getValue().doubleValue();
		secondMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, secondMaxValue);
	    }

	    // Second percent
	    double secondPercent;
	    @SuppressWarnings("unchecked")
	    MacroInteractableSingle<DoubleScalarMacroElement> secondPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
	    if ((secondPercentMacroInteractable == null) || (secondPercentMacroInteractable.getValue() == null)
		    || (secondPercentMacroInteractable.getValue().getValue() == null)) {
		secondPercent = SECOND_A0_PERCENT_DEFAULT_VALUE;
	    } else {
		secondPercent = secondPercentMacroInteractable.getValue().getValue().doubleValue();
	    }

	    // Standard deviation
	    double standardDeviation;
	    @SuppressWarnings("unchecked")
	    MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
	    if ((standardDeviationMacroInteractable == null) || (standardDeviationMacroInteractable.getValue() == null)
		    || (standardDeviationMacroInteractable.getValue().getValue() == null)) {
		standardDeviation = STD_DEV_DEFAULT_VALUE;
	    } else {
		standardDeviation = standardDeviationMacroInteractable.getValue().getValue().doubleValue();
	    }

	    // This runs before the selection, so the macro text records the values even if
	    // CleverAverage then fails.
	    this.updateMacroName(firstMinValue, firstMaxValue, firstPercent, secondMinValue, secondMaxValue,
		    secondPercent, standardDeviation);
	    CleverAverage ca = new CleverAverage();
	    // Indexes and raw values are passed together with the scale and spectra. The indexes come
	    // from the lookups above, or from the 0 and last-index fallbacks.
	    result = ca.cleverSelectBatchBufferBisFrames(firstMinIndex, firstMaxIndex, firstPercent, secondMinIndex,
		    secondMaxIndex, secondPercent, standardDeviation, usableScale, usableSpectra);
	} else if (usableSpectra == null) {
	    throw new MacroCompatibilityException("Wrong spectra input");
	} else if (usableScale == null) {
	    throw new MacroCompatibilityException("Selected Scale not found on input spectra");
	}
	return result;
    }

    /**
     * Converts indexed spectra to plain arrays so the array overload can run. The first dimension
     * of spectraToUse matches usableSpectra group by group.
     */
    protected int[] adaptComput(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra)
	    throws MacroCompatibilityException {
	// The scale is extracted before the null check, so that check covers both a null result from
	// ImProUtils.getSpectrum and a null spectra argument.
	double[] usableScale = ImProUtils.getSpectrum(usableScaleSpectrum);
	double[][][] spectraToUse = null;
	if ((usableScale != null) && (usableSpectra != null)) {
	    spectraToUse = new double[usableSpectra.length][][];
	    String[][] spectraNameToUse = new String[usableSpectra.length][];
	    int[][][] fitParam = new int[usableSpectra.length][7][];
	    // When no scale spectrum is given, the descriptor holds only -1. Otherwise it holds 0 and
	    // the spectrum's index.
	    int[] scaleParam = usableScaleSpectrum == null ? new int[] { -1 }
	            : new int[] { 0, usableScaleSpectrum.getIndex() };
	    int[] minParam = new int[] { 1 };
	    int[] maxParam = new int[] { 2 };
	    int[] i0Param = new int[] { -1 };
	    int[] rgParam = new int[] { 3 };
	    // Every group gets the same shared scale, min, max, i0 and rg descriptor arrays, so they
	    // must not be modified per group.
	    for (int i = 0; i < usableSpectra.length; i++) {
		IndexedSpectrum[] spectrumArray = usableSpectra[i];
		int[][] param = fitParam[i];
		param[0] = scaleParam;
		param[2] = minParam;
		param[3] = maxParam;
		param[4] = i0Param;
		param[5] = rgParam;
		// A null group leaves its row in spectraToUse null, and that null reaches
		// computeSelectedIndexes unchanged.
		if (spectrumArray != null) {
		    double[][] spectrumList = new double[spectrumArray.length][];
		    int[] spectrumIndexList = new int[spectrumArray.length];
		    String[] spectrumNameList = new String[spectrumArray.length];
		    for (int j = 0; j < spectrumArray.length; j++) {
			IndexedSpectrum spectrum = spectrumArray[j];
			int index;
			// A null spectrum keeps a null entry in spectrumList and records index -1, so
			// positions stay aligned with the input array.
			if (spectrum == null) {
			    index = -1;
			} else {
			    spectrumList[j] = spectrum.getSpectrum();
			    index = spectrum.getIndex();
			}
			int[] spectrumParam = new int[] { 0, index };

			// even spectra go to slot 1, odd ones to slot 6
			if (j % 2 == 0) {
			    // Each assignment overwrites the previous one. After the loop, slot 1 holds the
			    // last even-position spectrum and slot 6 the last odd-position one. For example,
			    // with three spectra, slot 1 gets j=2 and slot 6 gets j=1.
			    param[1] = spectrumParam;
			} else {
			    param[6] = spectrumParam;
			}
			spectrumIndexList[j] = index;
			spectrumNameList[j] = spectrum == null ? null : spectrum.getName();
		    }
		    spectraToUse[i] = spectrumList;
		    spectraNameToUse[i] = spectrumNameList;
		}
	    }
	    // Only the raw scale and spectra are passed on. Within this method, the null checks in the
	    // array overload cannot fail here because spectraToUse is always allocated.
	    return computeSelectedIndexes(usableScale, spectraToUse);
	} else {
	    throw new MacroCompatibilityException("Wrong spectra input");
	}
    }

    /**
     * Appends each value with its short-name prefix to the current macro text. Because it builds
     * on the existing value, every call extends macro further.
     */
    protected void updateMacroName(double firstMinValue, double fisrtMaxValue, double firstPercent,
	    double secondMinValue, double secondMaxValue, double secondPercent, double stdDeviation) {
	StringBuilder sb = new StringBuilder(macro);
	sb.append(" ").append(FIRST_MIN_SHORT_NAME);
	// %s on a double prints the Double.toString form. For example, the default 4 prints as "4.0",
	// giving " first A0%: 4.0".
	sb.append(String.format("%s", firstMinValue));
	sb.append(" ").append(FIRST_MAX_SHORT_NAME);
	sb.append(String.format("%s", fisrtMaxValue));
	sb.append(" ").append(FIRST_A0_PERCENT_SHORT_NAME);
	sb.append(String.format("%s", firstPercent));
	sb.append(" ").append(SECOND_MIN_SHORT_NAME);
	sb.append(String.format("%s", secondMinValue));
	sb.append(" ").append(SECOND_MAX_SHORT_NAME);
	sb.append(String.format("%s", secondMaxValue));
	sb.append(" ").append(SECOND_A0_PERCENT_SHORT_NAME);
	sb.append(String.format("%s", secondPercent));
	sb.append(" ").append(STD_DEV_SHORT_NAME);
	sb.append(String.format("%s", stdDeviation));
	macro = sb.toString();
    }

    @Override
    protected int[] computeSelectedIndexes(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra)
	    throws MacroCompatibilityException {
	// This is the indexed-spectra entry point. All real work goes through adaptComput and then the
	// array overload.
	return adaptComput(usableScaleSpectrum, usableSpectra);
    }

    @Override
    protected String buildMacroName() {
	// A fixed name that does not depend on any parameter value.
	return "CleverAverageBatchBuffer";
    }

}
