// Stand-in for the outside library fr.ixsario.comete (Swing widgets on ImageJ): Swing helpers.
package fr.ixsario.comete.swing.util;

import fr.ixsario.comete.definition.util.CometeDefinitionUtils;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.SwingUtilities;

/**
 * Swing helpers.
 */
public class CometeUtils {

    private CometeUtils() {
    }

    /**
     * @return The small margins of compact buttons and fields
     */
    public static Insets getzInset() {
        return new Insets(0, 0, 0, 0);
    }

    /**
     * @param clazz A class
     * @return An id unique in this program for that class
     */
    public static String generateIdForClass(Class<?> clazz) {
        return CometeDefinitionUtils.generateIdForClass(clazz);
    }

    /**
     * @param component A component
     * @return The window that holds the component (the component itself if it is a window), or
     *         <code>null</code>
     */
    public static Window getWindowForComponent(Component component) {
        Window window;
        if (component == null) {
            window = null;
        } else if (component instanceof Window) {
            window = (Window) component;
        } else {
            window = SwingUtilities.getWindowAncestor(component);
        }
        return window;
    }
}
