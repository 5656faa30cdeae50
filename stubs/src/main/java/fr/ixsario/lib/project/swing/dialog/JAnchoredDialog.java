// Stand-in for the outside library fr.ixsario.lib.project (Swing dialogs): written from its callers.
package fr.ixsario.lib.project.swing.dialog;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;

/**
 * A dialog anchored to its owner window: when the owner moves, the dialog moves with it, keeping
 * its place relative to the owner.
 */
public class JAnchoredDialog extends JDialog {

    private static final long serialVersionUID = 2433549811826622264L;

    private Point ownerLocation;

    /**
     * @param owner The owner window (may be <code>null</code>)
     * @param title The title
     * @param modal Whether the dialog blocks the other windows of the application while shown
     */
    public JAnchoredDialog(Window owner, String title, boolean modal) {
        super(owner, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
        if (owner != null) {
            ownerLocation = owner.getLocation();
            owner.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentMoved(ComponentEvent e) {
                    Point location = e.getComponent().getLocation();
                    if ((ownerLocation != null) && isVisible()) {
                        Point current = getLocation();
                        setLocation(current.x + location.x - ownerLocation.x,
                                current.y + location.y - ownerLocation.y);
                    }
                    ownerLocation = location;
                }
            });
        }
    }

}
