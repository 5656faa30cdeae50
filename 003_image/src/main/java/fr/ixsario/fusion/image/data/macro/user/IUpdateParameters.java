package fr.ixsario.fusion.image.data.macro.user;

import java.util.Collection;
import java.util.Map;

import javax.swing.tree.TreeNode;

/**
 * Interface to implement in classes implementing {@link IUserMacro} to update
 * the parameters before run depending on the {@link TreeSelectionModel}
 * selection.
 */
public interface IUpdateParameters {

    /**
     * Tells whether {@link IUserMacro} parameters must be updated. Typically
     * depending on tree selection.
     * 
     * @return A boolean
     */
    public boolean updateParameters();

    /**
     * Returns current <code>TreeNode</code>s selected. Returned {@link Map} has
     * indexes as keys and set of <code>TreeNode</code> as values
     * 
     * @return A {@link Map} (indexes are <code>int</code>, values are set of
     *         <code>TreeNode</code>s).
     */
    public Map<Integer, Collection<TreeNode>> getNodesFromSelection();

}
