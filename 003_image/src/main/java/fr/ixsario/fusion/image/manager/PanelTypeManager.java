package fr.ixsario.fusion.image.manager;

/**
 * A basic class that manages {@link ParametersPanel#getType()}.
 */
public class PanelTypeManager {

    protected volatile int type;

    public PanelTypeManager() {
        super();
        type = 0;
    }

    /**
     * Computes the next {@link ParametersPanel#getType()}.
     * 
     * @return An <code>integer</code>.
     */
    public synchronized int nextType() {
        // Returns the current value, then increments it: 0, 1, 2, ...
        return type++;
    }

}
