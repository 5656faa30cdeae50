// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): keeps a set of keys.
package fr.ixsario.cdma.box.manager;

import fr.ixsario.cdma.box.listener.IKeyListener;

/**
 * Keeps a set of keys (names of values) and tells its listeners when it changes.
 */
public interface IKeyManager {

    /**
     * Adds keys; the listeners are told when one of them was unknown.
     */
    void addKeys(String... keys);

    /**
     * @return the known keys, in the order they came
     */
    String[] getKeys();

    void addKeyListener(IKeyListener listener);

    void removeKeyListener(IKeyListener listener);
}
