/*
 * Hands out panel type numbers 0, 1, 2 and so on atomically, so concurrent callers never share
 * one.
 */
package fr.ixsario.fusion.manager;

import java.util.concurrent.atomic.AtomicInteger;

public class PanelTypeManager {

    protected AtomicInteger type;
    
    public PanelTypeManager() {
        super();
        type = new AtomicInteger(0);
    }
    
    public int nextType() {
        return type.getAndIncrement();
    }
}
