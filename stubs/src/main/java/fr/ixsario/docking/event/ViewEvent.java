// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): an event about a view
// (closed by the user, or selected).
package fr.ixsario.docking.event;

import fr.ixsario.docking.view.IView;

import java.util.EventObject;

/**
 * An event about a view: {@link #getReason()} is {@link #VIEW_CLOSED} when the user closed it, or
 * {@link #VIEW_SELECTED} when it became the selected view of its group.
 */
public class ViewEvent extends EventObject {

    private static final long serialVersionUID = 4186373587722656101L;

    /** The user closed the view */
    public static final int VIEW_CLOSED = 0;
    /** The view became the selected (front) view of its group */
    public static final int VIEW_SELECTED = 1;

    protected final int reason;

    public ViewEvent(IView source, int reason) {
        super(source);
        this.reason = reason;
    }

    @Override
    public IView getSource() {
        return (IView) super.getSource();
    }

    public int getReason() {
        return reason;
    }

}
