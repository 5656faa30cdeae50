// Stand-in for the outside library fr.ixsario.lib.project (general utilities): written from its callers.
package fr.ixsario.lib.project;

/**
 * Access to system settings.
 */
public class SystemUtils {

    private SystemUtils() {
    }

    /**
     * Reads a setting given as a Java system property, or else as an environment variable.
     *
     * @param name The setting name
     * @return Its value, or <code>null</code> when it is set nowhere
     */
    public static String getSystemProperty(String name) {
        String result = null;
        if (name != null) {
            result = System.getProperty(name);
            if (result == null) {
                try {
                    result = System.getenv(name);
                } catch (SecurityException e) {
                    result = null;
                }
            }
        }
        return result;
    }

}
