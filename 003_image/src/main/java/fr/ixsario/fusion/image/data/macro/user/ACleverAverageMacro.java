package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.image.data.IndexedSpectrum;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.fit.FitException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link AbstractUserMacro} that keeps a copy of the input after filtering, then perform an
 * average on the corresponding filtered results
 * 
 */
public abstract class ACleverAverageMacro extends AbstractUserMacro implements IFilteredInputMacro, IUpdateParameters {

    protected static final String STR_ESPACE = " ";

    // Input elements
    protected static final String CA_INPUT_DESCRIPTION = "Spectra to select";
    protected static final String CA_INPUT_NAME = "Input";
    protected static final String CA_INPUT_SHORT_NAME = "CA";
    protected static final String AVERAGE_ERROR_EMPTY = "ImPro.Image.Macro.User.Average.Error.Empty";
    protected static final String AVERAGE_ERROR_LENGTH = "ImPro.Image.Macro.User.Average.Error.Length";

    // Result elements
    protected static final String SELECTED_DESCRIPTION = "The spectra that were effectively used after filtering";
    protected static final String SELECTED_SHORT_NAME = "F";
    protected static final String SELECTED_DISPLAY_NAME = "Filtered Input";
    protected static final String MIN_DISPLAY_NAME = "Min : ";
    protected static final String MIN_SHORT_NAME = "min: ";
    protected static final String MAX_DISPLAY_NAME = "Max : ";
    protected static final String MAX_SHORT_NAME = "max: ";

    // index of the first parameters in interactables saved
    protected static final int CLEVER_PARAMETER_START_INDEX = 1;
    protected static final String FORMAT = "%s";
    protected static final String RESULT_SHORT_NAME = "C.Avg";
    protected static final String MACRO_NAME = "CleverAverage";
    protected static final String NAME_SUFFIX_FORMAT = "C" + FORMAT + "Average";
    protected static final String NAME_FORMAT = "Clever Average " + FORMAT;
    protected static final String AUTOQRANGE = "autoQRange";

    // output
    protected int[] filteredInput = null;
    /**
     * These run during construction, before any subclass field is set, so getCleverAverageIndex
     * must not depend on subclass instance state. For index 2 they give "CA2", "C2Average" and
     * "Clever Average 2".
     */
    protected String inputShortName = CA_INPUT_SHORT_NAME + getCleverAverageIndex();
    protected String resultSuffix = String.format(NAME_SUFFIX_FORMAT, Integer.toString(getCleverAverageIndex()));
    protected String resultName = String.format(NAME_FORMAT, Integer.toString(getCleverAverageIndex()));
    protected boolean doAutoQRange;

    /**
     * Creates a new ACleverAverageMacro, with an underlying {@link MessageManager} and an
     * application id.
     * 
     * @param applicationId The id of the application that creates this {@link AbstractUserMacro}
     * @param messageManager The {@link MessageManager} that manages displayed messages
     */
    protected ACleverAverageMacro(String applicationId, final MessageManager messageManager) {
        super(applicationId, messageManager, null, false);
        init();
    }

    /**
     * Creates a new ACleverAverageMacro, with a specific {@link MessageManager}, an
     * {@link UserMacrosManager} and an application id
     * 
     * @param applicationId The id of the application that creates this {@link AbstractUserMacro}
     * @param messageManager The specific {@link MessageManager} that manages displayed messages
     * @param manager The {@link UserMacrosManager} that manages this {@link AbstractUserMacro}
     * @param withChartBounds
     * @param hiddenParameter
     */
    protected ACleverAverageMacro(String applicationId, final MessageManager messageManager, UserMacrosManager manager,
            boolean withChartBounds, boolean hiddenParameter) {
        super(applicationId, messageManager, manager, false, withChartBounds, hiddenParameter);
        init();
    }

    /**
     * get the Clever Average index of current macro
     * 
     * @return
     */
    protected abstract int getCleverAverageIndex();

    @Override
    protected String buildMacroName() {
        // For index 2 this gives "CleverAverage2". The same name is the key used to read stored
        // parameters in initializeParameters.
        return MACRO_NAME+getCleverAverageIndex();
    }

    @Override
    protected void initParameters() throws MacroCompatibilityException {
        parameters = initCleverSelectParameters();
    }

    /**
     * Creates the {@link MacroInteractableList} designed to manage the intensity spectra to
     * average, if these spectra are specific to this {@link AbstractUserMacro} and weren't
     * declared previously in this {@link AbstractUserMacro} {@link MacrosManager}.
     * 
     * @return A {@link MacroInteractableList}
     * @throws MacroCompatibilityException If problems occurred while creating it
     */
    protected MacroInteractableList<DoubleSpectrumMacroElement> createSpectraInputElement() throws MacroCompatibilityException {
        MacroInteractableList<DoubleSpectrumMacroElement> intensitySpectraToAverage = new MacroInteractableList<DoubleSpectrumMacroElement>(
                CA_INPUT_DESCRIPTION, CA_INPUT_SHORT_NAME, CA_INPUT_NAME, MacroElementType.SPECTRUM_FLOAT);
        intensitySpectraToAverage.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        return intensitySpectraToAverage;
    }

    @Override
    protected void initResults() throws MacroCompatibilityException {
        MacroInteractableList<DoubleSpectrumMacroElement> selectedSpectra = new MacroInteractableList<DoubleSpectrumMacroElement>(
                SELECTED_DESCRIPTION, SELECTED_SHORT_NAME, SELECTED_DISPLAY_NAME, MacroElementType.SPECTRUM_FLOAT);
        selectedSpectra.setValue(new ArrayList<DoubleSpectrumMacroElement>());

        String resultDescription = messageManager.getMessage("ImPro.Image.Macro.User.Average.Result");
        MacroInteractableList<DoubleSpectrumMacroElement> resultSpectra = new MacroInteractableList<DoubleSpectrumMacroElement>(
                resultDescription, RESULT_SHORT_NAME, resultName, MacroElementType.SPECTRUM_FLOAT);
        resultSpectra.setValue(new ArrayList<DoubleSpectrumMacroElement>());

        // The order matters: run reads results[0] as the average and results[1] as the filtered
        // input, and getFilterResult maps parameter 0 to result 1.
        results = new MacroInteractable<?>[] { resultSpectra, selectedSpectra };
    }

    @Override
    public void run() throws MacroCompatibilityException {
        // Cleared first so that getFilteredInput returns null if the selection below throws.
        this.filteredInput = null;
        MacroInteractableList<DoubleSpectrumMacroElement> filteredInput = (MacroInteractableList<DoubleSpectrumMacroElement>) results[1];
        // A FitException is printed and the filtered list is emptied. Averaging then still runs on
        // that empty list, and this.filteredInput stays null. A MacroCompatibilityException, including an
        // empty selection, propagates and skips the averaging.
        try {
            computeCleverSelect(filteredInput);
        } catch (FitException e) {
            e.printStackTrace();
            filteredInput.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        }
        MacroInteractableList<DoubleSpectrumMacroElement> resultMacroList = (MacroInteractableList<DoubleSpectrumMacroElement>) results[0];
        AverageSpectraOld.average(filteredInput, resultMacroList, operationManager, messageManager, AVERAGE_ERROR_LENGTH, AVERAGE_ERROR_EMPTY, resultSuffix);
    }

    @Override
    public boolean isResultDisplayable(int resultIndex) {
        // Only the result set is displayable
        return resultIndex == 0;
    }

    @Override
    public boolean hasFilteredInputInResults() {
        return true;
    }

    /**
     * Input parameter 0 is filtered into result 1. No other parameter is filtered.
     */
    @Override
    public int getFilterResult(int parameterIndex) {
        // Only inputSpectraSet is affected
        return parameterIndex == 0 ? 1 : -1;
    }

    @Override
    public int[] getFilteredInput(int index) {
        // Only the result set is affected by filtered input
        return index == 0 ? filteredInput : null;
    }

    /**
     * Build the parameters of the current {@link AbstractUserMacro} for the clever select.
     * 
     * @return
     * @throws MacroCompatibilityException
     */
    protected abstract MacroInteractable<?>[] initCleverSelectParameters() throws MacroCompatibilityException;

    /**
     * Compute the filter list.
     * 
     * @param xScaleSpectrum
     * @param usableSpectra
     * @return
     * @throws MacroCompatibilityException
     * @throws FitException
     */
    protected abstract int[] computeSelectedIndexes(final IndexedSpectrum xScaleSpectrum,
            final IndexedSpectrum[][] usableSpectra) throws MacroCompatibilityException, FitException;

    /**
     * Compute the clever select with the first parameter.
     * 
     * @param filteredInput
     * @throws MacroCompatibilityException
     * @throws FitException
     */
    protected void computeCleverSelect(MacroInteractableList<DoubleSpectrumMacroElement> filteredInput)
            throws MacroCompatibilityException, FitException {

        // Initialize the output
        this.filteredInput = null;

        // Get the input spectra
        int parameterIdx = 0;
        // Parameter 0 must be the list of input spectra, as built by initCleverSelectParameters.
        MacroInteractableList<DoubleSpectrumMacroElement> spectraMacroInteractable = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[parameterIdx++];
        List<DoubleSpectrumMacroElement> spectra = spectraMacroInteractable.getValue();

        // Get the input spectra used (including associated sigma if needed)
        List<List<DoubleSpectrumMacroElement>> spectraIndexedArray = new ArrayList<List<DoubleSpectrumMacroElement>>();
        // Row k of usableSpectra and entry k of spectraIndexedArray describe the same group, so
        // each selected index picks a row and its full group of elements.
        IndexedSpectrum[][] usableSpectra = buildUsageSpectraAndFillIndexArray(spectra, spectraIndexedArray);

        // Get the corresponding x scale
        IndexedSpectrum xScaleSpectrum;
        if (isDefaultScale()) {
            // The built index scale carries -1 as its index, while usable spectra carry their
            // position in the input list.
            xScaleSpectrum = new IndexedSpectrum(buildIndexScale(spectra), -1);
        }
        else {
            xScaleSpectrum = getCurrentSelectedScale(spectra);
        }

        // Get selected indexes in the usable spectra
        int[] selectedIndexes = computeSelectedIndexes(xScaleSpectrum, usableSpectra);

        // A null or empty selection throws instead of producing an empty average.
        if (selectedIndexes != null && selectedIndexes.length > 0) {
            // Get the resulting list, which corresponds to the filtered spectra.
            List<DoubleSpectrumMacroElement> resultArray = new ArrayList<DoubleSpectrumMacroElement>();
            for (int i = 0; i < selectedIndexes.length; i++) {
                // Each selected group contributes its effective spectrum, its sigma when sigma
                // spectra are present, and its scales, in input order.
                resultArray.addAll(spectraIndexedArray.get(selectedIndexes[i]));
            }
            // Add scalar results if needed
            if (hasScalarResults()) {
                for (DoubleSpectrumMacroElement spectrum : getScalarResultElements()) {
                    resultArray.add(spectrum);
                }
            }
            filteredInput.setValue(resultArray);

            // Build indexes array corresponding to the result, in order to associate results and
            // input parameter. Note that filteredInput list is ordered like input parameter list.
            int[] selectedInput = new int[resultArray.size()];
            int index = 0;
            int filteredIndex = 0;
            for (DoubleSpectrumMacroElement element : resultArray) {
                index = 0;
                for (DoubleSpectrumMacroElement source : spectra) {
                    if (element==source) {
                        selectedInput[filteredIndex] = index;
                        break;
                    }
                    index++;
                }
                filteredIndex++;
            }

            this.filteredInput = selectedInput;
        }
        else {
            throw new MacroCompatibilityException("Clever select has no result for current input");
        }
    }

    /**
     * Splits the input into groups that each start at an effective spectrum, and returns one row
     * per group: {effective, sigma or null}. Returns null if the input is null or holds no
     * effective spectrum. If indexedArrayToFill is null, the groups go into a local list the caller
     * never sees.
     */
    protected IndexedSpectrum[][] buildUsageSpectraAndFillIndexArray(final List<DoubleSpectrumMacroElement> inputSpectra,
            List<List<DoubleSpectrumMacroElement>> indexedArrayToFill) {
        IndexedSpectrum[][] result = null;
        if (inputSpectra != null) {
            int spectraPatternSize = computeEffectivePatternNumber(inputSpectra);
            if (spectraPatternSize > 0) {
                // One row per effective spectrum. Example: 9 elements holding 3 effective spectra
                // give 3 rows.
                int numberOfEffectiveResults = countEffectiveSpectra(inputSpectra);
                if (numberOfEffectiveResults > 0) {
                    // Convenience objects for the filling
                    if (indexedArrayToFill == null) {
                        // Create indexed array
                        indexedArrayToFill = new ArrayList<List<DoubleSpectrumMacroElement>>(numberOfEffectiveResults);
                    }
                    result = new IndexedSpectrum[numberOfEffectiveResults][];
                    int index = 0;
                    boolean withSigmaSpectrum = hasErrorMacroElement(inputSpectra);
                    int scalesNb;
                    if (withSigmaSpectrum) {
                        // A group holds one effective spectrum, an optional sigma and its scales.
                        // scalesNb only sizes the scales list.
                        scalesNb = spectraPatternSize - 2;
                    }
                    else {
                        scalesNb = spectraPatternSize - 1;
                    }
                    List<DoubleSpectrumMacroElement> currentScalesArray = new ArrayList<DoubleSpectrumMacroElement>(
                            scalesNb);
                    DoubleSpectrumMacroElement currentEffective = null, currentSigma = null;
                    int indexInList = 0, yIndex = -1, sigmaIndex = -1;

                    // Fill the scalesArray and effectiveArray
                    for (DoubleSpectrumMacroElement spectrum : inputSpectra) {
                        // The scale check comes first, so an element with a scale name is always
                        // treated as a scale, even if it also matches the effective or error
                        // checks.
                        if (ImProUtils.getScaleNameFromElement(spectrum, operationManager) != null) {
                            currentScalesArray.add(spectrum);
                        }
                        else {
                            if (ImProUtils.isEffectiveElement(spectrum, operationManager)) {
                                // A group is stored only when the next effective spectrum arrives.
                                // Scales seen before the first effective spectrum therefore join
                                // the first group.
                                if (currentEffective != null) {
                                    // stock previous effective and each scales
                                    List<DoubleSpectrumMacroElement> spectrumSet = new ArrayList<DoubleSpectrumMacroElement>(
                                            spectraPatternSize);
                                    spectrumSet.add(currentEffective);
                                    if (currentSigma != null) {
                                        spectrumSet.add(currentSigma);
                                    }
                                    spectrumSet.addAll(currentScalesArray);
                                    indexedArrayToFill.add(spectrumSet);
                                    currentScalesArray.clear();
                                    // Create indexed spectrum couple
                                    if (withSigmaSpectrum && currentSigma != null) {
                                        // yIndex and sigmaIndex are positions in inputSpectra, not
                                        // in the group.
                                        result[index++] = new IndexedSpectrum[] {
                                                new IndexedSpectrum((double[]) currentEffective.getValue(), yIndex,
                                                        currentEffective.getName()),
                                                new IndexedSpectrum((double[]) currentSigma.getValue(), sigmaIndex,
                                                        currentSigma.getName()) };
                                    }
                                    else {
                                        result[index++] = new IndexedSpectrum[] { new IndexedSpectrum(
                                                (double[]) currentEffective.getValue(), yIndex,
                                                currentEffective.getName()), null };
                                    }
                                    currentSigma = null;
                                    sigmaIndex = -1;
                                }
                                // Associate the found effective spectrum to the Y scale
                                currentEffective = spectrum;
                                yIndex = indexInList;
                            }
                            else if (ImProUtils.isErrorElement(spectrum, operationManager)) {
                                currentSigma = spectrum;
                                sigmaIndex = indexInList;
                            }
                        }
                        indexInList++;
                    }
                    // Stores the final group, which no later effective spectrum would flush.
                    if (currentEffective != null) {
                        // Last elements
                        List<DoubleSpectrumMacroElement> spectrumSet = new ArrayList<DoubleSpectrumMacroElement>(
                                spectraPatternSize);
                        spectrumSet.add(currentEffective);
                        if (currentSigma != null) {
                            spectrumSet.add(currentSigma);
                        }
                        spectrumSet.addAll(currentScalesArray);
                        indexedArrayToFill.add(spectrumSet);
                        currentScalesArray.clear();
                        if (withSigmaSpectrum && currentSigma!=null) {
                            result[index++] = new IndexedSpectrum[] {
                                    new IndexedSpectrum((double[]) currentEffective.getValue(), yIndex,
                                            currentEffective.getName()),
                                    new IndexedSpectrum((double[]) currentSigma.getValue(), sigmaIndex,
                                            currentSigma.getName()) };
                        }
                        else {
                            result[index++] = new IndexedSpectrum[] { new IndexedSpectrum((double[]) currentEffective
                                    .getValue(), yIndex, currentEffective.getName()), null };
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Counts elements from the first effective spectrum up to, but not including, the second one.
     * Elements before the first effective spectrum are not counted. Example: [S, E, sig, X, E,
     * ...] gives 3. With a single effective spectrum, the count runs to the end of the list, and
     * with none it is 0.
     */
    protected int computeEffectivePatternNumber(final List<DoubleSpectrumMacroElement> inputSpectra) {
        int result = 0;
        boolean foundFirstEffective = false;
        for (DoubleSpectrumMacroElement spectrum : inputSpectra) {
            String effectiveElement = ImProUtils.getEffectiveNameFromElement(spectrum, operationManager);
            if (effectiveElement != null) {
                if (foundFirstEffective) {
                    break;
                }
                else {
                    foundFirstEffective = true;
                }
            }
            if (foundFirstEffective) {
                result++;
            }
        }
        return result;
    }

    /**
     * True if any element of the whole list is an error element. This then governs every group.
     */
    protected boolean hasErrorMacroElement(final List<DoubleSpectrumMacroElement> inputSpectra) {
        boolean result = false;
        if (inputSpectra != null) {
            for (DoubleSpectrumMacroElement spectrum : inputSpectra) {
                if (ImProUtils.isErrorElement(spectrum, operationManager)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    private int countEffectiveSpectra(final List<DoubleSpectrumMacroElement> inputSpectra) {
        int count = 0;
        for (DoubleSpectrumMacroElement spectrum : inputSpectra) {
            if (ImProUtils.getScaleNameFromElement(spectrum, operationManager) == null
                    && ImProUtils.isEffectiveElement(spectrum, operationManager)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Default: no scalar results. getScalarResultElements is read only when this returns true.
     */
    public boolean hasScalarResults() {
        return false;
    }

    public DoubleSpectrumMacroElement[] getScalarResultElements() {
        return null;
    }

    /**
     * init the parameters with the parameters in file and with those in parameters
     */
    @Override
    protected <T> T initializeParameters(boolean[] boolParameters, T numberParameters, final int[] indexesToHide) {
        // boolParameters needs at least 2 slots: [0] hidden, [1] chart bounds, and optionally [2]
        // autoQRange. The current flags are written into it and into the map before the stored
        // values for this macro name are read.
        T tabDefaultParam = null;
        Map<String, Boolean> mapParameters = new HashMap<>();
        // init hidden, bounds and AutoQRange parameters
        if (boolParameters != null) {
            boolParameters[0] = isHiddenParameters();
            boolParameters[1] = isChartBoundsParameters();
            mapParameters.put("hidden", boolParameters[0]);
            mapParameters.put("bounds", boolParameters[1]);
            if (boolParameters.length > 2) {
                boolParameters[2] = isAutoQRangeParameters();
                mapParameters.put(AUTOQRANGE, boolParameters[2]);
            }
            try {
                getFileBooleanParametersMacro(buildMacroName(), mapParameters);
            }
            catch (MacroCompatibilityException e) {
                // On a failed read, the current flags are put back, so the fields below keep their
                // values.
                mapParameters.put("hidden", boolParameters[0]);
                mapParameters.put("bounds", boolParameters[1]);
                if (boolParameters.length > 2) {
                    mapParameters.put(AUTOQRANGE, boolParameters[2]);
                }
            }
            // Only keys present in the map overwrite the fields. A missing key leaves the field as
            // it was.
            Boolean tmp = mapParameters.get("hidden");
            if (tmp != null) {
                hiddenParameters = tmp;
            }
            tmp = mapParameters.get("bounds");
            if (tmp != null) {
                withChartBounds = tmp;
            }
            tmp = mapParameters.get(AUTOQRANGE);
            if (tmp != null) {
                doAutoQRange = tmp;
            }
        }
        // Runs even when boolParameters is null.
        setIndexesParametersToHide(indexesToHide);
        if (numberParameters instanceof float[]) {
            float[] tmp = (float[]) numberParameters;
            try {
                getFloatParametersMacro(buildMacroName(), tmp.length);
                tabDefaultParam = (T) getFloatParametersMacro(buildMacroName(), tmp.length);
                // Stored values are used only if their length matches the defaults. For example, 3
                // stored values against 4 defaults falls back to the defaults.
                if ((tabDefaultParam == null) || (Array.getLength(tabDefaultParam) != tmp.length)) {
                    tabDefaultParam = numberParameters;
                }
            }
            catch (MacroCompatibilityException e) {
                tabDefaultParam = numberParameters;
            }
        }
        else if (numberParameters instanceof double[]) {
            double[] tmp = (double[]) numberParameters;
            try {
                tabDefaultParam = (T) getDoubleParametersMacro(buildMacroName(), tmp.length);
                if ((tabDefaultParam == null) || (Array.getLength(tabDefaultParam) != tmp.length)) {
                    tabDefaultParam = numberParameters;
                }
            }
            catch (MacroCompatibilityException e) {
                tabDefaultParam = numberParameters;
            }
        }
        // Null when numberParameters is neither float[] nor double[], including when it is null.
        return tabDefaultParam;
    }

    public boolean isAutoQRangeParameters() {
        return doAutoQRange;
    }
}
