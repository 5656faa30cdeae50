// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro described by
// its inputs (parameters) and outputs (results).
package fr.ixsario.ij.macro;

import fr.ixsario.ij.macro.interactable.MacroInteractable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A macro: an identifier (its name, or the path of its file), a description, header entries, and
 * its inputs (parameters) and outputs (results) as {@link MacroInteractable}s. A copy made by
 * {@link #clone()} holds copies of the parameters and results, so running or editing the copy leaves
 * the original untouched.
 */
public abstract class AbstractMacro implements Cloneable {

    /** The macro identifier: its name, or the path of its file */
    protected String macro;
    protected String description;
    protected Map<String, String> header;
    protected MacroInteractable<?>[] parameters;
    protected MacroInteractable<?>[] results;

    public AbstractMacro(String macro) {
        this(macro, null, null, null, null);
    }

    public AbstractMacro(String macro, String description, Map<String, String> header,
            MacroInteractable<?>[] parameters, MacroInteractable<?>[] results) {
        this.macro = macro;
        this.description = description;
        this.header = header == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<String, String>(header);
        this.parameters = parameters;
        this.results = results;
    }

    /**
     * @return the macro identifier: its name, or the path of its file
     */
    public String getMacro() {
        return macro;
    }

    public MacroInteractable<?>[] getParameters() {
        return parameters;
    }

    public MacroInteractable<?>[] getResults() {
        return results;
    }

    protected static MacroInteractable<?>[] copy(MacroInteractable<?>[] interactables) {
        MacroInteractable<?>[] copy = null;
        if (interactables != null) {
            copy = new MacroInteractable<?>[interactables.length];
            for (int i = 0; i < interactables.length; i++) {
                copy[i] = interactables[i] == null ? null : interactables[i].clone();
            }
        }
        return copy;
    }

    @Override
    public AbstractMacro clone() {
        AbstractMacro clone;
        try {
            clone = (AbstractMacro) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        clone.header = new LinkedHashMap<String, String>(header);
        clone.parameters = copy(parameters);
        clone.results = copy(results);
        return clone;
    }

    @Override
    public String toString() {
        return macro;
    }

}
