/*
 * Wraps macro data as a tree node and indexes the macro's results for views that read them through
 * the getters. buildResultLinks rebuilds each index from the macro's current results: a per-result
 * array of links by element position, per-result maps that group links and elements under a sort
 * key, and, for list results, maps from each element to the error values and, for each scale name,
 * the scale values that apply to it. updateSortedMacroElements does the list work inside
 * containers that buildResultLinks has just created. Checked state flows down to children in
 * setChecked and back up through updateCheked.
 */
package fr.ixsario.fusion.image.view.node;

import fr.ixsario.fusion.data.CalculationData;
import fr.ixsario.fusion.data.ResultLink;
import fr.ixsario.fusion.data.macro.AbstractMacroData;
import fr.ixsario.fusion.image.manager.OperationManager;
import fr.ixsario.fusion.image.util.ImProUtils;
import fr.ixsario.ij.macro.AbstractMacro;
import fr.ixsario.ij.macro.element.IMacroElement;
import fr.ixsario.ij.macro.interactable.MacroInteractable;
import fr.ixsario.ij.macro.interactable.MacroInteractableList;
import fr.ixsario.ij.macro.interactable.MacroInteractableSingle;
import fr.ixsario.lib.project.ObjectUtils;
import fr.ixsario.lib.project.math.NumberArrayUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractMacroNode<A extends AbstractMacroData> extends AbstractInfoNode<A> {

    private static final long serialVersionUID = 3263997966597787663L;

    /**
     * One map is appended per single or list result, in result order, and maps a sort key to the
     * links of its elements. sortedResults mirrors it with the elements themselves.
     */
    protected List<Map<String, List<ResultLink>>> sortedResultLinks;
    protected List<Map<String, List<IMacroElement<?>>>> sortedResults;

    /**
     * Maps a scale name to each element and the scale values that apply to it. A rebuild empties
     * the inner maps but keeps them.
     */
    protected final Map<String, Map<IMacroElement<?>, double[]>> scaleMap;
    protected final Map<IMacroElement<?>, double[]> errorMap;

    /**
     * resultLinks[i] holds one link for a single result, or one slot per element for a list
     * result, left null where the element has no sort key or is null.
     */
    protected ResultLink[][] resultLinks;
    protected final String unsortableTitle;

    /**
     * Held weakly so this node does not keep the manager alive; null when none was given, and a
     * null manager means no scale names are tracked.
     */
    protected final WeakReference<OperationManager> operationManagerReference;

    /**
     * Filled only when isTreatErrorAndScaleLinks returns true; each entry points to the error or
     * scale element whose values apply to the key element.
     */
    protected final Map<String, Map<IMacroElement<?>, ResultLink>> scaleLinkMap;
    protected final Map<IMacroElement<?>, ResultLink> errorLinkMap;

    public AbstractMacroNode(final String name, final A macro, final String unsortableTitle,
            final OperationManager operationManager) {
        super(name, macro);
        sortedResultLinks = null;
        sortedResults = null;
        resultLinks = null;
        scaleMap = new HashMap<String, Map<IMacroElement<?>, double[]>>();
        errorMap = new HashMap<IMacroElement<?>, double[]>();
        errorLinkMap = new HashMap<IMacroElement<?>, ResultLink>();
        scaleLinkMap = new HashMap<String, Map<IMacroElement<?>, ResultLink>>();
        this.unsortableTitle = unsortableTitle;
        operationManagerReference = operationManager == null ? null
                : new WeakReference<OperationManager>(operationManager);
        // Inner maps are created here for the scale names reported now. Later builds look up an
        // inner map for every scale name the manager reports at that time, adding any missing one.
        if (operationManager != null) {
            for (final String scale : operationManager.getScaleResults()) {
                scaleMap.put(scale, new HashMap<IMacroElement<?>, double[]>());
                scaleLinkMap.put(scale, new HashMap<IMacroElement<?>, ResultLink>());
            }
        }
    }

    /**
     * Decides whether error and scale links are created and cleared on rebuild; errorMap and
     * scaleMap values are recorded either way.
     */
    protected abstract boolean isTreatErrorAndScaleLinks();

    /**
     * Old sorted structures go to background threads that empty them while new ones replace the
     * fields, so a caller still holding a previous list will see it emptied later. If the data,
     * its macro or the results are null, the sorted fields and resultLinks stay null.
     */
    public final void buildResultLinks() {
        resultLinks = null;
        new CleaningThread<ResultLink>("sorted links", sortedResultLinks).start();
        new CleaningThread<IMacroElement<?>>("sorted links", sortedResults).start();
        sortedResultLinks = null;
        sortedResults = null;
        errorMap.clear();
        cleanMap(scaleMap);
        if (isTreatErrorAndScaleLinks()) {
            cleanMap(scaleLinkMap);
            errorLinkMap.clear();
        }
        final AbstractMacroData data = (AbstractMacroData) getData();
        if (data != null) {
            final AbstractMacro macro = data.getMacro();
            if (macro != null) {
                final MacroInteractable<?>[] results = macro.getResults();
                if (results != null) {
                    sortedResultLinks = new ArrayList<Map<String, List<ResultLink>>>(
                            results.length);
                    sortedResults = new ArrayList<Map<String, List<IMacroElement<?>>>>();
                    resultLinks = new ResultLink[results.length][];
                    for (int i = 0; i < results.length; i++) {
                        final StringBuilder nameBuilder = new StringBuilder();
                        // Group key: empty with one result, otherwise result_ plus the index, for
                        // example result_2 for the third result.
                        if (results.length > 1) {
                            nameBuilder.append("result_").append(i);
                        }
                        // A single result becomes a one-entry group whose link path is just the
                        // result index, for example {0}.
                        if (results[i] instanceof MacroInteractableSingle<?>) {
                            final String name = nameBuilder.toString();
                            final Map<String, List<ResultLink>> resultMap = new LinkedHashMap<String, List<ResultLink>>();
                            final Map<String, List<IMacroElement<?>>> realResultMap = new LinkedHashMap<String, List<IMacroElement<?>>>();
                            sortedResultLinks.add(resultMap);
                            sortedResults.add(realResultMap);
                            final List<ResultLink> list = new ArrayList<ResultLink>(1);
                            final List<IMacroElement<?>> resultList = new ArrayList<IMacroElement<?>>();
                            resultList.add((IMacroElement<?>) results[i].getValue());
                            final ResultLink link = new ResultLink(data, new int[] { i });
                            list.add(link);
                            resultMap.put(name, list);
                            realResultMap.put(name, resultList);
                            resultLinks[i] = new ResultLink[] { link };

                        } else if (results[i] instanceof MacroInteractableList<?>) {
                            final MacroInteractableList<?> list = (MacroInteractableList<?>) results[i];
                            final List<? extends IMacroElement<?>> elements = list.getValue();
                            final ResultLink[] unsorted = elements == null ? null
                                    : new ResultLink[elements.size()];
                            updateSortedMacroElements(i, elements, unsorted);
                            resultLinks[i] = unsorted;
                        }
                    }
                }
            }
        }
    }

    /**
     * Elements still lacking an error or a given scale wait in pending lists. An error element
     * gives its values to itself and every element waiting for an error, and a scale element does
     * the same for its scale. An effective element that is not a scale element empties the pending
     * lists before joining them, so a waiting run starts at the latest effective element. Needs
     * non-null sorted lists and, when elements is non-null, at least one unsorted slot per
     * element.
     */
    protected final void updateSortedMacroElements(final int index,
            final List<? extends IMacroElement<?>> elements, final ResultLink[] unsorted) {
        final Map<String, List<ResultLink>> splitLinkMap = new LinkedHashMap<String, List<ResultLink>>();
        final Map<String, List<IMacroElement<?>>> splitResultMap = new LinkedHashMap<String, List<IMacroElement<?>>>();
        if (elements != null) {
            // Advanced for every element, skipped ones included, so a link path {index, subIndex}
            // always matches a list position.
            int subIndex = 0;

            // Pending scale lists exist only for scale names reported at the start; with no
            // manager there are none and no scale values are assigned.
            final Map<String, List<IMacroElement<?>>> noScaleElementMap = new HashMap<String, List<IMacroElement<?>>>();
            final List<IMacroElement<?>> noErrorElements = new ArrayList<IMacroElement<?>>(elements.size());
            final OperationManager operationManager = ObjectUtils
                    .recoverObject(operationManagerReference);
            if (operationManager != null) {
                for (final String scale : operationManager.getScaleResults()) {
                    noScaleElementMap.put(scale, new ArrayList<IMacroElement<?>>(elements.size()));
                }
            }
            IMacroElement<?> lastEffectiveElement = null;
            // Example with scale x: E1 effective, A not, S a scale x element with values v, R an
            // error with values e. After A both pending lists hold [E1, A]; S maps E1, A and S to
            // v and empties pending x; R maps E1, A and R to e, empties pending error, and pending
            // x becomes [R].
            for (final IMacroElement<?> element : elements) {
                if (ImProUtils.isErrorElement(element, operationManager)) {
                    // Every element covered by this error shares one link whose path points at the
                    // error element.
                    final ResultLink errorLink;
                    if (isTreatErrorAndScaleLinks()) {
                        errorLink = new ResultLink((CalculationData) getData(),
                                new int[] { index, subIndex });
                    } else {
                        errorLink = null;
                    }
                    // If no values can be extracted, nothing is mapped, but the pending error list
                    // is still emptied below.
                    final double[] error = NumberArrayUtils.extractDoubleArray(element.getValue());
                    if (error != null) {
                        for (final IMacroElement<?> temp : noErrorElements) {
                            errorMap.put(temp, error);
                            if (isTreatErrorAndScaleLinks()) {
                                errorLinkMap.put(temp, errorLink);
                            }
                        }
                        errorMap.put(element, error);
                        if (isTreatErrorAndScaleLinks()) {
                            errorLinkMap.put(element, errorLink);
                        }
                    }
                    noErrorElements.clear();
                    // The error element joins each scale pending list, so a later scale can reach
                    // it.
                    for (final List<IMacroElement<?>> noScaleElements : noScaleElementMap.values()) {
                        noScaleElements.add(element);
                    }
                } else {
                    final boolean effective;
                    if (ImProUtils.isEffectiveElement(element, operationManager)) {
                        lastEffectiveElement = element;
                        effective = true;
                    } else {
                        effective = false;
                    }
                    // check scales
                    boolean scaleOK = false;
                    // Only the first matching scale name is used. A scale element never joins any
                    // pending list, so it receives no error values; if its values cannot be
                    // extracted, the pending list for that scale is left as it is.
                    if (operationManager != null) {
                        final Collection<IMacroElement<?>> toRemove = new ArrayList<IMacroElement<?>>();
                        for (final String scaleName : operationManager.getScaleResults()) {
                            if (ImProUtils.isScaleElement(element, scaleName)) {
                                scaleOK = true;
                                final double[] scale = NumberArrayUtils
                                        .extractDoubleArray(element.getValue());
                                if (scale != null) {
                                    final ResultLink scaleLink;
                                    if (isTreatErrorAndScaleLinks()) {
                                        scaleLink = new ResultLink((CalculationData) getData(),
                                                new int[] { index, subIndex });
                                    } else {
                                        scaleLink = null;
                                    }

                                    Map<IMacroElement<?>, double[]> valueMap = scaleMap
                                            .get(scaleName);
                                    if (valueMap == null) {
                                        valueMap = new HashMap<IMacroElement<?>, double[]>();
                                        scaleMap.put(scaleName, valueMap);
                                    }
                                    Map<IMacroElement<?>, ResultLink> linkMap = scaleLinkMap
                                            .get(scaleName);
                                    if (linkMap == null) {
                                        linkMap = new HashMap<IMacroElement<?>, ResultLink>();
                                        scaleLinkMap.put(scaleName, linkMap);
                                    }
                                    final List<IMacroElement<?>> noScaleElements = noScaleElementMap
                                            .get(scaleName);
                                    for (final IMacroElement<?> temp : noScaleElements) {
                                        valueMap.put(temp, scale);
                                        toRemove.add(temp);
                                        if (isTreatErrorAndScaleLinks()) {
                                            linkMap.put(temp, scaleLink);
                                        }
                                    }
                                    valueMap.put(element, scale);
                                    if (isTreatErrorAndScaleLinks()) {
                                        linkMap.put(element, scaleLink);
                                    }
                                    noScaleElements.clear();
                                }
                                break;
                            }
                        }
                    }

                    if (!scaleOK) {
                        for (final List<IMacroElement<?>> noScaleElements : noScaleElementMap.values()) {
                            if (effective) {
                                noScaleElements.clear();
                            }
                            noScaleElements.add(element);
                        }
                        if (effective) {
                            noErrorElements.clear();
                        }
                        noErrorElements.add(element);
                    }
                }
                // The key is computed with the latest effective element. A null key or a null
                // element gets no link and leaves its unsorted slot null.
                final String key = ImProUtils.extractSortName(element, lastEffectiveElement,
                        unsortableTitle, operationManager);
                if (key != null) {
                    if (element != null) {
                        // Groups are LinkedHashMaps, so keys keep the order in which they first
                        // appear.
                        List<ResultLink> keyLinks = splitLinkMap.get(key);
                        List<IMacroElement<?>> keyElements = splitResultMap.get(key);
                        if (keyLinks == null) {
                            keyLinks = new ArrayList<ResultLink>();
                            splitLinkMap.put(key, keyLinks);
                        }
                        if (keyElements == null) {
                            keyElements = new ArrayList<IMacroElement<?>>();
                            splitResultMap.put(key, keyElements);
                        }
                        // The same link object goes both to its group and to the element's slot in
                        // unsorted.
                        final ResultLink link = new ResultLink((CalculationData) getData(),
                                new int[] { index, subIndex });
                        keyLinks.add(link);
                        keyElements.add(element);
                        unsorted[subIndex] = link;
                    }
                }
                subIndex++;
            }
        }
        sortedResultLinks.add(splitLinkMap);
        sortedResults.add(splitResultMap);
    }

    /**
     * Marks this node checked when any child is checked. A child that is not an
     * AbstractMacroResultNode ends the loop through the caught exception, keeping the result found
     * so far. super.setChecked keeps this state from being pushed back down, which would overwrite
     * each child's own state.
     */
    public final void updateCheked() {
        final int count = getChildCount();
        if (count > 0) {
            boolean checked = false;
            try {
                for (int i = 0; i < count; i++) {
                    final AbstractMacroResultNode<?> node = (AbstractMacroResultNode<?>) getChildAt(i);
                    checked = checked || node.isChecked();
                }
            } catch (final Exception e) {
                // ignore exception
            }
            super.setChecked(checked);
        }
    }

    public ResultLink[][] getResultLinks() {
        return resultLinks;
    }

    public List<Map<String, List<ResultLink>>> getSortedResultLinks() {
        return sortedResultLinks;
    }

    public List<Map<String, List<IMacroElement<?>>>> getSortedResults() {
        return sortedResults;
    }

    public Map<String, Map<IMacroElement<?>, double[]>> getScaleMap() {
        return scaleMap;
    }

    public Map<String, Map<IMacroElement<?>, ResultLink>> getScaleLinkMap() {
        return scaleLinkMap;
    }

    public Map<IMacroElement<?>, double[]> getErrorMap() {
        return errorMap;
    }

    public Map<IMacroElement<?>, ResultLink> getErrorLinkMap() {
        return errorLinkMap;
    }

    /**
     * Children get warnParent false, so they do not call updateCheked on this node during the
     * loop. A child that is not a MacroResultNode ends the loop through the caught exception.
     */
    @Override
    public void setChecked(final boolean checked) {
        super.setChecked(checked);
        final int count = getChildCount();
        if (count > 0) {
            try {
                for (int i = 0; i < count; i++) {
                    final MacroResultNode node = (MacroResultNode) getChildAt(i);
                    node.setChecked(checked, false);
                }
            } catch (final Exception e) {
                // ignore exception
            }
        }
    }

    /**
     * Unlike buildResultLinks, this clears the link maps whatever isTreatErrorAndScaleLinks
     * returns, runs on the calling thread and drops the sorted structures without emptying them.
     * super.clean runs last.
     */
    @Override
    public void clean() {
        sortedResultLinks = null;
        sortedResults = null;
        cleanMap(scaleMap);
        cleanMap(scaleLinkMap);
        errorLinkMap.clear();
        errorMap.clear();
        resultLinks = null;
        super.clean();
    }

    /**
     * Empties each inner map but keeps the outer keys, so scale names stay registered; null inner
     * maps are skipped.
     */
    protected <K1, K2, V, M extends Map<K1, Map<K2, V>>> void cleanMap(final M toClean) {
        if (toClean != null) {
            for (final Map<K2, V> map : toClean.values()) {
                if (map != null) {
                    map.clear();
                }
            }
        }
    }

    /**
     * Empties an old sorted structure off the calling thread: each list, each map, then the outer
     * list, and finally drops its own reference. The thread name uses the node name at
     * construction.
     */
    protected class CleaningThread<T> extends Thread {

        protected List<Map<String, List<T>>> dataToClean;

        public CleaningThread(final String name, final List<Map<String, List<T>>> dataToClean) {
            super(AbstractMacroNode.this.getName() + " - cleaning " + name);
            this.dataToClean = dataToClean;
        }

        @Override
        public void run() {
            if (dataToClean != null) {
                for (final Map<String, List<T>> map : dataToClean) {
                    if (map != null) {
                        for (final List<T> list : map.values()) {
                            if (list != null) {
                                list.clear();
                            }
                        }
                        map.clear();
                    }
                }
                dataToClean.clear();
            }
            dataToClean = null;
        }
    }

}
