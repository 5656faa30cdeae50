package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.resource.MessageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The former average: the spectra of the same kind (same result name) are averaged point by point,
 * so they must all have the same length. Intensities and scales are averaged; errors are combined
 * as <code>sqrt(sum(e&sup2;)) / n</code>.
 */
public class AverageSpectraOld extends AbstractUserMacro {

    protected static final String NAME = "AverageOld";
    protected static final String INPUT_DESCRIPTION = "Spectra to average";
    protected static final String INPUT_SHORT_NAME = "A";
    protected static final String INPUT_NAME = "Input";
    protected static final String RESULT_DESCRIPTION = "Averaged spectra";
    protected static final String RESULT_SHORT_NAME = "AS";
    protected static final String RESULT_NAME = "Averaged";
    protected static final String NAME_SUFFIX = "Average";
    protected static final String ERROR_EMPTY = "ImPro.Image.Macro.User.Average.Error.Empty";
    protected static final String ERROR_LENGTH = "ImPro.Image.Macro.User.Average.Error.Length";

    public AverageSpectraOld(String applicationId, MessageManager messageManager,
            UserMacrosManager userMacrosManager) {
        super(applicationId, messageManager, userMacrosManager, false, false);
    }

    @Override
    protected String buildMacroName() {
        return NAME;
    }

    @Override
    protected void initParameters() throws MacroCompatibilityException {
        boolean[] boolParameters = { true, false };
        int[] indexesParametersToHide = { 0 };
        initializeParameters(boolParameters, null, indexesParametersToHide);
        MacroInteractableList<DoubleSpectrumMacroElement> input = new MacroInteractableList<DoubleSpectrumMacroElement>(
                INPUT_DESCRIPTION, INPUT_SHORT_NAME, INPUT_NAME, MacroElementType.SPECTRUM_FLOAT);
        input.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        parameters = new MacroInteractable[] { input };
    }

    @Override
    protected void initResults() throws MacroCompatibilityException {
        MacroInteractableList<DoubleSpectrumMacroElement> averaged = new MacroInteractableList<DoubleSpectrumMacroElement>(
                RESULT_DESCRIPTION, RESULT_SHORT_NAME, RESULT_NAME, MacroElementType.SPECTRUM_FLOAT);
        averaged.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        results = new MacroInteractable[] { averaged };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void run() throws MacroCompatibilityException {
        average((MacroInteractableList<DoubleSpectrumMacroElement>) parameters[0],
                (MacroInteractableList<DoubleSpectrumMacroElement>) results[0], operationManager, messageManager,
                ERROR_LENGTH, ERROR_EMPTY, NAME_SUFFIX);
    }

    /**
     * Averages the spectra of the same kind point by point.
     * 
     * @param input The spectra.
     * @param result Receives one averaged spectrum by kind, named after the first spectrum of that
     *            kind followed by the suffix.
     * @param operationManager Tells the kind of each spectrum.
     * @param messageManager Gives the error texts.
     * @param errorLengthKey Key of the error text (taking the kind's name) when lengths differ.
     * @param errorEmptyKey Key of the error text when there is nothing to average.
     * @param suffix The suffix of the result names.
     * @throws MacroCompatibilityException When there is nothing to average or lengths differ.
     */
    public static void average(MacroInteractableList<DoubleSpectrumMacroElement> input,
            MacroInteractableList<DoubleSpectrumMacroElement> result, OperationManager operationManager,
            MessageManager messageManager, String errorLengthKey, String errorEmptyKey, String suffix)
            throws MacroCompatibilityException {
        List<DoubleSpectrumMacroElement> spectra = input == null ? null : input.getValue();
        // kind -> spectra of that kind, in input order
        Map<String, List<DoubleSpectrumMacroElement>> groups = new LinkedHashMap<String, List<DoubleSpectrumMacroElement>>();
        if (spectra != null) {
            for (DoubleSpectrumMacroElement spectrum : spectra) {
                if ((spectrum != null) && (spectrum.getValue() != null)) {
                    String kind = ImProUtils.getNameFromElement(spectrum, operationManager);
                    if (kind == null) {
                        kind = spectrum.getName();
                    }
                    List<DoubleSpectrumMacroElement> group = groups.get(kind);
                    if (group == null) {
                        group = new ArrayList<DoubleSpectrumMacroElement>();
                        groups.put(kind, group);
                    }
                    group.add(spectrum);
                }
            }
        }
        if (groups.isEmpty()) {
            throw new MacroCompatibilityException(messageManager.getMessage(errorEmptyKey));
        }
        List<DoubleSpectrumMacroElement> averaged = new ArrayList<DoubleSpectrumMacroElement>();
        for (Map.Entry<String, List<DoubleSpectrumMacroElement>> entry : groups.entrySet()) {
            List<DoubleSpectrumMacroElement> group = entry.getValue();
            DoubleSpectrumMacroElement first = group.get(0);
            int length = ((double[]) first.getValue()).length;
            boolean error = ImProUtils.isErrorElement(first, operationManager);
            double[] sum = new double[length];
            for (DoubleSpectrumMacroElement spectrum : group) {
                double[] value = (double[]) spectrum.getValue();
                if (value.length != length) {
                    throw new MacroCompatibilityException(
                            String.format(messageManager.getMessage(errorLengthKey), entry.getKey()));
                }
                for (int i = 0; i < length; i++) {
                    sum[i] += error ? value[i] * value[i] : value[i];
                }
            }
            int n = group.size();
            for (int i = 0; i < length; i++) {
                sum[i] = error ? Math.sqrt(sum[i]) / n : sum[i] / n;
            }
            DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
            element.setName(first.getName() + (suffix == null ? "" : suffix));
            element.setValue(sum);
            averaged.add(element);
        }
        if (result != null) {
            result.setValue(averaged);
        }
    }

    @Override
    public AverageSpectraOld clone() {
        return (AverageSpectraOld) super.clone();
    }

}
