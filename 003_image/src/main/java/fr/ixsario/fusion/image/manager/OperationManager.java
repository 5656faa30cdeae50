package fr.ixsario.fusion.image.manager;

import fr.ixsario.fusion.data.manager.AbstractResultNamesManager;
import fr.ixsario.fusion.image.plugin.ImProPlugInFilter;
import fr.ixsario.fusion.image.processor.operation.IOperationCalculator;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A class used to centralize operation calculators, registered by plugin class.
 */
public class OperationManager extends AbstractResultNamesManager {

    /**
     * Plugin classes whose simple name ends with this also feed projectionResults.
     */
    protected static final String PROJECTION = "Projection";
    protected final Map<Class<? extends ImProPlugInFilter>, IOperationCalculator> calculatorMap;
    protected final Map<String, Integer> resultRanks;

    protected volatile boolean makeGlobalResult;

    public OperationManager() {
        super();
        calculatorMap = new HashMap<Class<? extends ImProPlugInFilter>, IOperationCalculator>();
        resultRanks = new HashMap<String, Integer>();
        makeGlobalResult = false;
    }

    /**
     * -1 when the name is null or no calculator gave it a rank.
     */
    public int getTheoricResultRank(String resultName) {
        Integer rank = resultName == null ? null : resultRanks.get(resultName);
        return rank == null ? -1 : rank.intValue();
    }

    /**
     * Registers an operation calculator. Registration is based on plugin class.
     * 
     * @param pluginClass The class of plugin that will be associated to this operation calculator
     * @param calculator The {@link IOperationCalculator} to register.
     */
    public void registerCalculator(Class<? extends ImProPlugInFilter> pluginClass, IOperationCalculator calculator) {
        // A null plugin class or calculator is ignored. Registering a class again replaces its
        // calculator, but names recorded from the old one are not removed.
        if ((pluginClass != null) && (calculator != null)) {
            calculatorMap.put(pluginClass, calculator);
            // A new calculator adopts the current global-result setting, so it matches those
            // already registered.
            calculator.setMakeGlobalResult(isMakeGlobalResult());
            String[] names = calculator.getKnownResultNames();
            if (names != null) {
                for (String name : names) {
                    if (name != null) {
                        knownResults.add(name);
                        // A later calculator reporting the same name overwrites its rank.
                        Integer rank = calculator.getTheoricResultRank(name);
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
            // Only effective result names count as projection results.
            if (pluginClass.getSimpleName().endsWith(PROJECTION)) {
                addNames(projectionResults, calculator.getEffectiveResultNames());
            }
        }
    }

    /**
     * Returns the {@link IOperationCalculator} associated to a plugin class.
     * 
     * @param pluginClass The plugin class.
     * @return An {@link IOperationCalculator}
     */
    public IOperationCalculator getCalculator(Class<? extends ImProPlugInFilter> pluginClass) {
        return pluginClass == null ? null : calculatorMap.get(pluginClass);
    }

    /**
     * Returns all concerned {@link IOperationCalculator}s
     * 
     * @return A {@link Collection} of {@link IOperationCalculator}s
     */
    public Collection<IOperationCalculator> getOperationCalculators() {
        // Live view of the map values, not a copy.
        return calculatorMap.values();
    }

    /**
     * Returns whether the operations are supposed to make a global result used for traces
     * 
     * @return A <code>boolean</code> value: <ul>
     *         <li>true: make a global result. </li>
     *         <li>false: make a result per displayed image</li>
     *         </ul>
     */
    public boolean isMakeGlobalResult() {
        return makeGlobalResult;
    }

    /**
     * Sets whether the operations are supposed to make a global result used for traces
     * 
     * @param makeGlobalResult A <code>boolean</code> value: <ul>
     *            <li>true: make a global result. </li>
     *            <li>false: make a result per displayed image</li>
     *            </ul>
     */
    public void setMakeGlobalResult(boolean makeGlobalResult) {
        // Pushed to every registered calculator. Later registrations pick it up in
        // registerCalculator.
        this.makeGlobalResult = makeGlobalResult;
        for (IOperationCalculator calculator : getOperationCalculators()) {
            calculator.setMakeGlobalResult(makeGlobalResult);
        }
    }

}
