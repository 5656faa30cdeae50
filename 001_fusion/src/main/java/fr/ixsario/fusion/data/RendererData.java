/*
 * Pairs an array of tree-node collections with an array of index titles. Both references are
 * stored and returned as given, with no check that their lengths match.
 */
package fr.ixsario.fusion.data;

import java.util.Collection;

import javax.swing.tree.TreeNode;

public class RendererData {

    private final Collection<TreeNode>[] nodes;
    private final String[] indexTitle;

    public RendererData(Collection<TreeNode>[] nodes, String[] indexTitle) {
	super();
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
