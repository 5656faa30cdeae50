/*
 * Orders tree paths by their display row in a JTree held through a weak reference. When the tree
 * is gone, all paths compare as equal. Paths with no visible row get -1 from getRowForPath, so
 * they sort before visible paths.
 */
package fr.ixsario.fusion.image.comparator;

import fr.ixsario.lib.project.ObjectUtils;

import java.lang.ref.WeakReference;
import java.util.Comparator;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TreePathComparator implements Comparator<TreePath> {

    private final WeakReference<JTree> treeReference;

    public TreePathComparator(final JTree tree) {
        treeReference = tree == null ? null : new WeakReference<JTree>(tree);
    }

    @Override
    public int compare(TreePath o1, TreePath o2) {
        JTree tree = ObjectUtils.recoverObject(treeReference);
        int compare;
        if (tree == null) {
            compare = 0;
        } else {
            compare = Double.compare(tree.getRowForPath(o1), tree.getRowForPath(o2));
        }
        return compare;
    }

}
