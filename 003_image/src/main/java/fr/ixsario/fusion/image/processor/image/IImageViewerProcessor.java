/*
 * Contract for processors that expose the ImageViewer they work with.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.comete.swing.ImageViewer;
import fr.ixsario.fusion.image.processor.IProcessor;

public interface IImageViewerProcessor extends IProcessor {

    public ImageViewer getImageViewer();

}
