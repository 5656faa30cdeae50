package fr.ixsario.fusion.data.util;

/**
 * Base of the classes that read and run the program's macros (<code>run("command", "arguments");</code>
 * and <code>makeXxx(...)</code> lines). It holds nothing its subclasses call: each manager keeps its
 * own separators and parsing.
 */
public abstract class MacroUtils {

    protected MacroUtils() {
        super();
    }

}
