/*
 * Event listener that gets a ContextExecutorEvent whenever an image context executor changes.
 */
package fr.ixsario.fusion.image.listener;

import fr.ixsario.fusion.image.event.ContextExecutorEvent;

import java.util.EventListener;

public interface IImageContextExecutorListener extends EventListener {

    void imageContextExecutorChanged(ContextExecutorEvent event);

}
