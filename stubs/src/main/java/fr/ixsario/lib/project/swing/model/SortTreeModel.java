// Stand-in for the outside library fr.ixsario.lib.project (Swing models): written from its callers.
package fr.ixsario.lib.project.swing.model;

import java.util.Comparator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A tree model that keeps the children of each node sorted by a comparator: a node inserted
 * through {@link #insertNodeInto(MutableTreeNode, MutableTreeNode, int)} goes after the children
 * that come before or with it, whatever the index given. Without comparator it inserts at the
 * given index.
 */
public class SortTreeModel extends DefaultTreeModel {

    private static final long serialVersionUID = 6744516385966958934L;

    private Comparator<DefaultMutableTreeNode> comparator;

    /**
     * @param root The root node
     */
    public SortTreeModel(TreeNode root) {
        super(root);
    }

    public Comparator<DefaultMutableTreeNode> getComparator() {
        return comparator;
    }

    /**
     * @param comparator The order of the children (<code>null</code> for insertion order); nodes
     *            already in the tree are not moved
     */
    public void setComparator(Comparator<DefaultMutableTreeNode> comparator) {
        this.comparator = comparator;
    }

    @Override
    public void insertNodeInto(MutableTreeNode newChild, MutableTreeNode parent, int index) {
        Comparator<DefaultMutableTreeNode> sorter = comparator;
        if ((sorter != null) && (newChild instanceof DefaultMutableTreeNode)
                && (parent instanceof DefaultMutableTreeNode)) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) newChild;
            DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parent;
            if (child.getParent() == parentNode) {
                // it moves: its own place does not count
                removeNodeFromParent(child);
            }
            int position = parentNode.getChildCount();
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                TreeNode other = parentNode.getChildAt(i);
                if ((other instanceof DefaultMutableTreeNode)
                        && (sorter.compare(child, (DefaultMutableTreeNode) other) < 0)) {
                    position = i;
                    break;
                }
            }
            doInsertNodeInto(child, parentNode, position);
        } else {
            super.insertNodeInto(newChild, parent, index);
        }
    }

    /**
     * Inserts a node at the given index, with no sorting, and notifies the listeners.
     *
     * @param newChild The node to insert
     * @param parent Its parent
     * @param index Its index among the parent's children (clamped to the valid range)
     */
    protected void doInsertNodeInto(DefaultMutableTreeNode newChild, DefaultMutableTreeNode parent, int index) {
        int count = parent.getChildCount();
        if (newChild.getParent() == parent) {
            count--;
        }
        int position = Math.max(0, Math.min(index, count));
        super.insertNodeInto(newChild, parent, position);
    }

}
