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
import fr.ixsario.numericalcomputing.fit.FitException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

/**
 * The clever average user macro dedicated to the HPLC Buffer. This macro
 * calls the cleverSelectHPLCBufferBisFrames method of the {@link CleverAverage}
 * class to compute indexes of spectra to use in the average.<br/>
 * <ul>
 * <li>This macro contains the following parameters:
 * <ul>
 * <li>The spectra input element representing the list of spectra used to
 * compute the average.</li>
 * <li>A {@link MacroInteractableSingle} representing a scalar double specifying
 * the MIN value used to select the range of spectra in the {@link CleverAverage} first call.</li>
 * <li>A {@link MacroInteractableSingle} representing a scalar double specifying the MAX value used 
 * to select the range of spectra in the {@link CleverAverage} first call.</li>
 * <li>A {@link MacroInteractableSingle} representing a scalar double specifying the percent for A0
 * for the first call.</li>
 * <li>A {@link MacroInteractableSingle} representing a scalar double specifying the MIN value used to select
 *  the range of spectra in the {@link CleverAverage} second call.</li>
 * <li>A {@link MacroInteractableSingle} representing a scalar double specifying the MAX value used 
 * to select the range of spectra in the {@link CleverAverage} second call.</li>
 * <li>A {@link MacroInteractableSingle} representing a scalar double specifying the percent for A0
 * for the second call.</li>
 * <li> A {@link MacroInteractableSingle} representing a scalar double specifying the standard deviation.</li>
 * </ul>
 * </li>
 * </ul>
 */
public class CleverAverageHPLCBufferBisMacro extends ACleverAverageMacro {

    /**
     * Message key for the label placed before the default value in every parameter description.
     */
    protected static final String DEFAULT_VALUE = "ImPro.Image.Macro.Parameter.Description.DefaultValue";

    /**
     * Macro name suffix
     */
    protected static final String MACRO_SUFFIX = "HPLCBuffer";


    /**
     * Look for the min bound of the first range of indexes to use in the average
     */
    protected static final String FIRST_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Min.Description";
    protected static final String FIRST_MIN_DISPLAY_NAME = "First Min : ";
    protected static final String FIRST_MIN_SHORT_NAME = "first min: ";
    /**
     * Used only as the displayed default. If the parameter has no value at run time, the min falls
     * back to the first scale point, not to this constant.
     */
    protected static final double FIRST_MIN_DEFAULT_VALUE = 0.01;

    /**
     * Look for the max bound of the first range of indexes to use in average
     */
    protected static final String FIRST_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Max.Description";
    protected static final String FIRST_MAX_DISPLAY_NAME = "First Max : ";
    protected static final String FIRST_MAX_SHORT_NAME = "first max: ";
    /**
     * Used only as the displayed default. If the parameter has no value at run time, the max falls
     * back to the last scale point.
     */
    protected static final double FIRST_MAX_DEFAULT_VALUE = 0.03;

    /**
     * Percentage of A0 for the first call.
     */
    protected static final String FIRST_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Ao.Percent.Description";
    protected static final String FIRST_A0_PERCENT_DISPLAY_NAME = "First A0 Percent : ";
    protected static final String FIRST_A0_PERCENT_SHORT_NAME = "first A0%: ";
    /**
     * Duplicated as the literal 2.0 fallback in computeSelectedIndexes, so change both together.
     */
    protected static final double FIRST_A0_PERCENT_DEFAULT_VALUE = 2.0;


    /**
     * Look for the min bound of the second range of indexes to use in the average
     */
    protected static final String SECOND_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Min.Description";
    protected static final String SECOND_MIN_DISPLAY_NAME = "Second Min : ";
    protected static final String SECOND_MIN_SHORT_NAME = "2nd min: ";
    protected static final double SECOND_MIN_DEFAULT_VALUE = 0.3;

    /**
     * Look for the max bound of the second range of indexes to use in average
     */
    protected static final String SECOND_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Max.Description";
    protected static final String SECOND_MAX_DISPLAY_NAME = "Second Max : ";
    protected static final String SECOND_MAX_SHORT_NAME = "2nd max: ";
    protected static final double SECOND_MAX_DEFAULT_VALUE = 0.5;

    /**
     * Percentage of A0 for the second call.
     */
    protected static final String SECOND_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Ao.Percent.Description";
    protected static final String SECOND_A0_PERCENT_DISPLAY_NAME = "Second A0 Percent : ";
    protected static final String SECOND_A0_PERCENT_SHORT_NAME = "2nd A0%: ";
    /**
     * Duplicated as the literal 4.0 fallback in computeSelectedIndexes, so change both together.
     */
    protected static final double SECOND_A0_PERCENT_DEFAULT_VALUE = 4.0;

    /**
     * Standard deviation.
     */
    protected static final String STD_DEV_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Standard.Deviation.Description";
    protected static final String STD_DEV_DISPLAY_NAME = "Standard Deviation : ";
    protected static final String STD_DEV_SHORT_NAME = "stdDev: ";
    /**
     * Duplicated as the literal 15.0 fallback in computeSelectedIndexes, so change both together.
     */
    protected static final double STD_DEV_DEFAULT_VALUE = 15.0;
  

    /**
     * Constructor. Call the parent's one, with hidden parameters.
     * @param applicationId the application id.
     * @param messageManager the message manager
     * @param userMacrosManager the {@link UserMacrosManager} that will contain this
     *            macro.
     * @param withChartBounds <code>true</code> if input chart contains
     *            x-axis bounds.
     */
    public CleverAverageHPLCBufferBisMacro(final String applicationId,
	    final MessageManager messageManager, final UserMacrosManager userMacrosManager, final boolean withChartBounds) {
    // Delegates with hiddenParameters set to true.
    this(applicationId, messageManager, userMacrosManager, withChartBounds, true);
    }

    /**
     * Constructor. Call the parent's one.
     * @param applicationId the application id.
     * @param messageManager the {@link MessageManager}
     * @param userMacrosManager the {@link UserMacrosManager} that will contain
     *            this macro.
     * @param withChartBounds <code>true</code> if input chart contains
     *            x-axis bounds.
     * @param hiddenParameters whether some parameters are hidden
     */
    public CleverAverageHPLCBufferBisMacro(final String applicationId,
	    final MessageManager messageManager, final UserMacrosManager userMacrosManager, 
	    final boolean withChartBounds, final boolean hiddenParameters) {
     super(applicationId, messageManager, userMacrosManager, withChartBounds, hiddenParameters);
	   
	    // Set after super so these names override whatever the parent constructor assigned.
	    inputShortName = "CA" + MACRO_SUFFIX;
	    resultSuffix = "CA" + MACRO_SUFFIX;
	    // Appends to the parent's resultName instead of replacing it.
	    resultName += MACRO_SUFFIX;
    }


    @Override
    protected int getCleverAverageIndex() {
	return 3;
    }
    /**
     * Slot 1 holds the first-range min, so only the first range is exposed as the min bound.
     */
    @Override
    public MacroInteractable<?> getMinBoundParameter() {
	return parameters[1];
    }

    /**
     * Slot 2 holds the first-range max, so only the first range is exposed as the max bound.
     */
    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
	return parameters[2];
    }

    @Override
    protected MacroInteractable<?>[] initCleverSelectParameters()
	    throws MacroCompatibilityException {
	// parameters
	// parameter 0 is for the spectra input
	double[] doubleParameters = new double[] { FIRST_MIN_DEFAULT_VALUE, // parameter 1
		FIRST_MAX_DEFAULT_VALUE, // parameter 2
		FIRST_A0_PERCENT_DEFAULT_VALUE, // parameter 3
		SECOND_MIN_DEFAULT_VALUE, // parameter 4
		SECOND_MAX_DEFAULT_VALUE, // parameter 5
		SECOND_A0_PERCENT_DEFAULT_VALUE, // parameter 6
		STD_DEV_DEFAULT_VALUE // parameter 7
	};
	boolean[] boolParameters = new boolean[] {
		true,
		false };
	// Only slot 0, the spectra input, is listed for hiding.
	int[] indexesParametersToHide = new int[] { 0 }; // hide the
								       // parameter 0
	// Manage default parameters
	double tabDefaultParam[] = initializeParameters(boolParameters, doubleParameters,
		indexesParametersToHide);

	// Defaults are consumed in the same order as doubleParameters (first min, first max, first
	// A0%, second min, second max, second A0%, std dev). Each builder must take the next value in
	// that sequence.
	int parameterIdx = 0;
	
	StringBuilder aParamFirstMinBuilder = new StringBuilder();
	// The description reads as "<description> <default-value label> <value>", for example "<first
	// min description> <label> 0.01".
	aParamFirstMinBuilder.append(messageManager.getMessage(FIRST_MIN_DESCRIPTION)).append(" ")
	.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(
		tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> firstMinParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamFirstMinBuilder.toString(), FIRST_MIN_SHORT_NAME, FIRST_MIN_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
	
	StringBuilder aParamFirstMaxBuilder = new StringBuilder();
	aParamFirstMaxBuilder.append(messageManager.getMessage(FIRST_MAX_DESCRIPTION)).append(" ")
	.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(
		tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> firstMaxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamFirstMaxBuilder.toString(), FIRST_MAX_SHORT_NAME, FIRST_MAX_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
	
	StringBuilder aParamFirstAoPercentBuilder = new StringBuilder();
	aParamFirstAoPercentBuilder.append(messageManager.getMessage(FIRST_A0_PERCENT_DESCRIPTION)).append(" ")
	.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(
		tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> firstPercentParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamFirstAoPercentBuilder.toString(), FIRST_A0_PERCENT_SHORT_NAME, FIRST_A0_PERCENT_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
	
	StringBuilder aParamSecondMinBuilder = new StringBuilder();
	aParamSecondMinBuilder.append(messageManager.getMessage(SECOND_MIN_DESCRIPTION)).append(" ")
	.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(
		tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> secondMinParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamSecondMinBuilder.toString(), SECOND_MIN_SHORT_NAME, SECOND_MIN_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
	
	StringBuilder aParamSecondMaxBuilder = new StringBuilder();
	aParamSecondMaxBuilder.append(messageManager.getMessage(SECOND_MAX_DESCRIPTION)).append(" ")
	.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(
		tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> secondMaxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamSecondMaxBuilder.toString(), SECOND_MAX_SHORT_NAME, SECOND_MAX_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
	
	StringBuilder aParamSecondAoPercentBuilder = new StringBuilder();
	aParamSecondAoPercentBuilder.append(messageManager.getMessage(SECOND_A0_PERCENT_DESCRIPTION)).append(" ")
	.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(
		tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> secondPercentParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamSecondAoPercentBuilder.toString(), SECOND_A0_PERCENT_SHORT_NAME, SECOND_A0_PERCENT_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
	
	StringBuilder aParamStandardDeviationBuilder = new StringBuilder();
	aParamStandardDeviationBuilder.append(messageManager.getMessage(STD_DEV_DESCRIPTION)).append(" ")
	.append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(
		tabDefaultParam[parameterIdx++]);
	MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
		aParamStandardDeviationBuilder.toString(), STD_DEV_SHORT_NAME,
		STD_DEV_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);
	
	// This order defines the parameter slots. Slot 0 is the input, and slots 1 to 7 are read by
	// index in computeSelectedIndexes, getMinBoundParameter and getMaxBoundParameter.
	return new MacroInteractable<?>[] { createSpectraInputElement(), 
		firstMinParameter, firstMaxParameter, firstPercentParameter, 
		secondMinParameter, secondMaxParameter, secondPercentParameter, standardDeviationParameter };
	}

    protected int[] computeSelectedIndexes(final double[] usableScale,
	    final double[][][] usableSpectra) throws MacroCompatibilityException {
	int[] result = null;

	// Starts at 1 because slot 0 holds the spectra input. Reading slots 1 to 7 in this order
	// relies on the array order returned by initCleverSelectParameters, so any reordering there
	// must be mirrored here.
	int parameterIdx = 1;
	if(usableScale != null && usableSpectra != null) {
		int firstMinIndex;
		int firstMaxIndex;
		double firstPercent;
		int secondMinIndex;
		int secondMaxIndex;
		double secondPercent;
		double standardDeviation;
		double firstMinValue;
		double fisrtMaxValue;
		double secondMinValue;
		double secondMaxValue;
		
		@SuppressWarnings("unchecked")
		MacroInteractableSingle<DoubleScalarMacroElement> firstMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
		if (firstMinMacroInteractable != null && 
			firstMinMacroInteractable.getValue() != null && 
			firstMinMacroInteractable.getValue().getValue() != null) {
			    final double firstMin = firstMinMacroInteractable.getValue().getValue().doubleValue();
			     firstMinValue = firstMin;
			    // The closest index to the first min value
			    firstMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, firstMin);
		} else {
			 // With no first min value, the range starts at the first scale point. An empty
			 // usableScale makes usableScale[0] throw ArrayIndexOutOfBoundsException.
			 firstMinIndex = 0;
			 firstMinValue = usableScale[firstMinIndex];
		}

		@SuppressWarnings("unchecked")
		MacroInteractableSingle<DoubleScalarMacroElement> firstMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
		if (firstMaxMacroInteractable != null && 
			firstMaxMacroInteractable.getValue() != null && 
			firstMaxMacroInteractable.getValue().getValue() != null) {
			    final double firstMax = firstMaxMacroInteractable.getValue().getValue().doubleValue();
			    fisrtMaxValue = firstMax;
			    // The closest index to the first max value
			    firstMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, firstMax);
		} else {
			 // With no first max value, the range ends at the last scale point. An empty scale
			 // gives index -1 and the next line throws.
			 firstMaxIndex = usableScale.length - 1;
			 fisrtMaxValue = usableScale[firstMaxIndex];
		}
		
		@SuppressWarnings("unchecked")
		MacroInteractableSingle<DoubleScalarMacroElement> firstPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
		if (firstPercentMacroInteractable != null && 
			firstPercentMacroInteractable.getValue() != null && 
			firstPercentMacroInteractable.getValue().getValue() != null) {
			    firstPercent = firstPercentMacroInteractable.getValue().getValue().doubleValue();
		} else {
		    firstPercent = FIRST_A0_PERCENT_DEFAULT_VALUE;
		}
			    
		@SuppressWarnings("unchecked")
		MacroInteractableSingle<DoubleScalarMacroElement> secondMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
		if (secondMinMacroInteractable != null && 
			secondMinMacroInteractable.getValue() != null && 
			secondMinMacroInteractable.getValue().getValue() != null) {
				final double secondMin = secondMinMacroInteractable.getValue().getValue().doubleValue();
				 secondMinValue = secondMin;
			    // The closest index to the second min value
			    secondMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, secondMin);
		} else {
			 secondMinIndex = 0;
			 secondMinValue = usableScale[secondMinIndex];
		}

		@SuppressWarnings("unchecked")
		MacroInteractableSingle<DoubleScalarMacroElement> secondMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
		if (secondMaxMacroInteractable != null && 
			secondMaxMacroInteractable.getValue() != null && 
			secondMaxMacroInteractable.getValue().getValue() != null) {
			    final double secondMax = secondMaxMacroInteractable.getValue().getValue().doubleValue();
			    secondMaxValue = secondMax;
			    // The closest index to the second max value
			    secondMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, secondMax);
		} else {
			 secondMaxIndex = usableScale.length - 1;
			 secondMaxValue = usableScale[secondMaxIndex];
		}
		
		@SuppressWarnings("unchecked")
		MacroInteractableSingle<DoubleScalarMacroElement> secondPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
		if (secondPercentMacroInteractable != null && 
			secondPercentMacroInteractable.getValue() != null && 
			secondPercentMacroInteractable.getValue().getValue() != null) {
			    secondPercent = secondPercentMacroInteractable.getValue().getValue().doubleValue();
		} else {
		    secondPercent = SECOND_A0_PERCENT_DEFAULT_VALUE;
		}
		
		@SuppressWarnings("unchecked")
		MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
		if (standardDeviationMacroInteractable != null && 
			standardDeviationMacroInteractable.getValue() != null && 
			standardDeviationMacroInteractable.getValue().getValue() != null) {
				standardDeviation = standardDeviationMacroInteractable.getValue().getValue().doubleValue();
		} else {
			standardDeviation = STD_DEV_DEFAULT_VALUE;
		}
		
		// When a bound parameter has no value, the value passed here is the scale value at the
		// fallback index rather than a user value. The macro name then records the actual scale
		// ends.
		updateMacroName(firstMinValue, fisrtMaxValue, firstPercent, 
			secondMinValue, secondMaxValue, secondPercent, standardDeviation);

		CleverAverage ca = new CleverAverage();
		result = ca.cleverSelectHPLCBufferBisFrames(firstMinIndex, firstMaxIndex, firstPercent, 
				secondMinIndex, secondMaxIndex, secondPercent, standardDeviation, usableScale, usableSpectra);
	} else {
	    // Reached only when at least one input is null, so this branch always throws and null is
	    // never returned from it. If both are null, the spectra message takes precedence.
	    if (usableSpectra == null) {
		throw new MacroCompatibilityException("Wrong spectra input");
	    } else if (usableScale == null) {
		throw new MacroCompatibilityException("Selected Scale not found on input spectra");
	    }
	}
	return result;
    }
    
    protected void updateMacroName(final double firstMinValue, final double fisrtMaxValue, final double firstPercent, 
	    final double secondMinValue, final double secondMaxValue, final double secondPercent, final double stdDeviation) {
	// Appends to the current macro text rather than rebuilding it, so each run adds another full
	// set of values. With the defaults, the added text is " first min: 0.01 first max: 0.03 first
	// A0%: 2.0 2nd min: 0.3 2nd max: 0.5 2nd A0%: 4.0 stdDev: 15.0".
	final StringBuilder sb = new StringBuilder(macro);
	// Short names serve as labels in the macro text, so renaming them changes the produced macro
	// strings.
	sb.append(" ").append(FIRST_MIN_SHORT_NAME);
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
    protected int[] computeSelectedIndexes(final IndexedSpectrum usableScaleSpectrum,
	    final IndexedSpectrum[][] usableSpectra) throws MacroCompatibilityException, FitException {
	// The scale comes from the scale spectrum. If it is null, this method throws below instead of
	// computing indexes.
	double[] usableScale = ImProUtils.getSpectrum(usableScaleSpectrum);
	double[][][] spectraToUse = null;
	if (usableScale != null && usableSpectra != null) {
	    spectraToUse = new double[usableSpectra.length][][];
	    String[][] spectraNameToUse = new String[usableSpectra.length][];
	    // 7 parameter slots per spectra group
	    int[][][] fitParam = new int[usableSpectra.length][7][];
	    int[][] param;
	    
	    // scale
	    int[] scaleParam = usableScaleSpectrum == null ? new int[] { -1 } 
	    : new int[]{ 0, usableScaleSpectrum.getIndex() };

	    int[] minParam = new int[]{ 1 };

	    int[] maxParam = new int[] { 2 };
	    
	    int[] i0Param = new int[] { -1 };
	    
	    int[] rgParam = new int[]{ 3 };
	    
	    for (int i = 0, n = usableSpectra.length; i < n; i++) {
		IndexedSpectrum[] spectrumArray = usableSpectra[i];
		param = fitParam[i];
		
		// spectrum scale
		param[0] = scaleParam;
		
		param[2] = minParam;
		param[3] = maxParam;
		param[4] = i0Param;		    		
		param[5] = rgParam;
		
		
		// When a whole group is null, spectraToUse[i] stays null for that group.
		if (spectrumArray != null) {
		    double[][] spectrumList = new double[spectrumArray.length][];
		    int[] spectrumIndexList = new int[spectrumArray.length];
		    String[] spectrumNameList = new String[spectrumArray.length];
		    IndexedSpectrum spectrum;
		    int index;
		    for (int j = 0, nbValues = spectrumArray.length; j < nbValues; j++) {
			spectrum = spectrumArray[j];
			// A null spectrum leaves spectrumList[j] null and is recorded with index -1 and a null
			// name.
			if (spectrum == null) {
			    index = -1;
			} else {
			    spectrumList[j] = spectrum.getSpectrum();
			    index = spectrum.getIndex();
			}
			int[] spectrumParam = new int[]{ 0, index };
			// Each iteration overwrites the slot for its parity, so only the last even and the
			// last odd spectrum remain. With 5 spectra, param[1] comes from j = 4 and param[6]
			// from j = 3.
			if (j % 2 == 0) { // even positions
			    param[1] = spectrumParam;

			} else { // odd positions
				param[6] = spectrumParam;
			}
			spectrumIndexList[j] = index;
			spectrumNameList[j] = spectrum == null ? null : spectrum.getName();
		    }
		    spectraToUse[i] = spectrumList;
		    spectraNameToUse[i] = spectrumNameList;
		}
	    }
	    // Delegates to the array-based overload with only the scale and the spectra values. A
	    // group whose array was null is passed as a null entry.
	    return computeSelectedIndexes(usableScale, spectraToUse);
	} else {
	    // Also thrown when only the scale is missing, so this path never uses the "Selected Scale
	    // not found" message.
	    throw new MacroCompatibilityException("Wrong spectra input");
	}
    }
    
    @Override
    protected String buildMacroName() {
	return "CleverAverageHPLCBuffer";
    }

}
