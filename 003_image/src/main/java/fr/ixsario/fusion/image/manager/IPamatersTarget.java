package fr.ixsario.fusion.image.manager;

import fr.ixsario.data.target.ITarget;

import java.util.Collection;

/**
 * A target that receives the default parameters of the user macros, as "macro=value1;value2..."
 * strings, and gives them back by macro.
 */
public interface IPamatersTarget extends ITarget {

    public void setDefaultParameters(String... parameters);

    /**
     * @param macro The user macro name.
     * @return The default parameter values of that macro, or <code>null</code>.
     */
    public Collection<String> getDefaultParameters(String macro);

}
