/*
 * Defines a clever-average macro with ten numeric parameters: three min/max/percent triples and a
 * standard deviation. It turns them into a selection of frame indexes. initCleverSelectParameters
 * lists a spectra input first and then the ten numbers, and computeSelectedIndexes reads
 * parameters[1] to parameters[10] in that same order, so the two lists must change together. The
 * IndexedSpectrum overload unwraps the scale and spectra into plain double arrays and delegates to
 * the array overload. That overload turns each bound into a scale index, rewrites the macro name
 * with the values in use and passes everything to CleverAverage.cleverSelectBatchSampleFrames.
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
 * Clever average macro selecting batch sample frames using three ranges and a standard deviation.
 * 
 * @see ACleverAverageMacro
 */
public class CleverAverageBatchSampleMacro extends ACleverAverageMacro {

    /**
     * Message key for the translated default-value label, placed between each parameter's
     * translated description and its default number.
     */
    protected static final String DEFAULT_VALUE = "ImPro.Image.Macro.Parameter.Description.DefaultValue";

    // Macro parameters
    // First Min
    protected static final String FIRST_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Min.Description";
    /**
     * Each parameter has a message key for its description, a display name, and a short name. The
     * short name is given to the parameter and is also used as the label in the text that
     * updateMacroName appends.
     */
    protected static final String FIRST_MIN_DISPLAY_NAME = "First Min : ";
    protected static final String FIRST_MIN_SHORT_NAME = "first min: ";
    /**
     * Besides seeding the defaults array, the min and max defaults are never read again: when a
     * bound parameter has no value, computeSelectedIndexes uses the ends of the scale instead.
     */
    protected static final double FIRST_MIN_DEFAULT_VALUE = 0.30;

    // First Max
    protected static final String FIRST_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Max.Description";
    protected static final String FIRST_MAX_DISPLAY_NAME = "First Max : ";
    protected static final String FIRST_MAX_SHORT_NAME = "first max: ";
    protected static final double FIRST_MAX_DEFAULT_VALUE = 0.50;

    // First A0 Percent
    protected static final String FIRST_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Ao.Percent.Description";
    protected static final String FIRST_A0_PERCENT_DISPLAY_NAME = "First A0 Percent : ";
    protected static final String FIRST_A0_PERCENT_SHORT_NAME = "first A0%: ";
    /**
     * Unlike the bounds, this percent default is also the fallback when the first percent
     * parameter has no value at compute time.
     */
    protected static final double FIRST_A0_PERCENT_DEFAULT_VALUE = 4.0;

    // Second Min
    protected static final String SECOND_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Min.Description";
    protected static final String SECOND_MIN_DISPLAY_NAME = "Second Min : ";
    protected static final String SECOND_MIN_SHORT_NAME = "2nd min: ";
    protected static final double SECOND_MIN_DEFAULT_VALUE = 0.015;

    // Second Max
    protected static final String SECOND_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Max.Description";
    protected static final String SECOND_MAX_DISPLAY_NAME = "Second Max : ";
    protected static final String SECOND_MAX_SHORT_NAME = "2nd max: ";
    protected static final double SECOND_MAX_DEFAULT_VALUE = 0.030;

    // Second A0 Percent
    protected static final String SECOND_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Ao.Percent.Description";
    protected static final String SECOND_A0_PERCENT_DISPLAY_NAME = "Second A0 Percent : ";
    protected static final String SECOND_A0_PERCENT_SHORT_NAME = "2nd A0%: ";
    /**
     * Also the fallback for an empty second percent parameter in computeSelectedIndexes.
     */
    protected static final double SECOND_A0_PERCENT_DEFAULT_VALUE = 2.0;

    // Third Min
    protected static final String THIRD_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Third.Min.Description";
    protected static final String THIRD_MIN_DISPLAY_NAME = "Third Min : ";
    protected static final String THIRD_MIN_SHORT_NAME = "3rd min: ";
    protected static final double THIRD_MIN_DEFAULT_VALUE = 0.010;

    // Third Max
    protected static final String THIRD_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Third.Max.Description";
    protected static final String THIRD_MAX_DISPLAY_NAME = "Third Max : ";
    protected static final String THIRD_MAX_SHORT_NAME = "3rd max: ";
    protected static final double THIRD_MAX_DEFAULT_VALUE = 0.015;

    // Third A0 Percent
    protected static final String THIRD_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Third.Ao.Percent.Description";
    protected static final String THIRD_A0_PERCENT_DISPLAY_NAME = "Third A0 Percent : ";
    protected static final String THIRD_A0_PERCENT_SHORT_NAME = "3rd A0%: ";
    /**
     * Also the fallback for an empty third percent parameter in computeSelectedIndexes.
     */
    protected static final double THIRD_A0_PERCENT_DEFAULT_VALUE = 2.0;

    // Standard Deviation
    protected static final String STD_DEV_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Standard.Deviation.Description";
    protected static final String STD_DEV_DISPLAY_NAME = "Standard Deviation : ";
    protected static final String STD_DEV_SHORT_NAME = "stdDev: ";
    /**
     * Written as the int literal 15 but stored as a double, so it appears as "15.0" wherever it is
     * formatted with %s.
     */
    protected static final double STD_DEV_DEFAULT_VALUE = 15;

    /**
     * Public constructor requiring message manager and user macros manager. Parameters are hidden.
     * 
     * @param applicationId applicationId
     * @param messageManager A message manager to get translated messages if needed.
     * @param userMacrosManager The user macros manager.
     * @param withChartBounds If the chart should contain some bounds (threshold/limit for example).
     */
    public CleverAverageBatchSampleMacro(String applicationId, MessageManager messageManager,
            UserMacrosManager userMacrosManager, boolean withChartBounds) {
        // Delegates with hiddenParameters set to true, so this constructor always asks for hidden
        // parameters.
        this(applicationId, messageManager, userMacrosManager, withChartBounds, true);
    }

    /**
     * Public constructor requiring message manager, hiddenParameters and user macros manager.
     * 
     * @param applicationId applicationId.
     * @param messageManager A message manager to get translated messages if needed.
     * @param userMacrosManager The user macros manager.
     * @param withChartBounds If the chart should contain some bounds (threshold/limit for example).
     * @param hiddenParameters Whether some parameters should be hidden for the user.
     */
    public CleverAverageBatchSampleMacro(String applicationId, MessageManager messageManager,
            UserMacrosManager userMacrosManager, boolean withChartBounds, boolean hiddenParameters) {
        super(applicationId, messageManager, userMacrosManager, withChartBounds, hiddenParameters);
    }

    @Override
    protected int getCleverAverageIndex() {
        return 2;
    }

    @Override
    public MacroInteractable<?> getMinBoundParameter() {
        // Slot 1 of the array built by initCleverSelectParameters holds the first min parameter,
        // so the lower chart bound follows the first range.
        return parameters[1];
    }

    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
        // Slot 2 holds the first max parameter, pairing with the min bound above; moving entries
        // in the parameter array shifts both getters.
        return parameters[2];
    }

    @Override
    protected MacroInteractable<?>[] initCleverSelectParameters() throws MacroCompatibilityException {
        // Default double parameter values
        double[] doubleParameters = { FIRST_MIN_DEFAULT_VALUE, FIRST_MAX_DEFAULT_VALUE, FIRST_A0_PERCENT_DEFAULT_VALUE,
                SECOND_MIN_DEFAULT_VALUE, SECOND_MAX_DEFAULT_VALUE, SECOND_A0_PERCENT_DEFAULT_VALUE,
                THIRD_MIN_DEFAULT_VALUE, THIRD_MAX_DEFAULT_VALUE, THIRD_A0_PERCENT_DEFAULT_VALUE,
                STD_DEV_DEFAULT_VALUE };

        // Default boolean parameter values
        boolean[] boolParameters = { true, false };

        // Passed with the two arrays above to initializeParameters; the ten doubles must keep the
        // same order as the builders below, which read the returned defaults one after another.
        int[] indexesParametersToHide = { 0 };

        // Collect default parameter values.
        double[] tabDefaultParam = initializeParameters(boolParameters, doubleParameters, indexesParametersToHide);
        // Running cursor into tabDefaultParam; each description below consumes one entry, so ten
        // entries are read, indexes 0 to 9, in the order of doubleParameters.
        int parameterIdx = 0;

        // First min
        StringBuilder aParamFirstMinBuilder = new StringBuilder();
        // Description text is the translated description, a space, the translated default-value
        // label, a space and the default number; with a default of 0.3 the text ends in "0.3".
        aParamFirstMinBuilder.append(messageManager.getMessage(FIRST_MIN_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        // Each parameter is a float scalar; its description, short name and display name come from
        // the constants for that slot.
        MacroInteractableSingle<DoubleScalarMacroElement> firstMinParameter = new MacroInteractableSingle<>(
                aParamFirstMinBuilder.toString(), FIRST_MIN_SHORT_NAME, FIRST_MIN_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // First max
        StringBuilder aParamFirstMaxBuilder = new StringBuilder();
        aParamFirstMaxBuilder.append(messageManager.getMessage(FIRST_MAX_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        MacroInteractableSingle<DoubleScalarMacroElement> firstMaxParameter = new MacroInteractableSingle<>(
                aParamFirstMaxBuilder.toString(), FIRST_MAX_SHORT_NAME, FIRST_MAX_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // First A0 percent
        StringBuilder aParamFirstAoPercentBuilder = new StringBuilder();
        // The percent descriptions follow the same pattern; the number shown is
        // tabDefaultParam[2], the third default consumed.
        aParamFirstAoPercentBuilder.append(messageManager.getMessage(FIRST_A0_PERCENT_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        MacroInteractableSingle<DoubleScalarMacroElement> firstPercentParameter = new MacroInteractableSingle<>(
                aParamFirstAoPercentBuilder.toString(), FIRST_A0_PERCENT_SHORT_NAME, FIRST_A0_PERCENT_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // Second min
        StringBuilder aParamSecondMinBuilder = new StringBuilder();
        aParamSecondMinBuilder.append(messageManager.getMessage(SECOND_MIN_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        MacroInteractableSingle<DoubleScalarMacroElement> secondMinParameter = new MacroInteractableSingle<>(
                aParamSecondMinBuilder.toString(), SECOND_MIN_SHORT_NAME, SECOND_MIN_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // Second max
        StringBuilder aParamSecondMaxBuilder = new StringBuilder();
        aParamSecondMaxBuilder.append(messageManager.getMessage(SECOND_MAX_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        MacroInteractableSingle<DoubleScalarMacroElement> secondMaxParameter = new MacroInteractableSingle<>(
                aParamSecondMaxBuilder.toString(), SECOND_MAX_SHORT_NAME, SECOND_MAX_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // Second A0 Percent
        StringBuilder aParamSecondAoPercentBuilder = new StringBuilder();
        aParamSecondAoPercentBuilder.append(messageManager.getMessage(SECOND_A0_PERCENT_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        MacroInteractableSingle<DoubleScalarMacroElement> secondPercentParameter = new MacroInteractableSingle<>(
                aParamSecondAoPercentBuilder.toString(), SECOND_A0_PERCENT_SHORT_NAME, SECOND_A0_PERCENT_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // Third min
        StringBuilder aParamThirdMinBuilder = new StringBuilder();
        aParamThirdMinBuilder.append(messageManager.getMessage(THIRD_MIN_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        MacroInteractableSingle<DoubleScalarMacroElement> thirdMinParameter = new MacroInteractableSingle<>(
                aParamThirdMinBuilder.toString(), THIRD_MIN_SHORT_NAME, THIRD_MIN_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // Third max
        StringBuilder aParamThirdMaxBuilder = new StringBuilder();
        aParamThirdMaxBuilder.append(messageManager.getMessage(THIRD_MAX_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        MacroInteractableSingle<DoubleScalarMacroElement> thirdMaxParameter = new MacroInteractableSingle<>(
                aParamThirdMaxBuilder.toString(), THIRD_MAX_SHORT_NAME, THIRD_MAX_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // Third A0 Percent
        StringBuilder aParamThirdAoPercentBuilder = new StringBuilder();
        aParamThirdAoPercentBuilder.append(messageManager.getMessage(THIRD_A0_PERCENT_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        MacroInteractableSingle<DoubleScalarMacroElement> thirdPercentParameter = new MacroInteractableSingle<>(
                aParamThirdAoPercentBuilder.toString(), THIRD_A0_PERCENT_SHORT_NAME, THIRD_A0_PERCENT_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // Standard Deviation
        StringBuilder aParamStandardDeviationBuilder = new StringBuilder();
        aParamStandardDeviationBuilder.append(messageManager.getMessage(STD_DEV_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ")
                .append(tabDefaultParam[parameterIdx++]);

        // Tenth and last entry, tabDefaultParam[9]. After this the cursor is 10, matching the
        // length of doubleParameters.
        MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationParameter = new MacroInteractableSingle<>(
                aParamStandardDeviationBuilder.toString(), STD_DEV_SHORT_NAME, STD_DEV_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // Return Macro Element
        return new MacroInteractable[] { createSpectraInputElement(), firstMinParameter, firstMaxParameter,
                firstPercentParameter, secondMinParameter, secondMaxParameter, secondPercentParameter, thirdMinParameter,
                thirdMaxParameter, thirdPercentParameter, standardDeviationParameter };
    }

    /**
     * Reads the ten numeric parameters, turns each min and max into an index on usableScale, and
     * delegates selection to CleverAverage. It either returns that result or throws; it never
     * reaches the return with the initial null.
     */
    protected int[] computeSelectedIndexes(double[] usableScale, double[][][] usableSpectra)
            throws MacroCompatibilityException {
        int[] result = null;
        // Starts at 1 because parameters[0] is the spectra input; each read below advances it,
        // ending at 11 after the standard deviation.
        int parameterIdx = 1;
        // This branch always throws. When both inputs are null, the spectra message wins because
        // it is tested first.
        if ((usableScale == null) || (usableSpectra == null)) {
            if (usableSpectra == null) {
                throw new MacroCompatibilityException("Wrong spectra input");
            } else if (usableScale == null) {
                throw new MacroCompatibilityException("Selected Scale not found on input spectra");
            }
        } else {
            // First Min value and index
            double firstMinValue;
            int firstMinIndex;
            // The cast is checked only against the raw MacroInteractableSingle type at runtime. A
            // parameter of another class throws ClassCastException, while a wrong generic element
            // type fails only at getValue().getValue().
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> firstMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // A value counts as absent if the interactable, its element, or the element's boxed
            // value is null; any of the three falls back the same way.
            if ((firstMinMacroInteractable == null) || (firstMinMacroInteractable.getValue() == null)
                    || firstMinMacroInteractable.getValue().getValue() == null) {
                // Element is null so the first index of energy to use is index 0 and the min value is usableScale[0] value
                firstMinIndex = 0;
                // With no user min, the range starts at the first scale point, and that scale
                // value is what later appears in the macro name.
                firstMinValue = usableScale[firstMinIndex];
            } else {
                // The raw user value is kept for the macro name, while only the derived index
                // reaches CleverAverage.
                firstMinValue = firstMinMacroInteractable.getValue().getValue();
                // Index to use is the index superior value to the user selected min value
                firstMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, firstMinValue);
            }

            // First Max value and index
            double firstMaxValue;
            int firstMaxIndex;
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> firstMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // For max bounds the fallback is the last scale point. For a 100-point scale the index
            // becomes 99 and the value usableScale[99].
            if ((firstMaxMacroInteractable == null) || (firstMaxMacroInteractable.getValue() == null)
                    || firstMaxMacroInteractable.getValue().getValue() == null) {
                // Element is null so the first index to use is the size of energy -1 and the max value is
                // usableScale[usableScale.size-1] value
                firstMaxIndex = usableScale.length - 1;
                firstMaxValue = usableScale[firstMaxIndex];
            } else {
                // The max value is converted with the inferior-value lookup, while min values use
                // the superior-value one. Swapping the two helpers would shift every range end.
                firstMaxValue = firstMaxMacroInteractable.getValue().getValue();
                // Index to use is the index inferior value to the user selected max value
                firstMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, firstMaxValue);
            }

            // First A0 Percent
            double firstPercent;
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> firstPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // Percent parameters have no scale lookup. An absent value falls back to the class
            // default, 4.0 for the first range.
            if ((firstPercentMacroInteractable == null) || (firstPercentMacroInteractable.getValue() == null)
                    || firstPercentMacroInteractable.getValue().getValue() == null) {
                // Element is null so first percent is the default percent value
                firstPercent = FIRST_A0_PERCENT_DEFAULT_VALUE;
            } else {
                firstPercent = firstPercentMacroInteractable.getValue().getValue();
            }

            // Second Min value and index
            double secondMinValue;
            int secondMinIndex;
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> secondMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // Same pattern as the first min, reading parameters[4]; the fallback is again scale
            // index 0.
            if ((secondMinMacroInteractable == null) || (secondMinMacroInteractable.getValue() == null)
                    || secondMinMacroInteractable.getValue().getValue() == null) {
                // Element is null so the first index of energy to use is index 0 and the min value is usableScale[0] value
                secondMinIndex = 0;
                secondMinValue = usableScale[secondMinIndex];
            } else {
                secondMinValue = secondMinMacroInteractable.getValue().getValue();
                // Index to use is the index superior value to the user selected min value
                secondMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, secondMinValue);
            }

            // Second Max value and index
            double secondMaxValue;
            int secondMaxIndex;
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> secondMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // Reads parameters[5]; the fallback is the last scale index, as for the first max.
            if ((secondMaxMacroInteractable == null) || (secondMaxMacroInteractable.getValue() == null)
                    || secondMaxMacroInteractable.getValue().getValue() == null) {
                // Element is null so the first index to use is the size of energy -1 and the max value is
                // usableScale[usableScale.size-1] value
                secondMaxIndex = usableScale.length - 1;
                secondMaxValue = usableScale[secondMaxIndex];
            } else {
                secondMaxValue = secondMaxMacroInteractable.getValue().getValue();
                // Index to use is the index inferior value to the user selected max value
                secondMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, secondMaxValue);
            }

            // Second A0 Percent
            double secondPercent;
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> secondPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // Reads parameters[6]; an absent value falls back to 2.0.
            if ((secondPercentMacroInteractable == null) || (secondPercentMacroInteractable.getValue() == null)
                    || secondPercentMacroInteractable.getValue().getValue() == null) {
                // Element is null so second percent is the default percent value
                secondPercent = SECOND_A0_PERCENT_DEFAULT_VALUE;
            } else {
                secondPercent = secondPercentMacroInteractable.getValue().getValue();
            }

            // Third Min value and index
            double thirdMinValue;
            int thirdMinIndex;
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> thirdMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // Reads parameters[7], the third range's lower bound, with the same index-0 fallback.
            if ((thirdMinMacroInteractable == null) || (thirdMinMacroInteractable.getValue() == null)
                    || thirdMinMacroInteractable.getValue().getValue() == null) {
                // Element is null so the first index of energy to use is index 0 and the min value is usableScale[0] value
                thirdMinIndex = 0;
                thirdMinValue = usableScale[thirdMinIndex];
            } else {
                thirdMinValue = thirdMinMacroInteractable.getValue().getValue();
                // Index to use is the index superior value to the user selected min value
                thirdMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, thirdMinValue);
            }

            // Third Max value and index
            double thirdMaxValue;
            int thirdMaxIndex;
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> thirdMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // Reads parameters[8], the third range's upper bound, with the same last-index
            // fallback.
            if ((thirdMaxMacroInteractable == null) || (thirdMaxMacroInteractable.getValue() == null)
                    || thirdMaxMacroInteractable.getValue().getValue() == null) {
                // Element is null so the first index to use is the size of energy -1 and the max value is
                // usableScale[usableScale.size-1] value
                thirdMaxIndex = usableScale.length - 1;
                thirdMaxValue = usableScale[thirdMaxIndex];
            } else {
                thirdMaxValue = thirdMaxMacroInteractable.getValue().getValue();
                // Index to use is the index inferior value to the user selected max value
                thirdMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, thirdMaxValue);
            }

            // Third A0 Percent
            double thirdPercent;
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> thirdPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // Reads parameters[9]; an absent value falls back to 2.0, like the second percent.
            if ((thirdPercentMacroInteractable == null) || (thirdPercentMacroInteractable.getValue() == null)
                    || thirdPercentMacroInteractable.getValue().getValue() == null) {
                // Element is null so third percent is the default percent value
                thirdPercent = THIRD_A0_PERCENT_DEFAULT_VALUE;
            } else {
                thirdPercent = thirdPercentMacroInteractable.getValue().getValue();
            }

            // Standard Deviation
            double standardDeviation;
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // Reads parameters[10], the last slot; an absent value falls back to
            // STD_DEV_DEFAULT_VALUE, 15.0.
            if ((standardDeviationMacroInteractable == null) || (standardDeviationMacroInteractable.getValue() == null)
                    || standardDeviationMacroInteractable.getValue().getValue() == null) {
                // Element is null so standard deviation is the default value
                standardDeviation = STD_DEV_DEFAULT_VALUE;
            } else {
                standardDeviation = standardDeviationMacroInteractable.getValue().getValue();
            }

            // Update Macro Name
            updateMacroName(firstMinValue, firstMaxValue, firstPercent, secondMinValue, secondMaxValue, secondPercent,
                    thirdMinValue, thirdMaxValue, thirdPercent, standardDeviation);

            // Compute
            CleverAverage ca = new CleverAverage();
            // Indexes, not scale values, go in for the three ranges. The percents and the standard
            // deviation pass through unchanged, with usableScale and usableSpectra as given.
            result = ca.cleverSelectBatchSampleFrames(firstMinIndex, firstMaxIndex, firstPercent, secondMinIndex,
                    secondMaxIndex, secondPercent, thirdMinIndex, thirdMaxIndex, thirdPercent, standardDeviation,
                    usableScale, usableSpectra);
        }

        // Only reached after cleverSelectBatchSampleFrames returns; a FitException-free path is
        // assumed since this overload declares only MacroCompatibilityException.
        return result;
    }

    /**
     * Appends the ten values to the current macro text and stores the result back in the macro
     * field.
     */
    protected void updateMacroName(double firstMinValue, double fisrtMaxValue, double firstPercent, double secondMinValue,
            double secondMaxValue, double secondPercent, double thridMinValue, double thridMaxValue,
            double thridPercent, double stdDeviation) {
        // Starts from the existing macro text rather than an empty builder, so the parameter text
        // is added after whatever macro already holds.
        StringBuilder sb = new StringBuilder(macro);
        sb.append(" ").append(FIRST_MIN_SHORT_NAME);
        // Formatting with %s gives Double.toString output. With all defaults the added text reads
        // " first min: 0.3 first max: 0.5 first A0%: 4.0 2nd min: 0.015 2nd max: 0.03 2nd A0%: 2.0
        // 3rd min: 0.01 3rd max: 0.015 3rd A0%: 2.0 stdDev: 15.0".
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
        // Overwrites the shared macro field; the name the caller sees is only updated once every
        // value has been read.
        macro = sb.toString();
    }

    /**
     * Adapter from IndexedSpectrum inputs to the plain-array overload: it extracts the scale
     * values and each spectrum's double array, then delegates.
     */
    @Override
    protected int[] computeSelectedIndexes(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra)
            throws MacroCompatibilityException, FitException {
        // ImProUtils extracts the raw values of the scale spectrum; a null result is treated like
        // a missing input just below.
        double[] usableScale = ImProUtils.getSpectrum(usableScaleSpectrum);
        double[][][] spectraToUse = null;
        // Unlike the array overload, this reports one message whether the scale or the spectra are
        // missing.
        if ((usableScale == null) || (usableSpectra == null)) {
            throw new MacroCompatibilityException("Wrong spectra input");
        }

        // Outer length matches the number of spectrum groups. A group left null here stays null in
        // the array handed to the delegate.
        spectraToUse = new double[usableSpectra.length][][];
        String[][] spectraNameToUse = new String[usableSpectra.length][];
        int[][][] fitParam = new int[usableSpectra.length][7][];
        int[] scaleParam = usableScaleSpectrum == null ? new int[] { -1 }
                : new int[] { 0, usableScaleSpectrum.getIndex() };
        int[] minParam = new int[] { 1 };
        int[] maxParam = new int[] { 2 };
        int[] i0Param = new int[] { -1 };
        int[] rgParam = new int[] { 3 };
        // One pass per group; index i in usableSpectra maps to index i in spectraToUse, so group
        // order is preserved.
        for (int i = 0; i < usableSpectra.length; i++) {
            IndexedSpectrum[] spectrumArray = usableSpectra[i];
            int[][] param = fitParam[i];
            param[0] = scaleParam;
            param[2] = minParam;
            param[3] = maxParam;
            param[4] = i0Param;
            param[5] = rgParam;
            // A null group gets no inner array, so spectraToUse[i] stays null for it.
            if (spectrumArray != null) {
                double[][] spectrumList = new double[spectrumArray.length][];
                int[] spectrumIndexList = new int[spectrumArray.length];
                String[] spectrumNameList = new String[spectrumArray.length];
                int index;
                for (int j = 0; j < spectrumArray.length; j++) {
                    IndexedSpectrum spectrum = spectrumArray[j];
                    // A null spectrum leaves spectrumList[j] null, keeping the positions of the
                    // remaining spectra aligned with their original positions.
                    if (spectrum == null) {
                        index = -1;
                    } else {
                        // Stores the spectrum's own array in the group; no copy is made here.
                        spectrumList[j] = spectrum.getSpectrum();
                        index = spectrum.getIndex();
                    }
                    int[] spectrumParam = new int[] { 0, index };
                    // Even positions (0, 2, …) go to slot 1 and odd positions to slot 6. In a
                    // group of three, j=2 overwrites the slot 1 entry set by j=0.
                    if (j % 2 == 0) {
                        param[1] = spectrumParam;
                    } else {
                        param[6] = spectrumParam;
                    }
                    spectrumIndexList[j] = index;
                    spectrumNameList[j] = spectrum == null ? null : spectrum.getName();
                }
                // Filled after the inner loop, so each group's array holds one entry per input
                // spectrum, including null entries.
                spectraToUse[i] = spectrumList;
                spectraNameToUse[i] = spectrumNameList;
            }
        }
        // Passes the extracted scale and spectra to the array overload. There the null checks run
        // again, the parameters are read and the macro name is updated.
        return computeSelectedIndexes(usableScale, spectraToUse);
    }
}
