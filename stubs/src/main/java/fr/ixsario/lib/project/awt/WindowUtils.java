// Stand-in for the outside library fr.ixsario.lib.project (AWT helpers): written from its callers.
package fr.ixsario.lib.project.awt;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * Window helpers.
 */
public class WindowUtils {

    private WindowUtils() {
    }

    /**
     * @param component A component
     * @return The window that holds it (the component itself when it is a window), or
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

    /**
     * Asks a window to close, as its close button does: its window listeners receive a
     * {@link WindowEvent#WINDOW_CLOSING} event.
     *
     * @param window The window
     */
    public static void closeWindow(Window window) {
        if (window != null) {
            window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
        }
    }

}
