/*
 * Holds one curve fit: experimental y values against x values, a bound window [min, max] in x
 * units, and the theoretical and error curves that a fit macro produces. Data comes in either as
 * plain arrays through initFromExperiment or through initFromParameters, which resolves the stored
 * parameters and may follow ResultLinks to operation or macro results. doFit then writes x, y,
 * weights and the bound indexes into the macro's parameters, optionally runs the macro, and slices
 * its results into two-row point arrays. The index helpers turn a bound value or a macro scalar
 * into a position in the x array. Equality and hashing use min, max, the parameters and the
 * macro's getMacro() value.
 */
package fr.ixsario.fusion.data.macro.fit;

import fr.ixsario.comete.definition.util.CometeDefinitionUtils;
import fr.ixsario.data.service.DataSourceProducerProvider;
import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.AbstractMacroData;
import fr.ixsario.fusion.data.manager.AbstractResultNamesManager;
import fr.ixsario.fusion.data.util.DataUtils;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.AbstractRunnableMacro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.numericalcomputing.fit.FitException;
import fr.ixsario.numericalcomputing.fit.FitUtils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Fit data: experiment, theoretical curve and error points computed by a fit macro.
 */
public class Fit extends AbstractMacroData {

    private static final long serialVersionUID = 857020550351269950L;
    /**
     * id is the application id joined to a generated class id, and it prefixes the three curve
     * ids; scale is only stored and returned.
     */
    protected final String id, scale;

    /**
     * Bounds in x units; in doFit a NaN min stands for the first x value and a NaN max for the
     * last one.
     */
    protected double min, max;

    protected String experimentName, theoricName, errorName;
    protected String experimentId, theoricId, errorId;
    /**
     * Largest non-NaN y over the experiment and theoretical points of the last doFit; stays
     * NEGATIVE_INFINITY until points are collected.
     */
    protected double yMax;
    /**
     * Start positions in xValue where the experiment, theoretical and error curves begin; doFit
     * resets all three to 0 before reading results.
     */
    protected int experienceIndex, theoricIndex, errorIndex;
    /**
     * xValue may be a truncated copy when x and y lengths differ in initFromExperiment, while
     * originalXValue keeps the array that was passed in.
     */
    protected double[] originalXValue, experienceValue, experienceMacroValue, weights, xValue, xMacroValue, theoricValue,
            theoricMacroValue, errorValue, errorMacroValue;
    /**
     * Each points array is [2][n], with row 0 holding x values and row 1 holding y values; empty
     * [2][0] arrays mean no curve.
     */
    protected double[][] experiencePoints, theoricPoints, errorPoints;

    /**
     * The curve ids come from id with fixed suffixes, for example "app_<generated>_Experience" for
     * application id "app"; weights stay null until an init method sets them.
     */
    public Fit(String applicationId, AbstractMacro macro, double min, double max, String scale, Object... parameters) {
        super(macro, parameters);
        this.scale = scale;
        this.min = min;
        this.max = max;
        this.id = applicationId + "_" + CometeDefinitionUtils.generateIdForClass(getClass());
        experimentId = id + "_Experience";
        theoricId = id + "_Theoric";
        errorId = id + "_Error";
        weights = null;
    }

    /**
     * Walks the macro parameters in step with the parameters array and copies the current spectrum
     * of the first guess parameter into the same position, storing null for a missing or empty
     * spectrum. Nothing happens when the two arrays differ in length.
     */
    public void updateParametersFromGuess() {
        if ((macro != null) && (parameters != null)) {
            int index = 0;
            MacroInteractable<?>[] macroParameters = macro.getParameters();
            if ((macroParameters != null) && (macroParameters.length == parameters.length)) {
                for (MacroInteractable<?> param : macroParameters) {
                    if (FitUtils.isGuessParameter(param)) {
                        @SuppressWarnings("unchecked")
                        MacroInteractableSingle<DoubleSpectrumMacroElement> guessParam = (MacroInteractableSingle<DoubleSpectrumMacroElement>) param;
                        DoubleSpectrumMacroElement element = guessParam.getValue();
                        double[] guess;
                        if (element == null) {
                            guess = null;
                        } else {
                            guess = element.getValue();
                            if ((guess != null) && (guess.length == 0)) {
                                guess = null;
                            }
                        }
                        parameters[index] = guess;
                        // Returning here means only the first guess parameter is ever copied;
                        // later ones are ignored.
                        return;
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Resolves parameters[index] into a double array. A ResultLink to OperationData is matched by
     * result name, a ResultLink to AbstractMacroData by result position, and any other value goes
     * through NumberArrayUtils.extractDoubleArray. The result is null when nothing matches. When
     * updateExperienceName is true, experimentName is also set from the matched result.
     */
    protected double[] getValueFromParameter(AbstractResultNamesManager operationManager,
            MacroInteractable<?> parameter, int index, boolean updateExperienceName) {
        double[] value = null;
        if (parameters[index] instanceof ResultLink) {
            ResultLink param = (ResultLink) parameters[index];
            if (param.getData() instanceof OperationData) {
                OperationData operationData = (OperationData) param.getData();
                Object results = operationData.getResult();
                int i = 0;
                // results is read as an array parallel to getResultNames(), so position i of the
                // names selects position i of the results; a single result is the array itself.
                for (String resultName : operationData.getResultNames()) {
                    if ((resultName != null) && (param.getResultNameIdentifier() != null)
                            && (param.getResultNameIdentifier().length > 0)
                            && param.getResultNameIdentifier()[0].equals(resultName)) {
                        // The loop does not stop at a match, so if several names match the last
                        // one wins. For example, names {"a","b"} with identifier ["b"] match at i
                        // = 1 and read Array.get(results, 1).
                        value = NumberArrayUtils.extractDoubleArray(operationData.getResultNames().length == 1 ? results
                                : Array.get(results, i));
                        // The full name is only taken when the full-names array reaches position
                        // i; otherwise experimentName keeps its previous value.
                        if (updateExperienceName && (operationData.getResultFullNames() != null)
                                && (i < operationData.getResultFullNames().length)) {
                            experimentName = operationData.getResultFullNames()[i];
                        }
                    }
                    i++;
                }
            } else if (param.getData() instanceof AbstractMacroData) {
                AbstractMacroData macroData = (AbstractMacroData) param.getData();
                // These are the results of the linked data's own macro, scanned by position to
                // match the result identifier.
                MacroInteractable<?>[] results = macroData.getMacro().getResults();
                int resultIndex = 0;
                for (MacroInteractable<?> result : results) {
                    // Element [0] of the identifier is the result's position. A one-element
                    // identifier selects the single-valued result there; a two-element identifier
                    // selects element [1] of the list result there.
                    if ((result instanceof MacroInteractableSingle<?>) && (param.getResultIdentifier() != null)
                            && (param.getResultIdentifier().length == 1)
                            && (resultIndex == param.getResultIdentifier()[0])) {
                        MacroInteractableSingle<?> mis = (MacroInteractableSingle<?>) result;
                        if (((DefaultMacroElement<?>) mis.getValue()).getValue() instanceof double[]) {
                            value = (double[]) ((DefaultMacroElement<?>) mis.getValue()).getValue();
                            if (updateExperienceName) {
                                experimentName = ((DefaultMacroElement<?>) mis.getValue()).getName();
                            }
                        }
                    } else if ((result instanceof MacroInteractableList<?>) && (param.getResultIdentifier() != null)
                            && (param.getResultIdentifier().length == 2)
                            && (resultIndex == param.getResultIdentifier()[0])) {
                        MacroInteractableList<?> mil = (MacroInteractableList<?>) result;
                        // For identifier [2, 1], the list result at position 2 is read and element
                        // 1 of that list is used, but only if that element holds a double[].
                        if (mil.getValue().get(param.getResultIdentifier()[1]) != null) {
                            if (((DefaultMacroElement<?>) mil.getValue().get(param.getResultIdentifier()[1]))
                                    .getValue() instanceof double[]) {
                                value = (double[]) ((DefaultMacroElement<?>) mil.getValue()
                                        .get(param.getResultIdentifier()[1])).getValue();
                                if (updateExperienceName) {
                                    experimentName = ((DefaultMacroElement<?>) mil.getValue()
                                            .get(param.getResultIdentifier()[1])).getName();
                                }
                            }
                        }
                    }
                    resultIndex++;
                }
            }
        } else {
            // Non-link values, such as arrays stored directly as parameters, are converted here.
            value = NumberArrayUtils.extractDoubleArray(parameters[index]);
        }
        return value;
    }

    /**
     * Stores the experiment arrays after checking the macro and the inputs, names the theoretical
     * curve, and clears all point arrays. When x and y differ in length, the longer one is cut to
     * match. For example, 100 y values and 80 x values keep 80 of each, while originalXValue still
     * holds all 80 x values as given.
     */
    public void initFromExperiment(double[] data, String experimentName, double[] qData, final double[] weights)
            throws FitException {
        if (FitUtils.isValidFitMacro(macro)) {
            if ((data == null) || (qData == null)) {
                // The producer registered under this fit's id is dropped before the failure is
                // reported, on this path and on the invalid-macro path below.
                DataSourceProducerProvider.forgetProducer(id);
                throw new FitException(DataUtils.DATA_EXPORT_MESSAGE_MANAGER.getMessage("Data.Invalid"),
                        macro == null ? null : macro.getMacro(), data == null ? null : experimentName);
            } else {
                experienceValue = data;
                this.experimentName = experimentName;
                MacroInteractableSingle<DoubleSpectrumMacroElement> theoricData = FitUtils.getFitCurveResult(macro);
                if ((theoricData != null) && (theoricData.getValue() != null)) {
                    theoricName = theoricData.getValue().getName();
                } else {
                    // Used when the macro has no fit-curve result yet: macro name "M" and
                    // experiment "exp" give "M (exp)".
                    theoricName = new StringBuilder(macro.getMacro()).append(" (").append(experimentName).append(')')
                            .toString();
                }
                originalXValue = qData;
                xValue = qData;
                this.weights = weights;
                experiencePoints = new double[2][0];
                theoricPoints = new double[2][0];
                errorPoints = new double[2][0];
                yMax = Double.NEGATIVE_INFINITY;
                // data and qData are known to be non-null here, so only the length mismatch
                // decides whether trimming happens.
                if ((experienceValue != null) && (xValue != null) && (experienceValue.length != xValue.length)) {
                    if (xValue.length < experienceValue.length) {
                        experienceValue = Arrays.copyOf(experienceValue, xValue.length);
                    } else {
                        xValue = Arrays.copyOf(xValue, experienceValue.length);
                    }
                }
            }
        } else {
            DataSourceProducerProvider.forgetProducer(id);
            throw new FitException(DataUtils.DATA_EXPORT_MESSAGE_MANAGER.getMessage("Data.Fit.Macro.Invalid"),
                    macro == null ? null : macro.getMacro(), data == null ? null : experimentName);
        }
    }

    /**
     * Fills x, y and weights from the parameters by matching each macro parameter's role at the
     * same position, then calls doFit(false), so the macro is not run and its existing results are
     * read. doFit returns false only when xValue is null or empty; its other failures throw
     * directly.
     */
    public void initFromParameters(AbstractResultNamesManager operationManager) throws FitException {
        if (parameters != null) {
            int index = 0;
            if ((macro.getParameters() != null) && (macro.getParameters().length == parameters.length)) {
                for (MacroInteractable<?> parameter : macro.getParameters()) {
                    if (FitUtils.isXParameter(parameter)) {
                        xValue = getValueFromParameter(operationManager, parameter, index, false);
                    } else if (FitUtils.isYParameter(parameter)) {
                        // Only the y parameter updates experimentName, so the experiment takes the
                        // name of its source result.
                        experienceValue = getValueFromParameter(operationManager, parameter, index, true);
                    } else if (FitUtils.isWeightsParameter(parameter)) {
                        weights = getValueFromParameter(operationManager, parameter, index, false);
                    }
                    index++;
                }
            }
        }
        if (!doFit(false)) {
            throw new FitException("Problem occured during the import of the Fit", "ImportedFit", "");
        }
    }

    /**
     * Returns false without touching the macro when xValue is null or empty; otherwise it either
     * finishes with true or throws FitException. The points, indexes and yMax are cleared first,
     * so after a failure they stay empty instead of showing the previous fit.
     */
    public boolean doFit(boolean runMacro) throws FitException {
        boolean done = false;
        theoricIndex = 0;
        experienceIndex = 0;
        errorIndex = 0;
        experiencePoints = new double[2][0];
        theoricPoints = new double[2][0];
        errorPoints = new double[2][0];
        yMax = Double.NEGATIVE_INFINITY;
        if ((xValue != null) && (xValue.length > 0)) {
            double minValue = min;
            double maxValue = max;
            // With x = {0.1, 0.2, 0.3, 0.4}, min NaN and max 0.35, the window becomes 0.1 to 0.35.
            if (Double.isNaN(minValue)) {
                minValue = xValue[0];
            }
            if (Double.isNaN(maxValue)) {
                maxValue = xValue[xValue.length - 1];
            }
            if (minValue <= maxValue) {
                try {
                    // In that example minIndex is 0, the first x ≥ 0.1, and maxIndex is 2, the
                    // last x ≤ 0.35.
                    Long minIndex = extractStartIndex(minValue, xValue);
                    Long maxIndex = extractEndIndex(maxValue, xValue);
                    MacroInteractableSingle<DoubleSpectrumMacroElement> xData = FitUtils.getXParameter(macro);
                    MacroInteractableSingle<DoubleSpectrumMacroElement> yData = FitUtils.getYParameter(macro);
                    MacroInteractableSingle<DoubleSpectrumMacroElement> weightsData = FitUtils.getWeightsParameter(macro);
                    MacroInteractableSingle<?> minData = FitUtils.getMinParameter(macro);
                    MacroInteractableSingle<?> maxData = FitUtils.getMaxParameter(macro);
                    // The weights parameter may be missing; every other part listed here is
                    // required.
                    if ((experienceValue == null) || (minIndex == null) || (maxIndex == null) || (xData == null)
                            || (yData == null) || (minData == null) || (maxData == null)) {
                        throw new FitException(DataUtils.DATA_EXPORT_MESSAGE_MANAGER.getMessage("Data.Null"),
                                macro.getMacro(), null);
                    } else {

                        // Fresh spectrum elements are built on each call and set into the macro's
                        // x, y and weights parameters, with the x spectrum named "Q".
                        DoubleSpectrumMacroElement xSpectrum = new DoubleSpectrumMacroElement();
                        xSpectrum.setName("Q");
                        xSpectrum.setValue(xValue);
                        xData.setValue(xSpectrum);

                        DoubleSpectrumMacroElement ySpectrum = new DoubleSpectrumMacroElement();
                        ySpectrum.setName(experimentName);
                        ySpectrum.setValue(experienceValue);
                        yData.setValue(ySpectrum);

                        if (weightsData != null) {
                            DoubleSpectrumMacroElement weightsSpectrum = new DoubleSpectrumMacroElement();
                            weightsSpectrum.setName("weights");
                            weightsSpectrum.setValue(weights);
                            weightsData.setValue(weightsSpectrum);
                        }

                        // The min and max parameters receive the computed indexes together with
                        // xValue.
                        FitUtils.fillMinOrMax(macro, FitUtils.getMinParameter(macro), "min",
                                DataUtils.DATA_EXPORT_MESSAGE_MANAGER.getMessage("Data.Min.Invalid"), minIndex, xValue,
                                experimentName);
                        FitUtils.fillMinOrMax(macro, FitUtils.getMaxParameter(macro), "max",
                                DataUtils.DATA_EXPORT_MESSAGE_MANAGER.getMessage("Data.Max.Invalid"), maxIndex, xValue,
                                experimentName);

                        // Only runnable macros are run; when runMacro is false, or the macro
                        // cannot run, the results already held by the macro are read below.
                        if (runMacro && (macro instanceof AbstractRunnableMacro)) {
                            ((AbstractRunnableMacro) macro).run();
                        }

                        // The macro reports its own result bounds. Each is mapped to an index in
                        // xValue by the overloads below: an int scalar is used directly when in
                        // range, and a float scalar may be read as an x value.
                        Long dataStart = extractStartIndex(FitUtils.getMinDataResult(macro), xValue);
                        Long dataEnd = extractEndIndex(FitUtils.getMaxDataResult(macro), xValue);
                        Long errorStart = extractStartIndex(FitUtils.getMinErrorResult(macro), xValue);
                        Long theoricStart = extractStartIndex(FitUtils.getMinFitCurveResult(macro), xValue);
                        if ((dataStart == null) || (dataEnd == null) || (errorStart == null)
                                || (theoricStart == null)) {
                            throw new FitException(DataUtils.DATA_EXPORT_MESSAGE_MANAGER
                                    .getMessage("Data.Result.Bounds.Invalid"), macro.getMacro(), ySpectrum.getName());
                        } else if ((dataStart.intValue() <= -1) || (dataStart.intValue() >= xValue.length)
                                || (dataEnd.intValue() <= -1) || (dataEnd.intValue() > xValue.length)
                                || (dataEnd.intValue() < dataStart.intValue())) {
                            throw new FitException(DataUtils.DATA_EXPORT_MESSAGE_MANAGER
                                    .getMessage("Data.Result.Bounds.Invalid"), macro.getMacro(), ySpectrum.getName());
                        } else {
                            // experienceIndex comes from the macro's data start, but the
                            // experiment points are cut from the requested window. The +1 is
                            // needed because copyOfRange excludes its end, so indexes 0 to 2 give
                            // three points.
                            experienceIndex = dataStart.intValue();
                            int start = minIndex.intValue();
                            int end = maxIndex.intValue() + 1;
                            experiencePoints[0] = Arrays.copyOfRange(xValue, start, end);
                            experiencePoints[1] = Arrays.copyOfRange(experienceValue, start, end);
                            // NaN values are skipped because Math.max would return NaN and spoil
                            // yMax.
                            for (double y : experiencePoints[1]) {
                                if (!Double.isNaN(y)) {
                                    yMax = Math.max(yMax, y);
                                }
                            }

                            MacroInteractableSingle<DoubleSpectrumMacroElement> theoricData = FitUtils
                                    .getFitCurveResult(macro);
                            if ((theoricStart.intValue() <= -1) || (theoricStart.intValue() >= xValue.length)) {
                                throw new FitException(DataUtils.DATA_EXPORT_MESSAGE_MANAGER
                                        .getMessage("Data.Result.Bounds.Invalid"), macro.getMacro(), ySpectrum.getName());
                            } else if ((theoricData == null) || (theoricData.getValue() == null)
                                    || (theoricData.getValue().getValue() == null)) {
                                throw new FitException(
                                        DataUtils.DATA_EXPORT_MESSAGE_MANAGER.getMessage("Data.Result.Invalid"),
                                        macro.getMacro(), ySpectrum.getName());
                            } else {
                                theoricIndex = theoricStart.intValue();
                                theoricValue = theoricData.getValue().getValue();
                                theoricName = theoricData.getValue().getName();
                                // Each theoretical value gets the x at the same offset from
                                // theoricIndex. copyOfRange pads with 0.0 when the curve runs past
                                // xValue: with 4 x values, theoricIndex 2 and a curve of 3 values,
                                // the x row is {x2, x3, 0.0}.
                                theoricPoints[0] = Arrays.copyOfRange(xValue, theoricIndex,
                                        theoricData.getValue().getValue().length + theoricIndex);
                                // The y row is a copy, so later writes to the macro's result array
                                // do not change these points.
                                theoricPoints[1] = theoricData.getValue().getValue().clone();
                                for (double y : theoricPoints[1]) {
                                    if (!Double.isNaN(y)) {
                                        yMax = Math.max(yMax, y);
                                    }
                                }
                            }

                            MacroInteractableSingle<DoubleSpectrumMacroElement> errorData = FitUtils
                                    .getErrorResult(macro);
                            if ((errorStart.intValue() <= -1) || (errorStart.intValue() >= xValue.length)) {
                                throw new FitException(DataUtils.DATA_EXPORT_MESSAGE_MANAGER
                                        .getMessage("Data.Result.Bounds.Invalid"), macro.getMacro(), ySpectrum.getName());
                            } else if ((errorData == null) || (errorData.getValue() == null)
                                    || (errorData.getValue().getValue() == null)) {
                                throw new FitException(
                                        DataUtils.DATA_EXPORT_MESSAGE_MANAGER.getMessage("Data.Result.Invalid"),
                                        macro.getMacro(), ySpectrum.getName());
                            } else {
                                errorIndex = errorStart.intValue();
                                errorValue = errorData.getValue().getValue();
                                errorName = errorData.getValue().getName();
                                // The error curve is aligned the same way, but its values are not
                                // included in yMax.
                                errorPoints[0] = Arrays.copyOfRange(xValue, errorIndex,
                                        errorData.getValue().getValue().length + errorIndex);
                                errorPoints[1] = errorData.getValue().getValue().clone();
                            }
                            done = true;
                        }
                    }
                } catch (FitException e) {
                    throw e;
                } catch (Exception e) {
                    throw new FitException(e.getMessage(), macro.getMacro(), experimentName, e);
                }
            } else {
                // Reached when min is greater than max after NaN bounds have been replaced by the
                // x ends.
                throw new FitException(DataUtils.DATA_EXPORT_MESSAGE_MANAGER.getMessage("Data.Bounds.Invalid"),
                        macro.getMacro(), experimentName);
            }
        }
        return done;
    }

    /**
     * An int scalar within [0, reference.length) is returned as an index, and an out-of-range one
     * gives null. A float scalar that is a whole number in range is also used as an index; any
     * other float is looked up as an x value. With 4 x values, 2.0 gives index 2, while 0.25 gives
     * the first x ≥ 0.25. Other element types give null.
     */
    protected Long extractStartIndex(MacroInteractableSingle<?> single, final double[] reference) {
        Long result = null;
        if ((single != null) && (reference != null)) {
            switch (single.getExpectedElementType()) {
                case SCALAR_INT:
                    LongScalarMacroElement lsme = (LongScalarMacroElement) single.getValue();
                    if ((lsme != null) && (lsme.getValue() != null) && (lsme.getValue().intValue() > -1)
                            && (lsme.getValue().intValue() < reference.length)) {
                        result = (long) lsme.getValue().intValue();
                    }
                    break;
                case SCALAR_FLOAT:
                    DoubleScalarMacroElement dsme = (DoubleScalarMacroElement) single.getValue();
                    if ((dsme != null) && (dsme.getValue() != null)) {
                        double value = dsme.getValue();
                        double roundValue = Math.round(value);
                        if ((value == roundValue) && (value > -1) && (value < reference.length)) {
                            result = (long) ((int) value);
                        } else {
                            result = extractStartIndex(dsme.getValue().doubleValue(), reference);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Returns the first index whose value is ≥ minValue, 0 when no value qualifies, and null for a
     * null or empty array. With {0.1, 0.2, 0.3}, a minValue of 0.15 gives 1 and a minValue of 0.5
     * gives 0; a NaN minValue also gives 0 because every comparison fails.
     */
    public static Long extractStartIndex(double minValue, double[] reference) {
        Long result = null;
        if ((reference != null) && (reference.length > 0)) {
            for (int i = 0; i < reference.length; i++) {
                if (reference[i] >= minValue) {
                    result = (long) i;
                    break;
                }
            }
            if (result == null) {
                result = 0l;
            }
            return result;
        }
        return result;
    }

    /**
     * Unlike the start lookup, a float scalar is always looked up as an x value here, even when it
     * is a whole number.
     */
    protected Long extractEndIndex(MacroInteractableSingle<?> single, final double[] reference) {
        Long result = null;
        if ((single != null) && (reference != null) && (reference.length > 0)) {
            switch (single.getExpectedElementType()) {
                case SCALAR_INT:
                    LongScalarMacroElement lsme = (LongScalarMacroElement) single.getValue();
                    if ((lsme != null) && (lsme.getValue() != null) && (lsme.getValue().intValue() > -1)
                            && (lsme.getValue().intValue() < reference.length)) {
                        result = (long) lsme.getValue().intValue();
                    }
                    break;
                case SCALAR_FLOAT:
                    DoubleScalarMacroElement dsme = (DoubleScalarMacroElement) single.getValue();
                    if ((dsme != null) && (dsme.getValue() != null)) {
                        result = extractEndIndex(dsme.getValue().doubleValue(), reference);
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Scans from the end for the last index whose value is ≤ maxValue, falling back to the last
     * index when none qualifies. With {0.1, 0.2, 0.3}, a maxValue of 0.25 gives 1 and a maxValue
     * of 0.05 gives 2. A null or empty array gives null.
     */
    public static Long extractEndIndex(double maxValue, double[] reference) {
        Long result = null;
        if ((reference != null) && (reference.length > 0)) {
            for (int i = reference.length - 1; i > -1; i--) {
                if (reference[i] <= maxValue) {
                    result = (long) i;
                    break;
                }
            }
            if (result == null) {
                result = (long) (reference.length - 1);
            }
            return result;
        }
        return result;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public String getExperimentName() {
        return experimentName;
    }

    /**
     * The internal arrays are returned directly, so changing them changes this fit's points; the
     * other array getters behave the same way.
     */
    public double[][] getExperiencePoints() {
        return experiencePoints;
    }

    public double[] getExperienceValue() {
        return experienceValue;
    }

    public String getTheoricId() {
        return theoricId;
    }

    public String getTheoricName() {
        return theoricName;
    }

    public double[][] getTheoricPoints() {
        return theoricPoints;
    }

    public String getErrorId() {
        return errorId;
    }

    public String getErrorName() {
        return errorName;
    }

    public double[][] getErrorPoints() {
        return errorPoints;
    }

    /**
     * This may be the truncated x array rather than the one originally supplied.
     */
    public double[] getXValue() {
        return xValue;
    }

    /**
     * Stays NEGATIVE_INFINITY until doFit has collected at least one non-NaN value.
     */
    public double getYMax() {
        return yMax;
    }

    @Override
    public AbstractMacro getMacro() {
        return macro;
    }

    public double getMax() {
        return max;
    }

    public double getMin() {
        return min;
    }

    public String getScale() {
        return scale;
    }

    /**
     * These setters replace the ids derived in the constructor.
     */
    public void setTheoricId(String theoricId) {
        this.theoricId = theoricId;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public void setExperimentId(String experienceId) {
        this.experimentId = experienceId;
    }

    public void setExperimentName(String experienceName) {
        this.experimentName = experienceName;
    }

    public void setErrorName(String errorName) {
        this.errorName = errorName;
    }

    public void setTheoricName(String theoricName) {
        this.theoricName = theoricName;
    }

    @Override
    public Object[] getParameters() {
        return parameters;
    }

    /**
     * Appends the name and index and then the bounds, for example "... MIN: 0.1 MAX: 0.35". An
     * IOException is swallowed, and the text built up to that point is returned.
     */
    @Override
    public String getFullName() {
        StringBuilder builder = new StringBuilder();
        try {
            appendNameAndIndexToAppendable(builder);
            builder.append(" MIN: ").append(getMin());
            builder.append(" MAX: ").append(getMax());
        } catch (IOException e) {}
        return builder.toString();
    }

    /**
     * Requires the exact same class, bounds equal by ==, equal parameters per
     * ObjectUtils.sameObject, and the same macro getMacro() value, with two null macros counting
     * as equal. Because NaN never equals NaN under ==, two distinct fits with NaN bounds never
     * compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        boolean equals;
        if (obj == null) {
            equals = false;
        } else if (obj == this) {
            equals = true;
        } else if (obj.getClass().equals(getClass())) {
            Fit fit = (Fit) obj;
            equals = getMin() == fit.getMin();
            equals = equals && (getMax() == fit.getMax());
            equals = equals && ObjectUtils.sameObject(getParameters(), fit.getParameters());
            if (equals) {
                if (getMacro() == null) {
                    equals = fit.getMacro() == null;
                } else if (fit.getMacro() == null) {
                    equals = false;
                } else {
                    equals = ObjectUtils.sameObject(getMacro().getMacro(), fit.getMacro().getMacro());
                }
            }
        } else {
            equals = false;
        }
        return equals;
    }

    /**
     * The bounds are cast to int, so 0.1 and 0.9 both contribute 0, and products wrap on int
     * overflow. The macro part is added only when a macro is present.
     */
    @Override
    public int hashCode() {
        int code = 3863, mult = 55930;
        code = code * mult + getClass().hashCode();
        code = code * mult + (int) getMin();
        code = code * mult + (int) getMax();
        code = code * mult + ObjectUtils.getHashCode(getParameters());
        if (getMacro() != null) {
            code = code * mult + ObjectUtils.getHashCode(getMacro().getMacro());
        }
        return code;
    }

    /**
     * Produces the class name, the hash code and the experiment name, for example "…Fit@123(exp)";
     * a null name prints as "null".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(getClass().getName());
        builder.append('@').append(hashCode()).append('(');
        builder.append(experimentName).append(')');
        return builder.toString();
    }

}
