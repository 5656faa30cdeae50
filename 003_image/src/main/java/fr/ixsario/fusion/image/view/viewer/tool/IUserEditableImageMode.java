package fr.ixsario.fusion.image.view.viewer.tool;

import fr.ixsario.fusion.image.view.panel.ParametersPanel;
import fr.ixsario.fusion.view.viewer.tool.IImageMode;

/**
 * An {@link IImageMode} that allows users to edit some parameters, thus having a customizable behavior.
 * An example of such an {@link IImageMode} is the center mode, in which users can modify the 0 point used
 * to compute the center in {@link AngleMode} and {@link QMode}
 * <p>
 * This {@link IUserEditableImageMode} will then alter the behavior or {@link AngleMode} and {@link QMode}
 * since they use the center to do so.
 * </p>
 * 
 */
public interface IUserEditableImageMode extends IImageMode {

    /**
     * Returns the edit panel used to modify parameters in this {@link IUserEditableImageMode}
     * (can include buttons)
     * 
     * @return A {@link ParametersPanel}
     */
    public ParametersPanel getEditPanel();

}
