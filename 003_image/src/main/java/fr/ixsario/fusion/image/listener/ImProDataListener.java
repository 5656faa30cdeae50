/*
 * Event listener that gets an ImProDataEvent when the matching data changes.
 */
package fr.ixsario.fusion.image.listener;

import fr.ixsario.fusion.image.event.ImProDataEvent;

import java.util.EventListener;

public interface ImProDataListener extends EventListener {

    void improDataChanged(ImProDataEvent event);

}
