/*
 * Receives ContextDataEvent callbacks through two methods, one for loading context data and one
 * for saving it.
 */
package fr.ixsario.fusion.listener;

import fr.ixsario.fusion.event.ContextDataEvent;

import java.util.EventListener;

public interface IContextDataListener extends EventListener {

    public void contextDataLoaded(ContextDataEvent event);

    public void contextDataSaved(ContextDataEvent event);
}
