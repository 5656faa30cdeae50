/*
 * Merges spectra on the Q scale into one set of four joined spectra (effective, error, twoTheta,
 * Q). The inputs, cut to a window [qMin, qMax] when the bounds are set, go to the inherited
 * averaging step; the low curve's points below the window and the high curve's points above it are
 * then joined on each side of the averaged centre. run takes its five parameters by fixed slot
 * (low list, high list, other list, qMin, qMax), splits each list into groups of four elements,
 * slices them by index on their scale, and writes the joined list into the single result. When
 * neither bound is set, updateParameters fills both with the range that every input group covers.
 * getNodesFromSelection sorts the nodes selected in the operation tree into the low, high and
 * other inputs by their scale range, keeping that choice in instance fields that each call resets.
 */
package fr.ixsario.fusion.image.data.macro.user;

import fr.ixsario.fusion.data.OperationData;
import fr.ixsario.fusion.data.macro.IFilteredInputMacro;
import fr.ixsario.fusion.data.macro.MacroData;
import fr.ixsario.fusion.image.manager.UserMacrosManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.fusion.image.view.component.OperationTree;
import fr.ixsario.fusion.image.view.node.MacroNode;
import fr.ixsario.fusion.image.view.node.MacroResultNode;
import fr.ixsario.fusion.image.view.node.OperationNode;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.DefaultMacroElement;
import fr.ixsario.ij.macro.element.DoubleScalarMacroElement;
import fr.ixsario.ij.macro.element.DoubleSpectrumMacroElement;
import fr.ixsario.ij.macro.element.LongSpectrumMacroElement;
import fr.ixsario.ij.macro.element.MacroElementType;
import fr.ixsario.ij.macro.exception.MacroCompatibilityException;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.ArrayUtils;
import fr.ixsario.lib.project.math.MathConst;
import fr.ixsario.lib.project.math.NumberArrayUtils;
import fr.ixsario.lib.project.resource.MessageManager;
import fr.ixsario.numericalcomputing.tools.CalculationTools;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class MergeAverageWithoutQSampling extends AMergeSpectra implements IValidScaleMacro {

    protected static final String INPUT_LOW_NAME = "LowCurve";
    protected static final String INPUT_LOW_SHORT_NAME = "L";
    /**
     * The *_DESCRIPTION constants are message keys: initParameters and initResults pass them to
     * messageManager and use the returned text as the descriptions.
     */
    protected static final String INPUT_LOW_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Input.LowLeft";

    protected static final String INPUT_HIGH_NAME = "HighCurve";
    protected static final String INPUT_HIGH_SHORT_NAME = "H";
    protected static final String INPUT_HIGH_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Input.HighRight";

    protected static final String INPUT_MERGE_NAME = "MergeCurve";
    protected static final String INPUT_MERGE_SHORT_NAME = "M";
    protected static final String INPUT_MERGE_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Input.Merge";

    protected static final String MERGED_SHORT_NAME = "MG";
    /**
     * MERGED_NAME serves three roles: the name of the single result list, the value of
     * buildMacroName and the value of getNameExtension.
     */
    protected static final String MERGED_NAME = "MergeQ_NoResampling";

    protected static final String MIN_SHORT_NAME = "QMin: ";
    protected static final String MIN_NAME = "Q Min: ";
    protected static final String INPUT_MIN_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Min";
    protected static final String INPUT_MIN_DESCRIPTION_IGNORABLE = "ImPro.Image.Macro.Parameter.Description.Ignorable";

    protected static final String MAX_SHORT_NAME = "QMax: ";
    protected static final String MAX_NAME = "Q Max: ";
    protected static final String INPUT_MAX_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Max";
    protected static final String INPUT_MAX_DESCRIPTION_IGNORABLE = "ImPro.Image.Macro.Parameter.Description.Ignorable";

    protected static final String OUPUT_DESCRIPTION = "ImPro.Image.Macro.User.Merge.Parameter.Output";

    protected static final String DEFAULT_MERGE_NAME = "(Global)MergeQ_NoResampling";

    protected static final String FACTOR_FORMAT = "%.3f";
    protected static final String MINMAX_FORMAT = "%s";

    private static final String NAME = "MergeQ_NoResampling";

    /**
     * These values are used twice: as the slots of the low, high and other spectrum lists in
     * parameters, and as the keys of the map built by getNodesFromSelection, so the map keys line
     * up with the parameter slots.
     */
    protected static final int KEY_MIN = 0;
    protected static final int KEY_MAX = 1;
    protected static final int KEY_MERGE = 2;
    /**
     * Running reference values for getNodesFromSelection, holding the largest maximum and the
     * smallest minimum seen so far among the selected nodes; both are reset to null at the start
     * of each call.
     */
    private Double maxValueRef;
    private Double minValueRef;
    /**
     * Node collections filled by getNodesFromSelection; each call clears them and puts these same
     * instances into the returned map under KEY_MIN, KEY_MAX and KEY_MERGE.
     */
    private final Collection<TreeNode> listMin = new ArrayList<TreeNode>();
    private final Collection<TreeNode> listMax = new ArrayList<TreeNode>();
    private final Collection<TreeNode> listOthers = new ArrayList<TreeNode>();

    public MergeAverageWithoutQSampling(String applicationId, MessageManager messageManager,
            UserMacrosManager userMacrosManager, String defaultScaleName, boolean withChartBounds,
            boolean hiddenParameter) {
        super(applicationId, messageManager, userMacrosManager, defaultScaleName, true, true, withChartBounds,
                hiddenParameter);
    }

    @Override
    protected void initParameters() throws MacroCompatibilityException {
        boolean[] boolParameters = new boolean[] { true, true };
        int[] indexesParametersToHide = null;
        indexesParametersToHide = new int[] { 0, 1, 2 };
        // The two flags and the indexes {0, 1, 2} go to the inherited initializeParameters; the
        // array of five parameters built below is assigned to parameters at the end of this
        // method.
        initializeParameters(boolParameters, null, indexesParametersToHide);

        StringBuilder imputLowQDescription = new StringBuilder();
        imputLowQDescription.append(messageManager.getMessage(INPUT_LOW_DESCRIPTION));
        MacroInteractableList<DoubleSpectrumMacroElement> spectraLowLeftToMerge = new MacroInteractableList<DoubleSpectrumMacroElement>(
                imputLowQDescription.toString(), INPUT_LOW_SHORT_NAME, INPUT_LOW_NAME, MacroElementType.SPECTRUM_FLOAT);
        // Each list parameter starts with an empty list, so run and updateParameters read a
        // non-null list until another value is set.
        spectraLowLeftToMerge.setValue(new ArrayList<DoubleSpectrumMacroElement>());

        StringBuilder imputHighQDescription = new StringBuilder();
        imputHighQDescription.append(messageManager.getMessage(INPUT_HIGH_DESCRIPTION));
        MacroInteractableList<DoubleSpectrumMacroElement> spectraHighRightToMerge = new MacroInteractableList<DoubleSpectrumMacroElement>(
                imputHighQDescription.toString(), INPUT_HIGH_SHORT_NAME, INPUT_HIGH_NAME,
                MacroElementType.SPECTRUM_FLOAT);
        spectraHighRightToMerge.setValue(new ArrayList<DoubleSpectrumMacroElement>());

        StringBuilder imputOtherQDescription = new StringBuilder();
        imputOtherQDescription.append(messageManager.getMessage(INPUT_MERGE_DESCRIPTION));
        MacroInteractableList<DoubleSpectrumMacroElement> spectraOtherToMerge = new MacroInteractableList<DoubleSpectrumMacroElement>(
                imputOtherQDescription.toString(), INPUT_MERGE_SHORT_NAME, INPUT_MERGE_NAME,
                MacroElementType.SPECTRUM_FLOAT);
        spectraOtherToMerge.setValue(new ArrayList<DoubleSpectrumMacroElement>());

        StringBuilder imputMinDescription = new StringBuilder();
        // The bound description is the bound message followed by a space and the message marking
        // the value as ignorable.
        imputMinDescription.append(messageManager.getMessage(INPUT_MIN_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(INPUT_MIN_DESCRIPTION_IGNORABLE));
        // The scalar bounds get no initial value, which is why run and updateParameters test the
        // parameter, its element and the element's value for null before reading, and take NaN
        // otherwise.
        MacroInteractableSingle<DoubleScalarMacroElement> minParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                imputMinDescription.toString(), MIN_SHORT_NAME, MIN_NAME, MacroElementType.SCALAR_FLOAT);

        StringBuilder imputMaxDescription = new StringBuilder();
        imputMaxDescription.append(messageManager.getMessage(INPUT_MAX_DESCRIPTION)).append(" ")
                .append(messageManager.getMessage(INPUT_MAX_DESCRIPTION_IGNORABLE));
        MacroInteractableSingle<DoubleScalarMacroElement> maxParameter = new MacroInteractableSingle<DoubleScalarMacroElement>(
                imputMaxDescription.toString(), MAX_SHORT_NAME, MAX_NAME, MacroElementType.SCALAR_FLOAT);

        // This order is relied on elsewhere: KEY_MIN, KEY_MAX and KEY_MERGE address slots 0 to 2,
        // and getMinBoundParameter and getMaxBoundParameter return slots 3 and 4, so reordering
        // the array breaks run, updateParameters and the bound accessors.
        parameters = new MacroInteractable[] { spectraLowLeftToMerge, spectraHighRightToMerge, spectraOtherToMerge,
                minParameter, maxParameter };
    }

    @Override
    protected void initResults() throws MacroCompatibilityException {
        StringBuilder outputDescription = new StringBuilder();
        outputDescription.append(messageManager.getMessage(OUPUT_DESCRIPTION));
        MacroInteractableList<DoubleSpectrumMacroElement> joinedSpectra = new MacroInteractableList<DoubleSpectrumMacroElement>(
                outputDescription.toString(), MERGED_SHORT_NAME, MERGED_NAME, MacroElementType.SPECTRUM_FLOAT);
        // The result list starts empty; run replaces its value with the joined spectra.
        joinedSpectra.setValue(new ArrayList<DoubleSpectrumMacroElement>());

        // run reads the value of results[0] after the averaging step as the centre part, then
        // stores the joined list back into it.
        results = new MacroInteractable[] { joinedSpectra };

    }

    @Override
    protected String buildMacroName() {
        return MERGED_NAME;
    }

    @Override
    public MacroInteractable<?> getMinBoundParameter() {
        // Slot 3 holds the Q minimum bound built in initParameters.
        return parameters[3];
    }

    @Override
    public MacroInteractable<?> getMaxBoundParameter() {
        // Slot 4 holds the Q maximum bound built in initParameters.
        return parameters[4];
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() throws MacroCompatibilityException {
        // The whole merge is tied to the Q scale: with any other current scale, run throws a
        // MacroCompatibilityException carrying the scale error message and changes nothing.
        if (isValidScale()) {
            // Récup parameters
            MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumLowLeft = ((MacroInteractableList<DoubleSpectrumMacroElement>) parameters[KEY_MIN]);
            List<DoubleSpectrumMacroElement> listSpectrumLowLeft = listMacroElementSpectrumLowLeft.getValue();

            MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumHighRight = ((MacroInteractableList<DoubleSpectrumMacroElement>) parameters[KEY_MAX]);
            List<DoubleSpectrumMacroElement> listSpectrumHighRight = listMacroElementSpectrumHighRight.getValue();

            MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumOtherMerge = ((MacroInteractableList<DoubleSpectrumMacroElement>) parameters[KEY_MERGE]);
            List<DoubleSpectrumMacroElement> listSpectrumOtherMerge = listMacroElementSpectrumOtherMerge.getValue();

            // Both the low and the high lists must hold at least one element; the other list may
            // be null or empty, since it is only used after being cut to the window.
            if ((listSpectrumLowLeft != null) && (listSpectrumLowLeft.size() > 0) && (listSpectrumHighRight != null)
                    && (listSpectrumHighRight.size() > 0)) {
                // On recupere les bornes des spectres merge
                double qMinMerge = Double.NaN;
                // A bound counts as set only when the parameter, its element and the element's
                // value are all non-null; an unset bound stays NaN, and NaN later makes the window
                // cut return its input unchanged.
                MacroInteractableSingle<DoubleScalarMacroElement> minMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) getMinBoundParameter();
                if ((minMacroInteractable != null) && (minMacroInteractable.getValue() != null)
                        && (minMacroInteractable.getValue().getValue() != null)) {
                    qMinMerge = minMacroInteractable.getValue().getValue();
                }
                double qMaxMerge = Double.NaN;
                MacroInteractableSingle<DoubleScalarMacroElement> maxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) getMaxBoundParameter();
                if ((maxMacroInteractable != null) && (maxMacroInteractable.getValue() != null)
                        && (maxMacroInteractable.getValue().getValue() != null)) {
                    qMaxMerge = maxMacroInteractable.getValue().getValue();
                }
                Collection<DoubleSpectrumMacroElement> newValuesOtherMerge = null;
                Collection<DoubleSpectrumMacroElement> newValuesLowLeft = null;
                Collection<DoubleSpectrumMacroElement> newValuesHighRight = null;
                // Spectra are gathered for averaging in the order low, other, high, each cut to
                // the [qMin, qMax] window when both bounds are usable.
                ArrayList<DoubleSpectrumMacroElement> doubleSpectrumList = new ArrayList<DoubleSpectrumMacroElement>();
                // A temporary list parameter, not part of parameters, used only to hand the
                // gathered spectra to the inherited averaging step.
                MacroInteractableList<DoubleSpectrumMacroElement> spectraToMerge = new MacroInteractableList<DoubleSpectrumMacroElement>(
                        "Spectra to average", "A", "Input", MacroElementType.SPECTRUM_FLOAT);

                // The other spectra are taken only when both bounds are set; with either bound
                // unset, newValuesOtherMerge stays null and those spectra take no part, while the
                // low and high lists are passed on uncut.
                if (!Double.isNaN(qMinMerge) && !Double.isNaN(qMaxMerge)) {
                    newValuesOtherMerge = createNewListSpectrumOtherBetweenMinAndMax(listSpectrumOtherMerge, qMinMerge,
                            qMaxMerge);
                }
                // calculs
                addAllIfNotNull(doubleSpectrumList, createNewListSpectrumOtherBetweenMinAndMax(listSpectrumLowLeft,
                        qMinMerge, qMaxMerge));
                if (newValuesOtherMerge != null) {
                    doubleSpectrumList.addAll(newValuesOtherMerge);
                }
                if (listSpectrumHighRight != null) {
                    addAllIfNotNull(doubleSpectrumList, createNewListSpectrumOtherBetweenMinAndMax(listSpectrumHighRight,
                            qMinMerge, qMaxMerge));
                }
                spectraToMerge.setValue(doubleSpectrumList);
                // The averaging step is inherited; the join below reads its outcome from
                // results[0], so this call has to come before that read.
                averageSpectraToMerge(spectraToMerge);

                // Math.nextDown gives the largest double below qMin, so the low curve is cut
                // against a value strictly less than qMin; with qMin unset newValuesLowLeft stays
                // null and no left part is joined.
                if (!Double.isNaN(qMinMerge)) {
                    // The low curve keeps its values below qMin, the high curve its values above
                    // qMax: the centre holds the points from qMin to qMax.
                    newValuesLowLeft = createNewListSpectrumLowCutToMaxIndex(listSpectrumLowLeft, Math.nextDown(qMinMerge));
                }
                if (!Double.isNaN(qMaxMerge)) {
                    // Math.nextUp gives the smallest double above qMax, so the high curve is cut
                    // against a value strictly greater than qMax; with qMax unset
                    // newValuesHighRight stays null and no right part is joined.
                    newValuesHighRight = createNewListSpectrumHighCutToMinIndex(listSpectrumHighRight, Math.nextUp(qMaxMerge));
                }

                // Post calcul concatenation
                MacroInteractableList<DoubleSpectrumMacroElement> joinedSpectra = (MacroInteractableList<DoubleSpectrumMacroElement>) results[0];
                // The casts hold because both cut methods return an ArrayList or null; the centre
                // is the list read from results[0], and join3Spectrum needs it to hold at least
                // four elements.
                joinedSpectra.setValue(join3Spectrum((List<DoubleSpectrumMacroElement>) newValuesLowLeft,
                        joinedSpectra.getValue(), (List<DoubleSpectrumMacroElement>) newValuesHighRight));
                // fin calcul
            } else {
                // Reached when the low or the high list is null or empty.
                throw new MacroCompatibilityException(
                        messageManager.getMessage("ImPro.Image.Macro.User.Merge.Error.Spectrum"));
            }
        } else {
            throw new MacroCompatibilityException(
                    messageManager.getMessage("ImPro.Image.Macro.User.Merge.Error.Scale"));
        }
    }

    @Override
    protected String getNameExtension() {
        return MERGED_NAME;
    }

    @Override
    protected String getDefaultOperationName() {
        return DEFAULT_MERGE_NAME;
    }

    /**
     * Concat parts of left right, and center spectra
     * 
     * @param specLeft
     * @param specCenterMerge
     * @param specRight
     * @return
     */
    protected List<DoubleSpectrumMacroElement> join3Spectrum(List<DoubleSpectrumMacroElement> specLeft,
            List<DoubleSpectrumMacroElement> specCenterMerge, List<DoubleSpectrumMacroElement> specRight) {
        List<DoubleSpectrumMacroElement> result = new ArrayList<DoubleSpectrumMacroElement>();

        // Indexes 0 to 3 are the four elements of one group in buffer order (effective, error,
        // twoTheta, Q). Each list must hold at least four elements, and anything after the fourth
        // is not joined. A left or right list that is null (no bound) or empty (no value past the
        // bound) adds no value.
        for (int i = 0; i < 4; i++) {
            DoubleSpectrumMacroElement compRight = (specRight == null) || specRight.isEmpty() ? null : specRight.get(i);
            DoubleSpectrumMacroElement compCenter = specCenterMerge.get(i);
            DoubleSpectrumMacroElement compLeft = (specLeft == null) || specLeft.isEmpty() ? null : specLeft.get(i);

            double[] compRightValue = compRight == null ? new double[0] : (double[]) compRight.getValue();
            double[] compCenterValue = (double[]) compCenter.getValue();
            double[] compLeftValue = compLeft == null ? new double[0] : (double[]) compLeft.getValue();

            // Example: a left part of 3 values, a centre of 5 and a right part of 2 give
            // sizeSpectum 10, with the left part at indexes 0 to 2, the centre at 3 to 7 and the
            // right part at 8 to 9.
            int sizeSpectum = compRightValue.length + compCenterValue.length + compLeftValue.length;
            double[] joinSpectrumValue = new double[sizeSpectum];

            // Concat parts
            System.arraycopy(compLeftValue, 0, joinSpectrumValue, 0, compLeftValue.length);
            System.arraycopy(compCenterValue, 0, joinSpectrumValue, compLeftValue.length, compCenterValue.length);
            System.arraycopy(compRightValue, 0, joinSpectrumValue, compLeftValue.length + compCenterValue.length,
                    compRightValue.length);
            // The centre element itself receives the joined array, so the elements of
            // specCenterMerge are changed in place and the same objects are returned in result, at
            // the same four positions.
            compCenter.setValue(joinSpectrumValue);
            result.add(i, compCenter);
        }
        return result;
    }

    private static void addAllIfNotNull(List<DoubleSpectrumMacroElement> target,
            Collection<DoubleSpectrumMacroElement> source) {
        // Needed because the window cut returns null when its bounds are usable but no group
        // yields a slice.
        if (source != null) {
            target.addAll(source);
        }
    }

    /**
     * Cuts each four-element group to the index range found for minIndex and maxIndex on that
     * group's current scale, and returns the new elements in group order.
     */
    private List<DoubleSpectrumMacroElement> createNewListSpectrumOtherBetweenMinAndMax(
            List<DoubleSpectrumMacroElement> spectra, double minIndex, double maxIndex) {
        // newSpectra is created only when the first slice is added, so the method returns null
        // when the bounds are usable but no group yields a slice.
        List<DoubleSpectrumMacroElement> newSpectra = null;

        // Sample elements to calculate from Boundaries
        DoubleSpectrumMacroElement lastEffective = null;
        DoubleSpectrumMacroElement lastError = null;
        // Scale elements are keyed by scale name, so a later element with the same scale name
        // replaces an earlier one; scales other than twoTheta and Q stay in the map until the next
        // group completes and are then discarded.
        Map<String, DoubleSpectrumMacroElement> lastScales = new LinkedHashMap<String, DoubleSpectrumMacroElement>();

        // Both bounds must be non-negative and minIndex strictly below maxIndex; NaN fails every
        // comparison, so an unset bound also takes the else branch.
        if ((spectra != null) && spectra.size() > 0 && minIndex >= 0.0 && maxIndex >= 0.0 && minIndex < maxIndex) {
            double[] xScaleSpectrum = null;
            List<DoubleSpectrumMacroElement> newSpectraBuffer = new ArrayList<DoubleSpectrumMacroElement>();
            // Each element is sorted as effective, error or named scale; one that is none of these
            // is ignored, and for each kind only the last one seen is kept until a group
            // completes.
            for (DoubleSpectrumMacroElement spectrum : spectra) {
                if (ImProUtils.isEffectiveElement(spectrum, operationManager)) {
                    lastEffective = spectrum;
                } else {
                    String name = ImProUtils.getScaleNameFromElement(spectrum, operationManager);
                    if (name == null) {
                        if (ImProUtils.isErrorElement(spectrum, operationManager)) {
                            lastError = spectrum;
                        }
                    } else {
                        lastScales.put(name, spectrum);
                    }
                }

                // A group completes as soon as an effective, an error, a twoTheta and a Q element
                // have all been seen, in any order; the buffer always stores them as effective,
                // error, twoTheta, Q, the order join3Spectrum indexes.
                if ((lastEffective != null) && (lastError != null) && lastScales.containsKey("twoTheta")
                        && lastScales.containsKey("Q")) {
                    DoubleSpectrumMacroElement twoThetaElement = lastScales.remove("twoTheta");
                    DoubleSpectrumMacroElement qElement = lastScales.remove("Q");
                    newSpectraBuffer.add(lastEffective);
                    newSpectraBuffer.add(lastError);
                    newSpectraBuffer.add(twoThetaElement);
                    newSpectraBuffer.add(qElement);
                    // The x values come from this group's four elements alone, so each group is
                    // cut on its own scale array.
                    if (isValidScale()) {
                        xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(newSpectraBuffer));
                    }
                    int maxIndexScaleFind = CalculationTools.getClosestIndexToInferiorValue(xScaleSpectrum, maxIndex);
                    int minIndexScaleFind = CalculationTools.getClosestIndexToSuperiorValue(xScaleSpectrum, minIndex);
                    // When either search gives a negative index or the indexes cross, the group
                    // adds nothing, but its buffers are still reset below.
                    if (minIndexScaleFind >= 0 && maxIndexScaleFind >= 0 && minIndexScaleFind <= maxIndexScaleFind) {
                        // Example: with minIndexScaleFind 1 and maxIndexScaleFind 3, indexCompute
                        // is 3 and values[1], values[2] and values[3] are copied.
                        int indexCompute = (maxIndexScaleFind - minIndexScaleFind) + 1;

                        // calcul sur chaque spectres
                        for (DoubleSpectrumMacroElement spectre : newSpectraBuffer) {
                            // cut effective
                            double[] valuesToKeep = new double[indexCompute];
                            // An element whose values are null is skipped, so a group can
                            // contribute fewer than four elements.
                            double[] values = getValue(spectre);
                            if (values != null) {
                                // The same start index, taken from the x scale, is applied to all
                                // four elements, so each of their arrays must be at least
                                // maxIndexScaleFind + 1 long or arraycopy throws
                                // IndexOutOfBoundsException.
                                System.arraycopy(values, minIndexScaleFind, valuesToKeep, 0, indexCompute);
                                // The cut goes into a new element with the source name; the input
                                // elements keep their full arrays.
                                DoubleSpectrumMacroElement element = ImProUtils
                                        .buildDoubleSpectrumMacroElement(valuesToKeep, spectre.getName());

                                // save spectre in matching list
                                if (newSpectra == null) {
                                    newSpectra = new ArrayList<DoubleSpectrumMacroElement>();
                                }
                                newSpectra.add(element);
                            }
                        }
                    }
                    // Clean buffers
                    newSpectraBuffer.clear();
                    // Resetting lets the next group start empty; elements left at the end of the
                    // list without completing a group are dropped.
                    lastEffective = null;
                    lastError = null;
                    lastScales.clear();
                }
            }
        } else {
            // With unusable bounds the input list itself is returned, not a copy, so run then
            // averages the low and high lists whole.
            newSpectra = spectra;
        }
        return newSpectra;
    }

    /**
     * Keeps the values from the start up to the index closest below maxIndex on the x scale.
     * 
     * @param spectra
     * @param maxIndex
     * @return
     */
    private List<DoubleSpectrumMacroElement> createNewListSpectrumLowCutToMaxIndex(
            List<DoubleSpectrumMacroElement> spectra, double maxIndex) {
        // The list is created up front, so the method returns an empty list rather than null when
        // nothing is kept; join3Spectrum treats an empty list like a missing left part.
        List<DoubleSpectrumMacroElement> newSpectra = new ArrayList<DoubleSpectrumMacroElement>();
        if ((spectra != null) && spectra.size() > 0) {
            double[] xScaleSpectrum = null;
            if (isValidScale()) {
                // Unlike the window cut, one x scale is looked up over the whole list and one
                // prefix length is applied to every element, so each element's array must hold at
                // least maxIndexScaleFind + 1 values.
                xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(spectra));
            }
            int maxIndexScaleFind = CalculationTools.getClosestIndexToInferiorValue(xScaleSpectrum, maxIndex);

            // A negative index, meaning no match, leaves the list empty.
            if (maxIndexScaleFind >= 0) {
                // calcul sur chaque spectres
                for (DoubleSpectrumMacroElement spectrum : spectra) {
                    // Example: for maxIndexScaleFind 4, indexCompute is 5 and values[0] to
                    // values[4] are kept.
                    int indexCompute = maxIndexScaleFind + 1;
                    // cut effective
                    double[] valuesToKeep = new double[indexCompute];
                    double[] values = getValue(spectrum);
                    if (values != null) {
                        System.arraycopy(values, 0, valuesToKeep, 0, indexCompute);
                        DoubleSpectrumMacroElement element = ImProUtils.buildDoubleSpectrumMacroElement(valuesToKeep,
                                spectrum.getName());
                        newSpectra.add(element);
                    }
                }
            }
        }
        return newSpectra;
    }

    /**
     * Keeps the values from the index closest above minIndex on the x scale up to the end.
     * 
     * @param spectra
     * @param minIndex
     * @return
     */
    private List<DoubleSpectrumMacroElement> createNewListSpectrumHighCutToMinIndex(
            List<DoubleSpectrumMacroElement> spectra, double minIndex) {
        // Returns an empty list rather than null when nothing is kept, which join3Spectrum treats
        // like a missing right part.
        List<DoubleSpectrumMacroElement> newSpectra = new ArrayList<DoubleSpectrumMacroElement>();
        if ((spectra != null) && spectra.size() > 0) {

            double[] xScaleSpectrum = null;
            if (isValidScale()) {
                // As in the low cut, a single x scale is looked up over the whole list and its
                // indexes are applied to every element.
                xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(spectra));
            }
            int minIndexScaleFind = CalculationTools.getClosestIndexToSuperiorValue(xScaleSpectrum, minIndex);

            if (minIndexScaleFind >= 0) {
                // The kept length runs from the found index to the end of the x scale: for a scale
                // of 200 points and minIndexScaleFind 150, indexCompute is 50 and values[150] to
                // values[199] are kept; every element must be at least as long as the scale.
                int indexCompute = xScaleSpectrum.length - minIndexScaleFind;
                // Cut sample for each spectrum
                for (DoubleSpectrumMacroElement spectrum : spectra) {
                    double[] valuesToKeep = new double[indexCompute];
                    double[] values = getValue(spectrum);
                    if (values != null) {
                        System.arraycopy(values, minIndexScaleFind, valuesToKeep, 0, indexCompute);
                        DoubleSpectrumMacroElement element = ImProUtils.buildDoubleSpectrumMacroElement(valuesToKeep,
                                spectrum.getName());
                        newSpectra.add(element);
                    }
                } // end for
            }
        }
        return newSpectra;
    }

    @Override
    public MergeAverageWithoutQSampling clone() {
        // The override narrows the return type so callers get this class without a cast; the copy
        // itself is made by the inherited clone.
        return (MergeAverageWithoutQSampling) super.clone();
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean updateParameters() {
        // Stays false when either bound already has a value, when the low or high list is null, or
        // when no group changes a bound.
        boolean updateParam = false;

        // On recupere les bornes des spectres merge
        double qMinMerge = Double.NaN;
        double qMaxMerge = Double.NaN;
        // Reads the bounds the same way as run does, with NaN standing for unset.
        MacroInteractableSingle<DoubleScalarMacroElement> minMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) getMinBoundParameter();
        if ((minMacroInteractable != null) && (minMacroInteractable.getValue() != null)
                && (minMacroInteractable.getValue().getValue() != null)) {
            qMinMerge = minMacroInteractable.getValue().getValue();
        }
        MacroInteractableSingle<DoubleScalarMacroElement> maxMacroInteractable = (MacroInteractableSingle<DoubleScalarMacroElement>) getMaxBoundParameter();
        if ((maxMacroInteractable != null) && (maxMacroInteractable.getValue() != null)
                && (maxMacroInteractable.getValue().getValue() != null)) {
            qMaxMerge = maxMacroInteractable.getValue().getValue();
        }

        // Set bounds by default
        if (Double.isNaN(qMinMerge) && Double.isNaN(qMaxMerge)) {

            // Defaults are computed only when both bounds are unset; a single set bound leaves
            // both untouched.
            MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumLowLeft = ((MacroInteractableList<DoubleSpectrumMacroElement>) parameters[KEY_MIN]);
            List<DoubleSpectrumMacroElement> listSpectrumLowLeft = listMacroElementSpectrumLowLeft.getValue();
            MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumHighRight = ((MacroInteractableList<DoubleSpectrumMacroElement>) parameters[KEY_MAX]);
            List<DoubleSpectrumMacroElement> listSpectrumHighRight = listMacroElementSpectrumHighRight.getValue();
            MacroInteractableList<DoubleSpectrumMacroElement> listMacroElementSpectrumOtherMerge = ((MacroInteractableList<DoubleSpectrumMacroElement>) parameters[KEY_MERGE]);
            List<DoubleSpectrumMacroElement> listSpectrumOtherMerge = listMacroElementSpectrumOtherMerge.getValue();

            if ((listSpectrumLowLeft != null) && (listSpectrumHighRight != null)) {
                boolean updateMin = false;
                boolean updateMax = false;
                Double maxValue = null;
                Double minValue = null;
                // Sample elements to calculate from Boundaries
                DoubleSpectrumMacroElement lastEffective = null;
                DoubleSpectrumMacroElement lastError = null;
                Map<String, DoubleSpectrumMacroElement> lastScales = new LinkedHashMap<String, DoubleSpectrumMacroElement>();
                List<DoubleSpectrumMacroElement> newSpectraBuffer = new ArrayList<DoubleSpectrumMacroElement>();
                // Create collection of elements
                List<DoubleSpectrumMacroElement> spectra = new ArrayList<DoubleSpectrumMacroElement>();
                // The lists are walked as one sequence, low then high then other, and the grouping
                // state is not reset between them, so an unfinished group at the end of one list
                // can be completed by elements of the next.
                spectra.addAll(listSpectrumLowLeft);
                spectra.addAll(listSpectrumHighRight);
                if (listSpectrumOtherMerge != null) {
                    spectra.addAll(listSpectrumOtherMerge);
                }

                // Grouping follows the same rules as the window cut: the last effective, error,
                // twoTheta and Q elements seen form a group once all four are present.
                for (DoubleSpectrumMacroElement spectrum : spectra) {
                    if (ImProUtils.isEffectiveElement(spectrum, operationManager)) {
                        lastEffective = spectrum;
                    } else {
                        String name = ImProUtils.getScaleNameFromElement(spectrum, operationManager);
                        if (name == null) {
                            if (ImProUtils.isErrorElement(spectrum, operationManager)) {
                                lastError = spectrum;
                            }
                        } else {
                            lastScales.put(name, spectrum);
                        }
                    }

                    if ((lastEffective != null) && (lastError != null) && lastScales.containsKey("twoTheta")
                            && lastScales.containsKey("Q")) {
                        DoubleSpectrumMacroElement twoThetaElement = lastScales.remove("twoTheta");
                        DoubleSpectrumMacroElement qElement = lastScales.remove("Q");
                        newSpectraBuffer.add(lastEffective);
                        newSpectraBuffer.add(lastError);
                        newSpectraBuffer.add(twoThetaElement);
                        newSpectraBuffer.add(qElement);

                        // Index 0 is the group's minimum and index 1 its maximum on the current
                        // scale; the helpers give -1 for both when the scale isn't Q or isn't
                        // found in the group, and that -1 takes part in the comparisons below like
                        // any other value.
                        Double[] tabMinMax = getMinMaxValueOfListDoubleSpectrumMacroElement(newSpectraBuffer);
                        if (tabMinMax != null && tabMinMax.length == 2) {
                            // The first group seeds the value, so the comparison that follows
                            // finds it equal and keeps it.
                            if (maxValue == null) {
                                maxValue = tabMinMax[1];
                            }
                            // maxValue keeps the smallest maximum and minValue the largest
                            // minimum, so the defaults are the range every group covers; groups
                            // spanning 0.01 to 0.5 and 0.3 to 2.0 give minValue 0.3 and maxValue
                            // 0.5.
                            int retvalMax = Double.compare(tabMinMax[1], maxValue);
                            if (retvalMax <= 0) {
                                maxValue = tabMinMax[1];
                            }
                            if (minValue == null) {
                                minValue = tabMinMax[0];
                            }
                            int retvalMMin = Double.compare(tabMinMax[0], minValue);
                            if (retvalMMin >= 0) {
                                minValue = tabMinMax[0];
                            }
                        }
                        // The bound parameters are rewritten after every group, so each flag
                        // records whether any call changed its bound.
                        if ((minValue != null) && (maxValue != null)) {
                            updateMin |= updateMacroInteractable(getMinBoundParameter(), minValue, null);
                            updateMax |= updateMacroInteractable(getMaxBoundParameter(), maxValue, null);
                        }
                        // Clean buffers
                        lastScales.clear();
                        newSpectraBuffer.clear();
                        lastEffective = null;
                        lastError = null;
                    }

                }
                if (updateMin || updateMax) {
                    updateParam = true;
                }
            }
        }

        return updateParam;
    }

    private Double[] getMinMaxValueOfListDoubleSpectrumMacroElement(List<DoubleSpectrumMacroElement> listSpectrum) {
        // The array holds the minimum at index 0 and the maximum at index 1, the order read by
        // updateParameters and setMinMaxValuesAndSelectedNode; a null or empty list leaves both
        // NaN.
        Double[] tabMinMax = new Double[] { Double.NaN, Double.NaN };

        if (listSpectrum != null && !listSpectrum.isEmpty()) {
            Double maxValueTemp = getMaximumValueOfListDoubleSpectrumMacroElement(listSpectrum);
            tabMinMax[1] = maxValueTemp;
            Double minValueTemp = getMinValueOfListDoubleSpectrumMacroElement(listSpectrum);
            tabMinMax[0] = minValueTemp;
        }

        return tabMinMax;
    }

    private Double[] getMinMaxValueOfListLongSpectrumMacroElement(List<LongSpectrumMacroElement> listSpectrum) {
        // Same layout as the double variant: minimum at index 0, maximum at index 1, NaN for a
        // null or empty list.
        Double[] tabMinMax = new Double[] { Double.NaN, Double.NaN };

        if (listSpectrum != null && !listSpectrum.isEmpty()) {
            Double maxValueTemp = getMaximumValueOfListLongSpectrumMacroElement(listSpectrum);
            tabMinMax[1] = maxValueTemp == null ? MathConst.NAN_FOR_NULL : maxValueTemp.doubleValue();
            Double minValueTemp = getMinValueOfListLongSpectrumMacroElement(listSpectrum);
            tabMinMax[0] = minValueTemp == null ? MathConst.NAN_FOR_NULL : minValueTemp.doubleValue();
        }

        return tabMinMax;
    }

    private double getMaximumValueOfListDoubleSpectrumMacroElement(List<DoubleSpectrumMacroElement> spectra) {
        // -1 is returned when the scale isn't Q or no current scale array is found among the
        // spectra.
        double maxValue = -1;
        double[] xScaleSpectrum = null;
        if (isValidScale()) {
            xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(spectra));
        }
        if (xScaleSpectrum != null) {
            maxValue = CalculationTools.getMaximumValue(xScaleSpectrum);
        }

        return maxValue;
    }

    private double getMaximumValueOfListLongSpectrumMacroElement(List<LongSpectrumMacroElement> spectra) {
        // -1 is returned when the scale isn't Q or no element carries the current scale; otherwise
        // the long maximum is widened to double.
        double maxValue = -1;
        long[] xScaleSpectrum = null;
        if (isValidScale()) {
            xScaleSpectrum = getLongCurrentSelectedScale(spectra);
        }
        if (xScaleSpectrum != null) {
            maxValue = CalculationTools.getMaximumValue(xScaleSpectrum);
        }

        return maxValue;
    }

    private double getMinValueOfListLongSpectrumMacroElement(List<LongSpectrumMacroElement> spectra) {
        double minValue = -1;
        long[] xScaleSpectrum = null;
        if (isValidScale()) {
            xScaleSpectrum = getLongCurrentSelectedScale(spectra);
        }
        if (xScaleSpectrum != null) {
            // Only the first entry of the returned array is used as the minimum; its long value is
            // widened to double.
            Long[] minWithIndex = CalculationTools.getMinimumValueWithIndex(xScaleSpectrum);
            minValue = minWithIndex[0].longValue();
        }

        return minValue;
    }

    /**
     * Builds an index axis 0, 1, ..., n-1 with the length of the first scale element whose long
     * array is non-null; a scale of 4 points gives {0, 1, 2, 3}, and the result is null when no
     * such element exists.
     */
    protected long[] buildLongIndexScale(List<LongSpectrumMacroElement> inputSpectra) {
        long[] result = null;
        if (inputSpectra != null) {
            for (LongSpectrumMacroElement spectrum : inputSpectra) {
                if (ImProUtils.getScaleNameFromElement(spectrum, operationManager) != null) {
                    long[] scale = (long[]) spectrum.getValue();
                    if (scale != null) {
                        int size = scale.length;
                        result = new long[size];
                        for (int i = 0; i < size; i++) {
                            result[i] = i;
                        }
                        break;
                    }
                }
            }
        }
        return result;
    }

    private long[] getLongCurrentSelectedScale(List<LongSpectrumMacroElement> scalesArray) {
        long[] result = null;
        if (scalesArray != null) {
            String scaleName;
            for (LongSpectrumMacroElement scale : scalesArray) {
                scaleName = ImProUtils.getScaleNameFromElement(scale, operationManager);
                // The first element whose scale name equals currentScale wins; its value must be a
                // long array, and the result is null when the list is null or no element matches.
                if ((scaleName != null) && (scaleName.equals(currentScale))) {
                    result = (long[]) scale.getValue();
                    break;
                }
            }
        }
        return result;
    }

    private double getMinValueOfListDoubleSpectrumMacroElement(List<DoubleSpectrumMacroElement> spectra) {
        double minValue = -1;
        double[] xScaleSpectrum = null;
        if (isValidScale()) {
            xScaleSpectrum = ImProUtils.getSpectrum(getCurrentSelectedScale(spectra));
        }

        if (xScaleSpectrum != null) {
            // Only the first entry of the returned array is used as the minimum.
            double[] minWihIndex = CalculationTools.getMinimumValueWithIndex(xScaleSpectrum);
            minValue = minWihIndex[0];
        }

        return minValue;
    }

    @Override
    public Map<Integer, Collection<TreeNode>> getNodesFromSelection() {

        // Keys are KEY_MIN, KEY_MAX and KEY_MERGE; a key is present only when some node was given
        // that role, so an empty selection gives an empty map.
        Map<Integer, Collection<TreeNode>> selectedNodes = new HashMap<Integer, Collection<TreeNode>>();

        // GET ABSCISSAS MIN AND MAX OF EVERY SELECTED NODE
        listMin.clear();
        listMax.clear();
        listOthers.clear();
        // Both references and all three lists are reset first; because the lists are the same
        // objects put into the returned map, a new call also empties the map returned by the
        // previous one.
        minValueRef = null;
        maxValueRef = null;
        UserMacrosManager manager = getUserMacrosManager();
        if (manager != null) {
            OperationTree operationTree = manager.getOperationTree();
            if (operationTree != null) {
                List<DefaultMutableTreeNode> nodes = operationTree.getSelectedResultNodes();
                // First pass: each selected node, or each of its result children, gets a scale
                // minimum and maximum, and setMinMaxValuesAndSelectedNode files it as low or high
                // candidate.
                for (DefaultMutableTreeNode node : nodes) {
                    // An operation node is measured on the spectra extracted from its operation's
                    // results.
                    if (node instanceof OperationNode) {
                        Double[] tabValuesTmp = getMinMaxValuesOfNodeImageOperationSelected(((OperationNode) node));
                        setMinMaxValuesAndSelectedNode(node, tabValuesTmp, selectedNodes);
                    } else if (node instanceof MacroNode) {

                        Collection<DefaultMacroElement<?>> list = getListSpectrumOfMacroNode(((MacroNode) node));
                        // A macro node's results are split into four-element groups keyed by the
                        // name of the effective element, one for each result child with that name,
                        // and each such child is measured on its own group.
                        Map<String, Collection<DefaultMacroElement<?>>> bufferMacroElements = getBufferSpectrumOfListMacroElement(
                                (MacroNode) node, list);
                        // A null map means grouping wasn't possible (no elements or no result
                        // children), so the node itself is measured on all its elements; an empty
                        // but non-null map measures nothing for this node.
                        if (bufferMacroElements != null) {
                            for (String key : bufferMacroElements.keySet()) {
                                Collection<DefaultMacroElement<?>> macroSpectrumElements = bufferMacroElements.get(key);
                                Double[] tabValuesTmp = getMinMaxOfListSpectrumDefaultMacroElement(macroSpectrumElements);
                                setMinMaxValuesAndSelectedNode(getChildNodeByName(node, key), tabValuesTmp,
                                        selectedNodes);
                            }
                        } else {
                            Double[] tabValuesTmp = getMinMaxOfListSpectrumDefaultMacroElement(list);
                            setMinMaxValuesAndSelectedNode(node, tabValuesTmp, selectedNodes);
                        }
                    } else if (node instanceof MacroResultNode) {
                        // The parent is cast to MacroNode, so a result node must sit directly
                        // under a macro node; the key is the node's user object as text.
                        Collection<DefaultMacroElement<?>> list = getListSpectrumOfMacroNode(
                                ((MacroNode) node.getParent()));
                        Map<String, Collection<DefaultMacroElement<?>>> bufferMacroElements = getBufferSpectrumOfListMacroElement(
                                (MacroNode) node.getParent(), list);
                        String key = node.getUserObject().toString();
                        Collection<DefaultMacroElement<?>> macroSpectrumElements = bufferMacroElements == null ? null : bufferMacroElements.get(key);
                        Double[] tabValuesTmp = getMinMaxOfListSpectrumDefaultMacroElement(macroSpectrumElements);
                        setMinMaxValuesAndSelectedNode(
                                getChildNodeByName((DefaultMutableTreeNode) node.getParent(), key),
                                tabValuesTmp, selectedNodes);
                    }
                }
                // COLLECT THE NODES THAT ARE NEITHER MIN NOR MAX
                for (DefaultMutableTreeNode node : nodes) {
                    // Second pass: each selected node holding neither role, or, for a macro node
                    // with children, each result child holding neither, goes to listOthers under
                    // KEY_MERGE.
                    if (node instanceof MacroNode) {
                        if (node.getChildCount() > 0) {
                            for (int i = 0; i < node.getChildCount(); i++) {
                                TreeNode child = node.getChildAt(i);
                                if (child instanceof MacroResultNode) {
                                    MacroResultNode tmp = ((MacroResultNode) child);
                                    if (!listMax.contains(tmp) && !listMin.contains(tmp)) {
                                        listOthers.add(tmp);
                                        selectedNodes.put(KEY_MERGE, listOthers);
                                    }
                                }
                            }
                        } else {
                            if (!listMax.contains(node) && !listMin.contains(node)) {
                                listOthers.add(node);
                                selectedNodes.put(KEY_MERGE, listOthers);
                            }
                        }
                    } else if (node instanceof MacroResultNode) {
                        if (!listMax.contains(node) && !listMin.contains(node)) {
                            listOthers.add(node);
                            selectedNodes.put(KEY_MERGE, listOthers);
                        }
                    } else {
                        if (!listMax.contains(node) && !listMin.contains(node)) {
                            listOthers.add(node);
                            selectedNodes.put(KEY_MERGE, listOthers);
                        }
                    }
                }
            }
        }
        return selectedNodes;
    }

    @Override
    public boolean isValidScale() {
        // Only the Q scale is accepted; the comparison is exact and case-sensitive.
        return currentScale != null && "Q".equals(currentScale);
    }

    private void setMinMaxValuesAndSelectedNode(TreeNode node, Double[] tabValuesTmp,
            Map<Integer, Collection<TreeNode>> selectedNodes) {
        // Every helper in this class returns a two-entry array, so this test passes for each
        // measured node, including ones whose values are NaN.
        if (tabValuesTmp != null && tabValuesTmp.length == 2) {
            if (maxValueRef == null) {
                maxValueRef = tabValuesTmp[1];
            }
            // This keeps the widest range: the node with the largest maximum goes to listMax and
            // the one with the smallest minimum goes to listMin. Ties go to the later node because
            // of >= and <=, and one node can end up in both lists. A node whose maximum is NaN
            // never takes KEY_MAX, and a NaN reference is replaced by the next number.
            int retvalMax = Double.isNaN(tabValuesTmp[1]) ? -1
                    : Double.isNaN(maxValueRef) ? 1 : Double.compare(tabValuesTmp[1], maxValueRef);
            if (retvalMax >= 0) {
                maxValueRef = tabValuesTmp[1];
                listMax.clear();
                listMax.add(node);
                selectedNodes.put(KEY_MAX, listMax);
            }
            if (minValueRef == null) {
                minValueRef = tabValuesTmp[0];
            }
            // Double.compare orders NaN above every number, so a NaN minimum never displaces a
            // numeric reference, while a numeric minimum always displaces a NaN one; nodes
            // spanning 0.01 to 0.3 and 0.2 to 1.5 put the first in listMin and the second in
            // listMax.
            int retvalMMin = Double.compare(tabValuesTmp[0], minValueRef);
            if (retvalMMin <= 0) {
                minValueRef = tabValuesTmp[0];
                listMin.clear();
                listMin.add(node);
                selectedNodes.put(KEY_MIN, listMin);
            }
        }
    }

    /**
     * Returns the first result child whose user object matches keyName through
     * ObjectUtils.sameObject, or null when the node is null or no child matches.
     */
    private TreeNode getChildNodeByName(DefaultMutableTreeNode node, String keyName) {
        TreeNode childNode = null;
        if (node != null) {
            for (int i = 0; i < node.getChildCount(); i++) {
                TreeNode child = node.getChildAt(i);
                if (child instanceof MacroResultNode) {
                    MacroResultNode tmp = ((MacroResultNode) child);
                    if (ObjectUtils.sameObject(tmp.getUserObject(), keyName)) {
                        childNode = tmp;
                        break;
                    }
                }
            }
        }
        return childNode;
    }

    /**
     * Retourne le tableau de 2 valeurs contenant qMin et qMax des spectres issus d'une opération.<br />
     * Si l'opération ne produit pas de spectre, ou si l'échelle est introuvable, les valeurs retournées seront des NaN.
     * 
     * @param node
     * @return : Tableau des valeurs Min (dans l'indice 0) et Max (dans l'indice 1) de l'échelle des spectres de
     *         l'opération sélectionnée.
     */
    private Double[] getMinMaxValuesOfNodeImageOperationSelected(OperationNode node) {
        Double[] tabValues = new Double[] { Double.NaN, Double.NaN };
        if (node != null) {
            OperationData operation = node.getData();
            if (operation != null) {
                String[] completeNames = operation.getResultFullNames();
                String[] usableNames = operation.getResultMacroUsableNames();
                String[] simpleNames = operation.getResultNames();
                Object results = operation.getResult();

                // Only one-dimensional numeric results whose names aren't hidden become spectra
                // here.
                List<DoubleSpectrumMacroElement> list = getListSpectrumOfResults(completeNames, usableNames, simpleNames,
                        results);
                // An operation without such spectra keeps the NaN pair; once spectra exist, a
                // current scale that isn't Q or isn't among them gives -1 from the helpers instead
                // of NaN.
                if (list != null && !list.isEmpty()) {
                    tabValues[0] = getMinValueOfListDoubleSpectrumMacroElement(list);
                    tabValues[1] = getMaximumValueOfListDoubleSpectrumMacroElement(list);
                }
            }
        }
        return tabValues;
    }

    private Collection<DefaultMacroElement<?>> getListSpectrumOfMacroNode(MacroNode node) {

        // Stays null when the node, its data, its macro or the macro's results are missing;
        // otherwise a list is returned, empty when no result is displayable.
        Collection<DefaultMacroElement<?>> listElements = null;
        if (node != null) {
            MacroData macroData = node.getData();
            if (macroData != null) {
                AbstractMacro macro = macroData.getMacro();
                if (macro != null && macro.getResults() != null) {
                    int index = 0;
                    MacroInteractable<?>[] results = macro.getResults();
                    if (results != null) {
                        listElements = new ArrayList<DefaultMacroElement<?>>();
                        for (MacroInteractable<?> result : results) {
                            // Results of a macro implementing IFilteredInputMacro are kept only
                            // where isResultDisplayable is true for their position; other macros
                            // keep all results.
                            if (!(macro instanceof IFilteredInputMacro)
                                    || ((IFilteredInputMacro) macro).isResultDisplayable(index)) {
                                // A single result adds its one element and a list result adds all
                                // of its elements, in result order.
                                if (result instanceof MacroInteractableSingle) {
                                    MacroInteractableSingle<?> single = (MacroInteractableSingle<?>) result;
                                    DefaultMacroElement<?> element = (DefaultMacroElement<?>) single.getValue();
                                    listElements.add(element);
                                } else if (result instanceof MacroInteractableList) {
                                    MacroInteractableList<?> list = (MacroInteractableList<?>) result;
                                    List<? extends DefaultMacroElement<?>> elements = list.getValue();
                                    listElements.addAll(elements);
                                }
                            }
                            // index counts every result, kept or not, so it stays equal to the
                            // position in the results array that isResultDisplayable expects.
                            index++;
                        }
                    }
                }
            }
        }
        return listElements;
    }

    private Map<String, Collection<DefaultMacroElement<?>>> getBufferSpectrumOfListMacroElement(MacroNode node,
            Collection<DefaultMacroElement<?>> listSpectrum) {
        // Stays null when the node is null, the element list is empty or the node has no result
        // children; otherwise a map is returned even if no group matched.
        Map<String, Collection<DefaultMacroElement<?>>> mapBufferSpectrumByIndex = null;
        List<DefaultMacroElement<?>> newSpectraBuffer = null;
        // Sample elements to calculate from Boundaries
        DefaultMacroElement<?> lastEffective = null;
        DefaultMacroElement<?> lastError = null;
        Map<String, DefaultMacroElement<?>> lastScales = new LinkedHashMap<String, DefaultMacroElement<?>>();
        Collection<MacroResultNode> listResultNode = null;
        if (node != null) {
            listResultNode = new ArrayList<MacroResultNode>();
            for (int i = 0; i < node.getChildCount(); i++) {
                TreeNode child = node.getChildAt(i);
                if (child instanceof MacroResultNode) {
                    MacroResultNode tmp = ((MacroResultNode) child);
                    listResultNode.add(tmp);
                }
            }
        }
        if ((listSpectrum != null) && (listSpectrum.size() > 0) && (listResultNode != null)
                && !listResultNode.isEmpty()) {
            mapBufferSpectrumByIndex = new HashMap<String, Collection<DefaultMacroElement<?>>>();
            // Same grouping as the window cut: the last effective, error, twoTheta and Q elements
            // seen form a four-element group once all are present.
            for (DefaultMacroElement<?> spectrum : listSpectrum) {
                if (ImProUtils.isEffectiveElement(spectrum, operationManager)) {
                    lastEffective = spectrum;
                } else {
                    String name = ImProUtils.getScaleNameFromElement(spectrum, operationManager);
                    if (name == null) {
                        if (ImProUtils.isErrorElement(spectrum, operationManager)) {
                            lastError = spectrum;
                        }
                    } else {
                        lastScales.put(name, spectrum);
                    }
                }

                if ((lastEffective != null) && (lastError != null) && lastScales.containsKey("twoTheta")
                        && lastScales.containsKey("Q")) {
                    DefaultMacroElement<?> twoThetaElement = lastScales.remove("twoTheta");
                    DefaultMacroElement<?> qElement = lastScales.remove("Q");
                    // Each group gets its own new buffer, since the list is stored as a map value
                    // and must not be changed by the next group.
                    newSpectraBuffer = new ArrayList<DefaultMacroElement<?>>();
                    newSpectraBuffer.add(lastEffective);
                    newSpectraBuffer.add(lastError);
                    newSpectraBuffer.add(twoThetaElement);
                    newSpectraBuffer.add(qElement);

                    // A group is kept only when some result child has the effective element's name
                    // as its user object; a later group with the same name replaces the earlier
                    // one.
                    for (MacroResultNode resultNode : listResultNode) {
                        if (ObjectUtils.sameObject(resultNode.getUserObject(), lastEffective.getName())) {
                            mapBufferSpectrumByIndex.put(lastEffective.getName(), newSpectraBuffer);
                        }
                    }
                    // Clean buffers
                    lastEffective = null;
                    lastError = null;
                    lastScales.clear();
                }

            }
        }
        return mapBufferSpectrumByIndex;
    }

    private Double[] getMinMaxOfListSpectrumDefaultMacroElement(
            Collection<DefaultMacroElement<?>> macroSpectrumElements) {
        Double[] tabValues = new Double[] { Double.NaN, Double.NaN };
        if ((macroSpectrumElements != null) && (!macroSpectrumElements.isEmpty())
                && (macroSpectrumElements.iterator().hasNext())) {
            // The type of the first element decides how the whole collection is read, so all
            // elements must share it; a mixed collection makes a cast below throw
            // ClassCastException.
            DefaultMacroElement<?> element = macroSpectrumElements.iterator().next();
            // Integer spectra go through the long helpers and float spectra through the double
            // helpers; any other type is logged as incompatible and the NaN pair is returned.
            switch (element.getElementType()) {
                case SPECTRUM_INT:
                    List<LongSpectrumMacroElement> spectraBufferLong = new ArrayList<LongSpectrumMacroElement>();
                    Iterator<DefaultMacroElement<?>> iter = macroSpectrumElements.iterator();
                    while (iter.hasNext()) {
                        LongSpectrumMacroElement elementTmp = (LongSpectrumMacroElement) iter.next();
                        spectraBufferLong.add(elementTmp);
                    }
                    tabValues = getMinMaxValueOfListLongSpectrumMacroElement(spectraBufferLong);
                    break;
                case SPECTRUM_FLOAT:
                    List<DoubleSpectrumMacroElement> spectraBufferDouble = new ArrayList<DoubleSpectrumMacroElement>();
                    iter = macroSpectrumElements.iterator();
                    while (iter.hasNext()) {
                        DoubleSpectrumMacroElement elementTmp = (DoubleSpectrumMacroElement) iter.next();
                        spectraBufferDouble.add(elementTmp);
                    }
                    tabValues = getMinMaxValueOfListDoubleSpectrumMacroElement(spectraBufferDouble);
                    break;
                default:
                    incompatibleCase();
            }
        }
        return tabValues;
    }

    /**
     * Analyse les résultats d'une opération et en extrait les spectres.<br /><br />
     * si 1 seul résultat et que c'est un spectre, retourne tableau contenant ce spectre.<br />
     * Si >1 résultat, chaque spectre est un résultat à part entière, ils sont tous retournés dans le tableau.<br />
     * Si aucun résultat ou 1 seul résultat et que ce n'est pas un spectre, retourne un tableau vide.
     * 
     * @param completeNames
     *            : Noms complets de l'ensemble des résultats.
     * @param usableNames
     *            : Noms que pourront utiliser les macro.
     * @param simpleNames
     *            : Noms normaux en référence aux résultats.
     * @param results
     *            : Résultats.
     * @return : Un tableau contenant les spectres identifiés parmi les résultats.<br />
     *         Est null, si aucun résultat.
     */
    private List<DoubleSpectrumMacroElement> getListSpectrumOfResults(String[] completeNames, String[] usableNames,
            String[] simpleNames, Object results) {
        // The result is null only when one of the arguments is null; otherwise a list is returned,
        // empty when no result qualifies.
        List<DoubleSpectrumMacroElement> spectra = null;
        int index = 0;
        if ((completeNames != null) && (usableNames != null) && (simpleNames != null) && (results != null)) {
            spectra = new ArrayList<DoubleSpectrumMacroElement>();
            // With one name, results itself is the single result; with more, results is read as an
            // array whose entries line up with usableNames and simpleNames.
            if (completeNames.length == 1) {
                // 1 seul resultat
                if (!ImProUtils.isHiddenName(simpleNames[0], getOperationManager()) && isCompatibleResult(results)) {
                    // On n'a qu'un spectre
                    DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
                    element.setName(usableNames[0]);
                    element.setValue(NumberArrayUtils.extractDoubleArray(results));
                    spectra.add(element);
                }

            } else if (completeNames.length > 1) {
                // plus d'un resultat
                Object result;
                // On cherche tous les spectres
                for (String name : usableNames) {
                    // Array.get reads the entry reflectively, so results must be an array at least
                    // as long as usableNames, and simpleNames must be at least as long as well.
                    result = Array.get(results, index);
                    if (!ImProUtils.isHiddenName(simpleNames[index], getOperationManager())
                            && isCompatibleResult(result)) {
                        // On a trouvé un spectre
                        DoubleSpectrumMacroElement element = new DoubleSpectrumMacroElement();
                        element.setName(name);
                        element.setValue(NumberArrayUtils.extractDoubleArray(result));
                        spectra.add(element);
                    }
                    index++;
                }
            }
        }
        return spectra;
    }

    /**
     * Retourne true si le résultat peut être utilisé dans une macro ImPro, c'est à dire si c'est un tableau 1D de
     * nombre (généralement des double).
     * 
     * @param result
     * @return
     */
    private boolean isCompatibleResult(Object result) {
        boolean compatible = false;
        // A null shape, or one with any number of dimensions other than one, leaves the result
        // incompatible.
        int[] shape = ArrayUtils.recoverShape(result);
        if ((shape != null) && (shape.length == 1)) {
            // Tableau 1D
            compatible = ObjectUtils.isNumberClass(ArrayUtils.recoverDataType(result));
        }
        return compatible;
    }

    protected Double extractDouble(Number number) {
        // Null and Double values are returned as they are; any other Number is converted with
        // doubleValue, so Integer 3 gives 3.0 and Float 0.1f gives 0.10000000149011612.
        return number == null || number instanceof Double ? (Double) number : Double.valueOf(number.doubleValue());
    }

    protected void incompatibleCase() {
        // The warning goes to the logger named by applicationId, with the macro name filled into
        // the message found under the incompatible-parameter key.
        Logger.getLogger(applicationId).log(Level.WARNING,
                String.format(messageManager.getMessage("ImPro.Image.Macro.Parameter.Incompatible"), getMacroName()));
    }
}
