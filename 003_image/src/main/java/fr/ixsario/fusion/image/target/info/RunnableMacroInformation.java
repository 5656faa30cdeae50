/*
 * Target information that carries an AbstractRunnableMacro to an IRunnableMacroTarget.
 */
package fr.ixsario.fusion.image.target.info;

import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.fusion.image.target.IRunnableMacroTarget;
import fr.ixsario.ij.macro.AbstractRunnableMacro;

/**
 * A {@link TargetInformation} that is meant for transmitting {@link AbstractRunnableMacro}
 * 
 */
public class RunnableMacroInformation extends TargetInformation<AbstractRunnableMacro> {

    public RunnableMacroInformation(IRunnableMacroTarget target, AbstractRunnableMacro information) {
        super(target, information);
    }

    @Override
    public IRunnableMacroTarget getConcernedTarget() {
        // The constructor accepts only an IRunnableMacroTarget, and this cast hands that type back
        // so receivers can call setRunnableMacro without casting themselves.
        return (IRunnableMacroTarget) super.getConcernedTarget();
    }

}
