// Stand-in for the outside library fr.ixsario.lib.project (Swing trees): written from its callers.
package fr.ixsario.lib.project.swing.tree;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree that can expand or collapse all its nodes at once.
 */
public class ExpandableTree extends JTree {

    private static final long serialVersionUID = 1380186111082429389L;

    /**
     * @param model The tree model
     */
    public ExpandableTree(TreeModel model) {
        super(model);
    }

    /**
     * Expands every node.
     */
    public void expandAll() {
        for (int row = 0; row < getRowCount(); row++) {
            expandRow(row);
        }
    }

    /**
     * Collapses every node below the root.
     */
    public void collapseAll() {
        for (int row = getRowCount() - 1; row > 0; row--) {
            TreePath path = getPathForRow(row);
            if (path != null) {
                collapsePath(path);
            }
        }
    }

}
