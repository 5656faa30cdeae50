/*
 * Checks the main window of the started program. Eight docking views must exist and be open, and
 * five of them must be showing on screen. The menu bar must hold six named menus, whose items
 * together number more than 40.
 */
package fr.ixsario.fusion.image;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.Test;

import fr.ixsario.docking.view.IView;
import fr.ixsario.docking.view.IViewFactory;
import fr.ixsario.fusion.StartedProgram;

public class ImageReducerStartTest {

    @Test
    public void mainWindowShowsItsDockingViewsAndMenus() throws Exception {
        JFrame frame = StartedProgram.getFrame();
        assertNotNull("the main window is shown", frame);
        IViewFactory views = StartedProgram.getDockingManager().getViewFactory();
        for (String id : new String[] { "fileView", "positionView", "imageViewer", "imageToolbar", "operationTree",
                "operationViewer", "resultCurves", "logView" }) {
            IView view = views.getView(id);
            assertNotNull(id, view);
            assertTrue(id + " is open", view.isVisible());
        }
        for (String id : new String[] { "positionView", "imageViewer", "imageToolbar", "operationTree", "logView" }) {
            assertTrue(id + " is on screen", views.getView(id).getComponent().isShowing());
        }
        JMenuBar menuBar = frame.getJMenuBar();
        Set<String> menus = new HashSet<String>();
        int items = 0;
        for (int i = 0; i < menuBar.getMenuCount(); i++) {
            JMenu menu = menuBar.getMenu(i);
            // JMenuBar.getMenu returns null for a bar component that is not a JMenu, so such
            // components are skipped.
            if (menu != null) {
                menus.add(menu.getText());
                items += menu.getItemCount();
            }
        }
        for (String menu : new String[] { "File", "Edit", "Image", "Tools", "Operations", "Display" }) {
            assertTrue(menu + " in " + menus, menus.contains(menu));
        }
        // Only items of the top-level menus are counted, separators included; items of submenus
        // are not added.
        assertTrue("the menus hold the registered plug-ins", items > 40);
    }
}
