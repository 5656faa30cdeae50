/*
 * Bundles an array of tree-node collections with a two-dimensional ResultLink array. Both
 * references are stored as given and returned unchanged by the getters.
 */
package fr.ixsario.fusion.image.data;

import fr.ixsario.fusion.data.ResultLink;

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
