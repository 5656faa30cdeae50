// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro known only by
// its inputs and outputs, e.g. read back from a file, that cannot be run.
package fr.ixsario.ij.macro;

import fr.ixsario.ij.macro.interactable.MacroInteractable;

import java.util.Map;

/**
 * A macro that only describes parameters and results already known (e.g. read back from a saved
 * file); it cannot be run.
 */
public class VirtualMacro extends AbstractMacro {

    public VirtualMacro(String macro, String description, Map<String, String> header,
            MacroInteractable<?>[] parameters, MacroInteractable<?>[] results) {
        super(macro, description, header, parameters, results);
    }

    @Override
    public VirtualMacro clone() {
        return (VirtualMacro) super.clone();
    }

}
