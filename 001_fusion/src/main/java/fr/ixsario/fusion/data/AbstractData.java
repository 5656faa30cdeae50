package fr.ixsario.fusion.data;

import java.io.Serializable;

/**
 * Base of the data the program computes and transmits to its views.
 */
public abstract class AbstractData implements Serializable {

    private static final long serialVersionUID = -2871364567236871539L;

    /**
     * Releases what this data holds, once it is no longer used.
     */
    public abstract void clean();

    /**
     * Returns the name of this data. Data that has no name, like this base, returns
     * <code>null</code>.
     * 
     * @return A {@link String}.
     */
    public String getName() {
        return null;
    }

}
