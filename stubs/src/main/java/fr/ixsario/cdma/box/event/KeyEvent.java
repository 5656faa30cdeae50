// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): tells that a set of keys
// changed.
package fr.ixsario.cdma.box.event;

import java.util.EventObject;

/**
 * Tells that the keys of a key manager changed.
 */
public class KeyEvent extends EventObject {

    private static final long serialVersionUID = 3437808317990937565L;

    private final String[] keys;

    public KeyEvent(Object source, String... keys) {
        super(source);
        this.keys = keys;
    }

    /**
     * @return the keys known once the change is done
     */
    public String[] getKeys() {
        return keys;
    }
}
