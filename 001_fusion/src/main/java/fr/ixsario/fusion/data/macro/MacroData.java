package fr.ixsario.fusion.data.macro;

import fr.ixsario.ij.macro.AbstractMacro;

/**
 * The data of a user macro run.
 */
public class MacroData extends AbstractMacroData {

    private static final long serialVersionUID = 2208146591733575474L;

    public MacroData(AbstractMacro macro, Object... parameters) {
        super(macro, parameters);
    }

}
