package fr.ixsario.fusion.image.data.macro.user;

/**
 * Interface to use when a {@link IUserMacro} implementation may be applied
 * involving scales.
 */
public interface IValidScaleMacro {

    /**
     * Tells whether current {@link IUserMacro} implementation is valid and can
     * be applied involving scales.
     * 
     * @return A <code>boolean</code>. Should return <code>true</code> if,
     *         applying scales, the result is consistent.
     */
    public boolean isValidScale();

}
