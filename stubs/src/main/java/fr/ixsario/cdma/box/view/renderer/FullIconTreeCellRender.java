// Stand-in for the outside library fr.ixsario.cdma.box (acquisition layer on CDMA): a tree cell renderer that
// keeps its icons in full colour.
package fr.ixsario.cdma.box.view.renderer;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A tree cell renderer that shows the full icon of a node even when the tree is disabled.
 */
public class FullIconTreeCellRender extends DefaultTreeCellRenderer {

    private static final long serialVersionUID = 1719040398312312541L;

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            setComponentIcon(label, label.getIcon());
        }
        return component;
    }

    /**
     * Shows an icon on a rendered label, the same whether the label is enabled or not.
     */
    protected void setComponentIcon(JLabel component, Icon icon) {
        component.setIcon(icon);
        component.setDisabledIcon(icon);
    }
}
