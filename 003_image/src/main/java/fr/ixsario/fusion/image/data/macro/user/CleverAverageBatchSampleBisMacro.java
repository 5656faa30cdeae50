/*
 * Configures and runs a clever-average frame selection over batches of spectra, driven by three
 * min/max/percent triplets plus a standard deviation. initCleverSelectParameters builds the
 * parameter array: a spectra input in slot 0 and ten scalar parameters in slots 1 to 10. The
 * IndexedSpectrum overload of computeSelectedIndexes unpacks indexed spectra into raw arrays and
 * hands them to the double-array overload. That overload reads the ten values from the same slots,
 * turns each min/max into a scale index, records the values in the macro text and calls
 * CleverAverage.cleverSelectBatchSampleBisFrames. The slot order is shared by
 * initCleverSelectParameters, the bound getters and computeSelectedIndexes, so parameters must be
 * initialised before any selection runs.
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
import fr.ixsario.numericalcomputing.fit.FitException;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

/**
 * Every parameter below has four constants: a message key for the description, a display name, a
 * short name and a default. The short name prefixes the value in the macro text built by
 * updateMacroName.
 */
public class CleverAverageBatchSampleBisMacro extends ACleverAverageMacro {
    /**
     * Message key resolved through messageManager and placed between each parameter's description
     * and its default value.
     */
    protected static final String DEFAULT_VALUE="ImPro.Image.Macro.Parameter.Description.DefaultValue";
    /**
     * Appended to the inherited resultName in the constructor.
     */
    private static final String MACRO_SUFFIX = "BatchSample";

    protected static final String FIRST_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Min.Description";
    protected static final String FIRST_MIN_DISPLAY_NAME = "First Min : ";
    protected static final String FIRST_MIN_SHORT_NAME = "first min: ";
    /**
     * Only handed to initializeParameters for the description text. When the parameter is empty at
     * selection time, the first min bound falls back to the first scale sample, not to this value.
     */
    protected static final double FIRST_MIN_DEFAULT_VALUE = 0.3;

    protected static final String FIRST_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Max.Description";
    protected static final String FIRST_MAX_DISPLAY_NAME = "First Max : ";
    protected static final String FIRST_MAX_SHORT_NAME = "first max: ";
    /**
     * As with the min default, an empty first max parameter falls back to the last scale sample,
     * not to 0.5.
     */
    protected static final double FIRST_MAX_DEFAULT_VALUE = 0.5;

    protected static final String FIRST_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Ao.Percent.Description";
    protected static final String FIRST_A0_PERCENT_DISPLAY_NAME = "First A0 Percent : ";
    protected static final String FIRST_A0_PERCENT_SHORT_NAME = "first A0%: ";
    /**
     * Used twice: in the description defaults, and as the fallback in computeSelectedIndexes when
     * the parameter holds no value.
     */
    protected static final double FIRST_A0_PERCENT_DEFAULT_VALUE = 4.0;

    protected static final String SECOND_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Min.Description";
    protected static final String SECOND_MIN_DISPLAY_NAME = "Second Min : ";
    protected static final String SECOND_MIN_SHORT_NAME = "2nd min: ";
    protected static final double SECOND_MIN_DEFAULT_VALUE = 0.015;

    protected static final String SECOND_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Max.Description";
    protected static final String SECOND_MAX_DISPLAY_NAME = "Second Max : ";
    protected static final String SECOND_MAX_SHORT_NAME = "2nd max: ";
    protected static final double SECOND_MAX_DEFAULT_VALUE = 0.03;

    protected static final String SECOND_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Ao.Percent.Description";
    protected static final String SECOND_A0_PERCENT_DISPLAY_NAME = "Second A0 Percent : ";
    protected static final String SECOND_A0_PERCENT_SHORT_NAME = "2nd A0%: ";
    /**
     * Fallback value for the second percent when its parameter is empty.
     */
    protected static final double SECOND_A0_PERCENT_DEFAULT_VALUE = 2.0;

    protected static final String THIRD_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Third.Min.Description";
    protected static final String THIRD_MIN_DISPLAY_NAME = "Third Min : ";
    protected static final String THIRD_MIN_SHORT_NAME = "3rd min: ";
    protected static final double THIRD_MIN_DEFAULT_VALUE = 0.01;

    protected static final String THIRD_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Third.Max.Description";
    protected static final String THIRD_MAX_DISPLAY_NAME = "Third Max : ";
    protected static final String THIRD_MAX_SHORT_NAME = "3rd max: ";
    protected static final double THIRD_MAX_DEFAULT_VALUE = 0.015;

    protected static final String THIRD_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Third.Ao.Percent.Description";
    protected static final String THIRD_A0_PERCENT_DISPLAY_NAME = "Third A0 Percent : ";
    protected static final String THIRD_A0_PERCENT_SHORT_NAME = "3rd A0%: ";
    /**
     * Fallback value for the third percent when its parameter is empty.
     */
    protected static final double THIRD_A0_PERCENT_DEFAULT_VALUE = 2.0;

    protected static final String STD_DEV_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Standard.Deviation.Description";
    protected static final String STD_DEV_DISPLAY_NAME = "Standard Deviation : ";
    protected static final String STD_DEV_SHORT_NAME = "stdDev: ";
    /**
     * Fallback value for the standard deviation when its parameter is empty, and also its
     * description default.
     */
    protected static final double STD_DEV_DEFAULT_VALUE = 15.0;
    /**
     * Convenience constructor that always passes hiddenParameters as true.
     */
    public CleverAverageBatchSampleBisMacro(String applicationId, MessageManager messageManager,
            UserMacrosManager userMacrosManager, boolean withChartBounds) {
        this(applicationId, messageManager, userMacrosManager, withChartBounds, true);
    }
	
	public CleverAverageBatchSampleBisMacro(String applicationId, MessageManager messageManager,
			UserMacrosManager userMacrosManager, boolean withChartBounds, boolean hiddenParameters) {
		super(applicationId, messageManager, userMacrosManager, withChartBounds,
				hiddenParameters);
		// Set after super returns, so these values replace whatever the base constructor put in
		// the inherited fields.
		inputShortName = "CABatchSample";
        resultSuffix = "CABatchSample";

		// Extends the resultName left by the base constructor; it does not replace it. For
		// example, a base name "R" becomes "RBatchSample".
		resultName = resultName + MACRO_SUFFIX;
	}
	
	@Override
	protected int getCleverAverageIndex() {
		return 2;
	}

	@Override
	public MacroInteractable<?> getMinBoundParameter() {
		// Slot 1 holds the first-min parameter built in initCleverSelectParameters, so the min
		// bound comes from the first triplet only. Reordering that array would change this bound
		// silently.
		return parameters[1];
	}

	@Override
	public MacroInteractable<?> getMaxBoundParameter() {
		// Slot 2 holds the first-max parameter, paired with the min bound above.
		return parameters[2];
	}
	
	@Override
	protected MacroInteractable<?>[] initCleverSelectParameters() throws MacroCompatibilityException {
        // The order here must match the order in which parameterIdx consumes tabDefaultParam
        // below: three triplets, then the standard deviation.
        double[] doubleParameters = {FIRST_MIN_DEFAULT_VALUE, FIRST_MAX_DEFAULT_VALUE, FIRST_A0_PERCENT_DEFAULT_VALUE,
                SECOND_MIN_DEFAULT_VALUE, SECOND_MAX_DEFAULT_VALUE, SECOND_A0_PERCENT_DEFAULT_VALUE,
                THIRD_MIN_DEFAULT_VALUE, THIRD_MAX_DEFAULT_VALUE, THIRD_A0_PERCENT_DEFAULT_VALUE,
                STD_DEV_DEFAULT_VALUE};
        // Passed unchanged to initializeParameters together with the defaults and the hide list.
        boolean[] boolParameters = {true, false};
        int[] indexesParametersToHide = {0};
		// Read sequentially below, so it must hold at least ten entries or the tenth parameter
		// throws.
		double[] tabDefaultParam = initializeParameters(boolParameters, doubleParameters, indexesParametersToHide);
		
		// The post-increments in each builder step through tabDefaultParam in the order of
		// doubleParameters, from 0 up to 9.
		int parameterIdx = 0;
        StringBuilder aParamFirstMinBuilder = new StringBuilder();
        // Text is description, space, default label, space, number. StringBuilder.append(double)
        // prints a default of 0.3 as "0.3".
        aParamFirstMinBuilder.append(messageManager.getMessage(FIRST_MIN_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        // Constructor arguments are description, short name and display name, in that order. All
        // ten parameters are SCALAR_FLOAT.
        MacroInteractableSingle<DoubleScalarMacroElement> firstMinParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamFirstMinBuilder.toString(), FIRST_MIN_SHORT_NAME, FIRST_MIN_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        StringBuilder aParamFirstMaxBuilder = new StringBuilder();
        aParamFirstMaxBuilder.append(messageManager.getMessage(FIRST_MAX_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> firstMaxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamFirstMaxBuilder.toString(), FIRST_MAX_SHORT_NAME, FIRST_MAX_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        StringBuilder aParamFirstAoPercentBuilder = new StringBuilder();
        aParamFirstAoPercentBuilder.append(messageManager.getMessage(FIRST_A0_PERCENT_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> firstPercentParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamFirstAoPercentBuilder.toString(), FIRST_A0_PERCENT_SHORT_NAME, FIRST_A0_PERCENT_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // The second triplet follows the same pattern and consumes entries 3 to 5.
        StringBuilder aParamSecondMinBuilder = new StringBuilder();
        aParamSecondMinBuilder.append(messageManager.getMessage(SECOND_MIN_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> secondMinParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamSecondMinBuilder.toString(), SECOND_MIN_SHORT_NAME, SECOND_MIN_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        StringBuilder aParamSecondMaxBuilder = new StringBuilder();
        aParamSecondMaxBuilder.append(messageManager.getMessage(SECOND_MAX_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> secondMaxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamSecondMaxBuilder.toString(), SECOND_MAX_SHORT_NAME, SECOND_MAX_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        StringBuilder aParamSecondAoPercentBuilder = new StringBuilder();
        aParamSecondAoPercentBuilder.append(messageManager.getMessage(SECOND_A0_PERCENT_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> secondPercentParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamSecondAoPercentBuilder.toString(), SECOND_A0_PERCENT_SHORT_NAME, SECOND_A0_PERCENT_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // The third triplet consumes entries 6 to 8.
        StringBuilder aParamThirdMinBuilder = new StringBuilder();
        aParamThirdMinBuilder.append(messageManager.getMessage(THIRD_MIN_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> thirdMinParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamThirdMinBuilder.toString(), THIRD_MIN_SHORT_NAME, THIRD_MIN_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        StringBuilder aParamThirdMaxBuilder = new StringBuilder();
        aParamThirdMaxBuilder.append(messageManager.getMessage(THIRD_MAX_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> thirdMaxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamThirdMaxBuilder.toString(), THIRD_MAX_SHORT_NAME, THIRD_MAX_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        StringBuilder aParamThirdAoPercentBuilder = new StringBuilder();
        aParamThirdAoPercentBuilder.append(messageManager.getMessage(THIRD_A0_PERCENT_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> thirdPercentParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamThirdAoPercentBuilder.toString(), THIRD_A0_PERCENT_SHORT_NAME, THIRD_A0_PERCENT_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // The standard deviation consumes the last entry, index 9.
        StringBuilder aParamStandardDeviationBuilder = new StringBuilder();
        aParamStandardDeviationBuilder.append(messageManager.getMessage(STD_DEV_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamStandardDeviationBuilder.toString(), STD_DEV_SHORT_NAME, STD_DEV_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

		// Slot 0 holds the shared spectra input; slots 1 to 10 follow the order read by
		// computeSelectedIndexes and the bound getters.
		return new MacroInteractable<?>[] { createSpectraInputElement(), // Using common methods
                firstMinParameter, firstMaxParameter, firstPercentParameter, secondMinParameter, secondMaxParameter,
                secondPercentParameter, thirdMinParameter, thirdMaxParameter, thirdPercentParameter,
                standardDeviationParameter };
	}
	
	@SuppressWarnings("unchecked")
	protected int[] computeSelectedIndexes(double[] usableScale, double[][][] usableSpectra)
			throws MacroCompatibilityException {
		int[] result = null;
		
		// Starts at 1 to skip the spectra input in slot 0, then advances once per parameter in the
		// order fixed by initCleverSelectParameters.
		int parameterIdx = 1;
        // The spectra check comes first, so when both arrays are null the error says "Wrong
        // spectra input".
        if ((usableScale == null) || (usableSpectra == null)) {
            if (usableSpectra == null) {
                throw new MacroCompatibilityException("Wrong spectra input");
            } else if (usableScale == null) {
				throw new MacroCompatibilityException("Selected Scale not found on input spectra");
            }
        } else {
            // The unchecked cast relies on slot 1 holding a scalar double parameter, as
            // initCleverSelectParameters builds it.
            MacroInteractableSingle<DoubleScalarMacroElement> firstMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double firstMinValue;
            final int firstMinIndex;
            // The parameter, its element and the element's value must all be non-null before the
            // user value is used; otherwise the bound falls back to the scale's edge.
            if ((firstMinMacroInteractable != null) && (firstMinMacroInteractable.getValue() != null)
                    && (firstMinMacroInteractable.getValue().getValue() != null)) {
                firstMinValue = firstMinMacroInteractable.getValue().getValue();
                // Min bounds are located with getClosestIndexToSuperiorValue and max bounds with
                // getClosestIndexToInferiorValue.
                firstMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, firstMinValue);
            } else {
                // The fallback reads usableScale[0], so the scale must hold at least one sample
                // when this bound is empty. The value recorded is then the scale's own first
                // value.
                firstMinIndex = 0;
                firstMinValue = usableScale[firstMinIndex];
            }

            MacroInteractableSingle<DoubleScalarMacroElement> firstMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double firstMaxValue;
            final int firstMaxIndex;
            if ((firstMaxMacroInteractable != null) && (firstMaxMacroInteractable.getValue() != null)
                    && (firstMaxMacroInteractable.getValue().getValue() != null)) {
                firstMaxValue = firstMaxMacroInteractable.getValue().getValue();
                firstMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, firstMaxValue);
            } else {
                // The fallback is the last index; for a 500-sample scale that is 499, and the
                // recorded value is usableScale[499].
                firstMaxIndex = usableScale.length - 1;
                firstMaxValue = usableScale[firstMaxIndex];
            }

            MacroInteractableSingle<DoubleScalarMacroElement> firstPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double firstPercent;
            if ((firstPercentMacroInteractable != null) && (firstPercentMacroInteractable.getValue() != null)
                    && (firstPercentMacroInteractable.getValue().getValue() != null)) {
                firstPercent = firstPercentMacroInteractable.getValue().getValue();
            } else {
                // An empty percent parameter falls back to the class default, 4.0.
                firstPercent = FIRST_A0_PERCENT_DEFAULT_VALUE;
            }

            // The second triplet repeats the first triplet's lookups and fallbacks, with its own
            // defaults.
            MacroInteractableSingle<DoubleScalarMacroElement> secondMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double secondMinValue;
            final int secondMinIndex;
            if ((secondMinMacroInteractable != null) && (secondMinMacroInteractable.getValue() != null)
                    && (secondMinMacroInteractable.getValue().getValue() != null)) {
                secondMinValue = secondMinMacroInteractable.getValue().getValue();
                secondMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, secondMinValue);
            } else {
                secondMinIndex = 0;
                secondMinValue = usableScale[secondMinIndex];
            }

            MacroInteractableSingle<DoubleScalarMacroElement> secondMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double secondMaxValue;
            final int secondMaxIndex;
            if ((secondMaxMacroInteractable != null) && (secondMaxMacroInteractable.getValue() != null)
                    && (secondMaxMacroInteractable.getValue().getValue() != null)) {
                secondMaxValue = secondMaxMacroInteractable.getValue().getValue();
                secondMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, secondMaxValue);
            } else {
                secondMaxIndex = usableScale.length - 1;
                secondMaxValue = usableScale[secondMaxIndex];
            }

            MacroInteractableSingle<DoubleScalarMacroElement> secondPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double secondPercent;
            if ((secondPercentMacroInteractable != null) && (secondPercentMacroInteractable.getValue() != null)
                    && (secondPercentMacroInteractable.getValue().getValue() != null)) {
                secondPercent = secondPercentMacroInteractable.getValue().getValue();
            } else {
                secondPercent = SECOND_A0_PERCENT_DEFAULT_VALUE;
            }

            // The third triplet repeats the same lookups and fallbacks.
            MacroInteractableSingle<DoubleScalarMacroElement> thirdMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double thirdMinValue;
            final int thirdMinIndex;
            if ((thirdMinMacroInteractable != null) && (thirdMinMacroInteractable.getValue() != null)
                    && (thirdMinMacroInteractable.getValue().getValue() != null)) {
                thirdMinValue = thirdMinMacroInteractable.getValue().getValue();
                thirdMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, thirdMinValue);
            } else {
                thirdMinIndex = 0;
                thirdMinValue = usableScale[thirdMinIndex];
            }

            MacroInteractableSingle<DoubleScalarMacroElement> thirdMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double thirdMaxValue;
            final int thirdMaxIndex;
            if ((thirdMaxMacroInteractable != null) && (thirdMaxMacroInteractable.getValue() != null)
                    && (thirdMaxMacroInteractable.getValue().getValue() != null)) {
                thirdMaxValue = thirdMaxMacroInteractable.getValue().getValue();
                thirdMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, thirdMaxValue);
            } else {
                thirdMaxIndex = usableScale.length - 1;
                thirdMaxValue = usableScale[thirdMaxIndex];
            }

            MacroInteractableSingle<DoubleScalarMacroElement> thirdPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double thirdPercent;
            if ((thirdPercentMacroInteractable != null) && (thirdPercentMacroInteractable.getValue() != null)
                    && (thirdPercentMacroInteractable.getValue().getValue() != null)) {
                thirdPercent = thirdPercentMacroInteractable.getValue().getValue();
            } else {
                thirdPercent = THIRD_A0_PERCENT_DEFAULT_VALUE;
            }

            // The standard deviation falls back to 15.0, and is passed on without any index
            // conversion.
            MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            final double standardDeviation;
            if ((standardDeviationMacroInteractable != null) && (standardDeviationMacroInteractable.getValue() != null)
                    && (standardDeviationMacroInteractable.getValue().getValue() != null)) {
                standardDeviation = standardDeviationMacroInteractable.getValue().getValue();
            } else {
                standardDeviation = STD_DEV_DEFAULT_VALUE;
            }

            // Records the requested numbers rather than the scale values at the snapped indexes,
            // except for empty bounds, which record the scale endpoint.
            updateMacroName(firstMinValue, firstMaxValue, firstPercent, secondMinValue, secondMaxValue, secondPercent,
                    thirdMinValue, thirdMaxValue, thirdPercent, standardDeviation);
            // A fresh CleverAverage is made on each call. The bounds go in as scale indexes, while
            // the percents and the standard deviation go in as raw values.
            CleverAverage ca = new CleverAverage();
            result = ca.cleverSelectBatchSampleBisFrames(firstMinIndex, firstMaxIndex, firstPercent, secondMinIndex,
                    secondMaxIndex, secondPercent, thirdMinIndex, thirdMaxIndex, thirdPercent, standardDeviation,
                    usableScale, usableSpectra);
        }
		
		return result;
	}
	
	/**
	 * Adds each short name and its value to the macro text, first triplet first and the standard
	 * deviation last. With the defaults, "M" becomes "M first min: 0.3 first max: 0.5 first A0%:
	 * 4.0 ...".
	 */
	protected void updateMacroName(double firstMinValue, double fisrtMaxValue, double firstPercent,
            double secondMinValue, double secondMaxValue, double secondPercent, double thridMinValue,
            double thridMaxValue, double thridPercent, double stdDeviation) {
        // Starts from the current macro value instead of a fixed base, so each call extends
        // whatever text the field already holds.
        StringBuilder sb = new StringBuilder(macro);
        sb.append(" ").append(FIRST_MIN_SHORT_NAME);
		// %s on a double uses Double.toString, so 0.015 prints as "0.015" and values below 0.001
		// print in scientific form, such as "1.0E-4".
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
        sb.append(" ").append(THIRD_MIN_SHORT_NAME);
        sb.append(String.format("%s", thridMinValue));
        sb.append(" ").append(THIRD_MAX_SHORT_NAME);
        sb.append(String.format("%s", thridMaxValue));
        sb.append(" ").append(THIRD_A0_PERCENT_SHORT_NAME);
        sb.append(String.format("%s", thridPercent));
        sb.append(" ").append(STD_DEV_SHORT_NAME);
        sb.append(String.format("%s", stdDeviation));
		// The field is replaced only after all ten pairs have been appended.
		macro = sb.toString();
	}
		
	@Override
	protected int[] computeSelectedIndexes(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra)
			throws MacroCompatibilityException, FitException {
		// The scale spectrum is converted to raw values first; a null result leads to the
		// exception below.
		double[] usableScale = ImProUtils.getSpectrum(usableScaleSpectrum);
		double[][][] spectraToUse = null;
		
        if ((usableScale == null) || (usableSpectra == null)) {
			// Unlike the other overload, a missing scale and missing spectra both give this same
			// message.
			throw new MacroCompatibilityException("Wrong spectra input");
        } else {
        	// Build fitParameters array
        	spectraToUse = new double[usableSpectra.length][][];
        	String[][] spectraNameToUse = new String[usableSpectra.length][];
        	// Each position gets seven descriptor slots: slot 0 for the scale, slots 1 and 6 for
        	// spectra, and slots 2 to 5 for fixed markers.
        	int[][][] fitParam = new int[usableSpectra.length][7][];
        	// {-1} when there is no scale spectrum; otherwise {0, index of the scale spectrum}.
        	int[] scaleParam = (usableScaleSpectrum == null) ? new int[] { -1 } : new int[] {0,usableScaleSpectrum.getIndex()};
        	// These marker arrays are created once, and the same instances are placed in every
        	// position's descriptor.
        	int[] minParam = new int[] { 1 };
        	int[] maxParam = new int[] { 2 };
        	int[] i0Param = new int[] {-1};
        	int[] rgParam = new int[] {3};
        	// @position loop
        	for (int i = 0; i < usableSpectra.length; i++) {
        		IndexedSpectrum[] spectrumArray = usableSpectra[i];
        		int[][] param = fitParam[i];
        		// The fixed slots are filled even when the position's spectrum array is null.
        		param[0] = scaleParam; 
        		param[2] = minParam;
        		param[3] = maxParam;
        		param[4] = i0Param;
        		param[5] = rgParam;
        		// A null position leaves spectraToUse[i] null, and the null is passed on to the
        		// delegate unchanged.
        		if (spectrumArray != null) {
            		double[][] spectrumList = new double[spectrumArray.length][];
            		int[] spectrumIndexList = new int[spectrumArray.length];
            		String[] spectrumNameList = new String[spectrumArray.length];
            		// Loop through all spectra for @position
            		for (int j = 0; j < spectrumArray.length; j++) {
            			IndexedSpectrum spectrum = spectrumArray[j];
            			int index;
            			// A null spectrum leaves spectrumList[j] null and records index -1.
            			if (spectrum == null) {
            				index = -1;
            			} else {
            				spectrumList[j] = spectrum.getSpectrum();
            				index = spectrum.getIndex();
            			}
            			int[] spectrumParam = new int[] {0, index};
	            		// Even j goes to slot 1 and odd j to slot 6, and later spectra overwrite
	            		// earlier ones. With three spectra, j=2 replaces j=0 in slot 1 and j=1
	            		// stays in slot 6.
	            		if ((j % 2) == 0) {
	                		param[1] = spectrumParam;
	            		} else {
	            			param[6] = spectrumParam;
	            		}
            			spectrumIndexList[j] = index;
            			// Names line up with spectrumList by j, and a null spectrum gets a null
            			// name.
            			spectrumNameList[j] = (spectrum == null) ? null : spectrum.getName();
            		}
            		// The raw arrays for this position are stored at the same index i as its
            		// descriptors.
            		spectraToUse[i] = spectrumList;
            		spectraNameToUse[i] = spectrumNameList;
        		}
        	}
        	// Only the raw scale and the spectra are passed on; the delegate repeats its own null
        	// checks before selecting.
        	return computeSelectedIndexes(usableScale, spectraToUse);
        }
	}
	
	@Override
	protected String buildMacroName() {
		return "CleverAverageBatchSample";
	}
}
