// Stand-in for the outside library fr.ixsario.ij.macro (macro model on ImageJ): a macro that computes
// its results from its parameters.
package fr.ixsario.ij.macro;

import fr.ixsario.ij.macro.exception.MacroCompatibilityException;

/**
 * A macro that can be run: {@link #run()} reads the values held by the parameters and puts the
 * computed elements in the results. Run a {@link #clone()} to keep the original's results.
 */
public abstract class AbstractRunnableMacro extends AbstractMacro {

    public AbstractRunnableMacro(String macro) {
        super(macro);
    }

    /**
     * Computes the results from the parameters.
     * 
     * @throws MacroCompatibilityException when the parameters do not fit the macro or the computing
     *             fails
     */
    public abstract void run() throws MacroCompatibilityException;

    @Override
    public AbstractRunnableMacro clone() {
        return (AbstractRunnableMacro) super.clone();
    }

}
