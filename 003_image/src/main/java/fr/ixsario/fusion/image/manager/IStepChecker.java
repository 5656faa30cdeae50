package fr.ixsario.fusion.image.manager;

/**
 * Tells whether the step just done (for example one image loaded and treated) ended well, so that
 * a multi-loading may go on.
 */
public interface IStepChecker {

    /**
     * @return Whether the last step ended well.
     */
    public boolean stepFinishedOk();

}
