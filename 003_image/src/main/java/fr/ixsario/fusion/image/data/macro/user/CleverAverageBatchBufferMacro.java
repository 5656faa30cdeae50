/*
 * Configures and runs a two-stage frame selection over batches of spectra. Seven numeric
 * parameters are declared with localized descriptions: two bound pairs, each with an A0
 * percentage, plus a standard deviation. Later they are read back, turned into indexes on a shared
 * scale and passed to CleverAverage.cleverSelectBatchBufferFrames. The base-class entry point
 * takes IndexedSpectrum inputs and goes through adaptComput, which unwraps the scale and each
 * spectrum into plain double arrays for the array-based computeSelectedIndexes. That method reads
 * parameter slots 1 to 7 in the order initCleverSelectParameters lays them out and falls back to
 * scale ends or constant defaults for unset values. It then rewrites the macro string with the
 * values used and runs the selection.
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

/**
 * Slot layout shared by the methods here: index 0 is the spectra input, 1 to 3 the first min, max
 * and A0 percent, 4 to 6 the second min, max and A0 percent, and 7 the standard deviation.
 */
public class CleverAverageBatchBufferMacro extends ACleverAverageMacro {

    // Default value
    protected static final String DEFAULT_VALUE = "ImPro.Image.Macro.Parameter.Description.DefaultValue";

    // first min
    protected static final String FIRST_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Min.Description";
    protected static final String FIRST_MIN_DISPLAY_NAME = "First Min : ";
    protected static final String FIRST_MIN_SHORT_NAME = "first min: ";
    /**
     * Listed as the default first lower bound, but when this parameter is unset at compute time
     * the fallback is the first scale point, not this constant.
     */
    protected static final double FIRST_MIN_DEFAULT_VALUE = 0.3;

    // first max
    protected static final String FIRST_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Max.Description";
    protected static final String FIRST_MAX_DISPLAY_NAME = "First Max : ";
    protected static final String FIRST_MAX_SHORT_NAME = "first max: ";
    /**
     * As with the first min, an unset first upper bound falls back to the last scale point rather
     * than to this constant.
     */
    protected static final double FIRST_MAX_DEFAULT_VALUE = 0.5;

    // first A0 %
    protected static final String FIRST_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.First.Ao.Percent.Description";
    protected static final String FIRST_A0_PERCENT_DISPLAY_NAME = "First A0 Percent : ";
    protected static final String FIRST_A0_PERCENT_SHORT_NAME = "first A0%: ";
    /**
     * Also used directly as the fallback in computeSelectedIndexes when the first percentage
     * parameter holds no value.
     */
    protected static final double FIRST_A0_PERCENT_DEFAULT_VALUE = 4.0;

    // second min
    protected static final String SECOND_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Min.Description";
    protected static final String SECOND_MIN_DISPLAY_NAME = "Second Min : ";
    protected static final String SECOND_MIN_SHORT_NAME = "2nd min: ";
    /**
     * An unset second lower bound also falls back to scale index 0 rather than to this constant.
     */
    protected static final double SECOND_MIN_DEFAULT_VALUE = 0.01;

    // second max
    protected static final String SECOND_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Max.Description";
    protected static final String SECOND_MAX_DISPLAY_NAME = "Second Max : ";
    protected static final String SECOND_MAX_SHORT_NAME = "2nd max: ";
    /**
     * An unset second upper bound falls back to the last scale point, as with the first pair.
     */
    protected static final double SECOND_MAX_DEFAULT_VALUE = 0.015;

    // second A0 %
    protected static final String SECOND_A0_PERCENT_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Second.Ao.Percent.Description";
    protected static final String SECOND_A0_PERCENT_DISPLAY_NAME = "Second A0 Percent : ";
    protected static final String SECOND_A0_PERCENT_SHORT_NAME = "2nd A0%: ";
    /**
     * Used directly as the fallback when the second percentage parameter holds no value.
     */
    protected static final double SECOND_A0_PERCENT_DEFAULT_VALUE = 2.0;

    // standard deviation
    protected static final String STD_DEV_DESCRIPTION = "ImPro.Image.Macro.User.Average.Parameter.Standard.Deviation.Description";
    protected static final String STD_DEV_DISPLAY_NAME = "Standard Deviation : ";
    protected static final String STD_DEV_SHORT_NAME = "stdDev: ";
    /**
     * Integer literal widened to 15.0, so it prints as 15.0 in the description and the macro
     * string; it is also the fallback when the parameter is unset.
     */
    protected static final double STD_DEV_DEFAULT_VALUE = 15;

    /**
     * Shorthand constructor that passes hiddenParams as true.
     */
    public CleverAverageBatchBufferMacro(String id, MessageManager msgManager, UserMacrosManager userMacrosManager, boolean chart) {
        this(id, msgManager, userMacrosManager, chart, true);
    }

    public CleverAverageBatchBufferMacro(String id, MessageManager msgManager, UserMacrosManager userMacrosManager, boolean chart,
            boolean hiddenParams) {
        super(id, msgManager, userMacrosManager, chart, hiddenParams);
    }

    @Override
    protected int getCleverAverageIndex() {
        return 1;
    }

    /**
     * Slot 1 is the first-stage lower bound, so the base class sees the first pair, not the
     * second, as the min bound.
     */
    @Override
    public MacroInteractable<?> getMinBoundParameter() {
        return this.parameters[1];
    }

    /**
     * Slot 2 is the first-stage upper bound, paired with slot 1 above.
     */
    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
        return this.parameters[2];
    }

    /**
     * Builds the parameter array whose slot order every other method here indexes into; each
     * double parameter gets a description that ends with its default value.
     */
    @Override
    protected MacroInteractable<?>[] initCleverSelectParameters() throws MacroCompatibilityException {
        // default params
        double[] doubleParameters = new double[] { FIRST_MIN_DEFAULT_VALUE, FIRST_MAX_DEFAULT_VALUE,
                FIRST_A0_PERCENT_DEFAULT_VALUE, SECOND_MIN_DEFAULT_VALUE, SECOND_MAX_DEFAULT_VALUE,
                SECOND_A0_PERCENT_DEFAULT_VALUE, STD_DEV_DEFAULT_VALUE, };
        // The seven defaults, in slot order, go to initializeParameters along with these flags and
        // the hide list. The array it returns supplies the number shown at the end of each
        // description.
        boolean[] boolParameters = new boolean[] { true, false };
        int[] indexesParametersToHide = new int[] { 0 };

        double[] tabDefaultParam = initializeParameters(boolParameters, doubleParameters, indexesParametersToHide);
        // parameterIdx walks tabDefaultParam from 0 to 6, so descriptions must be built in the
        // same order as doubleParameters, or one would show another parameter's default.
        int parameterIdx = 0;

        // description for Double parameters
        // first min
        StringBuilder aParamFirstMinBuilder = new StringBuilder();
        // The description is the localized text, a space, the localized default-value label, a
        // space and the number; for example it ends in 0.3 for the first min if that default comes
        // back unchanged.
        aParamFirstMinBuilder.append(this.messageManager.getMessage(FIRST_MIN_DESCRIPTION)).append(" ")
                .append(this.messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        // Each parameter is typed SCALAR_FLOAT, and computeSelectedIndexes later casts its value
        // to Double.
        MacroInteractableSingle<DoubleScalarMacroElement> firstMinParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamFirstMinBuilder.toString(), FIRST_MIN_SHORT_NAME, FIRST_MIN_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // first max
        StringBuilder aParamFirstMaxBuilder = new StringBuilder();
        aParamFirstMaxBuilder.append(this.messageManager.getMessage(FIRST_MAX_DESCRIPTION)).append(" ")
                .append(this.messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> firstMaxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamFirstMaxBuilder.toString(), FIRST_MAX_SHORT_NAME, FIRST_MAX_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // first A0 %
        StringBuilder aParamFirstAoPercentBuilder = new StringBuilder();
        aParamFirstAoPercentBuilder.append(this.messageManager.getMessage(FIRST_A0_PERCENT_DESCRIPTION)).append(" ")
                .append(this.messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> firstPercentParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamFirstAoPercentBuilder.toString(), FIRST_A0_PERCENT_SHORT_NAME, FIRST_A0_PERCENT_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // second min
        StringBuilder aParamSecondMinBuilder = new StringBuilder();
        aParamSecondMinBuilder.append(this.messageManager.getMessage(SECOND_MIN_DESCRIPTION)).append(" ")
                .append(this.messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> secondMinParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamSecondMinBuilder.toString(), SECOND_MIN_SHORT_NAME, SECOND_MIN_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // second max
        StringBuilder aParamSecondMaxBuilder = new StringBuilder();
        aParamSecondMaxBuilder.append(this.messageManager.getMessage(SECOND_MAX_DESCRIPTION)).append(" ")
                .append(this.messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> secondMaxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamSecondMaxBuilder.toString(), SECOND_MAX_SHORT_NAME, SECOND_MAX_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // second A0 %
        StringBuilder aParamSecondAoPercentBuilder = new StringBuilder();
        aParamSecondAoPercentBuilder.append(this.messageManager.getMessage(SECOND_A0_PERCENT_DESCRIPTION)).append(" ")
                .append(this.messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> secondPercentParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamSecondAoPercentBuilder.toString(), SECOND_A0_PERCENT_SHORT_NAME, SECOND_A0_PERCENT_DISPLAY_NAME,
                MacroElementType.SCALAR_FLOAT);

        // standard deviation
        StringBuilder aParamStandardDeviationBuilder = new StringBuilder();
        aParamStandardDeviationBuilder.append(this.messageManager.getMessage(STD_DEV_DESCRIPTION)).append(" ")
                .append(this.messageManager.getMessage(DEFAULT_VALUE)).append(" ").append(tabDefaultParam[parameterIdx++]);
        MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParamStandardDeviationBuilder.toString(), STD_DEV_SHORT_NAME, STD_DEV_DISPLAY_NAME, MacroElementType.SCALAR_FLOAT);

        // Slot 0 holds the spectra input, so the seven numeric parameters occupy slots 1 to 7.
        // getMinBoundParameter, getMaxBoundParameter and computeSelectedIndexes all rely on this
        // order.
        return new MacroInteractable<?>[] { createSpectraInputElement(), firstMinParameter, firstMaxParameter, firstPercentParameter,
                secondMinParameter, secondMaxParameter, secondPercentParameter, standardDeviationParameter };
    }

    /**
     * Converts the stored parameters into scale indexes and returns whatever
     * cleverSelectBatchBufferFrames returns. Both arrays must be non-null; otherwise an exception
     * is thrown, with the message chosen by which array is null (spectra checked first).
     */
    protected int[] computeSelectedIndexes(double[] usableScale, double[][][] usableSpectra) throws MacroCompatibilityException {
        int[] result = null;

        // Starts at 1 because slot 0 holds the spectra input element; each read below increments
        // it, ending at 8 after the standard deviation.
        int parameterIdx = 1;

        if ((usableScale != null) && (usableSpectra != null)) {
            // retrieve first bounds
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> firstMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
            int firstMinIndex;
            double firstMinValue;
            // A missing parameter, element or inner value all count as unset, and the lower bound
            // then becomes scale index 0, so an unset bound needs a non-empty scale. Example:
            // scale {0.1, 0.2, 0.4} gives index 0 and value 0.1.
            if ((firstMinMacroInteractable == null) || (firstMinMacroInteractable.getValue() == null)
                    || firstMinMacroInteractable.getValue().getValue() == null) {
                firstMinIndex = 0;
                firstMinValue = usableScale[firstMinIndex];
            } else {
                firstMinValue = (Double) firstMinMacroInteractable.getValue().getValue();
                // The raw value is kept for the macro string, while only the index that
                // CalculationTools picks from the scale goes to the selection.
                firstMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, firstMinValue);
            }
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> firstMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
            int firstMaxIndex;
            double firstMaxValue;
            if ((firstMaxMacroInteractable == null) || (firstMaxMacroInteractable.getValue() == null)
                    || firstMaxMacroInteractable.getValue().getValue() == null) {
                // An unset upper bound takes the last scale point; with scale {0.1, 0.2, 0.4} that
                // is index 2 and value 0.4, so with both bounds unset the stage spans the whole
                // scale.
                firstMaxIndex = usableScale.length - 1;
                firstMaxValue = usableScale[firstMaxIndex];
            } else {
                firstMaxValue = (Double) firstMaxMacroInteractable.getValue().getValue();
                firstMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, firstMaxValue);
            }
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> firstPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
            double firstPercent;
            if ((firstPercentMacroInteractable == null) || (firstPercentMacroInteractable.getValue() == null)
                    || firstPercentMacroInteractable.getValue().getValue() == null) {
                // Unlike the bounds, the percentage has no scale to fall back on and uses the
                // class constant.
                firstPercent = FIRST_A0_PERCENT_DEFAULT_VALUE;
            } else {
                firstPercent = (Double) firstPercentMacroInteractable.getValue().getValue();
            }
            // retrieve second bounds
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> secondMinMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
            int secondMinIndex;
            double secondMinValue;
            if ((secondMinMacroInteractable == null) || (secondMinMacroInteractable.getValue() == null)
                    || secondMinMacroInteractable.getValue().getValue() == null) {
                secondMinIndex = 0;
                secondMinValue = usableScale[secondMinIndex];
            } else {
                secondMinValue = (Double) secondMinMacroInteractable.getValue().getValue();
                // Same lookup as for the first pair. The two pairs are resolved independently, and
                // no ordering within or between them is checked here.
                secondMinIndex = CalculationTools.getClosestIndexToSuperiorValue(usableScale, secondMinValue);
            }
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> secondMaxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
            int secondMaxIndex;
            double secondMaxValue;
            if ((secondMaxMacroInteractable == null) || (secondMaxMacroInteractable.getValue() == null)
                    || secondMaxMacroInteractable.getValue().getValue() == null) {
                secondMaxIndex = usableScale.length - 1;
                secondMaxValue = usableScale[secondMaxIndex];
            } else {
                secondMaxValue = (Double) secondMaxMacroInteractable.getValue().getValue();
                secondMaxIndex = CalculationTools.getClosestIndexToInferiorValue(usableScale, secondMaxValue);
            }
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> secondPercentMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
            double secondPercent;
            if ((secondPercentMacroInteractable == null) || (secondPercentMacroInteractable.getValue() == null)
                    || secondPercentMacroInteractable.getValue().getValue() == null) {
                // Fallback for the second percentage, mirroring the first.
                secondPercent = SECOND_A0_PERCENT_DEFAULT_VALUE;
            } else {
                secondPercent = (Double) secondPercentMacroInteractable.getValue().getValue();
            }
            // retrieve standard deviation
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> standardDeviationMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) this.parameters[parameterIdx++];
            double standardDeviation;
            if ((standardDeviationMacroInteractable == null) || (standardDeviationMacroInteractable.getValue() == null)
                    || standardDeviationMacroInteractable.getValue().getValue() == null) {
                // The standard deviation goes to the selection as a raw number, not as a scale
                // index.
                standardDeviation = STD_DEV_DEFAULT_VALUE;
            } else {
                standardDeviation = (Double) standardDeviationMacroInteractable.getValue().getValue();
            }
            // update macro
            updateMacroName(firstMinValue, firstMaxValue, firstPercent, secondMinValue, secondMaxValue, secondPercent, standardDeviation);

            // The macro string was rewritten just before this call, so it already carries these
            // values even if the selection throws. Bounds arrive as indexes, while percentages and
            // deviation arrive as raw numbers.
            CleverAverage ca = new CleverAverage();
            result = ca.cleverSelectBatchBufferFrames(firstMinIndex, firstMaxIndex, firstPercent, secondMinIndex, secondMaxIndex,
                    secondPercent, standardDeviation, usableScale, usableSpectra);
        } else if (usableSpectra == null) {
            // Reached only when one array is null; when both are null, the spectra message is
            // reported.
            throw new MacroCompatibilityException("Wrong spectra input");
        } else if (usableScale == null) {
            throw new MacroCompatibilityException("Selected Scale not found on input spectra");
        }

        // Non-null only through the selection branch, since both else branches throw.
        return result;
    }

    /**
     * Turns the IndexedSpectrum groups into plain double arrays aligned with the input positions,
     * then delegates to the array-based computeSelectedIndexes.
     */
    protected int[] adaptComput(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra) throws MacroCompatibilityException {
        // The scale values come from ImProUtils; the null check below covers a null result as well
        // as null spectra.
        double[] usableScale = ImProUtils.getSpectrum(usableScaleSpectrum);
        double[][][] spectraToUse = null;
        // When either the scale or the spectra is null, the else branch throws "Wrong spectra
        // input", so a missing scale gives this message here rather than the scale message of the
        // other overload.
        if ((usableScale != null) && (usableSpectra != null)) {
            // initialise the spectra to send
            spectraToUse = new double[usableSpectra.length][][];
            // initialise the spectra names
            String[][] spectraNameToUse = new String[usableSpectra.length][];

            // fit parameters for each spectra array
            int[][][] fitParam = new int[usableSpectra.length][][];
            // A null scale spectrum yields {-1}; otherwise the pair {0, index}, the same form
            // built for each spectrum below.
            int[] scaleParam = usableScaleSpectrum == null ? new int[] { -1 } : new int[] { 0, usableScaleSpectrum.getIndex() };
            int[] minParam = new int[] { 1 }; // default value
            int[] maxParam = new int[] { 2 }; // default value
            int[] i0Param = new int[] { -1 };
            int[] rgParam = new int[] { 3 };
            for (int i = 0; i < usableSpectra.length; i++) {
                IndexedSpectrum[] spectrumArray = usableSpectra[i];
                // Each row gets its own seven-slot array. Slots 0 and 2 to 5 reuse the same small
                // arrays across all rows, while slots 1 and 6 are filled per spectrum.
                int[][] param = new int[7][];
                fitParam[i] = param;
                param[0] = scaleParam;
                param[2] = minParam;
                param[3] = maxParam;
                param[4] = i0Param;
                param[5] = rgParam;

                // A null group leaves spectraToUse[i] null, and that row reaches
                // computeSelectedIndexes as null.
                if (spectrumArray == null) {
                    continue;
                }
                double[][] spectrumList = new double[spectrumArray.length][];
                int[] spectrumIndexList = new int[spectrumArray.length];
                String[] spectrumNameList = new String[spectrumArray.length];
                for (int j = 0; j < spectrumArray.length; j++) {
                    IndexedSpectrum spectrum = spectrumArray[j];
                    int index;
                    // A null spectrum keeps a null entry in spectrumList and records index -1 and
                    // a null name, so positions stay aligned with the input array.
                    if (spectrum == null) {
                        index = -1;
                    } else {
                        spectrumList[j] = spectrum.getSpectrum();
                        index = spectrum.getIndex();
                    }
                    int[] spectrumParam = { 0, index };
                    // Even positions write slot 1 and odd positions slot 6, each overwriting the
                    // previous value. With three spectra, j=0 and j=2 both write slot 1, which
                    // ends with the third spectrum's index.
                    if (j % 2 == 0) {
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
            // Only the scale and the extracted double arrays go on; the result is the selected
            // indexes from the array-based overload.
            return computeSelectedIndexes(usableScale, spectraToUse);
        } else {
            throw new MacroCompatibilityException("Wrong spectra input");
        }
    }

    /**
     * Appends each value after its short name to the current macro text. "%s" on a double gives
     * Double.toString output, so with defaults and set bounds the suffix starts " first min: 0.3
     * first max: 0.5 first A0%: 4.0". Unset bounds show the scale end values used instead.
     */
    protected void updateMacroName(double firstMinValue, double fisrtMaxValue, double firstPercent, double secondMinValue, double secondMaxValue,
            double secondPercent, double stdDeviation) {
        StringBuilder sb = new StringBuilder(this.macro);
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

        // The builder started from the current field, so each call extends whatever text the field
        // holds at that moment.
        this.macro = sb.toString();
    }

    /**
     * Base-class entry point; all of the work goes through adaptComput.
     */
    @Override
    protected int[] computeSelectedIndexes(IndexedSpectrum usableScaleSpectrum, IndexedSpectrum[][] usableSpectra)
            throws MacroCompatibilityException {
        return adaptComput(usableScaleSpectrum, usableSpectra);
    }

}
