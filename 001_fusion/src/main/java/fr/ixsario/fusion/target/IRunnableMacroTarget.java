package fr.ixsario.fusion.target;

import fr.ixsario.data.target.ITarget;
import fr.ixsario.ij.macro.AbstractRunnableMacro;

/**
 * A data target that is handed the macro to run through setRunnableMacro.
 */
public interface IRunnableMacroTarget extends ITarget{

    /**
     * Sets the {@link AbstractRunnableMacro} of this target.
     * 
     * @param runnableMacro The {@link AbstractRunnableMacro} to set.
     */
    public void setRunnableMacro(AbstractRunnableMacro runnableMacro);

   
}
