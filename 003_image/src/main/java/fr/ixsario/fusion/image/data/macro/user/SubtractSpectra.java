/*
 * Subtracts a list of background spectra from a list of sample spectra and publishes one named
 * result for each non-null sample. initParameters puts the sample list at parameter index 0 and
 * the background list at index 1, and initResults puts the output list at results index 0; run
 * casts by these positions, so the order must stay. run pairs each effective sample spectrum with
 * the first background spectrum that has the same short name. It passes the scale or error spectra
 * that follow to treatScaleOrErrorCase, which searches only the background entries after that
 * pair. The persisting-index delegate is cleared at the start of each run and then links each
 * result to its sample position and a group index.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link AbstractUserMacro} used to subtract spectra
 */
public class SubtractSpectra extends AbstractUserMacro implements IUpdateParameters {

    /**
     * Description of {@link #parameters}[0].
     */
    protected static final String SAMPLE_DESCRIPTION = "Spectra of the 1st side of subtraction";

    /**
     * Display name of {@link #parameters}[0].
     */
    protected static final String SAMPLE_DISPLAY_NAME = "Sample";

    /**
     * Short name of {@link #parameters}[0].
     */
    protected static final String SAMPLE_DISPLAY_SHORT_NAME = "S";

    /**
     * Description of {@link #parameters}[1].
     */
    protected static final String BUFFER_DESCRIPTION = "Spectra of the 2nd side of subtraction (the 2nd side is subtracted to the 1st one)";

    /**
     * Display name of {@link #parameters}[1].
     */
    protected static final String BUFFER_DISPLAY_NAME = "Background";

    /**
     * Short name of {@link #parameters}[1].
     */
    protected static final String BUFFER_DISPLAY_SHORT_NAME = "B";

    /**
     * Description of {@link #results}[0].
     */
    protected static final String SUBTRACTED_DESCRIPTION = "Resulting subtractions";

    /**
     * Display name of {@link #results}[0].
     */
    protected static final String SUBTRACTED_DISPLAY_NAME = "Sub";

    /**
     * Short name of {@link #results}[0].
     */
    protected static final String SUBTRACTED_DISPLAY_SHORT_NAME = "S";

    /**
     * Sign used to identify subtraction
     */
    protected static final String MINUS = " - ";

    /**
     * Name of {@link SubtractSpectra}
     */
    protected static final String NAME = "Subtract";
    /**
     * Suffix added to a result name, after the sample's short name, when no background spectrum
     * could be paired with that sample.
     */
    protected final String nothing = messageManager.getMessage("ImPro.Image.Macro.User.Subtract.Nothing");

    public SubtractSpectra(String applicationId, MessageManager messageManager) {
        // Delegates to the full constructor with a null UserMacrosManager.
        this(applicationId, messageManager, null);
    }

    public SubtractSpectra(String applicationId, MessageManager messageManager, UserMacrosManager userMacrosManager) {
        super(applicationId, messageManager, userMacrosManager, false, false);
    }

    @Override
    protected String buildMacroName() {
        return NAME;
    }

    @Override
    protected void initParameters() throws MacroCompatibilityException {
        // These flags and the hidden index 0 are passed to initializeParameters; the two lists
        // built below must keep their order because run reads the sample from index 0 and the
        // background from index 1.
        boolean[] boolParameters = { true, false };
        int[] indexesParametersToHide = { 0 };
        initializeParameters(boolParameters, null, indexesParametersToHide);
        MacroInteractableList<DoubleSpectrumMacroElement> sample = new MacroInteractableList<DoubleSpectrumMacroElement>(
                SAMPLE_DESCRIPTION, SAMPLE_DISPLAY_SHORT_NAME, SAMPLE_DISPLAY_NAME, MacroElementType.SPECTRUM_FLOAT);
        // The parameter starts with an empty list rather than no value.
        sample.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        MacroInteractableList<DoubleSpectrumMacroElement> buffer = new MacroInteractableList<DoubleSpectrumMacroElement>(
                BUFFER_DESCRIPTION, BUFFER_DISPLAY_SHORT_NAME, BUFFER_DISPLAY_NAME, MacroElementType.SPECTRUM_FLOAT);
        buffer.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        parameters = new MacroInteractable[] { sample, buffer };
    }

    @Override
    protected void initResults() throws MacroCompatibilityException {
        MacroInteractableList<DoubleSpectrumMacroElement> subtracted = new MacroInteractableList<DoubleSpectrumMacroElement>(
                SUBTRACTED_DESCRIPTION, SUBTRACTED_DISPLAY_SHORT_NAME, SUBTRACTED_DISPLAY_NAME,
                MacroElementType.SPECTRUM_FLOAT);
        subtracted.setValue(new ArrayList<DoubleSpectrumMacroElement>());
        // results[0] is the only result; run replaces its whole list at the end.
        results = new MacroInteractable[] { subtracted };
    }

    @Override
    public void run() throws MacroCompatibilityException {
        // Registrations from an earlier run are dropped, so each index recorded below refers to
        // this run's sample list.
        persistingIndexesDelegate.clearPersistingIndexes();
        boolean atLeast1Result = false;
        @SuppressWarnings("unchecked")
        MacroInteractableList<DoubleSpectrumMacroElement> spectraSample = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[0];
        List<DoubleSpectrumMacroElement> sample = spectraSample.getValue();

        @SuppressWarnings("unchecked")
        MacroInteractableList<DoubleSpectrumMacroElement> spectraBuffer = (MacroInteractableList<DoubleSpectrumMacroElement>) parameters[1];
        List<DoubleSpectrumMacroElement> buffer = spectraBuffer.getValue();
        List<DoubleSpectrumMacroElement> list = new ArrayList<DoubleSpectrumMacroElement>();
        // Counts how often each sample name has been seen so far, so that duplicate result names
        // can be told apart.
        Map<String, Integer> nameMap = new HashMap<String, Integer>();
        // A null or empty list on either side skips the loop; atLeast1Result then stays false and
        // the exception below is thrown.
        if ((sample != null) && (buffer != null) && (!sample.isEmpty()) && (!buffer.isEmpty())) {
            // These two indexes carry over from one sample element to the next: a scale or error
            // sample uses the values left by the most recent effective sample before it, so such
            // elements are expected to follow their effective spectrum in the sample list.
            int lastEffectiveIndex = -1, lastPersistingIndex = -1;
            // persistingIndex counts the effective samples that found a background match;
            // sampleIndex counts every sample position, nulls included, because it is incremented
            // outside the null check.
            int persistingIndex = 0;
            int sampleIndex = 0;
            for (DoubleSpectrumMacroElement sampleElement : sample) {
                DoubleSpectrumMacroElement result;
                if (sampleElement != null) {
                    result = new DoubleSpectrumMacroElement();
                    String sampleName = sampleElement.getName();
                    StringBuilder nameBuilder = new StringBuilder(sampleName);
                    Integer countI = nameMap.get(sampleName);
                    // Example: three samples named "A" give result names starting with "A - ",
                    // "A(2) - " and "A(3) - ".
                    if (countI == null) {
                        nameMap.put(sampleName, 1);
                    } else {
                        // The result name already exists.
                        int count = countI.intValue() + 1;
                        nameBuilder.append('(').append(count).append(')');
                        countI = Integer.valueOf(count);
                        nameMap.put(sampleName, countI);
                    }
                    nameBuilder.append(MINUS);
                    String shortName = ImProUtils.getNameFromElement(sampleElement, operationManager);
                    boolean matched = false;
                    boolean effective = ImProUtils.isEffectiveElement(sampleElement, operationManager);
                    boolean scale = ImProUtils.isScaleElement(sampleElement, operationManager);
                    boolean error = ImProUtils.isErrorElement(sampleElement, operationManager);
                    // An effective sample resets the carried indexes first, so a later scale or
                    // error sample cannot reuse a pairing from an earlier effective sample that
                    // found no match.
                    if (effective) {
                        boolean pesistingIndexAssociated = false;
                        lastEffectiveIndex = -1;
                        lastPersistingIndex = -1;
                        int bufferIndex = 0;
                        // Only the first non-null background element whose short name equals the
                        // sample's is used; bufferIndex still advances on null entries, so it
                        // stays a true position in the buffer list.
                        for (DoubleSpectrumMacroElement bufferElement : buffer) {
                            if (bufferElement != null) {
                                if (ObjectUtils.sameObject(shortName,
                                        ImProUtils.getNameFromElement(bufferElement, operationManager))) {
                                    lastEffectiveIndex = bufferIndex;
                                    nameBuilder.append(bufferElement.getName());
                                    double[] value = CalculationTools.subtract(sampleElement.getValue(),
                                            bufferElement.getValue());
                                    // A null difference is treated as incompatible spectra and
                                    // aborts the whole run instead of giving a partial result.
                                    if (value == null) {
                                        throw new MacroCompatibilityException(String.format(
                                                messageManager.getMessage("ImPro.Image.Macro.User.Subtract.Result.Error.Compatibility"),
                                                sampleName, bufferElement.getName()));
                                    } else {
                                        // Ties the result to the current group index and to the
                                        // sample's position; scale and error results that follow
                                        // reuse the same group index through lastPersistingIndex.
                                        persistingIndexesDelegate.registerPersistingIndex(result, persistingIndex,
                                                sampleIndex);
                                        lastPersistingIndex = persistingIndex;
                                        pesistingIndexAssociated = true;
                                        result.setValue(value);
                                        matched = true;
                                        atLeast1Result = true;
                                    }
                                    break;
                                }
                            }
                            bufferIndex++;
                        }
                        // The group index advances only after a successful pair, so groups are
                        // numbered without gaps for unmatched samples.
                        if (pesistingIndexAssociated) {
                            persistingIndex++;
                        }
                    } else if (scale) {
                        // A scale sample is searched among the background entries after the last
                        // matched effective one; the result is registered under that effective
                        // sample's group whenever one exists, whether or not this search found a
                        // match.
                        matched = treatScaleOrErrorCase(buffer, nameBuilder, shortName, lastEffectiveIndex, sampleElement, result,
                                true);
                        if (lastPersistingIndex > -1) {
                            persistingIndexesDelegate.registerPersistingIndex(result, lastPersistingIndex, sampleIndex);
                        }
                    } else if (error) {
                        // Same search as for scale, but here the value is built from both error
                        // spectra.
                        matched = treatScaleOrErrorCase(buffer, nameBuilder, shortName, lastEffectiveIndex, sampleElement, result,
                                false);
                        if (lastPersistingIndex > -1) {
                            persistingIndexesDelegate.registerPersistingIndex(result, lastPersistingIndex, sampleIndex);
                        }
                    }
                    // Unmatched results, including samples that are neither effective, scale nor
                    // error, get no value, and their name ends with the sample's short name
                    // followed by the nothing message.
                    if (!matched) {
                        nameBuilder.append(shortName).append(nothing);
                    }
                    result.setName(nameBuilder.toString());
                    list.add(result);
                }
                sampleIndex++;
            }
        }
        // Only an effective pair sets this flag, so a run in which only scale or error samples
        // matched still fails.
        if (!atLeast1Result) {
            throw new MacroCompatibilityException(messageManager.getMessage("ImPro.Image.Macro.User.Subtract.Result.Error"));
        }
        @SuppressWarnings("unchecked")
        MacroInteractableList<DoubleSpectrumMacroElement> subtractedSpectra = (MacroInteractableList<DoubleSpectrumMacroElement>) results[0];
        // The previous result list is replaced, not added to.
        subtractedSpectra.setValue(list);
    }

    /**
     * Treats when the element to be treated is a scale or an error stuff.
     * 
     * @param buffer The list to treat
     * @param nameBuilder The {@link DoubleSpectrumMacroElement}'s name {@link StringBuilder}, to build result element name
     * @param shortName The short name. It is expected to identify the effective element being associated with
     *            sample element.
     * @param lastEffectiveIndex The index of last detected effective element in buffer list
     * @param sampleElement The element to treat
     * @param result The result element
     * @param scaleCase Whether sample element is a scale element (otherwise, it is an error element)
     * @return A <code>boolean</code> value:
     *         <ul>
     *         <li><code>true</code> if a matching buffer element was found</li>.
     *         <li><code>false</code> otherwise</li>.
     *         </ul>
     */
    protected boolean treatScaleOrErrorCase(List<DoubleSpectrumMacroElement> buffer, StringBuilder nameBuilder, String shortName,
            int lastEffectiveIndex, DoubleSpectrumMacroElement sampleElement, DoubleSpectrumMacroElement result, boolean scaleCase) {
        boolean matched = false;
        // A value of -1 means there is no effective pair yet, so no search is made and false is
        // returned.
        if (lastEffectiveIndex > -1) {
            // Example: with background [E1, S1, R1, E2, S2] and lastEffectiveIndex 0, the search
            // covers indexes 1 and 2 and, if E2's short name differs, stops at E2 at index 3, so
            // S2 can never pair with the first effective spectrum.
            for (int i = lastEffectiveIndex + 1; i < buffer.size(); i++) {
                DoubleSpectrumMacroElement bufferElement = buffer.get(i);
                if (bufferElement != null) {
                    if (ObjectUtils.sameObject(shortName, ImProUtils.getNameFromElement(bufferElement, operationManager))) {
                        nameBuilder.append(bufferElement.getName());
                        if (scaleCase) {
                            // A scale spectrum is copied from the sample alone, while the
                            // background entry only confirms the pairing and adds its name;
                            // cloning keeps the result from sharing the sample's array.
                            double[] value = sampleElement.getValue();
                            result.setValue(value == null ? null : value.clone());
                        } else {
                            // The errors of the two sides are combined with
                            // CalculationTools.quadraticSum rather than subtracted.
                            result.setValue(
                                    CalculationTools.quadraticSum(sampleElement.getValue(), bufferElement.getValue()));
                        }
                        matched = true;
                        break;
                    } else if (ImProUtils.isEffectiveElement(bufferElement, operationManager)) {
                        // reached another effective element before any match => can not treat this element
                        break;
                    }
                }
            }
        }
        return matched;
    }

}
