/*
 * Target information that pairs an OperationView with one tree node. getConcernedTarget casts the
 * stored target back to OperationView, so receivers get the typed view directly.
 */
package fr.ixsario.fusion.image.target.info;

import fr.ixsario.data.target.information.TargetInformation;
import fr.ixsario.fusion.image.view.OperationView;

import javax.swing.tree.DefaultMutableTreeNode;

public class DeleteInformation extends TargetInformation<DefaultMutableTreeNode> {

    public DeleteInformation(OperationView widget, DefaultMutableTreeNode node) {
        super(widget, node);
    }

    @Override
    public OperationView getConcernedTarget() {
        return (OperationView) super.getConcernedTarget();
    }

}
