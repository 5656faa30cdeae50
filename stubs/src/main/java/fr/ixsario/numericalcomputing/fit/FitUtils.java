// Stand-in for the outside library fr.ixsario.numericalcomputing (numerics): the conventions that
// make a macro a fit macro, and access to its inputs and outputs.
package fr.ixsario.numericalcomputing.fit;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongScalarMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;

/**
 * Fit macro conventions. A fit macro (a runnable fit, or a macro file whose header follows these
 * names) has single-valued slots known by their short names (case ignored):
 * <ul>
 * <li>parameters: {@link #X} and {@link #Y} (float spectra), {@link #MIN} and {@link #MAX} (first
 * and last fitted indexes, int, or x values, float), optionally {@link #WEIGHTS} (float spectrum,
 * 1/&sigma;&sup2;), {@link #GUESS} (float spectrum of starting values) and {@link #LOCKED_GUESS} (int
 * spectrum, 1 for a value kept fixed);</li>
 * <li>results: {@link #FIT_CURVE} and {@link #ERROR} (float spectra: the fitted curve and the
 * residuals y - fit), the indexes where data, residuals and curve start ({@link #MIN_DATA},
 * {@link #MIN_ERROR}, {@link #MIN_FIT_CURVE}) and where data ends ({@link #MAX_DATA}), and the
 * fitted parameters as scalar results.</li>
 * </ul>
 * An axis macro takes one spectrum and gives spectra back.
 */
public class FitUtils {

    public static final String X = "X";
    public static final String Y = "Y";
    public static final String MIN = "min";
    public static final String MAX = "max";
    public static final String WEIGHTS = "weights";
    public static final String GUESS = "guess";
    public static final String LOCKED_GUESS = "lockedGuess";
    public static final String FIT_CURVE = "fitCurve";
    public static final String ERROR = "error";
    public static final String MIN_DATA = "minData";
    public static final String MAX_DATA = "maxData";
    public static final String MIN_ERROR = "minError";
    public static final String MIN_FIT_CURVE = "minFitCurve";

    private static final String[] RESERVED_RESULTS = { FIT_CURVE, ERROR, MIN_DATA, MAX_DATA, MIN_ERROR,
            MIN_FIT_CURVE };

    protected FitUtils() {
    }

    protected static boolean is(MacroInteractable<?> interactable, String shortName, MacroElementType... types) {
        boolean result = (interactable instanceof MacroInteractableSingle<?>)
                && (interactable.getDisplayShortName() != null)
                && shortName.equalsIgnoreCase(interactable.getDisplayShortName().trim());
        if (result && (types.length > 0)) {
            result = false;
            for (MacroElementType type : types) {
                if (interactable.getExpectedElementType() == type) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    protected static MacroInteractableSingle<?> find(MacroInteractable<?>[] interactables, String shortName,
            MacroElementType... types) {
        MacroInteractableSingle<?> result = null;
        if (interactables != null) {
            for (MacroInteractable<?> interactable : interactables) {
                if (is(interactable, shortName, types)) {
                    result = (MacroInteractableSingle<?>) interactable;
                    break;
                }
            }
        }
        return result;
    }

    protected static MacroInteractable<?>[] parameters(AbstractMacro macro) {
        return macro == null ? null : macro.getParameters();
    }

    protected static MacroInteractable<?>[] results(AbstractMacro macro) {
        return macro == null ? null : macro.getResults();
    }

    public static boolean isXParameter(MacroInteractable<?> parameter) {
        return is(parameter, X, MacroElementType.SPECTRUM_FLOAT);
    }

    public static boolean isYParameter(MacroInteractable<?> parameter) {
        return is(parameter, Y, MacroElementType.SPECTRUM_FLOAT);
    }

    public static boolean isMinParameter(MacroInteractable<?> parameter) {
        return is(parameter, MIN, MacroElementType.SCALAR_INT, MacroElementType.SCALAR_FLOAT);
    }

    public static boolean isMaxParameter(MacroInteractable<?> parameter) {
        return is(parameter, MAX, MacroElementType.SCALAR_INT, MacroElementType.SCALAR_FLOAT);
    }

    public static boolean isWeightsParameter(MacroInteractable<?> parameter) {
        return is(parameter, WEIGHTS, MacroElementType.SPECTRUM_FLOAT);
    }

    public static boolean isGuessParameter(MacroInteractable<?> parameter) {
        return is(parameter, GUESS, MacroElementType.SPECTRUM_FLOAT);
    }

    public static boolean isLockedGuessParameter(MacroInteractable<?> parameter) {
        return is(parameter, LOCKED_GUESS, MacroElementType.SPECTRUM_INT);
    }

    @SuppressWarnings("unchecked")
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getXParameter(AbstractMacro macro) {
        return (MacroInteractableSingle<DoubleSpectrumMacroElement>) find(parameters(macro), X,
                MacroElementType.SPECTRUM_FLOAT);
    }

    @SuppressWarnings("unchecked")
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getYParameter(AbstractMacro macro) {
        return (MacroInteractableSingle<DoubleSpectrumMacroElement>) find(parameters(macro), Y,
                MacroElementType.SPECTRUM_FLOAT);
    }

    @SuppressWarnings("unchecked")
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getWeightsParameter(AbstractMacro macro) {
        return (MacroInteractableSingle<DoubleSpectrumMacroElement>) find(parameters(macro), WEIGHTS,
                MacroElementType.SPECTRUM_FLOAT);
    }

    @SuppressWarnings("unchecked")
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getGuessParameter(AbstractMacro macro) {
        return (MacroInteractableSingle<DoubleSpectrumMacroElement>) find(parameters(macro), GUESS,
                MacroElementType.SPECTRUM_FLOAT);
    }

    @SuppressWarnings("unchecked")
    public static MacroInteractableSingle<LongSpectrumMacroElement> getLockedGuessParameter(AbstractMacro macro) {
        return (MacroInteractableSingle<LongSpectrumMacroElement>) find(parameters(macro), LOCKED_GUESS,
                MacroElementType.SPECTRUM_INT);
    }

    public static MacroInteractableSingle<?> getMinParameter(AbstractMacro macro) {
        return find(parameters(macro), MIN, MacroElementType.SCALAR_INT, MacroElementType.SCALAR_FLOAT);
    }

    public static MacroInteractableSingle<?> getMaxParameter(AbstractMacro macro) {
        return find(parameters(macro), MAX, MacroElementType.SCALAR_INT, MacroElementType.SCALAR_FLOAT);
    }

    @SuppressWarnings("unchecked")
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getFitCurveResult(AbstractMacro macro) {
        return (MacroInteractableSingle<DoubleSpectrumMacroElement>) find(results(macro), FIT_CURVE,
                MacroElementType.SPECTRUM_FLOAT);
    }

    @SuppressWarnings("unchecked")
    public static MacroInteractableSingle<DoubleSpectrumMacroElement> getErrorResult(AbstractMacro macro) {
        return (MacroInteractableSingle<DoubleSpectrumMacroElement>) find(results(macro), ERROR,
                MacroElementType.SPECTRUM_FLOAT);
    }

    public static MacroInteractableSingle<?> getMinDataResult(AbstractMacro macro) {
        return find(results(macro), MIN_DATA, MacroElementType.SCALAR_INT, MacroElementType.SCALAR_FLOAT);
    }

    public static MacroInteractableSingle<?> getMaxDataResult(AbstractMacro macro) {
        return find(results(macro), MAX_DATA, MacroElementType.SCALAR_INT, MacroElementType.SCALAR_FLOAT);
    }

    public static MacroInteractableSingle<?> getMinErrorResult(AbstractMacro macro) {
        return find(results(macro), MIN_ERROR, MacroElementType.SCALAR_INT, MacroElementType.SCALAR_FLOAT);
    }

    public static MacroInteractableSingle<?> getMinFitCurveResult(AbstractMacro macro) {
        return find(results(macro), MIN_FIT_CURVE, MacroElementType.SCALAR_INT, MacroElementType.SCALAR_FLOAT);
    }

    /**
     * A fit macro has the X, Y, min and max parameters and the fit curve, error and index results.
     */
    public static boolean isValidFitMacro(AbstractMacro macro) {
        return (getXParameter(macro) != null) && (getYParameter(macro) != null) && (getMinParameter(macro) != null)
                && (getMaxParameter(macro) != null) && (getFitCurveResult(macro) != null)
                && (getErrorResult(macro) != null) && (getMinDataResult(macro) != null)
                && (getMaxDataResult(macro) != null) && (getMinErrorResult(macro) != null)
                && (getMinFitCurveResult(macro) != null);
    }

    /**
     * An axis macro takes exactly one spectrum parameter and gives only spectra.
     */
    public static boolean isValidAxisMacro(AbstractMacro macro) {
        boolean valid = (macro != null) && !isValidFitMacro(macro) && (macro.getParameters() != null)
                && (macro.getParameters().length == 1) && (macro.getParameters()[0] != null)
                && macro.getParameters()[0].getExpectedElementType().isSpectrum() && (macro.getResults() != null)
                && (macro.getResults().length > 0);
        if (valid) {
            for (MacroInteractable<?> result : macro.getResults()) {
                if ((result == null) || !result.getExpectedElementType().isSpectrum()) {
                    valid = false;
                    break;
                }
            }
        }
        return valid;
    }

    /**
     * Returns the results of a fit macro that are fitted values: the scalar number results other
     * than the index results.
     */
    public static MacroInteractable<?>[] getFitParamResults(AbstractMacro macro) {
        MacroInteractable<?>[] result = null;
        MacroInteractable<?>[] results = results(macro);
        if (results != null) {
            List<MacroInteractable<?>> list = new ArrayList<MacroInteractable<?>>();
            for (MacroInteractable<?> interactable : results) {
                if ((interactable != null)
                        && ((interactable.getExpectedElementType() == MacroElementType.SCALAR_FLOAT)
                                || (interactable.getExpectedElementType() == MacroElementType.SCALAR_INT))
                        && !matches(interactable.getDisplayShortName(), RESERVED_RESULTS)) {
                    list.add(interactable);
                }
            }
            result = list.toArray(new MacroInteractable<?>[list.size()]);
        }
        return result;
    }

    /**
     * Returns the value of the fitted parameter of that name (element name or result short name),
     * or null.
     */
    public static Number getResultValue(AbstractMacro macro, String name) {
        Number value = null;
        MacroInteractable<?>[] results = getFitParamResults(macro);
        if ((results != null) && (name != null)) {
            for (MacroInteractable<?> result : results) {
                if (result instanceof MacroInteractableSingle<?>) {
                    Object element = ((MacroInteractableSingle<?>) result).getValue();
                    if (element instanceof DefaultMacroElement<?>) {
                        DefaultMacroElement<?> macroElement = (DefaultMacroElement<?>) element;
                        if ((macroElement.getValue() instanceof Number)
                                && (name.equals(macroElement.getName()) || name.equals(result.getDisplayShortName()))) {
                            value = (Number) macroElement.getValue();
                            break;
                        }
                    }
                }
            }
        }
        return value;
    }

    /**
     * Tells whether a text is one of the names (trimmed, case ignored).
     */
    public static boolean matches(String text, String[] names) {
        boolean matches = false;
        if ((text != null) && (names != null)) {
            String trimmed = text.trim();
            for (String name : names) {
                if ((name != null) && name.trim().equalsIgnoreCase(trimmed)) {
                    matches = true;
                    break;
                }
            }
        }
        return matches;
    }

    /**
     * Returns the name of a macro without the folder and extension of its file.
     */
    public static String getMacroSimpleName(AbstractMacro macro) {
        String name = macro == null ? null : macro.getMacro();
        if (name != null) {
            name = new File(name).getName();
            int dot = name.lastIndexOf('.');
            if (dot > 0) {
                name = name.substring(0, dot);
            }
        }
        return name;
    }

    /**
     * Weights of least squares from errors: 1/&sigma;&sup2;, 0 where the error is 0, NaN or infinite.
     */
    public static double[] computeWeights(double[] errors) {
        double[] weights = null;
        if (errors != null) {
            weights = new double[errors.length];
            for (int i = 0; i < errors.length; i++) {
                double weight = 1 / (errors[i] * errors[i]);
                weights[i] = Double.isNaN(weight) || Double.isInfinite(weight) ? 0 : weight;
            }
        }
        return weights;
    }

    /**
     * Puts the value of an element in a map, under its name.
     */
    protected static void updateMap(DefaultMacroElement<?> element, Map<String, Object> map) {
        if ((element != null) && (element.getName() != null) && (map != null)) {
            map.put(element.getName(), element.getValue());
        }
    }

    /**
     * Puts a fitted range bound in the min or max parameter of a fit macro: the index itself for an
     * int parameter, the x value at that index for a float one.
     * 
     * @throws FitException If the index is missing or out of the x range
     */
    @SuppressWarnings("unchecked")
    public static void fillMinOrMax(AbstractMacro macro, MacroInteractableSingle<?> parameter, String name,
            String errorMessage, Long index, double[] xValue, String experimentName) throws FitException {
        String macroName = macro == null ? null : macro.getMacro();
        if ((parameter == null) || (index == null) || (xValue == null) || (index.longValue() < 0)
                || (index.longValue() >= xValue.length)) {
            throw new FitException(errorMessage, macroName, experimentName);
        }
        try {
            if (parameter.getExpectedElementType() == MacroElementType.SCALAR_INT) {
                LongScalarMacroElement element = new LongScalarMacroElement();
                element.setName(name);
                element.setValue(index);
                ((MacroInteractableSingle<LongScalarMacroElement>) parameter).setValue(element);
            } else {
                DoubleScalarMacroElement element = new DoubleScalarMacroElement();
                element.setName(name);
                element.setValue(xValue[index.intValue()]);
                ((MacroInteractableSingle<DoubleScalarMacroElement>) parameter).setValue(element);
            }
        } catch (Exception e) {
            throw new FitException(errorMessage, macroName, experimentName, e);
        }
    }

}
