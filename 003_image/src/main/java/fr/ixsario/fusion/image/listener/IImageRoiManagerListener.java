/*
 * Event listener that gets an ImageRoiEvent when an image ROI changes.
 */
package fr.ixsario.fusion.image.listener;

import fr.ixsario.fusion.image.event.ImageRoiEvent;

import java.util.EventListener;

public interface IImageRoiManagerListener extends EventListener {

    void imageRoiChanged(ImageRoiEvent event);

}
