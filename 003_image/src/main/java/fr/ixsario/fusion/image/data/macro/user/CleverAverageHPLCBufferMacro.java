/*
 * Declares a frame-selection macro with seven numeric parameters and runs the selection through
 * CleverAverage. The seven parameters are two scale windows, each with a min, a max and a percent,
 * plus a standard deviation. initCleverSelectParameters builds the parameter list, with the
 * spectra input at slot 0 and the seven values at slots 1 to 7; the inherited parameters array
 * then holds these objects. At run time the IndexedSpectrum overload of computeSelectedIndexes
 * unwraps spectra into plain arrays and calls the array overload. The array overload reads slots 1
 * to 7 by position, turns window bounds into scale indexes and rewrites the shared macro string
 * with the values used. It then returns the indexes chosen by cleverSelectHPLCBufferFrames.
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
 * Slot layout used by every positional read below: 0 is the spectra input, 1 to 3 the first window
 * (min, max, percent), 4 to 6 the second window and 7 the standard deviation.
 */
public class CleverAverageHPLCBufferMacro extends ACleverAverageMacro {

    // Parameters Descriptor
    protected final static String DEFAULT_VALUE                       = "ImPro.Image.Macro.Parameter.Description.DefaultValue";

    /**
     * Each parameter has three strings: a message key for the long description, a display name
     * handed to MacroInteractableSingle, and a short name used when updateMacroName rebuilds the
     * macro string.
     */
    protected final static String FIRST_MIN_DESCRIPTION               = "ImPro.Image.Macro.User.Average.Parameter.First.Min.Description";
    protected final static String FIRST_MIN_DISPLAY_NAME              = "First Min : ";
    protected final static String FIRST_MIN_SHORT_NAME                = "first min: ";
    /**
     * The first window defaults to 0.01 to 0.03 in scale units; these bounds are converted to
     * indexes only at run time.
     */
    protected final static double FIRST_MIN_DEFAULT_VALUE             = 1e-2;

    protected final static String FIRST_MAX_DESCRIPTION               = "ImPro.Image.Macro.User.Average.Parameter.First.Max.Description";
    protected final static String FIRST_MAX_DISPLAY_NAME              = "First Max : ";
    protected final static String FIRST_MAX_SHORT_NAME                = "first max: ";
    protected final static double FIRST_MAX_DEFAULT_VALUE             = 3e-2;

    protected final static String FIRST_A0_PERCENT_DESCRIPTION        = "ImPro.Image.Macro.User.Average.Parameter.First.Ao.Percent.Description";
    protected final static String FIRST_A0_PERCENT_DISPLAY_NAME       = "First A0 Percent : ";
    protected final static String FIRST_A0_PERCENT_SHORT_NAME         = "first A0%: ";
    /**
     * Also used directly as the fallback in computeSelectedIndexes when slot 3 holds no value.
     */
    protected final static double FIRST_A0_PERCENT_DEFAULT_VALUE      = 2;

    protected final static String SECOND_MIN_DESCRIPTION              = "ImPro.Image.Macro.User.Average.Parameter.Second.Min.Description";
    protected final static String SECOND_MIN_DISPLAY_NAME             = "Second Min : ";
    protected final static String SECOND_MIN_SHORT_NAME               = "2nd min: ";
    /**
     * The second window defaults to 0.3 to 0.5, so by default it lies entirely above the first
     * window.
     */
    protected final static double SECOND_MIN_DEFAULT_VALUE            = 3e-1;

    protected final static String SECOND_MAX_DESCRIPTION              = "ImPro.Image.Macro.User.Average.Parameter.Second.Max.Description";
    protected final static String SECOND_MAX_DISPLAY_NAME             = "Second Max : ";
    protected final static String SECOND_MAX_SHORT_NAME               = "2nd max: ";
    protected final static double SECOND_MAX_DEFAULT_VALUE            = 5e-1;

    protected final static String SECOND_A0_PERCENT_DESCRIPTION       = "ImPro.Image.Macro.User.Average.Parameter.Second.Ao.Percent.Description";
    protected final static String SECOND_A0_PERCENT_DISPLAY_NAME      = "Second A0 Percent : ";
    protected final static String SECOND_A0_PERCENT_SHORT_NAME        = "2nd A0%: ";
    protected final static double SECOND_A0_PERCENT_DEFAULT_VALUE     = 4;

    protected final static String STD_DEV_DESCRIPTION                 = "ImPro.Image.Macro.User.Average.Parameter.Standard.Deviation.Description";
    protected final static String STD_DEV_DISPLAY_NAME                = "Standard Deviation : ";
    protected final static String STD_DEV_SHORT_NAME                  = "stdDev: ";
    /**
     * Fallback for slot 7 when no value is set, in addition to being the listed default.
     */
    protected final static double STD_DEV_DEFAULT_VALUE               = 15;

    /**
     * Constructor
     *
     * @param applicationId The IJ application Id
     * @param messageManager The message manager
     * @param userMacrosManager The UserMacroManager
     */
    public CleverAverageHPLCBufferMacro(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager, boolean withChartBounds) {
        // Delegates with hiddenParameters set to true.
        this(applicationId, messageManager, userMacrosManager, withChartBounds, true);
    }

    /**
     * Constructor
     *
     * @param applicationId The IJ application Id
     * @param messageManager The message manager
     * @param userMacrosManager The UserMacroManager
     * @param hiddenParameters flag to know if the macro have hidden parameter
     */
    public CleverAverageHPLCBufferMacro(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager, boolean withChartBounds, boolean hiddenParameters) {
        super(applicationId, messageManager, userMacrosManager, withChartBounds, hiddenParameters);
    }

    @Override
    protected int getCleverAverageIndex() {
        return 3;
    }

    @Override
    public MacroInteractable<?> getMinBoundParameter() {
        // Slot 1 is the first-window min, so the min bound reported to callers is the first
        // window's, never the second's.
        return parameters[1];
    }

    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
        // Slot 2 is the first-window max; this index and the one above must follow any reordering
        // of the array returned by initCleverSelectParameters.
        return parameters[2];
    }

    @Override
    protected MacroInteractable<?>[] initCleverSelectParameters() throws MacroCompatibilityException {
        // The order here must match the description blocks below, because tabDefaultParam is read
        // back sequentially through parameterIdx.
        double[] doubleParameters = new double[] { FIRST_MIN_DEFAULT_VALUE, FIRST_MAX_DEFAULT_VALUE, FIRST_A0_PERCENT_DEFAULT_VALUE, //
                SECOND_MIN_DEFAULT_VALUE, SECOND_MAX_DEFAULT_VALUE, SECOND_A0_PERCENT_DEFAULT_VALUE, STD_DEV_DEFAULT_VALUE };
        boolean[] boolParameters = new boolean[] { true, false };
        // The flags and the hide list go to initializeParameters unchanged; only its returned
        // array is used in this method.
        int[] indexesParametersToHide = new int[] { 0 };
        double[] tabDefaultParam = initializeParameters(boolParameters, doubleParameters, indexesParametersToHide);

        // Initialize Parameter 1 : first min
        int parameterIdx = 0;
        StringBuilder aParamFirstMinBuilder = new StringBuilder();
        // Text pattern: resolved description, a space, resolved default-value label, a space, the
        // number; with tabDefaultParam[0] at 0.01 the text ends in " 0.01".
        aParamFirstMinBuilder.append(messageManager.getMessage(FIRST_MIN_DESCRIPTION)).append(" ") // $NON-NLS-1$
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ") // $NON-NLS-1$
                .append(tabDefaultParam[parameterIdx++]);
        @SuppressWarnings("unchecked")
        MacroInteractableSingle<DoubleScalarMacroElement> firstMinParameter = new MacroInteractableSingle<>(aParamFirstMinBuilder.toString(), FIRST_MIN_SHORT_NAME, FIRST_MIN_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // Initialize Parameter 2 : first max
        StringBuilder aParamFirstMaxBuilder = new StringBuilder();
        aParamFirstMaxBuilder.append(messageManager.getMessage(FIRST_MAX_DESCRIPTION)).append(" ") // $NON-NLS-1$
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ") // $NON-NLS-1$
                .append(tabDefaultParam[parameterIdx++]);
        @SuppressWarnings("unchecked")
        MacroInteractableSingle<DoubleScalarMacroElement> firstMaxParameter = new MacroInteractableSingle<>(aParamFirstMaxBuilder.toString(), FIRST_MAX_SHORT_NAME, FIRST_MAX_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // Initialize Parameter 3 : first A0 percent
        StringBuilder aParamFirstAoPercentBuilder = new StringBuilder();
        aParamFirstAoPercentBuilder.append(messageManager.getMessage(FIRST_A0_PERCENT_DESCRIPTION)).append(" ") // $NON-NLS-1$
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ") // $NON-NLS-1$
                .append(tabDefaultParam[parameterIdx++]);
        @SuppressWarnings("unchecked")
        MacroInteractableSingle<DoubleScalarMacroElement> firstPercentParameter = new MacroInteractableSingle<>(aParamFirstAoPercentBuilder.toString(), FIRST_A0_PERCENT_SHORT_NAME, FIRST_A0_PERCENT_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // Initialize Parameter 4 : second min
        StringBuilder aParamSecondMinBuilder = new StringBuilder();
        aParamSecondMinBuilder.append(messageManager.getMessage(SECOND_MIN_DESCRIPTION)).append(" ") // $NON-NLS-1$
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ") // $NON-NLS-1$
                .append(tabDefaultParam[parameterIdx++]);
        @SuppressWarnings("unchecked")
        MacroInteractableSingle<DoubleScalarMacroElement> secondMinParameter = new MacroInteractableSingle<>(aParamSecondMinBuilder.toString(), SECOND_MIN_SHORT_NAME, SECOND_MIN_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // Initialize Parameter 5 : second max
        StringBuilder aParamSecondMaxBuilder = new StringBuilder();
        aParamSecondMaxBuilder.append(messageManager.getMessage(SECOND_MAX_DESCRIPTION)).append(" ") // $NON-NLS-1$
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ") // $NON-NLS-1$
                .append(tabDefaultParam[parameterIdx++]);
        @SuppressWarnings("unchecked")
        MacroInteractableSingle<DoubleScalarMacroElement> secondMaxParameter = new MacroInteractableSingle<>(aParamSecondMaxBuilder.toString(), SECOND_MAX_SHORT_NAME, SECOND_MAX_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // Initialize Parameter 6 : second A0 percent
        StringBuilder aParamSecondAoPercentBuilder = new StringBuilder();
        aParamSecondAoPercentBuilder.append(messageManager.getMessage(SECOND_A0_PERCENT_DESCRIPTION)).append(" ") // $NON-NLS-1$
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ") // $NON-NLS-1$
                .append(tabDefaultParam[parameterIdx++]);
        @SuppressWarnings("unchecked")
        MacroInteractableSingle<DoubleScalarMacroElement> secondPercentParameter = new MacroInteractableSingle<>(aParamSecondAoPercentBuilder.toString(), SECOND_A0_PERCENT_SHORT_NAME, SECOND_A0_PERCENT_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // Initialize Parameter 7 : standard deviation
        StringBuilder aParamStandardDeviationBuilder = new StringBuilder();
        aParamStandardDeviationBuilder.append(messageManager.getMessage(STD_DEV_DESCRIPTION)).append(" ") // $NON-NLS-1$
                .append(messageManager.getMessage(DEFAULT_VALUE)).append(" ") // $NON-NLS-1$
                .append(tabDefaultParam[parameterIdx++]);
        @SuppressWarnings("unchecked")
        MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationParameter = new MacroInteractableSingle<>(aParamStandardDeviationBuilder.toString(), STD_DEV_SHORT_NAME, STD_DEV_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // The position of each element here defines the slot that computeSelectedIndexes and the
        // bound getters read, so inserting a parameter shifts every later slot.
        return new MacroInteractable<?>[] { createSpectraInputElement(), //
                firstMinParameter, firstMaxParameter, firstPercentParameter, //
                secondMinParameter, secondMaxParameter, secondPercentParameter, //
                standardDeviationParameter };
    }

    /**
     * Requires a non-null scale and non-null spectra. A null value in any slot falls back to a
     * whole-scale bound or a class default. Missing inputs raise MacroCompatibilityException
     * instead of returning null.
     */
    protected int[] computeSelectedIndexes(double[] usableScale, double[][][] usableSpectra) throws MacroCompatibilityException {
        int[] result = null;
        // Starts at 1 to skip the spectra input in slot 0; each block below then takes the next
        // slot in the order set by initCleverSelectParameters.
        int parameterIdx = 1;
        if ((usableScale != null) && (usableSpectra != null)) {

            // Parameter 1 : first min
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> firstMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            double firstMinValue;
            int firstMinIndex;
            // The value counts only if the interactable, its element and the element's boxed value
            // are all non-null; otherwise the fallback branch applies.
            if ((firstMinMacroInteractable != null) && (firstMinMacroInteractable.getValue() != null) && (firstMinMacroInteractable.getValue().getValue() != null)) {
                firstMinValue = firstMinMacroInteractable.getValue().getValue();
                // A min bound uses the superior-value lookup and a max bound uses the
                // inferior-value lookup; both return indexes into usableScale.
                firstMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, firstMinValue);
            } else {
                // Without a value the window opens at the first scale point. firstMinValue is then
                // read from the scale, so the macro name shows the bound that was actually used.
                firstMinIndex = 0;
                firstMinValue = usableScale[firstMinIndex];
            }

            // Parameter 2 : first max
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> firstMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            double firstMaxValue;
            int firstMaxIndex;
            if ((firstMaxMacroInteractable != null) && (firstMaxMacroInteractable.getValue() != null) && (firstMaxMacroInteractable.getValue().getValue() != null)) {
                firstMaxValue = firstMaxMacroInteractable.getValue().getValue();
                firstMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, firstMaxValue);
            } else {
                // Without a value the window closes at the last scale point, for example index 99
                // on a 100-point scale.
                firstMaxIndex = usableScale.length - 1;
                firstMaxValue = usableScale[firstMaxIndex];
            }

            // Parameter 3 : first A0 percent
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> firstPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            double firstPercent;
            if ((firstPercentMacroInteractable != null) && (firstPercentMacroInteractable.getValue() != null) && (firstPercentMacroInteractable.getValue().getValue() != null)) {
                firstPercent = firstPercentMacroInteractable.getValue().getValue();
            } else {
                // Falls back to the class constant, not to the entry in tabDefaultParam that the
                // description displayed.
                firstPercent = FIRST_A0_PERCENT_DEFAULT_VALUE;
            }

            // Parameter 4 : second min
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> secondMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            double secondMinValue;
            int secondMinIndex;
            if ((secondMinMacroInteractable != null) && (secondMinMacroInteractable.getValue() != null) && (secondMinMacroInteractable.getValue().getValue() != null)) {
                secondMinValue = secondMinMacroInteractable.getValue().getValue();
                // Same lookup as the first min, applied independently; nothing here checks that
                // the two windows are ordered or disjoint.
                secondMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, secondMinValue);
            } else {
                secondMinIndex = 0;
                secondMinValue = usableScale[secondMinIndex];
            }

            // Parameter 5 : second max
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> secondMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            double secondMaxValue;
            int secondMaxIndex;
            if ((secondMaxMacroInteractable != null) && (secondMaxMacroInteractable.getValue() != null) && (secondMaxMacroInteractable.getValue().getValue() != null)) {
                secondMaxValue = secondMaxMacroInteractable.getValue().getValue();
                // The second max uses the inferior-value lookup, like the first max.
                secondMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, secondMaxValue);
            } else {
                secondMaxIndex = usableScale.length - 1;
                secondMaxValue = usableScale[secondMaxIndex];
            }

            // Parameter 6 : second A0 percent
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> secondPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            double secondPercent;
            if ((secondPercentMacroInteractable != null) && (secondPercentMacroInteractable.getValue() != null) && (secondPercentMacroInteractable.getValue().getValue() != null)) {
                secondPercent = secondPercentMacroInteractable.getValue().getValue();
            } else {
                // Class default used when slot 6 is empty.
                secondPercent = SECOND_A0_PERCENT_DEFAULT_VALUE;
            }

            // Parameter 7 : standard deviation
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            double standardDeviation;
            if ((standardDeviationMacroInteractable != null) && (standardDeviationMacroInteractable.getValue() != null) && (standardDeviationMacroInteractable.getValue().getValue() != null)) {
                standardDeviation = standardDeviationMacroInteractable.getValue().getValue();
            } else {
                // Class default used when slot 7 is empty.
                standardDeviation = STD_DEV_DEFAULT_VALUE;
            }
            // macro name will have to change in function of input values
            updateMacroName(firstMinValue, firstMaxValue, firstPercent, secondMinValue, secondMaxValue, secondPercent, standardDeviation);

            // The bounds reach the selector as indexes into usableScale, while percents and the
            // standard deviation pass through as entered; the scale and spectra are passed too.
            CleverAverage ca = new CleverAverage();
            // interesting spectra selection
            result = ca.cleverSelectHPLCBufferFrames(firstMinIndex, firstMaxIndex, firstPercent, secondMinIndex, secondMaxIndex, secondPercent, standardDeviation, usableScale,
                    usableSpectra);
        } else {
            // Spectra are tested first, so when both inputs are null the message is "Wrong spectra
            // input"; the scale message appears only when spectra are present.
            if (usableSpectra == null) {
                throw new MacroCompatibilityException("Wrong spectra input");
            } else {
                if (usableScale == null) {
                    throw new MacroCompatibilityException("Selected Scale not found on input spectra");
                }
            }
        }
        // In the valid branch this holds whatever cleverSelectHPLCBufferFrames returned.
        return result;
    }

    /**
     * Appends to the current macro string rather than to a fixed base, so each call lengthens it.
     * With the defaults the added text is " first min: 0.01 first max: 0.03 first A0%: 2.0 2nd
     * min: 0.3 2nd max: 0.5 2nd A0%: 4.0 stdDev: 15.0".
     */
    protected void updateMacroName(double firstMinValue, double fisrtMaxValue, double firstPercent, double secondMinValue, double secondMaxValue, double secondPercent, double stdDeviation) {
        StringBuilder sb = new StringBuilder(macro);
        sb.append(" ").append(FIRST_MIN_SHORT_NAME);// $NON-NLS-1$
        // For a double, "%s" gives the same text as Double.toString, so 2 prints as "2.0" and 0.01
        // as "0.01".
        sb.append(String.format("%s", firstMinValue)); // $NON-NLS-1$
        sb.append(" ").append(FIRST_MAX_SHORT_NAME); // $NON-NLS-1$
        sb.append(String.format("%s", fisrtMaxValue)); // $NON-NLS-1$
        sb.append(" ").append(FIRST_A0_PERCENT_SHORT_NAME); // $NON-NLS-1$
        sb.append(String.format("%s", firstPercent)); // $NON-NLS-1$
        sb.append(" ").append(SECOND_MIN_SHORT_NAME); // $NON-NLS-1$
        sb.append(String.format("%s", secondMinValue)); // $NON-NLS-1$
        sb.append(" ").append(SECOND_MAX_SHORT_NAME); // $NON-NLS-1$
        sb.append(String.format("%s", secondMaxValue)); // $NON-NLS-1$
        sb.append(" ").append(SECOND_A0_PERCENT_SHORT_NAME); // $NON-NLS-1$
        sb.append(String.format("%s", secondPercent)); // $NON-NLS-1$
        sb.append(" ").append(STD_DEV_SHORT_NAME); // $NON-NLS-1$
        sb.append(String.format("%s", stdDeviation)); // $NON-NLS-1$
        // Writes back to the inherited field, which the caller reads after the selection has run.
        macro = sb.toString();
    }

    /**
     * Turns IndexedSpectrum inputs into the plain arrays used by the overload above. The outer
     * array groups spectra and each inner array holds the spectra of one group.
     */
    @Override
    protected int[] computeSelectedIndexes(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra)
            throws MacroCompatibilityException, FitException {
        // The scale comes from ImProUtils; if it is null, control goes to the exception below
        // instead of the array overload.
        double[] usableScale = ImProUtils.getSpectrum(usableScaleSpectrum);
        double[][][] spectraToUse = null;
        if ((usableScale != null) && (usableSpectra != null)) {
            // One row per group, in input order; a group given as null leaves its row null in
            // spectraToUse.
            spectraToUse = new double[usableSpectra.length][][];
            String[][] spectraNameToUse = new String[usableSpectra.length][];
            // search for external parameters
            int[][][] fitParam = new int[usableSpectra.length][7][];
            int[] scaleParam = (usableScaleSpectrum == null ? new int[] { -1 } : new int[] { 0, usableScaleSpectrum.getIndex() });
            int[] minParam = new int[] { 1 };
            int[] maxParam = new int[] { 2 };
            int[] i0Param = new int[] { -1 };
            int[] rgParam = new int[] { 3 };
            for (int i = 0; i < usableSpectra.length; i++) {
                IndexedSpectrum[] spectrumArray = usableSpectra[i];
                int[][] param = fitParam[i];
                // External parameters, shared by reference between scans
                param[0] = scaleParam;
                param[2] = minParam;
                param[3] = maxParam;
                param[4] = i0Param;
                param[5] = rgParam;
                if (spectrumArray == null) {
                    // no indexedSpectrum associated to that, nothing to do
                } else {
                    // The arrays keep the group's length and positions. A null spectrum leaves a
                    // null entry in spectrumList and records index -1.
                    double[][] spectrumList = new double[spectrumArray.length][];
                    int[] spectrumIndexList = new int[spectrumArray.length];
                    String[] spectrumNameList = new String[spectrumArray.length];
                    for (int j = 0; j < spectrumArray.length; j++) {
                        IndexedSpectrum spectrum = spectrumArray[j];
                        int index;
                        if (spectrum == null) {
                            index = -1;
                        } else {
                            // The spectrum's array is stored directly, without any check on its
                            // length against the scale.
                            spectrumList[j] = spectrum.getSpectrum();
                            index = spectrum.getIndex();
                        }
                        int[] spectrumParam = new int[] { 0, index };
                        // even positions go to parameter 1, odd positions to parameter 6
                        if (j % 2 == 0) {
                            param[1] = spectrumParam;
                        } else {
                            param[6] = spectrumParam;
                        }
                        spectrumIndexList[j] = index;
                        spectrumNameList[j] = (spectrum == null ? null : spectrum.getName());
                    }
                    spectraToUse[i] = spectrumList;
                    spectraNameToUse[i] = spectrumNameList;
                }
            }

            // The rebuilt arrays go to the array overload, which reads the parameters and runs the
            // selection.
            return computeSelectedIndexes(usableScale, spectraToUse);
        } else {
            // Reached when either the derived scale or the spectra array is null, so a missing
            // scale also reports "Wrong spectra input" on this path.
            throw new MacroCompatibilityException("Wrong spectra input");
        }
    }

}
