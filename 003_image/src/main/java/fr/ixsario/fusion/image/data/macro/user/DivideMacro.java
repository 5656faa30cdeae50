/*
 * Divides every non-NaN value of each input spectrum by one non-zero scalar D and publishes the
 * quotients as a single result list. The constructor resolves localized descriptions and then
 * calls init(). initParameters fixes the parameter order (spectra list at 0, D at 1), and run()
 * reads the parameters back by that position; initResults creates the single result slot that
 * run() fills. In run(), bufferSpectrum groups the inputs, and each effective spectrum is emitted
 * followed by its linked sigma and scale spectra. Each emitted element whose getIndex is
 * non-negative is registered with persistingIndexesDelegate under the position of its spectrum.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DivideMacro extends AbstractUserMacro {

    /**
     * Opens the bracketed suffix that buildMacroName(double) appends to the macro name; the
     * closing ')' is added there.
     */
    protected static final String Y_ARG_START = " (Y";
    protected static final String DIVIDE_MACRO_INPUT_SHORT_NAME = "Div";
    protected static final String DIVIDE_MACRO_INPUT_NAME = "Input";

    protected static final String A_PARAMETER_SHORT_NAME = "D";
    protected static final String A_PARAMETER_NAME = "Y by D  D:";
    protected static final float A_DEFAULT_VALUE = 1.0f;

    protected static final String DIVIDE_SHORT_NAME = "Div";
    protected static final String DIVIDE_NAME = "Divide";
    /**
     * Filled with the divisor through String.format; %s renders a double with Double.toString, so
     * 2 appears as "2.0".
     */
    protected static final String MACRO_NAME_SUFFIX_FORMAT = " by %s";

    private static final String NAME = "Divide";

    /**
     * Localized texts read from messageManager here and handed to the interactables built in
     * initParameters and initResults, so they are assigned before the constructor's final init()
     * call.
     */
    protected final String divideMacroInputDescription;
    protected final String aParameterDescription;
    protected final String resultDescription;

    public DivideMacro(String applicationId, MessageManager messageManager) {
        // Delegates with a null UserMacrosManager.
        this(applicationId, messageManager, null);
    }

    public DivideMacro(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager) {
        super(applicationId, messageManager, userMacrosManager, false, true);
        divideMacroInputDescription = messageManager.getMessage("ImPro.Image.Macro.User.Divide.Parameter.Input");

        // init parameters
        float[] floatParameters = new float[] { A_DEFAULT_VALUE };
        boolean[] boolParameters = new boolean[] { true, false };
        int[] indexesParametersToHide = new int[] { 0 };
        // tabDefaultParam holds the defaults returned by initializeParameters; its entry 0 is the
        // default of D shown in the description below.
        float[] tabDefaultParam = initializeParameters(boolParameters, floatParameters, indexesParametersToHide);
        int parameterIdx = 0;
        StringBuilder aParamBuilder = new StringBuilder();
        // The description reads as the slope message, the default-value label and the default,
        // e.g. ending in "1.0" for a default of 1.0f.
        aParamBuilder.append(messageManager.getMessage("ImPro.Image.Macro.User.Divide.Parameter.Slope")).append(" ")
                .append(messageManager.getMessage("ImPro.Image.Macro.Parameter.Description.DefaultValue")).append(" ")
                .append(tabDefaultParam[parameterIdx++]);
        aParameterDescription = aParamBuilder.toString();

        // init result description
        resultDescription = messageManager.getMessage("ImPro.Image.Macro.User.Divide.Parameter.Output");

        // Runs only after every description field is assigned, because initParameters and
        // initResults read them.
        init();
    }

    @Override
    protected void initParameters() throws MacroCompatibilityException {
        // Position in parameters matters: run() casts parameters[0] to this list and parameters[1]
        // to the D scalar, so reordering the array breaks run().
        MacroInteractableList<DoubleSpectrumMacroElement> entrySpectra = new MacroInteractableList<DoubleSpectrumMacroElement>(
                divideMacroInputDescription, DIVIDE_MACRO_INPUT_SHORT_NAME, DIVIDE_MACRO_INPUT_NAME,
                MacroElementType.SPECTRUM_FLOAT);
        // Starts as an empty list rather than null; run() still rejects an empty list with the
        // Spectrum error.
        entrySpectra.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        MacroInteractableSingle<DoubleScalarMacroElement> slope = new MacroInteractableSingle<DoubleScalarMacroElement>(
                aParameterDescription, A_PARAMETER_SHORT_NAME, A_PARAMETER_NAME, MacroElementType.SCALAR_FLOAT);

        parameters = new MacroInteractable[] { entrySpectra, slope };
    }

    @Override
    protected void initResults() throws MacroCompatibilityException {
        MacroInteractableList<DoubleSpectrumMacroElement> resultSpectra = new MacroInteractableList<DoubleSpectrumMacroElement>(
                resultDescription, DIVIDE_SHORT_NAME, DIVIDE_NAME, MacroElementType.SPECTRUM_FLOAT);
        resultSpectra.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        // results[0] is the slot that run() overwrites with the computed list.
        results = new MacroInteractable[] { resultSpectra };
    }

    /**
     * Returns the fixed base name; the run-specific name that includes the divisor comes from
     * buildMacroName(double).
     */
    @Override
    protected String buildMacroName() {
        return NAME;
    }

    @Override
    public void run() throws MacroCompatibilityException {
        // Registrations from a previous run are dropped first, so the delegate only describes the
        // list this run produces.
        persistingIndexesDelegate.clearPersistingIndexes();
        int parameterIdx = 0;
        @SuppressWarnings("unchecked")
        MacroInteractableList<DoubleSpectrumMacroElement> spectraMacroInteractable = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[parameterIdx++];
        List<DoubleSpectrumMacroElement> paramSpectra = spectraMacroInteractable.getValue();
        int persistingIndex = 0;
        int inputIndex = 0;
        // Null or empty input falls to the else branch and throws the Spectrum error before D is
        // read.
        if (paramSpectra != null && paramSpectra.size() > 0) {
            @SuppressWarnings("unchecked")
            MacroInteractableSingle<DoubleScalarMacroElement> slopeMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
            double slope;
            // A missing interactable, element or value becomes NaN, so the single check below
            // rejects all of these cases together.
            if ((slopeMacroInteractable == null) || (slopeMacroInteractable.getValue() == null)
                    || (slopeMacroInteractable.getValue().getValue() == null)) {
                slope = Double.NaN;
            } else {
                slope = slopeMacroInteractable.getValue().getValue();
            }
            // Zero is rejected as well as NaN; the error message is formatted with the offending
            // value, e.g. "NaN" or "0.0".
            if (Double.isNaN(slope) || (slope == 0)) {
                throw new MacroCompatibilityException(
                        String.format(messageManager.getMessage("ImPro.Image.Macro.User.Divide.Error.Scalar"), slope));
            }

            // Stored in the inherited macro field, e.g. getMacroName() + " (Y by 2.0)" for D = 2.
            macro = buildMacroName(slope);

            Map<DoubleSpectrumMacroElement, List<DoubleSpectrumMacroElement>> scalesElementsMap = new HashMap<DoubleSpectrumMacroElement, List<DoubleSpectrumMacroElement>>();
            Map<DoubleSpectrumMacroElement, DoubleSpectrumMacroElement> sigmaMap = new HashMap<DoubleSpectrumMacroElement, DoubleSpectrumMacroElement>();
            List<DoubleSpectrumMacroElement> effectiveSpectra = new ArrayList<DoubleSpectrumMacroElement>();
            Map<IMacroElement<?>, Integer> indexMap = new HashMap<IMacroElement<?>, Integer>();

            // bufferSpectrum takes the running inputIndex and returns the next one. It is handed
            // effectiveSpectra and the three maps, which the loop below reads for each effective
            // spectrum.
            for (DoubleSpectrumMacroElement spectrumElement : paramSpectra) {
                inputIndex = bufferSpectrum(spectrumElement, effectiveSpectra, sigmaMap, scalesElementsMap, indexMap,
                        inputIndex);
            }

            // The input size is only the starting capacity; sigma and scale entries can make the
            // result longer.
            List<DoubleSpectrumMacroElement> resultArray = new ArrayList<DoubleSpectrumMacroElement>(
                    paramSpectra.size());
            // The output order for each effective spectrum is the result, its sigma, then its
            // scales. For example, A with sigma sA followed by B gives [A', sA', B'] at persisting
            // indexes 0, 0 and 1.
            for (DoubleSpectrumMacroElement spectrumElement : effectiveSpectra) {
                DoubleSpectrumMacroElement result = spectrumElement.clone();
                double[] spectrum = result.getValue();
                result.setName(result.getName() + "Divide");
                DoubleSpectrumMacroElement linkedSigma = sigmaMap.get(spectrumElement);
                List<DoubleSpectrumMacroElement> linkedScales = scalesElementsMap.get(spectrumElement);
                // NaN entries are skipped and stay NaN; with D = 2 the values [4, NaN, -2] become
                // [2, NaN, -1].
                for (int i = 0; i < spectrum.length; i++) {
                    if (!Double.isNaN(spectrum[i])) {
                        spectrum[i] = spectrum[i] / slope;
                    }
                }
                resultArray.add(result);
                // A negative index from getIndex means the result is not registered with the
                // delegate, but it is still added to resultArray.
                int indexEffective = getIndex(indexMap.get(spectrumElement));
                if (indexEffective > -1) {
                    persistingIndexesDelegate.registerPersistingIndex(result, persistingIndex, indexEffective);
                }
                if (linkedSigma != null) {
                    // The sigma is divided by the same D, so an error of 0.6 with D = 3 becomes
                    // 0.2.
                    DoubleSpectrumMacroElement sigma = linkedSigma.clone();
                    double[] errors = sigma.getValue();
                    for (int i = 0; i < errors.length; i++) {
                        if (!Double.isNaN(errors[i])) {
                            errors[i] = errors[i] / slope;
                        }
                    }
                    resultArray.add(sigma);
                    int indexSigma = getIndex(indexMap.get(linkedSigma));
                    if (indexSigma > -1) {
                        persistingIndexesDelegate.registerPersistingIndex(sigma, persistingIndex, indexSigma);
                    }
                }
                if (linkedScales != null) {
                    for (DoubleSpectrumMacroElement scaleElement : linkedScales) {
                        if (scaleElement != null) {
                            // Scale spectra are copied into the output without being divided.
                            DoubleSpectrumMacroElement scale = scaleElement.clone();
                            resultArray.add(scale);
                            int indexScale = getIndex(indexMap.get(scaleElement));
                            if (indexScale > -1) {
                                persistingIndexesDelegate.registerPersistingIndex(scale, persistingIndex, indexScale);
                            }
                        }
                    }
                }
                // The sigma and scales share the persisting index of the spectrum they follow.
                persistingIndex++;
            }

            scalesElementsMap.clear();
            sigmaMap.clear();
            indexMap.clear();

            @SuppressWarnings("unchecked")
            MacroInteractableList<DoubleSpectrumMacroElement> resultMacroList = (MacroInteractableList<DoubleSpectrumMacroElement>) results[0];
            // Replaces whatever value results[0] held from a previous run.
            resultMacroList.setValue(resultArray);
        } else {
            throw new MacroCompatibilityException(messageManager.getMessage("ImPro.Image.Macro.User.Divide.Error.Spectrum"));
        }
    }

    /**
     * A non-zero slope adds the " by " suffix, while 0 yields getMacroName() + " (Y)". run() does
     * not reach the zero case because it rejects 0 first.
     */
    protected String buildMacroName(double slope) {
        StringBuilder sb = new StringBuilder(getMacroName());
        sb.append(Y_ARG_START);
        if (slope != 0) {
            sb.append(String.format(MACRO_NAME_SUFFIX_FORMAT, slope));
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    public DivideMacro clone() {
        // Narrows super.clone() to DivideMacro so callers need no cast.
        return (DivideMacro) super.clone();
    }

}
