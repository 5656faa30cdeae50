package fr.ixsario.fusion.image.data.macro.user;

/**
 * A {@link AbstractUserMacro} implementation can implement this interface in
 * order to tell the panel related to Macro configuration which parameters it
 * should hide.
 */
public interface IHiddenParameters {

    /**
     * Tells whether this {@link AbstractUserMacro} has hidden parameters
     * 
     * @return A <code>boolean</code>. <code>true</code> if there are hidden
     *         parameters, <code>false</code> if not
     */
    public boolean isHiddenParameters();

    /**
     * Sets the indexes of the {@link MacroInteractable} parameters of this
     * {@link AbstractUserMacro} to hide
     * 
     * @param indexesParametersToHide The indexes of the {@link MacroInteractable} parameters to hide
     */
    public void setIndexesParametersToHide(int[] indexesParametersToHide);

    /**
     * Returns the indexes of the {@link MacroInteractable} parameters of this
     * {@link AbstractUserMacro} that should be hidden
     * 
     * @return An <code>int</code> array
     */
    public int[] getIndexesParametersToHide();

}
