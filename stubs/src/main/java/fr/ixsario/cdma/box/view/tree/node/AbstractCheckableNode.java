// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): a tree node that can be
// checked.
package fr.ixsario.cdma.box.view.tree.node;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A tree node with a checked state.
 */
public abstract class AbstractCheckableNode extends DefaultMutableTreeNode {

    private static final long serialVersionUID = 6064853372916617094L;

    private boolean checked;

    public AbstractCheckableNode() {
        super();
    }

    public AbstractCheckableNode(Object userObject) {
        super(userObject);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
