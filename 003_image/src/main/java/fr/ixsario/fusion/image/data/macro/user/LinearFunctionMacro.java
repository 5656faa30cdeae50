/*
 * Applies the linear map described on the class to the input spectra and publishes the transformed
 * spectra as one result list. The constructor builds localized descriptions for the A and B
 * scalars from the defaults returned by initializeParameters, then calls init(). init() comes last
 * because initParameters and initResults read those descriptions. initParameters fixes the order
 * spectra, A, B, and run() reads the parameters back by that position. run() validates both
 * scalars, groups the inputs with bufferSpectrum, emits each spectrum followed by its sigma and
 * scales, and registers them with persistingIndexesDelegate under one shared index per spectrum.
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

/**
 * Computes A * Y + B for every value of each input spectrum. A linked sigma is multiplied by the
 * absolute value of A only, because adding B shifts values without changing their spread. Linked scale spectra are
 * passed through without change.
 */
public class LinearFunctionMacro extends AbstractUserMacro {

    protected static final String LINEAR_MACRO_INPUT_SHORT_NAME = "Lin";
    protected static final String LINEAR_MACRO_INPUT_NAME = "Input";

    protected static final String A_PARAMETER_SHORT_NAME = "A";
    protected static final String A_PARAMETER_NAME = "A:";
    protected static final float A_DEFAULT_VALUE = 1.0f;

    protected static final String B_PARAMETER_SHORT_NAME = "B";
    protected static final String B_PARAMETER_NAME = " * Y + B:";
    protected static final float B_DEFAULT_VALUE = 0.0f;

    protected static final String RESULT_SHORT_NAME = "Lin";
    protected static final String RESULT_NAME = "Linear";
    /**
     * %s prints a double with Double.toString, e.g. 2.0 or 0.5. buildMacroName passes the absolute
     * value of B, so B's sign comes from " + " or " - ".
     */
    protected static final String MACRO_NAME_SUFFIX_FORMAT = "%s";

    private static final String NAME = "LinearFunction";

    /**
     * Assigned in the constructor before init(), because initParameters and initResults read them.
     */
    protected final String linearMacroInputDescription;
    protected final String aParameterDescription;
    protected final String bParameterDescription;
    protected final String resultDescription;

    public LinearFunctionMacro(String applicationId, MessageManager messageManager) {
        // Delegates with a null UserMacrosManager.
        this(applicationId, messageManager, null);
    }

    public LinearFunctionMacro(String applicationId, MessageManager messageManager,
            UserMacrosManager userMacrosManager) {
        super(applicationId, messageManager, userMacrosManager, false, true);
        linearMacroInputDescription = messageManager
                .getMessage("ImPro.Image.Macro.User.LinearFunction.Parameter.Input");

        // init parameters
        float[] floatParameters = new float[] { A_DEFAULT_VALUE, B_DEFAULT_VALUE };
        boolean[] boolParameters = new boolean[] { true, false };
        int[] indexesParametersToHide = new int[] { 0 };
        // The post-incremented parameterIdx below reads entries 0 and 1 of the returned defaults,
        // in that order, for A and B.
        float[] tabDefaultParam = initializeParameters(boolParameters, floatParameters, indexesParametersToHide);

        int parameterIdx = 0;
        StringBuilder aParamBuilder = new StringBuilder();
        // The text is the slope message, the default-value label and the float default, e.g.
        // ending in "1.0" for a default of 1.0f.
        aParamBuilder.append(messageManager.getMessage("ImPro.Image.Macro.User.LinearFunction.Parameter.Slope"))
                .append(" ")
                .append(messageManager.getMessage("ImPro.Image.Macro.Parameter.Description.DefaultValue"))
                .append(" ").append(tabDefaultParam[parameterIdx++]);
        aParameterDescription = aParamBuilder.toString();

        StringBuilder bParamBuilder = new StringBuilder();
        bParamBuilder
                .append(messageManager.getMessage("ImPro.Image.Macro.User.LinearFunction.Parameter.OriginOrdinate"))
                .append(" ")
                .append(messageManager.getMessage("ImPro.Image.Macro.Parameter.Description.DefaultValue"))
                .append(" ").append(tabDefaultParam[parameterIdx++]);
        bParameterDescription = bParamBuilder.toString();

        // init result description
        resultDescription = messageManager.getMessage("ImPro.Image.Macro.User.LinearFunction.Parameter.Output");

        // Must stay last: the description fields read by initParameters and initResults are all
        // set above.
        init();
    }

    @Override
    protected void initParameters() throws MacroCompatibilityException {
        MacroInteractableList<DoubleSpectrumMacroElement> entrySpectra = new MacroInteractableList<>(
                linearMacroInputDescription, LINEAR_MACRO_INPUT_SHORT_NAME, LINEAR_MACRO_INPUT_NAME,
                MacroElementType.SPECTRUM_FLOAT);
        entrySpectra.setValue(new ArrayList<>());
        MacroInteractableSingle<DoubleScalarMacroElement> slope = new MacroInteractableSingle<>(
                aParameterDescription, A_PARAMETER_SHORT_NAME, A_PARAMETER_NAME, MacroElementType.SCALAR_FLOAT);
        MacroInteractableSingle<DoubleScalarMacroElement> originOrdinate = new MacroInteractableSingle<>(
                bParameterDescription, B_PARAMETER_SHORT_NAME, B_PARAMETER_NAME, MacroElementType.SCALAR_FLOAT);

        // run() casts parameters[0] to the spectra list, [1] to A and [2] to B, so this order is
        // part of its contract.
        parameters = new MacroInteractable[] { entrySpectra, slope, originOrdinate };
    }

    @Override
    protected void initResults() throws MacroCompatibilityException {
        MacroInteractableList<DoubleSpectrumMacroElement> resultSpectra = new MacroInteractableList<>(
                resultDescription, RESULT_SHORT_NAME, RESULT_NAME, MacroElementType.SPECTRUM_FLOAT);
        resultSpectra.setValue(new ArrayList<>());
        // results[0] is overwritten by run() with the transformed list.
        results = new MacroInteractable[] { resultSpectra };
    }

    /**
     * Returns the fixed base name; the run-specific form with A and B comes from
     * buildMacroName(double, double).
     */
    @Override
    protected String buildMacroName() {
        return NAME;
    }

    @Override
    public void run() throws MacroCompatibilityException {
        // Earlier registrations are cleared so the delegate matches only this run's output.
        persistingIndexesDelegate.clearPersistingIndexes();
        int parameterIdx = 0;
        @SuppressWarnings("unchecked")
        MacroInteractableList<DoubleSpectrumMacroElement> spectraMacroInteractable = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[parameterIdx++];
        List<DoubleSpectrumMacroElement> paramSpectra = spectraMacroInteractable.getValue();
        int persistingIndex = 0;
        int inputIndex = 0;
        // This check comes first, so null or empty input throws before either scalar is read.
        if ((paramSpectra == null) || (paramSpectra.size() <= 0)) {
            throw new MacroCompatibilityException(
                    messageManager.getMessage("ImPro.Image.Macro.User.LinearFunction.Error.Spectrum"));
        }
        @SuppressWarnings("unchecked")
        MacroInteractableSingle<DoubleScalarMacroElement> slopeMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
        double slope;
        // Any missing interactable, element or value becomes NaN, so the single check below covers
        // both absent and NaN inputs.
        if ((slopeMacroInteractable == null) || (slopeMacroInteractable.getValue() == null)
                || (slopeMacroInteractable.getValue().getValue() == null)) {
            slope = Double.NaN;
        } else {
            slope = slopeMacroInteractable.getValue().getValue();
        }

        @SuppressWarnings("unchecked")
        MacroInteractableSingle<DoubleScalarMacroElement> originOrdinateMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) parameters[parameterIdx++];
        double originOrdinate;
        if ((originOrdinateMacroInteractable == null) || (originOrdinateMacroInteractable.getValue() == null)
                || (originOrdinateMacroInteractable.getValue().getValue() == null)) {
            originOrdinate = Double.NaN;
        } else {
            originOrdinate = originOrdinateMacroInteractable.getValue().getValue();
        }

        // Only NaN is rejected. A = 0 is accepted; it maps every non-NaN value to B and every
        // non-NaN sigma value to 0.
        if (Double.isNaN(slope) || Double.isNaN(originOrdinate)) {
            throw new MacroCompatibilityException(
                    String.format(messageManager.getMessage("ImPro.Image.Macro.User.LinearFunction.Error.Scalar"),
                            slope, originOrdinate));
        }

        // For example, A = 2 and B = -1.5 give getMacroName() + " (2.0 * Y - 1.5)".
        macro = buildMacroName(slope, originOrdinate);

        Map<DoubleSpectrumMacroElement, List<DoubleSpectrumMacroElement>> scalesElementsMap = new HashMap<>();
        Map<DoubleSpectrumMacroElement, DoubleSpectrumMacroElement> sigmaMap = new HashMap<>();
        List<DoubleSpectrumMacroElement> effectiveSpectra = new ArrayList<>();
        Map<IMacroElement<?>, Integer> indexMap = new HashMap<>();

        // bufferSpectrum takes and returns the running inputIndex. It is handed effectiveSpectra
        // and the maps, which the loop below reads for each effective spectrum.
        for (DoubleSpectrumMacroElement spectrumElement : paramSpectra) {
            inputIndex = bufferSpectrum(spectrumElement, effectiveSpectra, sigmaMap, scalesElementsMap,
                    indexMap, inputIndex);
        }

        // Initial capacity only; sigma and scale entries can make the list longer than the input.
        List<DoubleSpectrumMacroElement> resultArray = new ArrayList<>(paramSpectra.size());
        // The output order for each effective spectrum is the result, its sigma, then its scales.
        // For example, A with sigma sA followed by B gives [A', sA', B'] at persisting indexes 0,
        // 0 and 1.
        for (DoubleSpectrumMacroElement spectrumElement : effectiveSpectra) {
            DoubleSpectrumMacroElement result = spectrumElement.clone();
            result.setName(result.getName() + "Linear");
            double[] spectrum = result.getValue();
            DoubleSpectrumMacroElement linkedSigma = sigmaMap.get(spectrumElement);
            List<DoubleSpectrumMacroElement> linkedScales = scalesElementsMap.get(spectrumElement);
            // NaN values are left as they are; with A = 2 and B = -1, [3, NaN, 0] becomes [5, NaN,
            // -1].
            for (int i = 0; i < spectrum.length; i++) {
                if (!Double.isNaN(spectrum[i])) {
                    spectrum[i] = slope * spectrum[i] + originOrdinate;
                }
            }
            resultArray.add(result);
            // A negative index means no registration, but the result is still in resultArray.
            int indexEffective = getIndex(indexMap.get(spectrumElement));
            if (indexEffective > -1) {
                persistingIndexesDelegate.registerPersistingIndex(result, persistingIndex, indexEffective);
            }
            if (linkedSigma != null) {
                DoubleSpectrumMacroElement sigma = linkedSigma.clone();
                double[] errors = sigma.getValue();
                for (int i = 0; i < errors.length; i++) {
                    if (!Double.isNaN(errors[i])) {
                        // For example, an error of 0.5 becomes 1.0 for A = 2 and also for A = -2.
                        errors[i] = Math.abs(slope) * errors[i];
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
        // Replaces the previous value of results[0].
        resultMacroList.setValue(resultArray);
    }

    protected String buildMacroName(double slope, double originOrdinate) {
        StringBuilder sb = new StringBuilder(getMacroName());
        sb.append(" (");
        // A = 1 drops the "A * " part and B = 0 drops the offset, so A = 1 with B = 0 yields
        // getMacroName() + " (Y)".
        if (slope != 1) {
            sb.append(String.format(MACRO_NAME_SUFFIX_FORMAT, slope));
            sb.append(" * ");
        }
        sb.append("Y");
        if (originOrdinate != 0) {
            // B's sign picks the operator and its absolute value is printed, so B = -3 reads " -
            // 3.0" rather than " + -3.0".
            if (originOrdinate > 0) {
                sb.append(" + ");
            } else {
                sb.append(" - ");
            }
            sb.append(String.format(MACRO_NAME_SUFFIX_FORMAT, Math.abs(originOrdinate)));
        }
        sb.append(')');
        return sb.toString();
    }

    @Override
    public LinearFunctionMacro clone() {
        // Narrows super.clone() to LinearFunctionMacro so callers need no cast.
        return (LinearFunctionMacro) super.clone();
    }

}
