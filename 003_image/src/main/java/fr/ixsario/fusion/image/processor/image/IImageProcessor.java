/*
 * Contract for processors that expose their current image and the image's name as data sources.
 */
package fr.ixsario.fusion.image.processor.image;

import fr.ixsario.data.source.AbstractDataSource;
import fr.ixsario.fusion.image.processor.IProcessor;
import fr.ixsario.lib.project.data.FlatData;

public interface IImageProcessor extends IProcessor {

    public AbstractDataSource<FlatData> getImageSource();

    public AbstractDataSource<String> getImageNameSource();
}
