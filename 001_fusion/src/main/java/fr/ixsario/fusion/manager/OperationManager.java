/*
 * Keeps a registry of reduction operation calculators keyed by plugin filter class. Each
 * registration copies the calculator's known result names, ranks and operation names into name
 * sets inherited from the base manager, and sorts its effective, error, hidden and scale names
 * into the matching sets. The makeGlobalResult flag is held here and pushed to the calculators: a
 * calculator gets the current value when it registers, and every registered calculator gets a new
 * value when it is set.
 */
package fr.ixsario.fusion.manager;

import fr.ixsario.comete.swing.image.util.ij.plugin.CometePlugInFilter;
import fr.ixsario.fusion.data.manager.AbstractResultNamesManager;
import fr.ixsario.fusion.processor.operation.IReductionOperationCalculator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A class used to manage correctly all {@link IReductionOperationCalculator} present in all {@link FusionConfiguration}s
 */
public class OperationManager extends AbstractResultNamesManager {

    // Suffix of the simple names of all projection filters
    protected static final String PROJECTION = "Projection";

    /**
     * Registering again with the same class replaces the earlier calculator here, but
     * registerCalculator removes no names that the replaced calculator contributed.
     */
    protected final Map<Class<? extends CometePlugInFilter>, IReductionOperationCalculator> calculatorMap;
    /**
     * When two calculators report a rank for the same result name, the rank from the later
     * registration wins.
     */
    protected final Map<String, Integer> resultRanks;
    /**
     * Volatile, so isMakeGlobalResult sees the latest value even when it was set from another
     * thread.
     */
    protected volatile boolean makeGlobalResult;

    public OperationManager() {
        super();
        calculatorMap = new HashMap<>();
        resultRanks = new HashMap<>();
        makeGlobalResult = false;
    }

    public int getTheoricResultRank(String resultName) {
        Integer rank;
        if (resultName == null) {
            rank = null;
        } else {
            rank = resultRanks.get(resultName);
        }
        // Gives -1 for a null or unranked name; a name whose calculator reported IMAGE_RANK gives
        // 2.
        return rank == null ? -1 : rank.intValue();
    }

    public void registerCalculator(Class<? extends CometePlugInFilter> pluginClass,
            IReductionOperationCalculator calculator) {
        if (pluginClass != null && calculator != null) {
            calculatorMap.put(pluginClass, calculator);
            // setMakeGlobalResult only reaches calculators already in the map, so a newly added
            // calculator is aligned here.
            calculator.setMakeGlobalResult(isMakeGlobalResult());
            String[] names = calculator.getKnownResultNames();
            if (names != null) {
                Integer rank;
                for (String name : names) {
                    if (name != null) {
                        knownResults.add(name);
                        rank = calculator.getTheoricResultRank(name);
                        // A null rank means the calculator has no rank for this name: the name is
                        // still known, but getTheoricResultRank returns -1 for it.
                        if (rank != null) {
                            resultRanks.put(name, rank);
                        }
                    }
                }
            }
            addNames(knownOperationNames, new String[] { calculator.getOperationName() });
            addNames(knownOperationNames, calculator.getOtherOperationNames());
            addResultNames(effectiveResults, calculator, calculator.getEffectiveResultNames());
            addResultNames(errorResults, calculator, calculator.getErrorResultNames());
            addResultNames(hiddenResults, calculator, calculator.getHiddenResultNames());
            addResultNames(scaleResults, calculator, calculator.getScaleResultNames());
            // Only the simple class name decides this: a class named XProjection adds its
            // effective names to the projection results, while one named ProjectionX does not.
            if (pluginClass.getSimpleName().endsWith(PROJECTION)) {
                addNames(projectionResults, calculator.getEffectiveResultNames());
            }
        }
    }

    public IReductionOperationCalculator getCalculator(Class<? extends CometePlugInFilter> pluginClass) {
        IReductionOperationCalculator calculator;
        if (pluginClass == null) {
            calculator = null;
        } else {
            calculator = calculatorMap.get(pluginClass);
        }
        return calculator;
    }

    /**
     * Returns all registered {@link IReductionOperationCalculator}.
     * 
     * @return A {@link Collection} of {@link IReductionOperationCalculator}
     */
    public Collection<IReductionOperationCalculator> getOperationCalculators() {
        // HashMap.values is a live view, so later registrations show up in a collection already
        // returned.
        return calculatorMap.values();
    }

    /**
     * Indicates whether all {@link IReductionOperationCalculator} should push their local result or their local final result.
     * 
     * @return A {@code boolean}.
     */
    public boolean isMakeGlobalResult() {
        return makeGlobalResult;
    }

    /**
     * Defines whether all {@link IReductionOperationCalculator} should push their local result or their local final result.
     * 
     * @param makeGlobalResult The {@code boolean} to set.
     */
    public void setMakeGlobalResult(boolean makeGlobalResult) {
        this.makeGlobalResult = makeGlobalResult;
        for (IReductionOperationCalculator calculator : getOperationCalculators()) {
            calculator.setMakeGlobalResult(makeGlobalResult);
        }
    }
}
