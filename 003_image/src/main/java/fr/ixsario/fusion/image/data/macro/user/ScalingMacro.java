/*
 * Rescales each input spectrum so that its integral over an optional [min, max] range matches the
 * integral of a reference spectrum over the same range. run reads the four parameters in the fixed
 * order set by initParameters and integrates the reference once through
 * computeIntegralFromReferenceSpectra. The inherited bufferSpectrum then groups each input with
 * its sigma and scale spectra, and the values are multiplied by the reference integral divided by
 * the element integral. Outputs are renamed clones collected into the single result list and
 * registered with persistingIndexesDelegate so that each group shares one index. Inputs that
 * cannot be integrated are logged and skipped, and an empty outcome raises
 * MacroCompatibilityException.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScalingMacro extends AbstractUserMacro {

    protected static final String SCALING_INPUT_NAME = "Scaling";
    protected static final String REFERENCE_MACRO_NAME = "Reference";
    protected static final String SCALING_INPUT_SHORT_NAME = "S";
    protected static final String REFERENCE_MACRO_SHORT_NAME = "R";

    protected static final String RESULT_SHORT_NAME = "Sca";
    protected static final String RESULT_NAME = "Scaled";

    /**
     * MIN_SHORT_NAME and MAX_SHORT_NAME are both the parameter short names and the labels that
     * addMinMaxToStringBuilder writes into the macro name, so changing them changes both.
     */
    protected static final String MIN_SHORT_NAME = "Min: ";
    protected static final String MIN_NAME = "Min : ";
    protected static final String MAX_SHORT_NAME = "Max: ";
    protected static final String MAX_NAME = "Max : ";

    /**
     * The factor is rounded to three decimals only in output names, while the spectra are
     * multiplied by the unrounded value; String.format uses the default locale, so the decimal
     * separator may be a comma.
     */
    protected static final String FACTOR_FORMAT = "%.3f";
    /**
     * "%s" prints a double through Double.toString, so an unset bound appears as NaN in the macro
     * name.
     */
    protected static final String MINMAX_FORMAT = "%s";
    private static final String NAME = "Scaling";

    /**
     * Both shorter constructors delegate to the six-argument one with the remaining flags false;
     * this one also passes a null UserMacrosManager.
     */
    public ScalingMacro(String applicationId, MessageManager messageManager) {
        this(applicationId, messageManager, null, false, false, false);
    }

    public ScalingMacro(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager,
            boolean withInit) {
        this(applicationId, messageManager, userMacrosManager, withInit, false, false);
    }

    public ScalingMacro(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager,
            boolean withInit, boolean withChartBounds, boolean hiddenParameters) {
        // The field initializers below run after super(...) returns and before init(), so
        // messageManager must already be set by the superclass constructor, and any code run from
        // inside that constructor would still see the description fields as null.
        super(applicationId, messageManager, userMacrosManager, withInit, withChartBounds, hiddenParameters);
        init();
    }

    protected final String scalingInputDescription = messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Parameter.Input");
    protected final String referenceDescription = messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Parameter.Reference");
    protected final String resultDescription = messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Parameter.Output");
    /**
     * Min and max descriptions append the shared ignorable text because either bound may be left
     * empty, in which case run treats it as NaN.
     */
    protected final String minDescription = messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Parameter.Min") + " "
            + messageManager.getMessage("ImPro.Image.Macro.Parameter.Description.Ignorable");
    protected final String maxDescription = messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Parameter.Max") + " "
            + messageManager.getMessage("ImPro.Image.Macro.Parameter.Description.Ignorable");

    @Override
    protected void initParameters() throws MacroCompatibilityException {
        boolean[] boolParameters = new boolean[] { true, false };
        int[] indexesParametersToHide = new int[] {0};
        initializeParameters(boolParameters, null, indexesParametersToHide);
        
        // Both list parameters start with empty lists, so until inputs are assigned run sees size
        // 0 and throws the Spectrum error.
        MacroInteractableList<DoubleSpectrumMacroElement> entrySpectra = new MacroInteractableList<>(scalingInputDescription, SCALING_INPUT_SHORT_NAME,
                SCALING_INPUT_NAME, MacroElementType.SPECTRUM_FLOAT);
        entrySpectra.setValue(new ArrayList<>());
        MacroInteractableList<DoubleSpectrumMacroElement> refSpectra = new MacroInteractableList<>(referenceDescription, REFERENCE_MACRO_SHORT_NAME,
                REFERENCE_MACRO_NAME, MacroElementType.SPECTRUM_FLOAT);
        refSpectra.setValue(new ArrayList<>());
        MacroInteractableSingle<DoubleScalarMacroElement> minParameter = new MacroInteractableSingle<>(minDescription,
                MIN_SHORT_NAME, MIN_NAME, MacroElementType.SCALAR_FLOAT);
        MacroInteractableSingle<DoubleScalarMacroElement> maxParameter = new MacroInteractableSingle<>(maxDescription,
                MAX_SHORT_NAME, MAX_NAME, MacroElementType.SCALAR_FLOAT);
        // The order is fixed: run reads entries 0 to 3 in sequence through parameterIdx, and
        // getMinBoundParameter and getMaxBoundParameter return indices 2 and 3, so a reordering
        // must update all three.
        parameters = new MacroInteractable[] { entrySpectra, refSpectra, minParameter, maxParameter };
    }

    @Override
    protected void initResults() throws MacroCompatibilityException {
        MacroInteractableList<DoubleSpectrumMacroElement> resultSpectra = new MacroInteractableList<>(resultDescription, RESULT_SHORT_NAME,
                RESULT_NAME, MacroElementType.SPECTRUM_FLOAT);
        resultSpectra.setValue(new ArrayList<>());
        // results[0] is the list that run overwrites with the scaled spectra on success.
        results = new MacroInteractable[] { resultSpectra };
    }

    @Override
    protected String buildMacroName() {
        return NAME;
    }

    @Override
    public MacroInteractable<?> getMinBoundParameter() {
        return parameters[2];
    }

    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
        return parameters[3];
    }

    @Override
    public void run() throws MacroCompatibilityException {
        // Cleared before any check, so every exit, including the early exceptions, leaves no
        // indexes from an earlier run behind.
        persistingIndexesDelegate.clearPersistingIndexes();
        int parameterIdx = 0;
        @SuppressWarnings("unchecked")
        MacroInteractableList<DoubleSpectrumMacroElement> spectraMacroInteractable = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[parameterIdx++];
        List<DoubleSpectrumMacroElement> paramSpectra = spectraMacroInteractable.getValue();
        @SuppressWarnings("unchecked")
        MacroInteractableList<DoubleSpectrumMacroElement> referenceMacroInteractable = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[parameterIdx++];
        List<DoubleSpectrumMacroElement> refSpectrum = referenceMacroInteractable.getValue();
        int persistingIndex = 0;
        int scalingIndex = 0;
        // The min and max parameters are read only when both lists are non-null and non-empty;
        // otherwise the else branch at the end throws.
        if (paramSpectra != null && paramSpectra.size() > 0 && refSpectrum != null && refSpectrum.size() > 0) {
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> minMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            // A missing bound element or value becomes NaN; the fallback checks below then treat a
            // NaN min as index 0 and a NaN max as the last index, that is, the whole axis.
            double minValue;
            if (minMacroInteractable != null && minMacroInteractable.getValue() != null
                    && minMacroInteractable.getValue().getValue() != null) {
                minValue = minMacroInteractable.getValue().getValue();
            } else {
                minValue = Double.NaN;
            }
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> maxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            double maxValue;
            if (maxMacroInteractable != null && maxMacroInteractable.getValue() != null
                    && maxMacroInteractable.getValue().getValue() != null) {
                maxValue = maxMacroInteractable.getValue().getValue();
            } else {
                maxValue = Double.NaN;
            }
            double referenceIntegral = computeIntegralFromReferenceSpectra(refSpectrum, minValue, maxValue);
            // A zero or NaN reference integral would make every factor infinite or NaN, so the run
            // stops here. An out-of-bounds reference range has already thrown inside
            // computeIntegralFromReferenceSpectra, so NaN reaching this point comes from an
            // in-range integration.
            if (Double.isNaN(referenceIntegral) || (referenceIntegral == 0D)) {
                throw new MacroCompatibilityException(String.format(messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Error.Reference"),
                        referenceIntegral));
            }
            // Modify macro name to add min max
            updateMacroName(minValue, maxValue);
            // The inherited bufferSpectrum fills these from each input and returns the updated
            // scalingIndex; the loop below reads sigmaMap and scalesMap keyed by effective element
            // and indexMap keyed by any element it emits.
            Map<DoubleSpectrumMacroElement, DoubleSpectrumMacroElement> sigmaMap = new HashMap<>();
            Map<DoubleSpectrumMacroElement, List<DoubleSpectrumMacroElement>> scalesMap = new HashMap<>();
            List<DoubleSpectrumMacroElement> effectiveSpectra = new ArrayList<>();
            Map<IMacroElement<?>, Integer> indexMap = new HashMap<>();
            for (DoubleSpectrumMacroElement spectrumElement : paramSpectra) {
                scalingIndex = bufferSpectrum(spectrumElement, effectiveSpectra, sigmaMap, scalesMap, indexMap,
                        scalingIndex);
            }
            List<DoubleSpectrumMacroElement> resultArray = new ArrayList<>();
            for (DoubleSpectrumMacroElement element : effectiveSpectra) {
                // Scaling is applied to the clone's value array, and the clone is what goes into
                // the results.
                DoubleSpectrumMacroElement result = element.clone();
                List<DoubleSpectrumMacroElement> linkedScalesSpectra = scalesMap.get(element);
                DoubleSpectrumMacroElement linkedSigmaSpectrum = sigmaMap.get(element);
                double[] spectrum = (double[]) result.getValue();
                // When no scale or the default scale is selected, coordinates derived from the y
                // values are used. A selected scale this element lacks leaves xSpectrum null.
                double[] xSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(linkedScalesSpectra));
                if ((xSpectrum == null) && ((currentScale == null) || isDefaultScale())) {
                    xSpectrum = ImProUtils.computeCoordinates(spectrum);
                }
                // skip elements for which the selected scale could not be resolved
                if ((currentScale != null) && (xSpectrum == null)) {
                    Logger.getLogger(applicationId).log(Level.WARNING,
                            String.format(messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Warning.BadScale"),
                                    element.getName(), currentScale));
                    continue;
                } else {
                    // Each element is integrated against its own x coordinates, so the same [min,
                    // max] bounds can cover different index ranges from one element to the next.
                    double elementIntegral = CalculationTools.scaledIntegration1D(spectrum, xSpectrum, minValue,
                            maxValue);
                    if (Double.isNaN(elementIntegral)) {
                        // On NaN the bounds are mapped to indexes only to choose the warning: a
                        // negative or inverted index pair means the range lies outside this
                        // element's axis, otherwise the integral itself was NaN. The element is
                        // skipped in both cases.
                        int minIndex = Double.isNaN(minValue) ? 0
                                : CalculationTools.getClosestIndexToSuperiorValue(xSpectrum, minValue);
                        int maxIndex = Double.isNaN(maxValue) ? xSpectrum.length - 1
                                : CalculationTools.getClosestIndexToInferiorValue(xSpectrum, maxValue);
                        if ((minIndex < 0) || (maxIndex < 0) || (minIndex > maxIndex)) {
                            Logger.getLogger(applicationId).log(Level.WARNING, String.format(
                                    messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Warning.OutOfBounds"),
                                    element.getName()));
                        } else {
                            Logger.getLogger(applicationId).log(Level.WARNING,
                                    String.format(messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Warning.NaN"),
                                            element.getName()));
                        }
                        continue;
                    } else if (elementIntegral == 0D) {
                        Logger.getLogger(applicationId).log(Level.WARNING, String.format(
                                messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Warning.Zero"), element.getName()));
                        continue;
                    } else {
                        // Example: a reference integral of 12 and an element integral of 4 give
                        // factor 3.0, every value is tripled, and the name gains " Factor= 3.000".
                        double scalingFactor = referenceIntegral / elementIntegral;
                        String elementNameSuffix = buildElementNameSuffix(scalingFactor);
                        applyScaling(spectrum, scalingFactor);
                        result.setName(element.getName() + elementNameSuffix);
                        resultArray.add(result);
                        // Registration happens only when getIndex returns a non-negative value;
                        // the element, its sigma and its scales all register under the same
                        // persistingIndex.
                        int indexInMap = getIndex(indexMap.get(element));
                        if (indexInMap > -1) {
                            persistingIndexesDelegate.registerPersistingIndex(result, persistingIndex, indexInMap);
                        }
                        // The sigma spectrum is multiplied by the same factor as the values it
                        // goes with, so it stays in the same units.
                        if (linkedSigmaSpectrum != null) {
                            DoubleSpectrumMacroElement sigma = linkedSigmaSpectrum.clone();
                            applyScaling((double[]) sigma.getValue(), scalingFactor);
                            sigma.setName(linkedSigmaSpectrum.getName() + elementNameSuffix);
                            resultArray.add(sigma);
                            int sigmaIndexInMap = getIndex(indexMap.get(linkedSigmaSpectrum));
                            if (sigmaIndexInMap > -1) {
                                persistingIndexesDelegate.registerPersistingIndex(sigma, persistingIndex, sigmaIndexInMap);
                            }
                        }
                        // Scale spectra hold x coordinates, so they are cloned and renamed but not
                        // multiplied; null entries are ignored.
                        if (linkedScalesSpectra != null) {
                            for (DoubleSpectrumMacroElement scaleSpectrum : linkedScalesSpectra) {
                                if (scaleSpectrum != null) {
                                    DoubleSpectrumMacroElement scale = scaleSpectrum.clone();
                                    scale.setName(scaleSpectrum.getName() + elementNameSuffix);
                                    resultArray.add(scale);
                                    int scaleIndexInMap = getIndex(indexMap.get(scaleSpectrum));
                                    if (scaleIndexInMap > -1) {
                                        persistingIndexesDelegate.registerPersistingIndex(scale, persistingIndex,
                                                scaleIndexInMap);
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached only for kept elements, because every skip uses continue, so
                // persistingIndex counts kept elements: with inputs A, B and C where B is skipped,
                // A gets 0 and C gets 1.
                persistingIndex++;
            }
            scalesMap.clear();
            sigmaMap.clear();
            indexMap.clear();
            // If every element was skipped, indexes registered so far are cleared so that a failed
            // run leaves none.
            if (resultArray.isEmpty()) {
                persistingIndexesDelegate.clearPersistingIndexes();
                throw new MacroCompatibilityException(messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Error.Empty"));
            }
            @SuppressWarnings("unchecked")
            MacroInteractableList<DoubleSpectrumMacroElement> resultMacroList = (MacroInteractableList<DoubleSpectrumMacroElement>) results[0];
            resultMacroList.setValue(resultArray);
        } else {
            throw new MacroCompatibilityException(messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Error.Spectrum"));
        }
    }

    /**
     * Computes and returns integral of a reference spectrum
     * 
     * @param spectra List of reference spectra {@link DoubleSpectrumMacroElement}
     * @param minValue Min bound for integration
     * @param maxValue Max bound for integration
     * @return The computed integral
     * @throws MacroCompatibilityException If the current scale could not be found, or if the bounds are out of the
     *             base axis
     */
    private double computeIntegralFromReferenceSpectra(List<DoubleSpectrumMacroElement> spectra, double minValue,
            double maxValue) throws MacroCompatibilityException {
        double[] ySpectrum = null;
        double[] xSpectrum = null;
        // The first element with an effective name supplies the y values. Earlier elements without
        // such a name, and all later elements, are checked for a scale name equal to currentScale
        // when a non-default scale is selected. The loop stops once both arrays are set.
        for (DoubleSpectrumMacroElement element : spectra) {
            String effectiveName = ImProUtils.getEffectiveNameFromElement(element, operationManager);
            if ((ySpectrum == null) && (effectiveName != null)) {
                ySpectrum = (double[]) element.getValue();
            } else {
                String scaleName = ImProUtils.getScaleNameFromElement(element, operationManager);
                if ((xSpectrum == null) && (scaleName != null) && !isDefaultScale()
                        && scaleName.equals(currentScale)) {
                    xSpectrum = (double[]) element.getValue();
                }
            }
            if ((ySpectrum != null) && (xSpectrum != null)) {
                break;
            }
        }
        // With the default scale and no matching scale element, coordinates derived from the y
        // values are used, as in run.
        if ((xSpectrum == null) && isDefaultScale()) {
            xSpectrum = ImProUtils.computeCoordinates(ySpectrum);
        }
        // A selected scale missing from the reference group is fatal here, unlike in run, where
        // inputs lacking it are only skipped.
        if ((currentScale != null) && (xSpectrum == null)) {
            throw new MacroCompatibilityException(
                    String.format(messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Error.BadScale"), currentScale));
        } else {
            double integral = CalculationTools.scaledIntegration1D(ySpectrum, xSpectrum, minValue, maxValue);
            // Unlike in run, an out-of-range bound pair throws here; a NaN integral with valid
            // bounds is returned and then rejected by the NaN check in run.
            if (Double.isNaN(integral)) {
                int minIndex = Double.isNaN(minValue) ? 0
                        : CalculationTools.getClosestIndexToSuperiorValue(xSpectrum, minValue);
                int maxIndex = Double.isNaN(maxValue) ? xSpectrum.length - 1
                        : CalculationTools.getClosestIndexToInferiorValue(xSpectrum, maxValue);
                if ((minIndex < 0) || (maxIndex < 0) || (minIndex > maxIndex)) {
                    throw new MacroCompatibilityException(
                            messageManager.getMessage("ImPro.Image.Macro.User.Scaling.Error.OutOfBounds"));
                }
            }
            return integral;
        }
    }

    /**
     * Scales a double array with its multiplication by <code>factor</code><br>
     * WARNING: this method directly modifies the array.
     * 
     * @param array The array to scale
     * @param factor The multiplication factor
     */
    private void applyScaling(double[] array, double factor) {
        // A null array is left untouched, so a clone whose value is null is still added to the
        // results, just unscaled.
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                array[i] *= factor;
            }
        }
    }

    /**
     * The same suffix is appended to the value, sigma and scale clones, so the outputs of one
     * group stay identifiable by name.
     */
    protected String buildElementNameSuffix(double scalingFactor) {
        StringBuilder sb = new StringBuilder(10);
        sb.append(" Factor= ");
        sb.append(String.format(FACTOR_FORMAT, scalingFactor));
        return sb.toString();
    }

    /**
     * A null builder is replaced with a new one. Example: min 1.5 with max unset appends " Min:
     * 1.5 Max: NaN".
     */
    protected StringBuilder addMinMaxToStringBuilder(StringBuilder sb, double minValue, double maxValue) {
        if (sb == null) {
            sb = new StringBuilder();
        }
        sb.append(" ").append(MIN_SHORT_NAME);
        sb.append(String.format(MINMAX_FORMAT, minValue));
        sb.append(" ").append(MAX_SHORT_NAME);
        sb.append(String.format(MINMAX_FORMAT, maxValue));
        return sb;
    }

    protected void updateMacroName(double minValue, double maxValue) {
        // Rebuilds the macro field from getMacroName() plus the bounds; run calls this only after
        // the reference integral passes its checks, so a failed reference leaves the name
        // unchanged.
        macro = addMinMaxToStringBuilder(new StringBuilder(getMacroName()), minValue, maxValue).toString();
    }

    @Override
    public ScalingMacro clone() {
        // The covariant return type relies on super.clone() producing a ScalingMacro instance.
        return (ScalingMacro) super.clone();
    }
}
