/*
 * Extends the operation tree renderer so each row's label becomes HTML. The label holds a red
 * superscript naming the selection groups that contain the node, a gray superscript naming the
 * info groups that contain it, and then the escaped node text, underlined when the parent rendered
 * it with CHECKED_FONT. Groups come from parallel arrays set from outside: collection i pairs with
 * title i, and a group without a title is shown by its 1-based index. The label's preferred size
 * is remeasured after the text changes and then padded.
 */
package fr.ixsario.fusion.image.view.renderer;

import fr.ixsario.lib.project.xmlhelpers.HtmlEscape;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Collection;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class OperationTreeDataSelectionRenderer extends OperationTreeRenderer {

    private static final long serialVersionUID = 3292094553490717215L;

    protected static final String HTML_START = "<html><body>";
    protected static final String HTML_STOP = "</body></html>";
    protected static final String INDEX_START = "<span color=red><sup>";
    protected static final String INDEX_INFO_START = "<span color=gray><sup>";
    protected static final String INDEX_STOP = "</sup></span>";
    protected static final String SELECTION_SART = "<u>";
    protected static final String SELECTION_STOP = "</u>";

    /**
     * Parallel to selectedNodes, where entry i names group i; the array may be null or shorter
     * than selectedNodes, and missing titles fall back to numbers.
     */
    protected String[] selectedIndexTitle;
    /**
     * May be null or hold null entries; a null entry is skipped when group membership is checked.
     */
    protected Collection<TreeNode>[] selectedNodes;
    protected String[] infoIndexTitle;
    protected Collection<TreeNode>[] infoNodes;

    public OperationTreeDataSelectionRenderer() {
	super();
	selectedIndexTitle = null;
	selectedNodes = null;
	infoIndexTitle = null;
	infoNodes = null;
    }

    /**
     * @return the selectedNodes
     */
    public Collection<TreeNode>[] getSelectedNodes() {
	return selectedNodes;
    }

    /**
     * @param selectedNodes
     *            the selectedNodes to set
     */
    public void setSelectedNodes(Collection<TreeNode>[] selectedNodes) {
	this.selectedNodes = selectedNodes;
    }

    /**
     * @return the indexTitle
     */
    public String[] getSelectedIndexTitle() {
	return selectedIndexTitle;
    }

    /**
     * @param indexTitle
     *            the indexTitle to set
     */
    public void setSelectedIndexTitle(String[] indexTitle) {
	this.selectedIndexTitle = indexTitle;
    }

    public Collection<TreeNode>[] getInfoNodes() {
	return infoNodes;
    }

    public void setInfoNodes(Collection<TreeNode>[] infoNodes) {
	this.infoNodes = infoNodes;
    }

    public String[] getInfoIndexTitle() {
	return infoIndexTitle;
    }

    public void setInfoIndexTitle(String[] infoIndexTitle) {
	this.infoIndexTitle = infoIndexTitle;
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
	    boolean expanded, boolean leaf, int row, boolean hasFocus) {
	JLabel result = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
		hasFocus);
	if (tree != null) {
	    // Membership is checked for the node on this row's path; when the row has no path, the
	    // parent's plain text is kept without HTML.
	    TreePath p = tree.getPathForRow(row);
	    if (p != null) {
		Object o = p.getLastPathComponent();
		if (o instanceof TreeNode) {
		    // The checked state is read back from the font the parent set, by equals against
		    // CHECKED_FONT.
		    result.setText(
			    getSelectionText((TreeNode) o, result.getText(), CHECKED_FONT.equals(result.getFont())));
		}
	    }
	}
	// The old size is cleared so the measurement uses the new HTML text; when the same label is
	// reused, it would otherwise be measured from the size padded on the previous call and keep
	// growing.
	result.setPreferredSize(null);
	Dimension prefSize = result.getPreferredSize();
	// Example: text measured at 120x16 gets a preferred size of 140x18.
	result.setPreferredSize(new Dimension(prefSize.width + 20, prefSize.height + 2));
	return result;
    }

    protected String getSelectionText(TreeNode node, String text, boolean checked) {
	StringBuilder stringBuilder = new StringBuilder(HTML_START);
	// Selection groups come first in red, then info groups in gray; each gets its own span even
	// when it lists nothing, so the text always starts with two span pairs.
	stringBuilder = appendNodesInformationToStringBuilder(stringBuilder, node, getSelectedNodes(), getSelectedIndexTitle(),
		false);
	stringBuilder = appendNodesInformationToStringBuilder(stringBuilder, node, getInfoNodes(), getInfoIndexTitle(), true);
	if (checked) {
	    stringBuilder.append(SELECTION_SART);
	}
	// Node text is escaped so characters such as < or & in names cannot break the surrounding
	// HTML.
	stringBuilder.append(HtmlEscape.escape(text, true, true));
	if (checked) {
	    stringBuilder.append(SELECTION_STOP);
	}
	stringBuilder.append(HTML_STOP);
	return stringBuilder.toString();
    }

    protected StringBuilder appendNodesInformationToStringBuilder(StringBuilder stringBuilder, TreeNode node,
	    Collection<TreeNode>[] nodes, String[] indexTitle, boolean isInfo) {
	// A null builder starts a new document with HTML_START; otherwise the caller's builder is
	// appended to and returned.
	StringBuilder result = stringBuilder;
	if (result == null) {
	    result = new StringBuilder(HTML_START);
	}
	if (isInfo) {
	    result.append(INDEX_INFO_START);
	} else {
	    result.append(INDEX_START);
	}
	boolean valueSelected = false;
	if ((node != null) && (nodes != null) && (nodes.length > 0)) {
	    for (int i = 0; i < nodes.length; i++) {
		Collection<TreeNode> current = nodes[i];
		if ((current != null) && current.contains(node)) {
		    if ((indexTitle != null) && (i < indexTitle.length) && (indexTitle[i] != null)) {
			// Example: a node in groups 0 and 2 with titles {"A", null} gives "A, 3, " before the
			// trailing separator is trimmed.
			result.append(indexTitle[i]).append(", ");
		    } else {
			result.append(i + 1).append(", ");
		    }
		    valueSelected = true;
		}
	    }
	}
	if (valueSelected) {
	    // Removes the last ", "; this is skipped when nothing matched, so the opening span tag is
	    // never cut.
	    result.delete(result.length() - 2, result.length());
	}
	result.append(INDEX_STOP);
	return result;
    }

    /**
     * Returns true when the node's path, or the path of any DefaultMutableTreeNode ancestor,
     * equals one of the tree's selection paths, checking by recursion up the parents. A null tree,
     * a null node or a null selection gives false.
     */
    protected boolean isPotentiallySelected(DefaultMutableTreeNode mutableTreeNode, JTree tree) {
	boolean selected = false;
	if ((tree != null) && (mutableTreeNode != null)) {
	    TreePath[] paths = tree.getSelectionPaths();
	    if (paths != null) {
		for (int i = 0; (i < paths.length) && (!selected); i++) {
		    // A TreePath is built from the node's full path from the root, so equals compares
		    // every component along it, not just the last node.
		    if (paths[i].equals(new TreePath(mutableTreeNode.getPath()))) {
			selected = true;
		    }
		}
		if ((!selected) && (mutableTreeNode.getParent() instanceof DefaultMutableTreeNode)) {
		    selected = isPotentiallySelected((DefaultMutableTreeNode) mutableTreeNode.getParent(), tree);
		}
	    }
	}
	return selected;
    }

    @Override
    public Dimension getPreferredSize() {
	Dimension prefSize = super.getPreferredSize();
	// Adds 20 pixels of width to whatever the parent reports, including a size set explicitly
	// through setPreferredSize.
	return new Dimension(prefSize.width + 20, prefSize.height);
    }

}
