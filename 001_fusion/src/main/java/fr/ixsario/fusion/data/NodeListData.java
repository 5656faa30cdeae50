/*
 * Holds an array of tree-node collections next to a two-dimensional ResultLink array. Both are
 * kept exactly as passed, with no length check between them.
 */
package fr.ixsario.fusion.data;

import java.util.Collection;

import javax.swing.tree.TreeNode;

public class NodeListData {

	protected final Collection<TreeNode>[] nodes;
	protected final ResultLink[][] links;

	public NodeListData(final Collection<TreeNode>[] nodes, final ResultLink[][] links) {
		super();
		this.nodes = nodes;
		this.links = links;
	}

	public Collection<TreeNode>[] getNodes() {
		return nodes;
	}

	public ResultLink[][] getLinks() {
		return links;
	}

}
