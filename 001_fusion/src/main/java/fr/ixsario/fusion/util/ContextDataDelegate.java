/*
 * Holds the lookup tables that ContextDataUtils fills by reflection and then reads back. Property
 * names map to getter, setter, "activated" query and activator methods, and a separate collection
 * lists the properties to save, in order; an optional beamline name goes with them. The maps and
 * the collection are created once through overridable factory methods and returned directly by the
 * getters, so callers change them in place rather than replacing them.
 */
package fr.ixsario.fusion.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ContextDataDelegate {

    protected final Map<String, Method> setters;
    protected final Map<String, Method> getters;
    protected final Map<String, Method> activators;
    protected final Map<String, Method> activated;
    protected final Collection<String> visibleProperties;
    protected String beamline;

    /**
     * The factory methods run inside this constructor, so a subclass override executes before that
     * subclass's own field initialisers.
     */
    public ContextDataDelegate() {
        super();
        setters = generateSetters();
        getters = generateGetters();
        activators = generateActivators();
        activated = generateActivated();
        visibleProperties = generateVisibleProperties();
        beamline = null;
    }

    /**
     * Setters are kept in a TreeMap, so iterating over them follows property-name order; the other
     * maps are HashMaps and have no set order.
     */
    protected Map<String, Method> generateSetters() {
        return new TreeMap<String, Method>();
    }

    protected Map<String, Method> generateGetters() {
        return new HashMap<String, Method>();
    }

    protected Map<String, Method> generateActivators() {
        return new HashMap<String, Method>();
    }

    protected Map<String, Method> generateActivated() {
        return new HashMap<String, Method>();
    }

    /**
     * An ArrayList keeps insertion order, and getDataFromManager writes its lines in this order.
     */
    protected Collection<String> generateVisibleProperties() {
        return new ArrayList<String>();
    }

    /**
     * @return the getters
     */
    public Map<String, Method> getGetters() {
        return getters;
    }

    /**
     * @return the setters
     */
    public Map<String, Method> getSetters() {
        return setters;
    }

    /**
     * @return the activators
     */
    public Map<String, Method> getActivators() {
        return activators;
    }

    /**
     * @return the activated
     */
    public Map<String, Method> getActivated() {
        return activated;
    }

    /**
     * @return the visible properties
     */
    public Collection<String> getVisibleProperties() {
        return visibleProperties;
    }

    /**
     * @return the beamline
     */
    public String getBeamline() {
        return beamline;
    }

    /**
     * @param beamline the beamline to set
     */
    public void setBeamline(String beamline) {
        this.beamline = beamline;
    }
}
