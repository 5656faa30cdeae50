package fr.ixsario.fusion.data.util;

/**
 * Base of the classes that read and run the program's macros (<code>run("command", "arguments");</code>
 * and <code>makeXxx(...)</code> lines). Each manager keeps its own separators and parsing.
 */
public abstract class MacroUtils {

    /** Extension of macro files. */
    public static final String MACRO_FILE_EXTENSION = ".txt";

    protected MacroUtils() {
        super();
    }

    /**
     * Extracts the name of a macro from its file path or file name: the file name, without its
     * folders and without its {@value #MACRO_FILE_EXTENSION} extension (in any letter case).
     * 
     * @param macro The macro file path or name.
     * @return A {@link String}, <code>null</code> for a <code>null</code> macro.
     */
    public static String extractMacroName(String macro) {
        String name = macro;
        if (name != null) {
            name = name.trim();
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
            if (name.toLowerCase().endsWith(MACRO_FILE_EXTENSION)) {
                name = name.substring(0, name.length() - MACRO_FILE_EXTENSION.length());
            }
        }
        return name;
    }

}
