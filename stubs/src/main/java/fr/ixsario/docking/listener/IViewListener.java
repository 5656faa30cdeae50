// Stand-in for the outside library fr.ixsario.docking (docking framework, plain Swing): a listener of view events.
package fr.ixsario.docking.listener;

import fr.ixsario.docking.event.ViewEvent;

import java.util.EventListener;

/**
 * Listens to the events of a view (closing, selection).
 */
public interface IViewListener extends EventListener {

    void viewChanged(ViewEvent event);

}
