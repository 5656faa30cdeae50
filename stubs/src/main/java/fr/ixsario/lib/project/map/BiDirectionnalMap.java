// Stand-in for the outside library fr.ixsario.lib.project (maps): written from its callers.
package fr.ixsario.lib.project.map;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A one-to-one map, that finds a value by its key and a key by its value. Putting a value that
 * another key held moves it to the new key. Keeps insertion order. Thread safe.
 *
 * @param <K> The key type
 * @param <V> The value type
 */
public class BiDirectionnalMap<K, V> {

    private final Map<K, V> values;
    private final Map<V, K> keys;

    public BiDirectionnalMap() {
        values = new LinkedHashMap<K, V>();
        keys = new LinkedHashMap<V, K>();
    }

    /**
     * Links a key and a value, dropping the former links of both.
     *
     * @return The value the key had before
     */
    public synchronized V put(K key, V value) {
        V former = values.remove(key);
        if (former != null) {
            keys.remove(former);
        }
        K formerKey = keys.remove(value);
        if (formerKey != null) {
            values.remove(formerKey);
        }
        values.put(key, value);
        keys.put(value, key);
        return former;
    }

    public synchronized V get(K key) {
        return values.get(key);
    }

    public synchronized K getKey(V value) {
        return keys.get(value);
    }

    /**
     * @return The value removed with its key, if any
     */
    public synchronized V remove(K key) {
        V value = values.remove(key);
        if (value != null) {
            keys.remove(value);
        }
        return value;
    }

    /**
     * @return The key removed with its value, if any
     */
    public synchronized K removeFromValue(V value) {
        K key = keys.remove(value);
        if (key != null) {
            values.remove(key);
        }
        return key;
    }

    /**
     * @return A copy of the keys, in insertion order
     */
    public synchronized Set<K> keySet() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<K>(values.keySet()));
    }

    /**
     * @return A copy of the values, in insertion order
     */
    public synchronized Collection<V> values() {
        return Collections.unmodifiableList(new java.util.ArrayList<V>(values.values()));
    }

    public synchronized boolean isEmpty() {
        return values.isEmpty();
    }

    public synchronized int size() {
        return values.size();
    }

    public synchronized void clear() {
        values.clear();
        keys.clear();
    }

}
