package fr.ixsario.fusion.data.manager;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Keeps the names of the operations and results known by the program, sorted by kind (effective,
 * error, hidden, scale, projection results), and the unit of each result, as reported by those
 * that produce them. The names of a kind are kept once each, in the order they were registered.
 */
public abstract class AbstractResultNamesManager implements IResultUnitManager {

    protected final Collection<String> knownOperationNames;
    protected final Collection<String> knownResults;
    protected final Collection<String> effectiveResults;
    protected final Collection<String> errorResults;
    protected final Collection<String> hiddenResults;
    protected final Collection<String> scaleResults;
    protected final Collection<String> projectionResults;
    protected final Map<String, String> resultUnits;

    public AbstractResultNamesManager() {
        knownOperationNames = newNameSet();
        knownResults = newNameSet();
        effectiveResults = newNameSet();
        errorResults = newNameSet();
        hiddenResults = newNameSet();
        scaleResults = newNameSet();
        projectionResults = newNameSet();
        resultUnits = new ConcurrentHashMap<String, String>();
    }

    /**
     * Names are kept in the order they were first added, as callers look them up in that order.
     */
    private static Set<String> newNameSet() {
        return new CopyOnWriteArraySet<String>();
    }

    /**
     * Adds the non <code>null</code> names to a collection.
     * 
     * @param collection The collection.
     * @param names The names to add.
     */
    protected void addNames(Collection<String> collection, String[] names) {
        if ((collection != null) && (names != null)) {
            for (String name : names) {
                if (name != null) {
                    collection.add(name);
                }
            }
        }
    }

    /**
     * Adds result names to a collection, and records the unit their producer gives them.
     * 
     * @param collection The collection.
     * @param producer The {@link IResultUnitManager} that produces those results.
     * @param names The result names.
     */
    protected void addResultNames(Collection<String> collection, IResultUnitManager producer, String[] names) {
        addNames(collection, names);
        if ((producer != null) && (names != null)) {
            for (String name : names) {
                if (name != null) {
                    String unit = producer.getResultUnit(name);
                    if (unit != null) {
                        resultUnits.put(name, unit);
                    }
                }
            }
        }
    }

    @Override
    public String getResultUnit(String resultName) {
        return resultName == null ? null : resultUnits.get(resultName);
    }

    public Collection<String> getKnownOperationNames() {
        return knownOperationNames;
    }

    public Collection<String> getKnownResults() {
        return knownResults;
    }

    public Collection<String> getEffectiveResults() {
        return effectiveResults;
    }

    public Collection<String> getErrorResults() {
        return errorResults;
    }

    public Collection<String> getHiddenResults() {
        return hiddenResults;
    }

    public Collection<String> getScaleResults() {
        return scaleResults;
    }

    public Collection<String> getProjectionResults() {
        return projectionResults;
    }

}
