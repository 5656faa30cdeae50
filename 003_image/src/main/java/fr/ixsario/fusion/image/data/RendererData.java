/*
 * Pairs an array of tree-node collections with an array of index titles in final fields. The
 * arrays are kept as passed and returned without copying.
 */
package fr.ixsario.fusion.image.data;

import java.util.Collection;

import javax.swing.tree.TreeNode;

public class RendererData {
    private final Collection<TreeNode>[] nodes;
    private final String[] indexTitle;

    public RendererData(Collection<TreeNode>[] nodes, String[] indexTitle) {
        this.nodes = nodes;
        this.indexTitle = indexTitle;
    }

    public Collection<TreeNode>[] getNodes() {
        return nodes;
    }

    public String[] getIndexTitle() {
        return indexTitle;
    }

}
