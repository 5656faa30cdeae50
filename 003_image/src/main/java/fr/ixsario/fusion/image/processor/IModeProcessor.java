package fr.ixsario.fusion.image.processor;

import fr.ixsario.fusion.view.viewer.tool.IImageMode;

/**
 * A {@link IProcessor} associated with an {@link IImageMode}
 * 
 */
public interface IModeProcessor extends IProcessor {

    /**
     * Returns the IImageMode this processor is associated with.
     */
    public IImageMode getImageMode();

}
