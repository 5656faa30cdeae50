/*
 * Event listener that gets a PixelHighlightEvent when pixel highlighting changes.
 */
package fr.ixsario.fusion.image.listener;

import fr.ixsario.fusion.image.event.PixelHighlightEvent;

import java.util.EventListener;

public interface IPixelHighlightListener extends EventListener {

    void pixelHighlightChanged(PixelHighlightEvent event);

}
